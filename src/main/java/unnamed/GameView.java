/*
 * Plays a timed sequence of full-screen visual effects on a MIDP game canvas. The constructor
 * shows the centred logo. loadResources then builds every effect layer, drawing a progress bar
 * after each one, and fills a tileable noise colour table. startGame starts a thread whose run
 * loop calls renderFrame about every 40 ms. renderFrame moves to the next stage once the current
 * stage's delay has passed, then draws that stage's effect. Inside some stages it fires flashes
 * and parameter changes when the elapsed time passes entries in the timestamp tables. The calls
 * must come in the order constructor, loadResources, then startGame, because renderFrame uses the
 * layers that loadResources creates.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameView extends GameCanvas implements Runnable
{
	/**
	 * The render loop keeps going only while the thread running it is this one.
	 */
	private Thread thread = null;
	static Image logoImage;
	private boolean running;
	/**
	 * The current effect number, starting at 1; renderFrame raises it by at most one per frame.
	 */
	private int stage = 1;
	/**
	 * Default stage length in ms, which applyStage gives to stage 3; stages 4 to 13 keep it
	 * because applyStage leaves delay unchanged for them.
	 */
	private int stageDelay = 14000;
	private int delay = stageDelay;
	/**
	 * Holds the timestamp of the current frame while renderFrame runs, but between frames run()
	 * reuses it to hold the sleep length in ms.
	 */
	static long now = 0L;
	/**
	 * The time the current stage began, first set by startGame and then reset at each stage
	 * change.
	 */
	private static long lastStageTime = 0L;
	/**
	 * Set when run() starts; elapsed times are measured from it, so the timestamp tables are ms
	 * since the loop began.
	 */
	private static long startTime = 0L;
	public Random random = new Random();

	private Graphics graphics;
	private ModelViewCanvas cubeLayer;
	private ModelViewCanvas logoLayer;
	private ModelViewCanvas starLayer;
	private ModelViewCanvas torusKnotLayer;
	private ModelViewCanvas teapotLayer;
	private ModelViewCanvas torusLayer;
	private ModelViewCanvas cheeseLayer;
	private Starfield sky;
	private WarpMapEffect waveLayerSix;
	private WarpMapEffect waveLayerSeven;
	private WarpMapEffect waveLayerTwo;
	private WarpMapEffect waveLayerEight;
	private LavaLampEffect lavaLayer;
	private PlasmaEffect plasmaLayer;
	private FireEffect flameLayer;
	private LogoWarpEffect swirlLayer;
	private TunnelEffect tunnelLayer;
	private NoiseTexture noiseLayer;
	private BallSphere ballLayer;
	private RippleScroller rippleLayer;
	private PlasmaEffect2 scrollLayer;
	private LensEffect lensLayer;
	public int width;
	public int height;
	public int centerX;
	public int centerY;
	/**
	 * Chosen so that the 24 drawLoadingBar calls in loadResources go from step 0 to step 23, the
	 * last one drawing a full bar.
	 */
	private int loadSteps = 23;
	private int loadStep = 0;
	/**
	 * Next unused entry of stageTimes; stages 1, 6, 9 and 11 all share it, and it moves on by at
	 * most one entry per frame.
	 */
	private int timingIndex = 0;
	private int speedIndex = 0;
	/**
	 * 128x128 noise palette indexed as y * 128 + x; every lookup masks with 0x3fff so it stays
	 * inside the 16384 filled entries.
	 */
	static int[] colorTable;
	static int[] colorTableTwo;
	/**
	 * ARGB pixels of the 128x128 logo, one row of 128 values after another.
	 */
	private static int[] pixels;
	/**
	 * Ms since run() began. In stage 1 each entry flashes the screen white; stages 6, 9 and 11 act
	 * 300 ms before their entries. The first 20 entries end at 17879, before stage 1 ends at about
	 * 18333. Stage 6 starts at about 18333 + 15761 + 3 * 14000 = 76094, close to the next entry,
	 * 76858.
	 */
	private int[] stageTimes = {
		2600, 
		3622, 
		4643, 
		5665, 
		5944, 
		6687, 
		7662, 
		8684, 
		9380, 
		9752, 
		10727, 
		11749, 
		12770, 
		13792, 
		14071, 
		14814, 
		15836, 
		16857, 
		17507, 
		17879, 
		76858, 
		77833, 
		78854, 
		79876, 
		80155, 
		80898, 
		81920, 
		82941, 
		83591, 
		83963, 
		84985, 
		86006, 
		87028, 
		88003, 
		88282, 
		89071, 
		90046, 
		90464, 
		119536, 
		120186, 
		120604, 
		121579, 
		122601, 
		123623, 
		124644, 
		124923, 
		125666, 
		126688, 
		127663, 
		128359, 
		128731, 
		129102, 
		129753, 
		130031, 
		130728, 
		131750, 
		147028, 
		148004, 
		149025, 
		150047, 
		151069, 
		152090, 
		153112, 
		154134, 
		155155, 
		156177, 
		157199, 
		158174, 
		159196, 
		160217, 
		161239, 
		161518, 
		162028, 
		163282, 
		164304, 
		165326, 
		166347, 
		166626, 
	};
	/**
	 * Ms since run() began at which stage 1 reverses the column scroll; the last entry, 21000, is
	 * later than stage 1's 18333 ms length, so speedIndex never runs past the end.
	 */
	private int[] speedTimes = {
		2949, 
		3204, 
		3586, 
		4985, 
		5235, 
		5619, 
		5876, 
		7019, 
		7271, 
		7657, 
		8925, 
		9052, 
		9306, 
		9688, 
		9943, 
		11088, 
		11342, 
		11724, 
		13120, 
		13378, 
		13757, 
		14012, 
		15153, 
		15409, 
		15789, 
		17059, 
		17186, 
		17441, 
		17824, 
		18080, 
		18209, 
		21000
	};

	public GameView()
	{
		// Passing true suppresses the normal key event calls, as GameCanvas defines.
		super(true);
		running = true;
		thread = new Thread(this);
		thread.setPriority(Thread.MAX_PRIORITY);
		setFullScreenMode(true);
		graphics = getGraphics();
		this.width = getWidth();
		this.height = getHeight();
		this.centerX = this.width / 2;
		this.centerY = this.height / 2;

		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, width, height);
    	
		try
		{
			pixels = new int[128 * 128];
			
        	logoImage = Image.createImage("/img/logo_128.png");
        	// Copies the decoded image into pixels with a scan length of 128, so pixel (x, y) is
        	// at x + y * 128.
        	logoImage.getRGB(pixels, 0, 128, 0, 0, 128, 128);
		}
		catch (IOException e)
		{
			System.out.println("unable to load image");
		}
		graphics.drawImage(logoImage, centerX-64, centerY-64, Graphics.LEFT | Graphics.TOP);
		flushGraphics();
		flushGraphics();
	}

	private void drawLoadingBar(int step, int steps)
	{
		// Works in whole percent, e.g. step 11 of 23 gives 1100 / 23 = 47, so a 240-wide screen
		// gets a 112-pixel bar along the top 10 rows.
		int percent = (step * 100) / steps;
		int barWidth = width * percent / 100;
		graphics.setColor(0x808080);
		graphics.fillRect(0, 0, barWidth, 10);
		flushGraphics();
	}

	final void loadResources()
	{
		// Each layer is built before its bar update, so the bar shows how many layers are
		// finished.
		drawLoadingBar(loadStep++, loadSteps);

		sky = new Starfield();
		drawLoadingBar(loadStep++, loadSteps);
		cubeLayer = new ModelViewCanvas(width, height);
		cubeLayer.loadModel(1);
		drawLoadingBar(loadStep++, loadSteps);
		starLayer = new ModelViewCanvas(width, height);
		starLayer.loadModel(2);
		drawLoadingBar(loadStep++, loadSteps);
		logoLayer = new ModelViewCanvas(width, height);
		logoLayer.depthShift = 9;
		logoLayer.loadModel(3);
		drawLoadingBar(loadStep++, loadSteps);
		teapotLayer = new ModelViewCanvas(width, height);
		teapotLayer.depthShift = 8;
		teapotLayer.loadModel(5);
		drawLoadingBar(loadStep++, loadSteps);
		torusKnotLayer = new ModelViewCanvas(width, height);
		torusKnotLayer.loadModel(4);
		drawLoadingBar(loadStep++, loadSteps);
		torusLayer = new ModelViewCanvas(width, height);
		torusLayer.loadModel(7);
		drawLoadingBar(loadStep++, loadSteps);
		cheeseLayer = new ModelViewCanvas(width, height);
		cheeseLayer.loadModel(8);
		drawLoadingBar(loadStep++, loadSteps);

		plasmaLayer = new PlasmaEffect();
		plasmaLayer.run();
		drawLoadingBar(loadStep++, loadSteps);
		flameLayer = new FireEffect();
		flameLayer.run();
		drawLoadingBar(loadStep++, loadSteps);
		noiseLayer = new NoiseTexture();
		noiseLayer.run();
		drawLoadingBar(loadStep++, loadSteps);
		tunnelLayer = new TunnelEffect();
		drawLoadingBar(loadStep++, loadSteps);
		swirlLayer = new LogoWarpEffect();
		drawLoadingBar(loadStep++, loadSteps);
		lavaLayer = new LavaLampEffect();
		drawLoadingBar(loadStep++, loadSteps);
		ballLayer = new BallSphere();
		drawLoadingBar(loadStep++, loadSteps);
		scrollLayer = new PlasmaEffect2();
		scrollLayer.run();
		drawLoadingBar(loadStep++, loadSteps);
		rippleLayer = new RippleScroller();
		rippleLayer.run();
		drawLoadingBar(loadStep++, loadSteps);
		lensLayer = new LensEffect();
		lensLayer.run();
		drawLoadingBar(loadStep++, loadSteps);

		waveLayerSix = new WarpMapEffect();
		waveLayerSix.warpMode = 6;
		waveLayerSix.run();
		drawLoadingBar(loadStep++, loadSteps);

		waveLayerSeven = new WarpMapEffect();
		waveLayerSeven.warpMode = 7;
		waveLayerSeven.warpChannels = 1;
		waveLayerSeven.run();
		drawLoadingBar(loadStep++, loadSteps);

		waveLayerTwo = new WarpMapEffect();
		waveLayerTwo.warpMode = 2;
		waveLayerTwo.warpChannels = 1;
		waveLayerTwo.run();
		drawLoadingBar(loadStep++, loadSteps);

		waveLayerEight = new WarpMapEffect();
		waveLayerEight.warpMode = 8;
		waveLayerEight.run();
		drawLoadingBar(loadStep++, loadSteps);

		// Only the first 128 * 128 entries are written, one per (x, y) of the nested loops below.
		colorTable = new int[0x10000];
		int index = 0;
		NoiseMath noise = new NoiseMath();
		double[] buffer = new double[128 * 2];
		double[] buffer2 = new double[128 * 2];
		double[] buffer3 = new double[128 * 2];
		for (int y = 0; y < 128; y++)
		{
			// Samples are 0.04 noise units apart; v is the same position moved 128 pixels on, i.e.
			// 5.12 units, and b runs from 0 towards 1 down the texture.
			double u = (y << 2) / 100.0;
			double v = ((y + 128) << 2) / 100.0;
			double b = y / 128.0;

			buffer[y] = u;
			buffer2[y] = v;
			buffer3[y] = b;
		}

		for (int y = 0; y < 128; y++)
		{
			double u = buffer[y];
			double v = buffer2[y];
			double b = buffer3[y];
			for (int x = 0; x < 128; x++)
			{
				double a = buffer3[x];
				double nearNear = noise.sample(u, buffer[x]);
				double nearFar = noise.sample(u, buffer2[x]);
				double farNear = noise.sample(v, buffer[x]);
				double farFar = noise.sample(v, buffer2[x]);
				// Blends four samples, each offset by 5.12 units, with bilinear weights so the
				// texture tiles. At y = 0, b is 0 and all the weight is on v = 5.12. As y nears
				// 128, u nears 5.12, so the top and bottom edges meet. The same holds for x and a,
				// which lets the masked lookups wrap without seams.
				double r = b * a * nearNear + b * (1.0D - a) * nearFar + (1.0D - b) * a * farNear + (1.0D - b) * (1.0D - a) * farFar;
				// Gives a blue-tinted ramp, e.g. r = 0.5 gives red 128, green 188 and blue 248,
				// each clamped to 0..255 below.
				int i = (int)(r * 256D);
				int g = i + 60;
				int b1 = g + 60;
				int r1 = i;
				if (r1 > 255)
				{
					r1 = 255;
				}
				if (r1 < 0)
				{
					r1 = 0;
				}
				if (g > 255)
				{
					g = 255;
				}
				if (g < 0)
				{
					g = 0;
				}
				if (b1 > 255)
				{
					b1 = 255;
				}
				if (b1 < 0)
				{
					b1 = 0;
				}
				colorTable[index++] = GameView.rgb(r1, g, b1);
			}
		}
		drawLoadingBar(loadStep++, loadSteps);
		// Sets stage 1's delay before startGame begins timing it.
		applyStage();
	}

	/**
	 * Packs three 0..255 channels into 0xRRGGBB with no masking, so a value out of range would
	 * spill into the next channel.
	 */
	public static int rgb(int r, int g, int b)
	{
		return (r << 16) | (g << 8) | b;
	}

	public static int gray(int i)
	{
		return (i << 16) | (i << 8) | i;
	}

	/**
	 * Nearest-neighbour resize that picks source pixel (x * w / newWid, y * h / newHei), e.g.
	 * scaling 128 up to 240 maps x = 239 to source column 127.
	 */
	public static int[] scaleImage(int[] from, int w, int h, int newWid, int newHei)
	{
		int scaled[] = new int[newWid * newHei];
		int count = 0;
		for (int y = 0; y < newHei; y++)
		{
			int srcY = (y * h) / newHei;
			for (int x = 0; x < newWid; x++)
			{
				int srcX = (x * w) / newWid;
				int srcIndex = srcX + srcY * w;
				scaled[count++] = from[srcIndex];
			}
		}
		return scaled;
	}

	public void startGame()
	{
		// Stage timing starts here, while elapsed time starts when run() begins on the new thread.
		lastStageTime = GameView.now = System.currentTimeMillis();
		thread.start();
	}

	/**
	 * Runs once per stage change to set its length and any one-off state; stages it does not list
	 * keep the previous delay. Stage 1 gets 18333 ms, stage 2 gets 15761, stages 3 to 13 get
	 * 14000, and stages 14 and later get 6000.
	 */
	private void applyStage()
	{
		switch (stage)
		{
			case 1: // '\001'
				delay = 18333;
				break;

			case 2: // '\002'
				delay = 15761;
				break;

			case 3: // '\003'
				delay = stageDelay;
				break;

			case 4: // '\004'
				break;

			case 5: // '\005'
				break;

			case 6: // '\006'
				// Clears to black once because stage 6 redraws only from bottomMarker down.
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, width, height);
				break;

			case 7: // '\007'
				break;

			case 8: // '\b'
				break;

			case 9: // '\t'
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, width, height);
				break;

			case 13: // '\r'
				break;

			case 14: // '\016'
				delay = 6000;
				break;

			// Stage 15 draws the same flame layer as stage 14, but without sparking.
			case 15: // '\017'
				flameLayer.sparking = false;
				break;
		}
	}

	private void renderFrame()
	{
		// This sets now to the frame's start time, which run() needs in order to measure how long
		// the frame took.
		int elapsed = (int)((GameView.now = System.currentTimeMillis()) - startTime);
		// Only one stage advance per frame, and the check is made before drawing, so a new stage's
		// first frame already uses the state applyStage set.
		if (GameView.now - lastStageTime > delay)
		{
			lastStageTime = GameView.now;
			stage++;
			applyStage();
		}
		switch (stage)
		{
			case 1: // '\001'
			{
				PlasmaEffect2 pe = scrollLayer;
				Graphics g = graphics;
				int p = 0;
				for (int y = 0; y < pe.height;)
				{
					for (int x = 0; x < pe.width;)
					{
						// Java evaluates the left index first, so each source value fills two
						// neighbouring pixels; the two drawRGB calls below repeat the row, so the
						// buffer is drawn at double size both ways.
						pe.rowBuffer[x++] = pe.rowBuffer[x++] = pe.tileRgb[pe.pixelBuffer[p++]];
					}
					g.drawRGB(pe.rowBuffer, 0, pe.width, 0, y++, pe.width, 1, false);
					g.drawRGB(pe.rowBuffer, 0, pe.width, 0, y++, pe.width, 1, false);
				}
				g.drawImage(pe.berryImage, pe.centerX - 64, pe.centerY - 76, Graphics.LEFT | Graphics.TOP);
				// rotate the 15x15 tile colours by whole rows, then by columns
				for (int n = 0; n < pe.index; n++)
				{
					// With a positive index, each pass saves the last row (from entry 210), moves
					// every row down one, and puts the saved row on top; the next loop does the
					// reverse for a negative index.
					for (int i = 0; i < pe.tileSize; i++)
					{
						pe.tileIndex[i] = pe.tileRgb[i + 210];
					}
					for (int i = 209; i >= 0; i--)
					{
						pe.tileRgb[i + 15] = pe.tileRgb[i];
					}
					for (int i = 0; i < 15; i++)
					{
						pe.tileRgb[i] = pe.tileIndex[i];
					}
				}
				for (int n = pe.index; n < 0; n++)
				{
					for (int i = 0; i < pe.tileSize; i++)
					{
						pe.tileIndex[i] = pe.tileRgb[i];
					}
					for (int i = 15; i < 225; i++)
					{
						pe.tileRgb[i - 15] = pe.tileRgb[i];
					}
					for (int i = 0; i < 15; i++)
					{
						pe.tileRgb[i + 210] = pe.tileIndex[i];
					}
				}
				// With a positive speed, each pass rotates every 15-entry row one column to the
				// right, wrapping the last column to the first; a negative speed rotates left.
				for (int n = 0; n < pe.speed; n++)
				{
					for (int row = 0; row < 15; row++)
					{
						pe.tileIndex[row] = pe.tileRgb[row * 15 + 14];
						for (int i = 14; i > 0; i--)
						{
							pe.tileRgb[row * 15 + i] = pe.tileRgb[row * 15 + (i - 1)];
						}
						pe.tileRgb[row * 15] = pe.tileIndex[row];
					}
				}
				for (int n = pe.speed; n < 0; n++)
				{
					for (int row = 0; row < 15; row++)
					{
						pe.tileIndex[row] = pe.tileRgb[row * 15];
						for (int i = 0; i < 14; i++)
						{
							pe.tileRgb[row * 15 + i] = pe.tileRgb[row * 15 + (i + 1)];
						}
						pe.tileRgb[row * 15 + 14] = pe.tileIndex[row];
					}
				}
				// Reverses the column scroll each time elapsed passes the next speedTimes entry.
				if (elapsed > speedTimes[speedIndex])
				{
					scrollLayer.speed = -scrollLayer.speed;
					speedIndex++;
				}
				// Flashes white on each stageTimes entry; the next frame's effect paints over it,
				// so the flash lasts one frame.
				if (elapsed > stageTimes[timingIndex])
				{
					graphics.setColor(0xffffff);
					graphics.fillRect(0, 0, width, height);
					timingIndex++;
				}
			break;
			}
			case 2: // '\002'
			{
				LogoWarpEffect warp = swirlLayer;
				int time = (int)GameView.now;
				Graphics g = graphics;
				// One full turn of the 256-entry angle tables every 4096 ms.
				int angle = time >> 4 & 0xff;
				int dx = warp.xOffsets[angle];
				int dy = warp.yOffsets[angle];
				int rowU = dx;
				int rowV = dy;
				for (int y = 0; y < warp.height;)
				{
					// Each row starts one step along (dy, -dx), which is perpendicular to the step
					// (dx, dy) taken per pixel, so the texture is drawn rotated and scaled in 8.8
					// fixed point.
					int u = rowU += dy;
					int v = rowV -= dx;
					for (int x = 0; x < warp.width;)
					{
						// Because + binds tighter than &, the sum is masked to 0xffff as a whole:
						// u >> 8 gives the column, v & 0xff00 gives row * 256, and the texture
						// wraps every 256 in both directions.
						warp.rowBuffer[x++] = warp.rowBuffer[x++] = warp.logoPixels[((u += dx) >> 8) + ((v += dy) & 0xff00) & 0xffff];
					}

					g.drawRGB(warp.rowBuffer, 0, warp.width, 0, y++, warp.width, 1, false);
					g.drawRGB(warp.rowBuffer, 0, warp.width, 0, y++, warp.width, 1, false);
				}
				cubeLayer.rotate();
				cubeLayer.paint(graphics);
				break;
			}

			case 3: // '\003'
			{
				WarpMapEffect warp = waveLayerSix;
				int time = (int)GameView.now;
				Graphics g = graphics;
				int offset = time >> 3;
				int mapIndex = 0;
				for (int y = 0; y < warp.height;)
				{
					for (int x = 0; x < warp.width;)
					{
						// Each pixel reads a (u, v) pair from warpMap, shifted by the time offset.
						// The column part can carry into the row part before the 0x3fff mask; for
						// example u + offset = 1010 gives column 114 and carries 7 into the row.
						warp.lineBuffer[x++] = warp.lineBuffer[x++] = colorTable[warp.warpMap[mapIndex++] + offset + (warp.warpMap[mapIndex++] + offset << 7) & 0x3fff];
					}

					g.drawRGB(warp.lineBuffer, 0, warp.width, 0, y++, warp.width, 1, false);
					g.drawRGB(warp.lineBuffer, 0, warp.width, 0, y++, warp.width, 1, false);
				}
				starLayer.rotate();
				starLayer.paint(graphics);
				break;
			}

			case 4: // '\004'
			{
				PlasmaEffect plasma = plasmaLayer;
				int time = (int)GameView.now;
				Graphics g = graphics;
				int offset = time >> 4;
				int mapIndex = 0;
				for (int y = 0; y < plasma.height;)
				{
					for (int x = 0; x < plasma.width;)
					{
						// Cycles the palette instead of changing the plasma values: offset grows
						// by one every 16 ms and the & 0xff wraps it round the 256 entries.
						plasma.lineBuffer[x++] = plasma.lineBuffer[x++] = plasma.palette[plasma.plasma[mapIndex++] + offset & 0xff];
					}
					g.drawRGB(plasma.lineBuffer, 0, plasma.width, 0, y++, plasma.width, 1, false);
					g.drawRGB(plasma.lineBuffer, 0, plasma.width, 0, y++, plasma.width, 1, false);
				}
				torusLayer.rotate();
				torusLayer.paint(graphics);
				break;
			}

			case 5: // '\005'
				rippleLayer.render((int)GameView.now, graphics);
				break;

			case 6: // '\006'
			{
				WarpMapEffect warp = waveLayerEight;
				int time = (int)GameView.now;
				Graphics g = graphics;
				int offset = time >> 3;
				int mapIndex = warp.hudOffset;
				// Starts at bottomMarker with the matching map offset, so this loop never redraws
				// the rows above.
				for (int y = warp.bottomMarker; y < warp.height;)
				{
					for (int x = 0; x < warp.width;)
					{
						warp.lineBuffer[x++] = warp.lineBuffer[x++] = colorTableTwo[warp.warpMap[mapIndex++] + offset + (warp.warpMap[mapIndex++] + offset << 7) & 0x3fff];
					}
					g.drawRGB(warp.lineBuffer, 0, warp.width, 0, y++, warp.width, 1, false);
					g.drawRGB(warp.lineBuffer, 0, warp.width, 0, y++, warp.width, 1, false);
				}
				// Fires 300 ms ahead of the table entry and sets the lava blobs to 35000 as each
				// one passes.
				if (elapsed > stageTimes[timingIndex] - 300)
				{
					lavaLayer.blobStrength = 35000;
					timingIndex++;
				}
				lavaLayer.render(graphics);
				break;
			}

			case 7: // '\007'
			{
				lensLayer.render(graphics);
				break;
			}

			case 8: // '\b'
				sky.render(graphics);
				teapotLayer.rotate();
				teapotLayer.paint(graphics);
				break;

			case 9: // '\t'
				tunnelLayer.render(graphics);
				// Sets the tunnel's palette offset to 10 300 ms before each table entry.
				if (elapsed > stageTimes[timingIndex] - 300)
				{
					tunnelLayer.paletteOffset = 10;
					timingIndex++;
				}
				break;

			case 10: // '\n'
				waveLayerTwo.render((int)GameView.now, graphics);
				cheeseLayer.rotate();
				cheeseLayer.paint(graphics);
				break;

			case 11: // '\013'
			{
				sky.render(graphics);
				ballLayer.render(graphics);
				// Sets the ball's pulse to 0.7 300 ms before each table entry.
				if (elapsed > stageTimes[timingIndex] - 300)
				{
					ballLayer.pulse = 0.7F;
					timingIndex++;
				}
				break;
			}

			case 12: // '\f'
				waveLayerSeven.render((int)GameView.now, graphics);
				logoLayer.rotate();
				logoLayer.paint(graphics);
				break;

			case 13: // '\r'
				sky.render(graphics);
				torusKnotLayer.rotate();
				torusKnotLayer.paint(graphics);
				break;

			case 14: // '\016'
				flameLayer.render(graphics);
				break;

			case 15: // '\017'
				flameLayer.render(graphics);
				break;

			case 16: // '\020'
			{
				NoiseTexture texture = noiseLayer;
				Graphics g = graphics;
				for (int y = 0; y < texture.height; y++)
				{
					// Each screen row shows a randomly chosen row of the noise texture, so the
					// picture changes every frame.
					int row = texture.random.nextInt(texture.height);
					g.drawRGB(texture.pixels2[row], 0, texture.width, 0, y, texture.width, 1, false);
				}
				break;
			}

			// Past stage 16 the stage is set back to 16, so this frame draws nothing new and the
			// noise stage repeats every 6000 ms.
			default:
				stage = 16;
				break;
		}
		flushGraphics();
	}

	public void run()
	{
		startTime = System.currentTimeMillis();
		while (running && Thread.currentThread() == thread) 
		{
			renderFrame();
			// now still holds this frame's start time from renderFrame, so this gives the frame's
			// length in ms.
			now = System.currentTimeMillis() - now;
			if (now <= 0L)
			{
				now = 1L;
			}
			// Caps the rate at about 25 frames a second: a 15 ms frame sleeps 25 ms, and a frame
			// over 40 ms sleeps only 1 ms.
			if (now <= 40L)
			{
				now = 40L - now;
			}
			else
			{
				now = 1L;
			}
			try
			{
				// An interrupt is printed and the loop carries on.
				Thread.sleep(now);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
}
