/*
 * Construction only prepares data: 256-step sine and cosine offset tables and the pixels of a
 * 256×256 logo, or a grey XOR pattern if the image fails to load.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class LogoWarpEffect extends GameView {
	
	int[] xOffsets;
	
	int[] yOffsets;
	
	int[] logoPixels;
	
	int[] rowBuffer = new int[width];
	
	private Image logoImage2;
	
	public LogoWarpEffect() {
		xOffsets = new int[256];
		
		yOffsets = new int[256];
		
		for (int i = 0; i < 256; i++) {
			// Values are even and range from 0 to 508; i = 64 gives (127 + 127) << 1 = 508.
			xOffsets[i] = (int) (127D + 127D * Math.sin(i / 256.0D * Math.PI * 2.0D)) << 1;
			
			yOffsets[i] = (int) (127D + 127D * Math.cos(i / 256.0D * Math.PI * 2.0D)) << 1;
		}
		
		logoPixels = new int[65536];
		
		try {
			logoImage2 = Image.createImage("/img/logo_256.png");
			
			logoImage2.getRGB(logoPixels, 0, 256, 0, 0, 256, 256);
		}
		catch (IOException e) {
			System.out.println("unable to load image");
			
			// draw xor pattern instead
			int i = 0;
			
			for (int y = 0; y < 256; y++) {
				for (int x = 0; x < 256; x++) {
					int v = y ^ x;
					
					logoPixels[i++] = rgb(v, v, v);
				}
			}
		}
	}
	
}
