/*
 * run() fills pixels2 with grey noise from a shift register seeded with 74565, so the texture is
 * the same on every run.
 */
package unnamed;

public final class NoiseTexture extends GameView {
	
	int[][] pixels2;
	
	private int sample = 0;
	
	private int bit = 0;
	
	private int randomState = 74565;
	
	public final void startGame() {
	}
	
	public final void run() {
		pixels2 = new int[height][width];
		
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				sample = randomState;
				
				sample >>= 3;
				
				sample = sample ^ randomState;
				
				bit = sample & 1;
				
				sample >>= 1;
				
				randomState >>= 1;
				
				// The feedback bit, bit 0 of state XOR (state >> 3), enters at bit 30.
				randomState |= (bit << 30);
				
				sample &= 255;
				
				pixels2[y][x] = rgb(sample, sample, sample);
			}
		}
	}
	
}
