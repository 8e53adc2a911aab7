/*
 * Moves a magnifying lens over the logo. run() precomputes a 128×128 displacement table, copies
 * the logo into backdrop and loads a 128×128 overlay. render() then samples backdrop through the
 * table at the lens position and draws the result and the overlay over the plain logo. The lens
 * moves 2 pixels per frame between 0 and width - 128, and vertically it falls with growing speed
 * and bounces at maxScrollY.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LensEffect extends GameView {
	
	private Image lensSource;
	
	private Image lensOverlay;
	
	private int[] lensMap;
	
	private int[] backdrop;
	
	private int[] lensPixels;
	
	private int lensDiameter = 128;
	
	private int lensRadius = 64;
	
	private int lensSize = lensRadius << 1;
	
	private int scrollLimitX = width - lensSize;
	
	private int mapStride = 128;
	
	private int startY = lensRadius / 2;
	
	private int maxScrollY;
	
	private int scrollX;
	
	private int scrollY;
	
	private int scrollStepX;
	
	private int scrollAccel;
	
	{
		maxScrollY = height - (lensRadius << 1);
		
		scrollX = 0;
		
		scrollY = startY;
		
		scrollStepX = 2;
		
		scrollAccel = 0;
	}
	
	public final void startGame() {
	}
	
	public final void run() {
		lensMap = new int[lensDiameter * lensDiameter + 1];
		
		lensPixels = new int[lensDiameter * lensDiameter];
		
		backdrop = new int[width * height];
		
		// The backdrop holds the logo at the same spot where render() draws it, so pixels sampled
		// without distortion match the screen.
		Image backdropImage;
		
		(backdropImage = Image.createImage(width, height)).getGraphics().drawImage(logoImage, centerX - 64, centerY - 64, Graphics.LEFT | Graphics.TOP);
		
		backdropImage.getRGB(backdrop, 0, width, 0, 0, width, height);
		
		int[] lensArray;
		
		int x, y;
		
		int radius = lensDiameter / 2;
		
		int centreX = radius;
		
		int centreY = radius;
		
		int radiusSquared = radius * radius;
		
		// Points with x² + y² at or beyond 4096 - 900 = 3196 map to themselves, which leaves the
		// lens rim undistorted.
		int circleMask = radiusSquared - 30 * 30;
		
		int length = lensDiameter;
		
		// each pass fills the mirrored entries of all four quadrants
		for (y = -centreY; y <= 0; y++) {
			int ySquared = y * y;
			
			int yneg1 = (y + centreY) * length;
			
			int ypos1 = (-y + centreY) * length;
			
			for (x = -centreX; x <= 0; x++) {
				int xpos = -x + centreX;
				
				int xneg = x + centreX;
				
				int xSquared;
				
				int srcX;
				
				int srcY;
				
				if ((xSquared = x * x) + ySquared >= circleMask) {
					srcX = x;
					
					srcY = y;
				}
				else {
					float depth = (float) Math.sqrt(radiusSquared - xSquared - ySquared);
					
					// Inside that circle the offset is scaled by 30 / depth: at x = -20, y = 0 the
					// depth is √3696 ≈ 60.8, so srcX = floor(-600 / 60.8) = -10.
					srcX = (int) Math.floor(x * 30 / depth);
					
					srcY = (int) Math.floor(y * 30 / depth);
				}
				
				// Entries hold row * 128 + column, which render() splits again with % 128 and >>
				// 7; the spare last slot takes the write at y = x = -64, which lands at index
				// 16384.
				lensMap[ypos1 - xpos] = (-srcY + centreY) * length - (-srcX + centreX);
				
				lensMap[ypos1 + xpos - length] = (-srcY + centreY) * length + (-srcX + centreX) - length;
				
				lensMap[yneg1 + xneg] = (srcY + centreY) * length + (srcX + centreX);
				
				lensMap[yneg1 - xneg + length] = (srcY + centreY) * length - (srcX + centreX) + length;
			}
		}
		
		try {
			lensSource = Image.createImage("/img/lens_64.png");
		}
		catch (IOException e) {
			System.out.println("unable to load image");
		}
		
		lensArray = new int[lensSource.getWidth() * lensSource.getHeight()];
		
		lensSource.getRGB(lensArray, 0, lensSource.getWidth(), 0, 0, lensSource.getWidth(), lensSource.getHeight());
		
		lensArray = scaleImage(lensArray, lensSource.getWidth(), lensSource.getHeight(), 128, 128);
		
		lensOverlay = Image.createRGBImage(lensArray, 128, 128, true);
		
		lensSource = null;
	}
	
	final void render(Graphics graphics) {
		int x, y;
		
		for (int i = 0; i < lensDiameter * lensDiameter; i++) {
			x = scrollX + (lensMap[i] % lensDiameter);
			
			y = scrollY + (lensMap[i] >> 7);
			
			lensPixels[i] = backdrop[x + y * width];
		}
		
		graphics.setColor(0x00FFFFFF);
		
		graphics.fillRect(0, 0, width, height);
		
		graphics.drawImage(logoImage, centerX - 64, centerY - 64, Graphics.LEFT | Graphics.TOP);
		
		graphics.drawRGB(lensPixels, 0, lensDiameter, scrollX, scrollY, lensDiameter, lensDiameter, false);
		
		graphics.drawImage(lensOverlay, scrollX, scrollY, Graphics.LEFT | Graphics.TOP);
		
		scrollX += scrollStepX;
		
		if (scrollX <= 0 || scrollX >= scrollLimitX) {
			scrollStepX = -scrollStepX;
		}
		
		scrollY += scrollAccel;
		
		if (scrollAccel > 0 && scrollY > maxScrollY) {
			// Reflects the overshoot and reverses the speed: with maxScrollY 192, y 190 and speed
			// 5, y becomes 189 and the speed -5, and the increment below then acts as gravity.
			scrollY = maxScrollY - (scrollY - maxScrollY);
			
			scrollAccel = -scrollAccel;
		}
		
		scrollAccel++;
	}
	
}
