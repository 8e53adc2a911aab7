/*
 * Animates fire on a heat grid: each frame seeds row halfHeight with random heat, or with zeros
 * once sparking is false, then rebuilds every row upward from the cells below it and maps heat
 * through a 256-colour ramp, drawing each cell as a 4×4 block. run() must come before render(),
 * which uses the arrays run() allocates.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FireEffect extends GameView {
	
	private static int[][] heat;
	
	private int[] palette;
	
	private int[] lineBuffer;
	
	private int halfWidth;
	
	private int halfHeight;
	
	public boolean sparking = true;
	
	public final void startGame() {
	}
	
	public final void run() {
		palette = new int[256];
		
		halfWidth = centerX / 2;
		
		halfHeight = centerY / 2;
		
		lineBuffer = new int[width];
		
		heat = new int[halfWidth + 2][halfHeight + 2];
		
		// Bands of 64 entries ramp black to red, red to yellow, yellow to white, then stay white.
		for (int i = 0; i < 64; i++) {
			palette[i] = rgb(i << 2, 0, 0);
			
			palette[i + 64] = rgb(255, i << 2, 0);
			
			palette[i + 128] = rgb(255, 255, i << 2);
			
			palette[i + 192] = rgb(255, 255, 255);
		}
	}
	
	final void render(Graphics graphics) {
		int column, below, twoBelow, x, y, color, screenY;
		
		if (sparking) {
			for (x = 0; x < halfWidth; x++) {
				heat[x][halfHeight] = random.nextInt(255);
			}
		}
		else {
			for (x = 0; x < halfWidth; x++) {
				heat[x][halfHeight] = 0;
			}
		}
		
		screenY = 0;
		
		for (y = 0; y < halfHeight; y++) {
			below = y + 1;
			
			twoBelow = y + 2;
			
			column = 0;
			
			for (x = 0; x < halfWidth; x++) {
				// The new heat is a quarter of the sum of three cells below and one cell two
				// below, with x wrapping at the side edges; 100+100+100+0 gives 75, and four 254s
				// give 254, so the index stays inside the palette.
				heat[x][y] = heat[(x - 1 + halfWidth) % halfWidth][below]
						  + heat[x][below]
						  + heat[(x + 1) % halfWidth][below]
						  + heat[x][twoBelow]
						  << 4 >> 6;
				
				color = palette[heat[x][y]];
				
				lineBuffer[column++] = color;
				
				lineBuffer[column++] = color;
				
				lineBuffer[column++] = color;
				
				lineBuffer[column++] = color;
			}
			
			graphics.drawRGB(lineBuffer, 0, width, 0, screenY++, width, 1, false);
			
			graphics.drawRGB(lineBuffer, 0, width, 0, screenY++, width, 1, false);
			
			graphics.drawRGB(lineBuffer, 0, width, 0, screenY++, width, 1, false);
			
			graphics.drawRGB(lineBuffer, 0, width, 0, screenY++, width, 1, false);
		}
	}
	
}
