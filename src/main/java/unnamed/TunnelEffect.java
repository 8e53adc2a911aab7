/*
 * Renders an animated Julia set. For each pixel pair it iterates z → z² + c in fixed point with
 * 256 as one, where c comes from the sine table driven by now, and counts up to 15 steps until
 * |z|² exceeds 4. Only the upper half is iterated; each row is also drawn point-mirrored at the
 * bottom, which matches because the set is symmetric under z → -z.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TunnelEffect extends GameView {
	
	int paletteOffset = 0;
	
	private int[] topRow = new int[width + 1];
	
	private int[] bottomRow = new int[width + 1];
	
	private int[] sineTable;
	
	private int[] distanceTable;
	
	private int[] tunnelPalette;
	
	private int originX;
	
	private int originY;
	
	private int halfScreenHeight = centerY / 2;
	
	{
		if (halfScreenHeight % 2 != 0) {
			halfScreenHeight++;
		}
		
		originX = -(width >> 1) * 4;
		
		originY = -((height - 40) >> 1) * 4;
		
		distanceTable = new int[32 * 32 * 2];
		
		for (int a = 0; a < 32 * 32 * 2; a++) {
			// These are squares divided by 256, so distanceTable[|s|] is s² in the same fixed
			// point.
			distanceTable[a] = a * a / 256;
		}
		
		sineTable = new int[1024];
		
		for (int b = 0; b < 1024; b++) {
			sineTable[b] = (int) (256 * Math.sin(b * Math.PI / 512.));
		}
		
		tunnelPalette = new int[32];
		
		for (int i = 0; i < 32; i++)
			tunnelPalette[i] = rgb(i << 2, i << 3, i << 3);
	}
	
	final void render(Graphics graphics) {
		int td = (int) now;
		
		int dx = sineTable[(td >> 3) & 0x3FF];
		
		int dy = sineTable[(td >> 2) & 0x3FF];
		
		int oy = originY;
		
		int yy = 20;
		
		for (int y = centerY; yy < y; ) {
			int ox = originX;
			
			int xx = 0;
			
			for (int x = width; xx < x; ) {
				int sy = oy;
				
				int sx = ox;
				
				int i = 0;
				
				do {
					int a = distanceTable[sx < 0 ? -sx : sx];
					
					int b = distanceTable[sy < 0 ? -sy : sy];
					
					if (a + b > 1024)
						break;
					
					int sxi = sx;
					
					sx = a - b + dx;
					
					sy = (sxi * sy >> 7) + dy;
				} while (++i < 15);
				
				// paletteOffset must keep i + paletteOffset below 32; render() lowers it by one
				// per frame, down to 0.
				i += paletteOffset;
				
				int pixel = tunnelPalette[i];
				
				// Array indices are taken left to right, so the top row gets xx and xx + 1 while
				// the bottom row gets width - xx - 1 and width - xx - 2.
				topRow[xx++] = bottomRow[width - xx] = topRow[xx++] = bottomRow[width - xx] = pixel;
				
				ox += 8;
			}
			
			graphics.drawRGB(topRow, 0, width, 0, yy++, width, 1, false);
			
			graphics.drawRGB(bottomRow, 0, width, 0, height - yy, width, 1, false);
			
			graphics.drawRGB(topRow, 0, width, 0, yy++, width, 1, false);
			
			graphics.drawRGB(bottomRow, 0, width, 0, height - yy, width, 1, false);
			
			oy += 8;
		}
		
		--paletteOffset;
		
		if (paletteOffset <= 0)
			paletteOffset = 0;
	}
	
}
