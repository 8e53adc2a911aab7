package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EffectMathTest {
	
	@Test
	public void scaleImageSamplesNearestNeighbours() {
		int[] from = { 1, 2, 3, 4, 5, 6, 7, 8 };
		
		assertArrayEquals(new int[] { 1, 3 }, GameView.scaleImage(from, 4, 2, 2, 1));
		
		assertArrayEquals(new int[] { 1, 1, 2, 2, 1, 1, 2, 2 }, GameView.scaleImage(new int[] { 1, 2 }, 2, 1, 4, 2));
	}
	
	@Test
	public void generateWarpMapPacksOneTwoOrThreeChannels() {
		// 4x4 with the plain mapping: u and v step -1, -0.5, 0, 0.5, so texel -128, -64, 0, 64
		int[] two = WarpMapEffect.generateWarpMap(4, 4, 4, 2);
		
		assertEquals(32, two.length);
		
		// pixel (1, 1): u then v, each masked to 0..127
		assertEquals(64, two[10]);
		
		assertEquals(64, two[11]);
		
		// pixel (3, 0): u = 0.5, v = -1
		assertEquals(64, two[6]);
		
		assertEquals(0, two[7]);
		
		int[] one = WarpMapEffect.generateWarpMap(4, 4, 4, 1);
		
		assertEquals(16, one.length);
		
		// u is left unmasked, v is masked and moved up 7 bits
		assertEquals(-64 + (64 << 7), one[5]);
		
		assertEquals(64, one[3]);
		
		// the floor mode: a = u / |v|, b = 1 / |v| and the shade z = 64 / |v|
		int[] three = WarpMapEffect.generateWarpMap(8, 4, 4, 3);
		
		assertEquals(48, three.length);
		
		assertArrayEquals(new int[] { 64, 0, 64 }, new int[] { three[9], three[10], three[11] });
		
		assertArrayEquals(new int[] { 0, 0, 128 }, new int[] { three[15], three[16], three[17] });
	}
	
	@Test
	public void noiseIsSmoothBoundedAndFixed() {
		NoiseMath noise = new NoiseMath();
		
		double min = 0, max = 0, last = noise.sample(0, 0.3);
		
		assertEquals(0.0, noise.sample(3, 7), 0.0);
		
		for (double x = 0; x < 10.24; x += 0.01) {
			double v = noise.sample(x, 0.3);
			
			assertTrue(Math.abs(v - last) < 0.05);
			
			min = Math.min(min, v);
			
			max = Math.max(max, v);
			
			last = v;
		}
		
		assertTrue(min > -1.05 && max < 1.05 && max - min > 0.8);
		
		assertEquals(noise.sample(1.23, 4.56), new NoiseMath().sample(1.23, 4.56), 0.0);
	}
	
}
