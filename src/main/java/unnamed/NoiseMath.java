package unnamed;

/**
 * 2D gradient noise. Each lattice point takes one of eight unit gradients through a fixed
 * permutation, and a sample blends the four corner dot products with a quintic fade, so the
 * result is smooth and continuous, about -1 to 1, and 0 on every lattice point.
 */
public final class NoiseMath {
	
	private static final double[] gradX = { 1D, -1D, 0D, 0D, 0.7071D, -0.7071D, 0.7071D, -0.7071D };
	
	private static final double[] gradY = { 0D, 0D, 1D, -1D, 0.7071D, 0.7071D, -0.7071D, -0.7071D };
	
	private int[] perm = new int[512];
	
	public NoiseMath() {
		for (int i = 0; i < 256; i++) {
			perm[i] = i;
		}
		
		// A fixed linear congruential sequence shuffles 0..255, so every run builds the same
		// table. The second half repeats the first, so perm[a + b] needs no wrap.
		int seed = 12345;
		
		for (int i = 255; i > 0; i--) {
			seed = seed * 1103515245 + 12345;
			
			int j = (seed >>> 16) % (i + 1);
			
			int t = perm[i];
			
			perm[i] = perm[j];
			
			perm[j] = t;
		}
		
		for (int i = 0; i < 256; i++) {
			perm[i + 256] = perm[i];
		}
	}
	
	private static double fade(double t) {
		return t * t * t * (t * (t * 6D - 15D) + 10D);
	}
	
	private double corner(int xi, int yi, double dx, double dy) {
		int g = perm[perm[xi & 0xff] + (yi & 0xff)] & 7;
		
		return gradX[g] * dx + gradY[g] * dy;
	}
	
	public double sample(double x, double y) {
		double fx = Math.floor(x);
		
		double fy = Math.floor(y);
		
		int xi = (int) fx;
		
		int yi = (int) fy;
		
		double dx = x - fx;
		
		double dy = y - fy;
		
		double u = fade(dx);
		
		double v = fade(dy);
		
		double n00 = corner(xi, yi, dx, dy);
		
		double n10 = corner(xi + 1, yi, dx - 1D, dy);
		
		double n01 = corner(xi, yi + 1, dx, dy - 1D);
		
		double n11 = corner(xi + 1, yi + 1, dx - 1D, dy - 1D);
		
		double bottom = n00 + u * (n10 - n00);
		
		double top = n01 + u * (n11 - n01);
		
		// Two-dimensional gradient noise peaks near 0.7, so the sum is scaled up to about -1..1.
		return 1.4D * (bottom + v * (top - bottom));
	}
	
}
