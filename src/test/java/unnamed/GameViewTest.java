/*
 * Tests GameView by bringing up the headless emulator once, building and loading a single view for
 * the whole class, and then pushing it into each of its sixteen stages by writing private fields
 * before calling renderFrame. Since the view is static and shared, each test sets the fields it
 * depends on, mostly through enter(), and relies on nothing left by an earlier test. Each frame is
 * read back by painting into a fresh image, and the checks reduce the pixels to colour sets or to
 * counts of tinted levels. load() starts the device before it creates the view or any image.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Drives one loaded GameView as its thread does: stage, delay and the times are set by reflection,
 * renderFrame draws a frame, and paint copies the off-screen buffer out to be read.
 */
public class GameViewTest {
	
	/**
	 * Width and height of the emulated screen; screen() reads exactly W by H pixels, and at() and
	 * colours() index that array row by row.
	 */
	private static final int W = 240;
	
	private static final int H = 320;
	
	/**
	 * Shared by every test, so stage, timing indices and layer contents carry over from one test
	 * to the next.
	 */
	private static GameView view;
	
	private static int[] splash;
	
	private static int[] loaded;
	
	@BeforeClass
	public static void load() throws Exception {
		host();
		
		view = new GameView();
		
		// Captured before loadResources so the splash can be checked separately from the finished
		// loading bar on the same view.
		splash = screen();
		
		view.loadResources();
		
		loaded = screen();
	}
	
	/** Brings up MicroEmulator's headless 240x320 device, starting the named MIDlet if one is given. */
	static void host(String... midlet) {
		String[] args = { "--device", "org/microemu/device/large/device.xml", "--rms", "memory", "--appclassloader",
				"system" };
		
		// Appends any MIDlet class names to the fixed options; with none, all is just a copy of
		// args, and with one name it has seven elements.
		String[] all = Arrays.copyOf(args, args.length + midlet.length);
		
		System.arraycopy(midlet, 0, all, args.length, midlet.length);
		
		Headless.main(all);
	}
	
	static Field field(Class<?> owner, String name) throws Exception {
		// setAccessible lets the tests read and write private fields, here and in other test
		// classes for LensEffect and ModelViewCanvas.
		Field f = owner.getDeclaredField(name);
		
		f.setAccessible(true);
		
		return f;
	}
	
	private static Object get(String name) throws Exception {
		return field(GameView.class, name).get(view);
	}
	
	private static void set(String name, Object value) throws Exception {
		// Primitive fields take wrapper objects, an Integer for an int field and a Long for a long
		// one, which is why callers box their values.
		field(GameView.class, name).set(view, value);
	}
	
	/** Sets elapsed, the time since the thread started, for the next frame. */
	private static void elapsed(long ms) throws Exception {
		set("startTime", Long.valueOf(System.currentTimeMillis() - ms));
	}
	
	private static void render() throws Exception {
		// renderFrame is private, so it is called reflectively; anything it throws arrives wrapped
		// in an InvocationTargetException.
		Method m = GameView.class.getDeclaredMethod("renderFrame");
		
		m.setAccessible(true);
		
		m.invoke(view);
	}
	
	/** One frame of the current stage, with no stage change. */
	private static int[] frame() throws Exception {
		set("lastStageTime", Long.valueOf(System.currentTimeMillis()));
		
		render();
		
		return screen();
	}
	
	/** Moves into the stage the way the thread does: the previous stage's delay runs out. */
	private static int[] enter(int stage) throws Exception {
		// Zero elapsed time and both indices at 0 put the stage at its start; stage one below the
		// target and lastStageTime 0 make the time since the last change about the whole clock
		// value, far past any delay, so one render advances exactly one stage, for example from 2
		// to 3 for enter(3).
		elapsed(0);
		
		set("timingIndex", Integer.valueOf(0));
		
		set("speedIndex", Integer.valueOf(0));
		
		set("stage", Integer.valueOf(stage - 1));
		
		set("lastStageTime", Long.valueOf(0));
		
		render();
		
		assertEquals(stage, get("stage"));
		
		return screen();
	}
	
	private static int[] screen() {
		return screen(view);
	}
	
	/** What the canvas paints, as 0xRRGGBB values row by row. */
	static int[] screen(GameCanvas canvas) {
		Image image = Image.createImage(W, H);
		
		// Each call paints into a new image, so nothing from an earlier read is left in the
		// pixels.
		canvas.paint(image.getGraphics());
		
		int[] rgb = new int[W * H];
		
		image.getRGB(rgb, 0, W, 0, 0, W, H);
		
		for (int i = 0; i < rgb.length; i++) {
			// Drops the alpha byte so pixels compare with plain 0xRRGGBB constants.
			rgb[i] &= 0xffffff;
		}
		
		return rgb;
	}
	
	private static int at(int[] rgb, int x, int y) {
		// Row-major index; for example (120, 160) reads element 120 + 160 * 240 = 38520.
		return rgb[x + y * W];
	}
	
	private static Set<Integer> colours(int[] rgb, int fromRow, int toRow) {
		Set<Integer> set = new HashSet<Integer>();
		
		// Rows fromRow up to but not including toRow; colours(rgb, 0, 60) covers the first 14400
		// pixels.
		for (int i = fromRow * W; i < toRow * W; i++) {
			set.add(Integer.valueOf(rgb[i]));
		}
		
		return set;
	}
	
	private static Set<Integer> valuesOf(int[] values) {
		Set<Integer> set = new HashSet<Integer>();
		
		for (int i = 0; i < values.length; i++) {
			// Masked the same way as screen() so table entries compare with painted pixels.
			set.add(Integer.valueOf(values[i] & 0xffffff));
		}
		
		return set;
	}
	
	/** Pixels whose red, green and blue are (r, g, b) times some level above 0. */
	private static int count(int[] rgb, int r, int g, int b) {
		int n = 0;
		
		for (int i = 0; i < rgb.length; i++) {
			int pr = rgb[i] >> 16 & 0xff, pg = rgb[i] >> 8 & 0xff, pb = rgb[i] & 0xff;
			
			// The brightest channel is the level; for the mask (1, 1, 0) the pixel 0x808000 counts
			// with level 128, but 0x808080 does not because its blue must be 0, and black never
			// counts since level must be above 0.
			int level = Math.max(pr, Math.max(pg, pb));
			
			if (level > 0 && pr == r * level && pg == g * level && pb == b * level) {
				n++;
			}
		}
		
		return n;
	}
	
	@Test
	public void splashThenFullLoadingBar() throws Exception {
		assertEquals(0xffffff, at(splash, 0, 0));
		
		assertEquals(0x808080, at(splash, 120, 160));
		
		assertEquals(0xffffff, at(splash, 55, 160));
		
		assertEquals(0x808080, at(splash, 56, 96));
		
		assertEquals(0x808080, at(splash, 183, 223));
		
		assertEquals(0xffffff, at(splash, 184, 223));
		
		assertEquals(0xffffff, at(splash, 0, 5));
		
		for (int i = 0; i < W * 10; i++) {
			// After loading, the top ten rows are all grey and row 10 is white again, so the bar
			// is full.
			assertEquals(0x808080, loaded[i]);
		}
		
		assertEquals(0xffffff, at(loaded, 0, 10));
		
		assertEquals(0x808080, at(loaded, 120, 160));
		
		assertEquals(18333, get("delay"));
	}
	
	@Test
	public void stageOneMapsTileColoursAndFlashes() throws Exception {
		PlasmaEffect2 tiles = (PlasmaEffect2) get("scrollLayer");
		
		for (int i = 0; i < 225; i++) {
			// Distinct values 1 to 225 make every shown colour traceable to a tile entry, and more
			// than 100 of them shows many tiles are used.
			tiles.tileRgb[i] = i + 1;
		}
		
		Set<Integer> shown = colours(enter(1), 0, H);
		
		assertTrue(valuesOf(tiles.tileRgb).containsAll(shown));
		
		assertTrue(shown.size() > 100);
		
		// the first stageTimes entry, 2600 ms, flashes the screen white
		elapsed(2700);
		
		assertEquals(Collections.singleton(Integer.valueOf(0xffffff)), colours(frame(), 0, H));
		
		assertEquals(1, get("timingIndex"));
	}
	
	@Test
	public void stageOneFlipsScrollAtSpeedTimes() throws Exception {
		PlasmaEffect2 tiles = (PlasmaEffect2) get("scrollLayer");
		
		enter(1);
		
		set("timingIndex", Integer.valueOf(1));
		
		// A known index and direction make the expected shift of tileRgb predictable; the clone
		// keeps the order before the frame.
		tiles.index = 0;
		
		tiles.speed = 1;
		
		int[] before = (int[]) tiles.tileRgb.clone();
		
		elapsed(2800);
		
		frame();
		
		assertEquals(1, tiles.speed);
		
		// each row moved one colour right, the last wrapping round to the front
		assertEquals(before[14], tiles.tileRgb[0]);
		
		assertEquals(before[0], tiles.tileRgb[1]);
		
		int[] shifted = (int[]) tiles.tileRgb.clone();
		
		// past speedTimes[0], 2949 ms: this frame still moves right, then the direction flips
		elapsed(3000);
		
		frame();
		
		assertEquals(-1, tiles.speed);
		
		assertEquals(1, get("speedIndex"));
		
		// This frame moves one step left, undoing the previous right step, so tileRgb returns to
		// the copy taken before it.
		frame();
		
		assertArrayEquals(shifted, tiles.tileRgb);
	}
	
	@Test
	public void stageTwoWrapsTheLogoRoundTheCube() throws Exception {
		LogoWarpEffect warp = (LogoWarpEffect) get("swirlLayer");
		
		for (int i = 0; i < 65536; i++) {
			// Each texel holds its own index, so any colour in the top rows must come from
			// logoPixels.
			warp.logoPixels[i] = i;
		}
		
		int[] rgb = enter(2);
		
		assertEquals(15761, get("delay"));
		
		// the texture is also scaled as it turns, about 600 texels under these rows at the most
		assertTrue(colours(rgb, 0, 60).size() > 200);
		
		assertTrue(valuesOf(warp.logoPixels).containsAll(colours(rgb, 0, 60)));
		
		// Counts pixels whose red, green and blue are equal at any level above 0.
		assertTrue(count(rgb, 1, 1, 1) > 2000);
	}
	
	@Test
	public void stageThreeScrollsWarpedNoiseUnderTheStar() throws Exception {
		Set<Integer> table = valuesOf(GameView.colorTable);
		
		assertTrue(table.size() > 100);
		
		int[] rgb = enter(3);
		
		assertTrue(table.containsAll(colours(rgb, 0, 60)));
		
		assertTrue(colours(rgb, 0, 60).size() > 50);
		
		assertTrue(count(rgb, 1, 1, 0) > 1000);
		
		// Lets the clock move on, so the next frame is drawn at a later time and should differ.
		Thread.sleep(50);
		
		assertFalse(colours(rgb, 0, 60).equals(colours(frame(), 0, 60)));
	}
	
	@Test
	public void stageFourCyclesThePlasmaUnderTheTorus() throws Exception {
		Set<Integer> palette = valuesOf(((PlasmaEffect) get("plasmaLayer")).palette);
		
		int[] rgb = enter(4);
		
		assertTrue(palette.containsAll(colours(rgb, 0, 60)));
		
		assertTrue(count(rgb, 1, 0, 1) > 500);
		
		Thread.sleep(50);
		
		assertFalse(Arrays.equals(Arrays.copyOf(rgb, W * 60), Arrays.copyOf(frame(), W * 60)));
	}
	
	@Test
	public void stageFiveBouncesTheCheckerBall() throws Exception {
		int[] rgb = enter(5);
		
		assertEquals(0xa9a9a9, at(rgb, 0, 0));
		
		assertEquals(0x9f4090, at(rgb, 100, 16));
		
		assertEquals(0x9f4090, at(rgb, 224, 300));
		
		int red = 0, white = 0;
		
		for (int i = 0; i < rgb.length; i++) {
			int r = rgb[i] >> 16 & 0xff, g = rgb[i] >> 8 & 0xff, b = rgb[i] & 0xff;
			
			red += r > 150 && g < 80 && b < 80 ? 1 : 0;
			
			white += r > 200 && g > 200 && b > 200 ? 1 : 0;
		}
		
		assertTrue(red > 500 && white > 500);
		
		assertFalse(Arrays.equals(rgb, frame()));
	}
	
	@Test
	public void stageSixFloorsTheLavaLamp() throws Exception {
		Graphics g = (Graphics) get("graphics");
		
		// Filling white first means any black found later in the top rows or side columns was
		// drawn by this stage.
		g.setColor(0xffffff);
		
		g.fillRect(0, 0, W, H);
		
		enter(6);
		
		int[] rgb = null;
		
		// the blob strength decays by 2500 a frame to its floor of 20000
		for (int n = 0; n < 6; n++) {
			rgb = frame();
		}
		
		assertEquals(Collections.singleton(Integer.valueOf(0)), colours(rgb, 0, 72));
		
		assertTrue(valuesOf(GameView.colorTableTwo).containsAll(colours(rgb, 204, H)));
		
		assertEquals(2, colours(rgb, 204, H).size());
		
		int lamp = 0;
		
		for (int y = 72; y < 200; y++) {
			assertEquals(0, at(rgb, 79, y));
			
			assertEquals(0, at(rgb, 160, y));
			
			for (int x = 80; x < 160; x++) {
				int p = at(rgb, x, y);
				
				// Requires the pixel to be 0x00LLLL, red 0 and green equal to blue; for example
				// 0x006464 passes, 0x106464 does not.
				assertEquals(p & 0xff, p >> 8);
				
				lamp = Math.max(lamp, p & 0xff);
			}
		}
		
		assertTrue(lamp > 100);
		
		LavaLampEffect lava = (LavaLampEffect) get("lavaLayer");
		
		assertEquals(20000, lava.blobStrength);
		
		// the beat comes 300 ms before stageTimes[20], 76858 ms
		set("timingIndex", Integer.valueOf(20));
		
		elapsed(76600);
		
		frame();
		
		assertEquals(32500, lava.blobStrength);
		
		assertEquals(21, get("timingIndex"));
	}
	
	@Test
	public void stageSevenMagnifiesTheLogo() throws Exception {
		LensEffect lens = (LensEffect) get("lensLayer");
		
		// lens centre at (120, 244), 20 rows below the logo's bottom edge
		field(LensEffect.class, "scrollX").set(lens, Integer.valueOf(56));
		
		field(LensEffect.class, "scrollY").set(lens, Integer.valueOf(180));
		
		int[] rgb = enter(7);
		
		assertEquals(0xffffff, at(rgb, 0, 0));
		
		assertEquals(0x808080, at(rgb, 120, 150));
		
		assertEquals(0x808080, at(rgb, 120, 178));
		
		// grey on the backdrop, but the lens shows what lies nearer its centre
		assertEquals(0xffffff, at(rgb, 120, 219));
	}
	
	@Test
	public void stageEightFliesStarsRoundTheLargeTeapot() throws Exception {
		int[] rgb = enter(8);
		
		int drawn = 0;
		
		for (int i = 0; i < rgb.length; i++) {
			drawn += rgb[i] != 0 ? 1 : 0;
		}
		
		assertTrue(drawn > 8000);
		
		// Every non-black pixel has equal channels, so the frame is all levels of grey.
		assertTrue(count(rgb, 1, 1, 1) == drawn);
		
		boolean star = false;
		
		// Tries up to twenty frames for a second colour to appear in the top 30 rows.
		for (int n = 0; n < 20 && !star; n++) {
			star = colours(frame(), 0, 30).size() > 1;
		}
		
		assertTrue(star);
	}
	
	@Test
	public void stageNineMirrorsTheFractalAndBrightensOnTheBeat() throws Exception {
		int[] shades = new int[32];
		
		for (int i = 0; i < 32; i++) {
			// Thirty-two shades; i = 31 gives channels 124, 248 and 248, and i = 0 gives black.
			shades[i] = GameView.rgb(i << 2, i << 3, i << 3);
		}
		
		int[] rgb = enter(9);
		
		assertTrue(valuesOf(shades).containsAll(colours(rgb, 20, 300)));
		
		assertTrue(colours(rgb, 20, 300).size() > 3);
		
		for (int y = 20; y < 300; y++) {
			for (int x = 0; x < W; x++) {
				// Point symmetry about the screen centre: (x, y) must equal (239 - x, 319 - y), a
				// half turn.
				assertEquals(at(rgb, x, y), at(rgb, W - 1 - x, H - 1 - y));
			}
		}
		
		// the beat comes 300 ms before stageTimes[38], 119536 ms
		set("timingIndex", Integer.valueOf(38));
		
		elapsed(119300);
		
		frame();
		
		assertEquals(10, ((TunnelEffect) get("tunnelLayer")).paletteOffset);
		
		elapsed(0);
		
		Set<Integer> brighter = colours(frame(), 20, 300);
		
		for (int i = 0; i < 10; i++) {
			// With paletteOffset 10, none of the ten darkest shades appear in the mirrored rows.
			assertFalse(brighter.contains(Integer.valueOf(shades[i])));
		}
	}
	
	@Test
	public void stageTenSwirlsNoiseRoundTheCheese() throws Exception {
		int[] rgb = enter(10);
		
		assertTrue(valuesOf(GameView.colorTable).containsAll(colours(rgb, 0, 60)));
		
		// seen edge-on, the wedge covers about 1000 pixels
		assertTrue(count(rgb, 1, 1, 0) > 300);
	}
	
	@Test
	public void stageElevenGrowsTheBallSphereOnTheBeat() throws Exception {
		enter(11);
		
		// a pulse left from an earlier beat has died out after eight frames
		for (int n = 0; n < 8; n++) {
			frame();
		}
		
		double before = spread(frame());
		
		// More than 16 * 16 * 10 = 2560 pixels must be pure or scaled blue.
		assertTrue(count(screen(), 0, 0, 1) > 16 * 16 * 10);
		
		// the beat comes 300 ms before stageTimes[56], 147028 ms
		set("timingIndex", Integer.valueOf(56));
		
		elapsed(146800);
		
		frame();
		
		elapsed(0);
		
		assertTrue(spread(frame()) > before * 1.15);
	}
	
	/** The furthest blue pixel from the centre. */
	private static double spread(int[] rgb) {
		double max = 0;
		
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				if (at(rgb, x, y) == 0x0000ff) {
					// Distance from the centre (120, 160); a blue pixel at (120, 200) gives 40.
					max = Math.max(max, Math.hypot(x - 120, y - 160));
				}
			}
		}
		
		return max;
	}
	
	@Test
	public void stageTwelveWarpsNoiseRoundTheLogoModel() throws Exception {
		int[] rgb = enter(12);
		
		assertTrue(valuesOf(GameView.colorTable).containsAll(colours(rgb, 0, 60)));
		
		// seen edge-on, the slab covers about 1000 pixels
		assertTrue(count(rgb, 1, 1, 1) > 300);
	}
	
	@Test
	public void stageThirteenFliesStarsRoundTheTorusKnot() throws Exception {
		int[] rgb = enter(13);
		
		assertEquals(0, at(rgb, 0, 0));
		
		assertTrue(count(rgb, 0, 1, 1) > 1000);
	}
	
	@Test
	public void stagesFourteenAndFifteenBurnThenDieOut() throws Exception {
		FireEffect fire = (FireEffect) get("flameLayer");
		
		int[] rgb = enter(14);
		
		assertEquals(6000, get("delay"));
		
		for (int n = 0; n < 10; n++) {
			rgb = frame();
		}
		
		assertTrue(fire.sparking);
		
		// The bottom four rows must hold more than ten colours while the top 200 rows stay black.
		assertTrue(colours(rgb, 316, H).size() > 10);
		
		assertEquals(Collections.singleton(Integer.valueOf(0)), colours(rgb, 0, 200));
		
		enter(15);
		
		assertFalse(fire.sparking);
		
		for (int n = 0; n < 100; n++) {
			rgb = frame();
		}
		
		// After a hundred frames without sparks the whole screen has cooled to black.
		assertEquals(Collections.singleton(Integer.valueOf(0)), colours(rgb, 0, H));
	}
	
	@Test
	public void stageSixteenShowsFreshGreyNoise() throws Exception {
		int[] rgb = enter(16);
		
		for (int i = 0; i < rgb.length; i++) {
			// Red and green must both equal blue, so every pixel is a grey.
			assertEquals(rgb[i] & 0xff, rgb[i] >> 16);
			
			assertEquals(rgb[i] & 0xff, rgb[i] >> 8 & 0xff);
		}
		
		assertTrue(colours(rgb, 0, H).size() > 100);
		
		assertFalse(Arrays.equals(rgb, frame()));
	}
	
	@Test
	public void stagesAdvanceOnTheirDelaysAndStayAtSixteen() throws Exception {
		// Stage delays in order; stage 1 uses 18333 and stages 14 to 16 use 6000.
		int[] delays = { 18333, 15761, 14000, 14000, 14000, 14000, 14000, 14000, 14000, 14000, 14000, 14000,
				14000, 6000, 6000, 6000 };
		
		enter(1);
		
		for (int stage = 1; stage <= 16; stage++) {
			set("lastStageTime", Long.valueOf(System.currentTimeMillis() - delays[stage - 1] + 500));
			
			render();
			
			assertEquals(stage, get("stage"));
			
			set("lastStageTime", Long.valueOf(System.currentTimeMillis() - delays[stage - 1] - 500));
			
			render();
			
			assertEquals(Math.min(stage + 1, 16), get("stage"));
		}
	}
	
}
