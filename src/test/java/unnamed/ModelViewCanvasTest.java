package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ModelViewCanvasTest {
	
	@BeforeClass
	public static void host() {
		GameViewTest.host();
	}
	
	/** A new canvas starts from the identity rotation; it loads the model and paints one frame. */
	private static int[] draw(int modelId) {
		ModelViewCanvas canvas = new ModelViewCanvas(240, 320);
		
		canvas.loadModel(modelId);
		
		canvas.rotate();
		
		return GameViewTest.screen(canvas);
	}
	
	@Test
	public void loadsEveryModelAsAShadedSolid() {
		// each face palette masks the grey shade: star and cheese yellow, the knot cyan, the cup
		// white, the torus magenta; the logo and the teapot have none
		int[] masks = { 0xffffff, 0xfefe00, 0xffffff, 0x00fefe, 0xffffff, 0xfefefe, 0xfe00fe, 0xfefe00 };
		
		for (int id = 1; id <= 8; id++) {
			int[] rgb = draw(id);
			
			int drawn = 0;
			
			int shades = 0;
			
			for (int i = 0; i < rgb.length; i++) {
				if (rgb[i] != 0xffffff) {
					drawn++;
					
					assertEquals(0, rgb[i] & ~masks[id - 1]);
					
					shades |= 1 << ((rgb[i] | rgb[i] >> 8 | rgb[i] >> 16) & 0xff) / 8;
				}
			}
			
			assertTrue("model " + id, drawn > 1000);
			
			assertTrue("model " + id, Integer.bitCount(shades) > 1 || id == 1);
		}
	}
	
	@Test
	public void unknownIdDrawsTheCube() {
		int[] cube = draw(1);
		
		assertArrayEquals(cube, draw(99));
		
		assertEquals(cube[120 + 160 * 240] & 0xff, cube[120 + 160 * 240] >> 16);
		
		assertTrue(cube[120 + 160 * 240] != 0xffffff);
	}
	
	@Test
	public void eachStepTurnsAboutZAndYOnly() throws Exception {
		new ModelViewCanvas(240, 320).rotate();
		
		// one step of sin 100, cos 1019 about z then y from the identity; a turn about x as well
		// would give the last row a y part
		int[][] matrix = (int[][]) GameViewTest.field(ModelViewCanvas.class, "modelMatrix").get(null);
		
		assertArrayEquals(new int[] { 100, 0, 1019, 0 }, matrix[2]);
	}
	
}
