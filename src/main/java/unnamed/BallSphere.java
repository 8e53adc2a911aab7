/*
 * Draws a rotating, pulsing cluster of 36 ball images. Each render call rotates fixed 2D offsets
 * about X, Y and Z, and sorts them back to front by depth. It then scales them around
 * centerX/centerY, draws them, decays pulse and advances the three angles, so a single call both
 * draws a frame and steps the animation.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BallSphere extends GameView {

    private Image ballImage;
    /**
     * baseX and baseY pair up by index into 36 points on a grid from -4 to 4, and both must stay
     * as long as pointCount.
     */
    private byte[] baseX = { -2, -1, 0, 1, 2, -3, 3, -4, -1, 0, 1, 4, -4, -2,
	    1, 4, -4, -2, 1, 4, -4, -2, 1, 4, -4, -1, 0, 1, 2, 3, -3, -2, -1, 0,
	    1, 2 };
    private byte[] baseY = { -4, -4, -4, -4, -4, -3, -3, -2, -2, -2, -2, -2,
	    -1, -1, -1, -1, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 4, 4,
	    4, 4, 4 };
    private float angleX;
    private float angleY;
    private float angleZ;
    private int pointCount;
    /**
     * Scratch arrays refilled on each render call and moved together by the sort, so one index
     * names the same point in all three.
     */
    private float[] projX, projY, depths;
    float pulse;

    public BallSphere() {
	angleX = 0.0f;
	angleY = 0.0f;
	angleZ = 0.0f;
	pointCount = 36;
	projX = new float[pointCount];
	projY = new float[pointCount];
	depths = new float[pointCount];
	pulse = 0.0f;
	try {
	    ballImage = Image.createImage("/img/blue_ball.png");
	} catch (IOException ignored) {
	    System.out.println("unable to load image");
	}
    }

    final void render(Graphics graphics) {
	float cosX = (float) Math.cos(angleX);
	float sinX = (float) Math.sin(angleX);
	float cosY = (float) Math.cos(angleY);
	float sinY = (float) Math.sin(angleY);
	float cosZ = (float) Math.cos(angleZ);
	float sinZ = (float) Math.sin(angleZ);
	for (int i = 0; i < pointCount; i++) {
	    float x = baseX[i];
	    float z = 0.0f;
	    float y = baseY[i];
	    // Rotates about X first, then Y, then Z; z2 is kept only as depth for sorting and scaling.
	    float y1 = y * cosX - z * sinX;
	    float z1 = y * sinX + z * cosX;
	    float x2 = x * cosY + z1 * sinY;
	    float z2 = -x * sinY + z1 * cosY;
	    float x3 = x2 * cosZ - y1 * sinZ;
	    float y3 = x2 * sinZ + y1 * cosZ;
	    projX[i] = x3;
	    projY[i] = y3;
	    depths[i] = z2;
	}

	// shell sort by depth so far balls are drawn first
	int j = pointCount / 4;
	while (j > 0) {
	    for (int k = j; k < pointCount; k++) {
		int j1 = k;
		float x = projX[k];
		float y = projY[k];
		float depth;
		for (depth = depths[k]; j1 >= j && depths[j1 - j] > depth; j1 -= j) {
		    projX[j1] = projX[j1 - j];
		    projY[j1] = projY[j1 - j];
		    depths[j1] = depths[j1 - j];
		}

		projX[j1] = x;
		projY[j1] = y;
		depths[j1] = depth;
	    }

	    // With 36 points the gaps go 9, 4, 1, and then 1/2.2 truncates to 0 and ends the loop. A
	    // gap of 2 would also truncate to 0, so it is forced to 1 to keep the final insertion
	    // pass.
	    j = j != 2 ? (int) (j / 2.2D) : 1;
	}
	for (int l = 0; l < pointCount; l++) {
	    // Points with larger depth are drawn later and spread farther out. With pulse 0, a point
	    // at x 2 with depth 1 lands 2*2*8 = 32 pixels right of centerX.
	    float spread = depths[l] + 7.0f;
	    float screenX = projX[l] * (2.0f + pulse) * spread + centerX;
	    float screenY = projY[l] * (2.0f + pulse) * spread + centerY;
	    graphics.drawImage(ballImage, (int) screenX, (int) screenY, Graphics.HCENTER | Graphics.VCENTER);
	}

	// pulse shrinks by 0.7 per frame and snaps to 0 at or below 0.07, so a pulse of 1 reaches 0 on
	// the eighth frame.
	pulse = (float) (pulse * 0.7D);
	if (pulse <= 0.07f)
	    pulse = 0.0f;
	// Each angle gains 0.05 radians per frame and wraps to 0 at 2π, about every 126 frames.
	angleX = (float) (angleX + 0.05D);
	if (angleX >= (float) (2 * Math.PI))
	    angleX = 0.0f;
	angleY = (float) (angleY + 0.05D);
	if (angleY >= (float) (2 * Math.PI))
	    angleY = 0.0f;
	angleZ = (float) (angleZ + 0.05D);
	if (angleZ >= (float) (2 * Math.PI))
	    angleZ = 0.0f;
    }
}
