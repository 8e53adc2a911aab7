/*
 * Animates 125 stars moving toward the viewer. Each render clears the screen, lowers every star's
 * depth, projects it about the centre and draws a 2x2 grey block that brightens as depth falls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Starfield extends GameView {

    private int lifeThreshold;
    private int focal;
    private int count;
    private int[] velX;
    private int[] velY;
    private int[] depth;
    private int[] screenX;
    private int[] screenY;

    public Starfield() {
	lifeThreshold = 4;
	focal = 0x40;
        count = 125;
	velX = new int[count];
	velY = new int[count];
	depth = new int[count];
	screenX = new int[count];
	screenY = new int[count];
    }

    /**
     * When to exceeds from, returns a value from from up to to - 1.
     */
    private int randomInRange(int from, int to) {
	return from + super.random.nextInt(Math.abs(to - from));
    }

    public final void render(Graphics graphics) {
	graphics.setColor(0);
	graphics.fillRect(0, 0, super.width, super.height);
	for (int i = 0; i < count; i++) {
	    if (depth[i] < lifeThreshold) {
		// A star whose depth falls under 4 respawns at depth 100 to 254 with new random offsets.
		depth[i] = randomInRange(100, 255);
		velX[i] = randomInRange(-width, width);
		velY[i] = randomInRange(-height, height);
	    }
	    depth[i] -= lifeThreshold;
	    // Projection divides by depth: an offset of 50 at depth 96 lands 50*64/97 = 32 pixels from
	    // centre.
	    screenX[i] = (velX[i] * focal / (1 + depth[i]))
		    + super.centerX;
	    screenY[i] = (velY[i] * focal / (4 + depth[i]))
		    + super.centerY;
	    // stars leaving the screen are reset to the far plane
	    if ((screenX[i] <= 4) | (screenX[i] > super.width - 4)
		    | (screenY[i] <= 4) | (screenY[i] > super.height - 4)) {
		depth[i] = 255;
		screenX[i] = 0;
		screenY[i] = 0;
	    }
	    int brightness = 255 - depth[i];
	    brightness = gray(brightness);
	    graphics.drawRGB(new int[] { brightness, brightness, brightness, brightness }, 0, 2, screenX[i],
		    screenY[i], 2, 2, false);
	}
    }
}
