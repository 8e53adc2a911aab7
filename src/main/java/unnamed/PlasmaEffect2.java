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
	// The buffer holds centerX by centerY values, indexed as x + y * centerX.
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
	    // Only the 15x15 pixels are kept, and the image reference is dropped after the copy.
	    textureImage.getRGB(tileRgb, 0, 15, 0, 0, 15, 15);
	    textureImage = null;
	} catch (IOException ignored) {
	    System.out.println("unable to load image");
	    // fallback: XOR pattern texture
	    int k = 0;
	    for (int l = 0; l < 15; l++) {
		for (int i1 = 0; i1 < 15; i1++) {
		    // XOR of row and column gives levels 0..15.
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
	// The area picks k angular samples and a block width l. For example, an area of 19200 or less
	// gives 780 samples grouped in pairs.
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
	float af[] = new float[k];
	float af1[] = new float[k];
	float af2[] = new float[k];
	int j1 = super.centerX / 2;
	int k1 = super.centerY / 2 - super.centerY / 3;
	int l1 = k / 2;
	for (int i2 = 0; i2 < k; i2++) {
	    af[i2] = 6.2831855F * i2 / k;
	    af1[i2] = (float) Math.cos(af[i2]);
	    af2[i2] = (float) Math.sin(af[i2]);
	}

	// There are k / 2 rings. t runs from 0 to just under 2, so f goes from -7 at t = 0 to -1 at t
	// = 1, shifting each ring up or down by centerY / 5 * f.
	for (int j2 = 0; j2 < l1; j2++) {
	    double t = (2D * j2) / l1;
	    float f = -1F
		    + (float) (6D * (t - 1D) / ((t + 1D) + 4D * Math.sqrt(t)));
	    float f1 = (float) super.centerX * j2 / l1;
	    float f2 = (float) super.centerY * j2 / l1;
	    for (int k2 = 0; k2 < k; k2++) {
		float f3 = f1 * af1[k2];
		float f4 = f2 * af2[k2] - (float) (super.centerY / 5) * f;
		f3 += j1;
		f4 += k1;
		if (f3 >= 0.0F && f3 <= super.centerX && f4 >= 0.0F
		    && f4 <= super.centerY) {
		    // The bounds test admits f3 == centerX and f4 == centerY, so the index can pass the
		    // end and is clamped to the last element.
		    int i = (int) f3 + (int) f4
			  * super.centerX;
		    i = i >= 0 ? i : 0;
		    int pixelIndex = super.centerX * super.centerY - 1;
		    int k3 = i <= pixelIndex ? i : pixelIndex;
		    // Each colour cell spans l samples and l rings, and the sum is masked to one byte.
		    pixelBuffer[k3] = (gray(k2 / l % paletteSize) + paletteSize * (j2 / l % paletteSize)) & 0xff;
		}
	    }

	}

    }
}
