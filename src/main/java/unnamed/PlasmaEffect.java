/*
 * run() builds a 256-colour cosine palette and a centerX × centerY table of plasma values made
 * from three summed waves.
 */
package unnamed;

public final class PlasmaEffect extends GameView {
	
	int[] palette;
	
	int[] plasma;
	
	int[] lineBuffer;
	
	public final void startGame() {
	}
	
	private static int cosineWave(int period, int i) {
		return (int) (127D + 127D * Math.cos(2.0D * Math.PI * i / period));
	}
	
	public final void run() {
		palette = new int[256];
		
		lineBuffer = new int[width];
		
		for (int i = 0; i < 256; i++) {
			int r = cosineWave(64, i);
			
			int g = cosineWave(128, i + 128);
			
			int b = cosineWave(256, i + 256);
			
			palette[i] = rgb(r, g, b);
		}
		
		plasma = new int[centerX * centerY];
		
		for (int x = 0; x < centerX; x++) {
			for (int y = 0; y < centerY; y++) {
				int v = (int) (127.5D + 127.5D * Math.sin(x / 32.0)
						+ (127.5D + 127.5D * Math.cos(y / 32.0))
						+ (127.5D + 127.5D * Math.sin(Math.sqrt(x * x + y * y) / 32.0)));
				
				// Each wave spans 0 to 255, so the sum divided by 4 lies in 0 to 191; at x = y = 0
				// it is (127.5 + 255 + 127.5) / 4 = 127.
				plasma[x + y * centerX] = v / 4;
			}
		}
	}
	
}
