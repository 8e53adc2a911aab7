/*
 * Draws a metaball field behind a lamp image: each frame moves the blobs vertically, sums an
 * inverse-square field for each cell, and draws each cell as a 2×2 block shaded from black to cyan
 * before the lamp is drawn over it. blobStrength drops by 2500 each frame but never below 20000,
 * so a larger value set from outside fades back to that floor.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LavaLampEffect extends GameView {
	
	private Image lampImage;
	
	private int[] palette;
	
	int blobStrength = 0;
	
	private byte blobCount = 2;
	
	private int areaWidth = 80;
	
	private int areaHeight = 128;
	
	private int halfWidth = areaWidth / 2;
	
	private int halfHeight = areaHeight / 2;
	
	private int originX = centerX - halfWidth;
	
	private int originY = centerY - halfHeight - 24;
	
	private int[] blobCenterX = {
			halfWidth - 20,
			halfWidth - 20,
			halfWidth - 20
	};
	
	private int[] blobCenterY = {
			0,
			halfHeight - 15,
			40
	};
	
	private int lampX = centerX - 44;
	
	private int lampY = centerY - 204 + 82;
	
	private int[] blobStepY;
	
	private int[] squareTable;
	
	private int[] rowBuffer;
	
	public LavaLampEffect() {
		blobStepY = new int[] {
				-1,
				-1,
				-1
		};
		
		rowBuffer = new int[areaWidth];
		
		squareTable = new int[height + 1];
		
		for (int a = 0; a < height + 1; a++) {
			squareTable[a] = a * a;
		}
		
		palette = new int[256];
		
		for (int b = 0; b < 256; b++) {
			palette[b] = rgb(0, b & 255, b);
		}
		
		try {
			lampImage = Image.createImage("/img/lavalamp_24.png");
		}
		catch (IOException e) {
			System.out.println("unable to load image");
		}
	}
	
	final void render(Graphics graphics) {
		for (byte b = 0; b < blobCount; b++) {
			// Blobs bounce between 0 and halfHeight, and only the first blobCount entries move or
			// add to the field.
			blobCenterY[b] += blobStepY[b];
			
			if (blobCenterY[b] <= 0)
				blobStepY[b] = 1;
			
			if (blobCenterY[b] >= halfHeight)
				blobStepY[b] = -1;
		}
		
		int area = originY;
		
		for (int y = 0; y < halfHeight; y++) {
			int x = 0;
			
			for (int i = 0; x < halfWidth; x++) {
				int sum = 0;
				
				for (int blob = 0; blob < blobCount; blob++) {
					int dx = blobCenterX[blob] - x;
					
					dx = dx < 0 ? -dx : dx;
					
					int dy = blobCenterY[blob] - y;
					
					dy = dy < 0 ? -dy : dy;
					
					// dx and dy index squareTable, so they must not exceed height; at strength
					// 20000 a cell 3 and 4 away gets 20000 / 26 = 769, which is clamped below to
					// 255, while a cell 10 and 10 away gets 99.
					sum += blobStrength / (squareTable[dx] + squareTable[dy] + 1);
				}
				
				if (sum > 0xFF)
					sum = 0xFF;
				
				int color = palette[sum];
				
				// Both array slots are indexed before the assignment, so each colour fills two
				// adjacent pixels and 40 cells fill the 80-pixel row.
				rowBuffer[i++] = rowBuffer[i++] = color;
			}
			
			graphics.drawRGB(rowBuffer, 0, areaWidth, originX, area++, areaWidth, 1, false);
			
			graphics.drawRGB(rowBuffer, 0, areaWidth, originX, area++, areaWidth, 1, false);
		}
		
		blobStrength -= 2500;
		
		if (blobStrength < 20000)
			blobStrength = 20000;
		
		graphics.drawImage(lampImage, lampX, lampY, Graphics.LEFT | Graphics.TOP);
	}
	
}
