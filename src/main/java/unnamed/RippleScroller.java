/*
 * Rolls a shaded sphere carrying a scrolling red-triangle texture over a grid background. run()
 * paints the 128×128 texture into colorTableTwo, builds a 64×64 mode-11 warp map of texture u, v
 * and shade, and works out the visible span of each row. render() turns each warp entry into a 2×2
 * block, draws only that span, and bounces the sphere the same way as LensEffect's lens.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RippleScroller extends GameView {
	
	private int[] warpMap;
	
	private int[] rowStart;
	
	private int[] rowWidth;
	
	private int[] lineBuffer;
	
	private int tileSize = 64;
	
	private int wrapSize = tileSize << 1;
	
	private int maxScrollX = width - wrapSize;
	
	private int textureSize = 128;
	
	private int halfTile = tileSize / 2;
	
	private int textureMask = textureSize * textureSize - 1;
	
	private int maxScrollY = height - (tileSize << 1);
	
	private int scrollX = 0;
	
	private int scrollY = halfTile;
	
	private int scrollStepX = 2;
	
	private int scrollAccel = 0;
	
	public final void startGame() {
	}
	
	public final void run() {
		warpMap = new int[tileSize * tileSize * 3];
		
		lineBuffer = new int[tileSize << 1];
		
		colorTableTwo = new int[textureSize * textureSize];
		
		Image checkerboardImage;
		
		Graphics graphics = (checkerboardImage = Image.createImage(textureSize, textureSize)).getGraphics();
		
		int quarter = textureSize / 4;
		
		int half = textureSize / 2;
		
		graphics.setColor(0x00FFFFFF);
		
		graphics.fillRect(0, 0, textureSize, textureSize);
		
		graphics.setColor(0x00FF0000);
		
		// Each of the two bands holds four triangles that point alternately right and left.
		for (int row = 0; row < 2; row++) {
			graphics.fillTriangle(
				0,
				half * row,
				quarter,
				half * row + quarter,
				0,
				half * row + half
			);
			
			graphics.fillTriangle(
				quarter,
				half * row + quarter,
				quarter << 1,
				half * row,
				quarter << 1,
				half * row + half
			);
			
			graphics.fillTriangle(
				quarter << 1,
				half * row,
				quarter * 3,
				half * row + quarter,
				quarter << 1,
				half * row + half
			);
			
			graphics.fillTriangle(
				quarter * 3,
				half * row + quarter,
				quarter << 2,
				half * row,
				quarter << 2,
				half * row + half
			);
		}
		
		checkerboardImage.getRGB(colorTableTwo, 0, textureSize, 0, 0, textureSize, textureSize);
		
		warpMap = WarpMapEffect.generateWarpMap(11, tileSize, tileSize, 3);
		
		rowStart = new int[tileSize << 1];
		
		rowWidth = new int[tileSize << 1];
		
		int index = 0;
		
		for (int row = 0; row < tileSize; row++) {
			int edge = 0;
			
			int offset = 0;
			
			rowStart[row] = offset;
			
			for (int col = 0; col < tileSize; col++) {
				int u = warpMap[index++];
				
				int v = warpMap[index++];
				
				// skip the shade channel
				index++;
				
				// == binds before &, so this tests col < halfTile with u and v both zero; mode 11
				// writes zeros outside the unit circle, so the last such column marks where the
				// sphere starts in this row.
				if ((col < halfTile) & (u > 0 | v > 0) == false) {
					offset = col;
					edge = offset;
					rowStart[row] = offset << 1;
				}
			}
			
			// The shift binds after the subtraction, so the span is (64 - 2·edge - 1) << 1 screen
			// pixels; edge 10 gives 86, and a row with no zero column gets 126.
			rowWidth[row] = tileSize - (edge << 1) - 1 << 1;
		}
		
		// render() reads both arrays at each screen row y from 0 to 127, twice as many rows as the
		// 64 computed here.
		rowWidth = scaleImage(rowWidth, tileSize, 1, (tileSize << 1) - 1, 2);
		rowStart = scaleImage(rowStart, tileSize, 1, (tileSize << 1) - 1, 2);
	}
	
	final void render(int time, Graphics graphics) {
		int i, x, y, t, a, b, z;
		
		graphics.setColor(0x00A9A9A9);
		
		graphics.fillRect(0, 0, width, height);
		
		graphics.setColor(0x009F4090);
		
		for (y = 1; y < Math.floor(height / 16); y++) {
			graphics.drawLine(16, y << 4, width - 16, y << 4);
			
			graphics.drawLine(16, (y << 4) + 1, width - 16, (y << 4) + 1);
		}
		
		for (x = 1; x < Math.floor(width / 16); x++) {
			graphics.drawLine(x << 4, 16, x << 4, height - 16);
			
			graphics.drawLine((x << 4) + 1, 16, (x << 4) + 1, height - 16);
		}
		
		t = time >> 3;
		
		i = 0;
		
		for (y = 0; y < wrapSize; ) {
			for (x = 0; x < wrapSize; ) {
				a = warpMap[i++];
				
				b = warpMap[i++];
				
				// The shift binds after the addition, so the index is (a + t) + ((b + t) << 7); a
				// = 10, b = 20 and t = 5 give 15 + 3200 = 3215, and the mask wraps it into the
				// 128×128 texture.
				z = a + t + (b + t << 7);
				
				z = colorTableTwo[z & textureMask];
				
				int u = warpMap[i++];
				
				// The third channel shades the texel by adding the same amount to red, green and
				// blue.
				a = TrigTable.clampByte(u + (z >> 16 & 0xff));
				
				b = TrigTable.clampByte(u + (z >> 8 & 0xff));
				
				z = TrigTable.clampByte(u + (z & 0xff));
				
				lineBuffer[x++] = lineBuffer[x++] = rgb(a, b, z);
			}
			
			a = rowStart[y];
			
			b = rowWidth[y];
			
			// Each warp row covers two screen rows, and y advances inside these calls rather than
			// in the loop header.
			graphics.drawRGB(lineBuffer, a + 2, b, a + scrollX, y++ + scrollY, b, 1, false);
			
			graphics.drawRGB(lineBuffer, a + 2, b, a + scrollX, y++ + scrollY, b, 1, false);
		}
		
		scrollX += scrollStepX;
		
		if (scrollX <= 0 || scrollX > maxScrollX) {
			scrollStepX = -scrollStepX;
		}
		
		scrollY += scrollAccel;
		
		if (scrollAccel > 0 && scrollY > maxScrollY) {
			scrollY = maxScrollY - (scrollY - maxScrollY);
			
			scrollAccel = -scrollAccel;
		}
		
		scrollAccel++;
	}
	
}
