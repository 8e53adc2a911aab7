/*
 * Fills pixelBuffer with a palette-indexed ring pattern, holding one value from 0 to 255 per cell
 * of a centerX by centerY grid. The constructor loads two images and fills a 15x15 tile from the
 * texture, or from an XOR pattern if that load fails. run then traces concentric elliptical rings
 * of sampled points and colours each point from its angle step and ring number.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class PlasmaEffect2 extends GameView {
    int[] rowBuffer;
    Image berryImage;
    int[] pixelBuffer;
    private int paletteSize;
    int tileSize;
    int[] tileRgb;
    int[] tileIndex;
    private Image textureImage;
    public int speed;
    public int index;

    public PlasmaEffect2() {
	// Sized from centerX and centerY, which the superclass constructor has already set by the time
	// this body runs.
	pixelBuffer = new int[super.centerX * super.centerY];
	paletteSize = 15;
	tileSize = 15;
	tileRgb = new int[tileSize * tileSize];
	tileIndex = new int[tileSize];
	speed = 3;
	index = -1;
	rowBuffer = new int[super.width];
	try {
	    berryImage = Image.createImage("/img/berrynice.png");
	} catch (IOException ignored) {
	    System.out.println("unable to load image");
	}
	try {
	    textureImage = Image.createImage("/img/texture1.png");
	    // Copies the 15x15 pixels into tileRgb with a scan length of 15, then drops the image
	    // reference since only the RGB data is kept.
	    textureImage.getRGB(tileRgb, 0, 15, 0, 0, 15, 15);
	    textureImage = null;
	} catch (IOException ignored) {
	    System.out.println("unable to load image");
	    // fallback: XOR pattern texture
	    int k = 0;
	    for (int l = 0; l < 15; l++) {
		for (int i1 = 0; i1 < 15; i1++) {
		    // XOR of row and column yields 0 to 15; for example, row 5 and column 3 give 6.
		    int j1 = l ^ i1;
		    int k1 = rgb(j1, j1, j1);
		    tileRgb[k++] = k1;
		}

	    }

	}
    }

    public final void startGame() {
    }

    public final void run() {
	int k;
	int l;
	// Sample count and colour band width grow with grid area: up to 19200 cells (e.g. 160x120)
	// uses 780 samples per ring and bands 2 samples or rings wide.
	if (super.centerY * super.centerX <= 19200) {
	    k = 780;
	    l = 2;
	} else if (super.centerY * super.centerX <= 76800) {
	    k = 1378;
	    l = 4;
	} else {
	    k = 2636;
	    l = 8;
	}
	float angles[] = new float[k];
	float cosines[] = new float[k];
	float sines[] = new float[k];
	int originX = super.centerX / 2;
	int originY = super.centerY / 2 - super.centerY / 3;
	int ringCount = k / 2;
	for (int sample = 0; sample < k; sample++) {
	    angles[sample] = 6.2831855F * sample / k;
	    cosines[sample] = (float) Math.cos(angles[sample]);
	    sines[sample] = (float) Math.sin(angles[sample]);
	}

	// There are k / 2 rings. t runs from 0 to just under 2, so lift goes from -7 at t = 0 to -1
	// at t = 1, shifting each ring up or down by centerY / 5 * lift.
	for (int ring = 0; ring < ringCount; ring++) {
	    double t = (2D * ring) / ringCount;
	    float lift = -1F
		    + (float) (6D * (t - 1D) / ((t + 1D) + 4D * Math.sqrt(t)));
	    // Radii grow linearly with the ring number, so outer rings centred at originX, originY
	    // extend past the grid, and the bounds test below drops those points.
	    float radiusX = (float) super.centerX * ring / ringCount;
	    float radiusY = (float) super.centerY * ring / ringCount;
	    for (int sample = 0; sample < k; sample++) {
		float x = radiusX * cosines[sample];
		float y = radiusY * sines[sample] - (float) (super.centerY / 5) * lift;
		x += originX;
		y += originY;
		if (x >= 0.0F && x <= super.centerX && y >= 0.0F
		    && y <= super.centerY) {
		    // The bounds test admits x == centerX and y == centerY, so the index can pass the
		    // end and is clamped to the last element.
		    int i = (int) x + (int) y
			  * super.centerX;
		    i = i >= 0 ? i : 0;
		    int pixelIndex = super.centerX * super.centerY - 1;
		    int clamped = i <= pixelIndex ? i : pixelIndex;
		    // The angle step and the ring are each divided by l and wrapped into 0 to 14, and the
		    // sum is masked to 0 to 255. Later rings overwrite earlier ones where they share a
		    // cell.
		    pixelBuffer[clamped] = (gray(sample / l % paletteSize) + paletteSize * (ring / l % paletteSize)) & 0xff;
		}
	    }

	}

    }
}
