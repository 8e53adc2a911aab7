/*
 * generateWarpMap maps each grid cell to texture coordinates using one of several formulas of its
 * radius and angle, and RippleScroller uses it too. run() builds a map in the default identity
 * mode. render(time) adds time >> 4 to each entry, masks it to 14 bits, looks it up in colorTable
 * and draws it as a 2×2 block.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WarpMapEffect extends GameView {
	
	int[] warpMap;
	
	int[] lineBuffer;
	
	int warpMode = 4;
	
	int warpChannels = 2;
	
	int bottomMarker;
	
	int hudOffset;
	
	public final void startGame() {
	}
	
	public final void run() {
		warpMap = new int[(warpChannels * centerX * centerY) + 100];
		
		lineBuffer = new int[width];
		
		warpMap = generateWarpMap(warpMode, centerX, centerY, warpChannels);
		
		bottomMarker = centerY + 44;
		
		hudOffset = centerX + 42 * centerX + (centerX + centerY * centerX);
	}
	
	public static int[] generateWarpMap(int mode, int width, int height, int channels) {
		int i = 0;
		
		int[] pixels = new int[width * height * channels];
		
		for (int y = 0; y < height; y++) {
			// Across the grid, u and v run from -1 inclusive to 1 exclusive.
			double v = -1.0D + 2.0D * y / height;
			
			for (int x = 0; x < width; x++) {
				double u = -1.0D + 2.0D * x / width;
				
				double r = Math.sqrt(u * u + v * v);
				
				double t;
				
				// Approximates the polar angle: u = 1, v = 0 gives 0, u = 0, v = 1 gives π/2, and
				// u = -1, v = 0 gives π, with the sign taken from v.
				if (u >= 0.0D)
					t = 0.7853981633974483D - (u - Math.abs(v)) / (u + Math.abs(v)) * 0.7853981633974483D;
				else
					t = 2.356194490192345D - (u + Math.abs(v)) / (Math.abs(v) - u) * 0.7853981633974483D;
				
				if (v < 0.0D)
					t = -t;
				
				double a;
				
				double b;
				
				double z;
				
				switch (mode) {
					case 2:
						t += Math.cos(r * 3.0D);
						// approximates Math.pow(r, 0.2) through the exponent bits
						double f1 = Double.longBitsToDouble((long) (int) (0.2D
								* ((int) (Double.doubleToLongBits(r) >> 32) - 1072632447) + 1072632447.0D) << 32);
						b = Math.sin(t) / f1;
						a = Math.cos(t) / f1;
						z = 0.0D;
					break;
					case 6:
						a = 1.0D / (r + 0.5D + 0.5D * Math.sin(t * 5.0D));
						b = t * 3.0D / Math.PI;
						z = 0.0D;
					break;
					case 7:
						a = u * 0.1D / (0.11D + r * 0.5D);
						b = v * 0.1D / (0.11D + r * 0.5D);
						z = 0.0D;
					break;
					case 8:
						a = u / Math.abs(v);
						b = 1.0D / Math.abs(v);
						z = b * 8.0D * 8.0D;
					break;
					case 11:
						// For r above 1 the root is NaN and Java casts NaN to 0, so every channel
						// outside the unit circle is written as 0.
						double w = Math.sqrt(4.0D - r * 4.0D * r);
						double m = r * r + 1.0D;
						b = u * (3.0D - w) / m;
						a = v * (3.0D - w) / m;
						z = -205.6D * (u + v + r * r - (u + v - 1.0D) * w / 3.0D) / m;
					break;
					default:
						a = u;
						b = v;
						z = 0.0D;
					break;
				}
				
				if (channels == 3) {
					// Masking wraps the coordinates into 0 to 127; for example, a = -0.5 gives -64
					// & 0x7F = 64.
					pixels[i++] = (int) Math.floor(a * 128.0D) & 0x7F;
					
					pixels[i++] = (int) Math.floor(b * 128.0D) & 0x7F;
				}
				else if (channels == 2) {
					pixels[i++] = (int) Math.floor(a * 128.0D) & 0x7F;
					
					pixels[i++] = (int) Math.floor(b * 128.0D) & 0x7F;
				}
				else {
					// With any other channel count, a and b are packed into one entry as a + (b <<
					// 7), with b masked to 7 bits and a left unmasked.
					pixels[i++] = (int) Math.floor(a * 128.0D) + (((int) Math.floor(b * 128.0D) & 0x7F) << 7);
				}
				
				if (channels == 3) {
					pixels[i++] = (int) z;
				}
			}
		}
		
		return pixels;
	}
	
	public final void render(int time, Graphics graphics) {
		int t = time >> 4;
		
		int i = 0;
		
		for (int y = 0; y < height; ) {
			for (int x = 0; x < width; ) {
				// One entry serves each 2×2 block, and the 0x3FFF mask keeps k in the range 0 to
				// 16383.
				int k = warpMap[i++] + t;
				
				int px = colorTable[k & 0x3FFF];
				
				lineBuffer[x++] = lineBuffer[x++] = px;
			}
			
			graphics.drawRGB(lineBuffer, 0, width, 0, y++, width, 1, false);
			
			graphics.drawRGB(lineBuffer, 0, width, 0, y++, width, 1, false);
		}
	}
	
}
