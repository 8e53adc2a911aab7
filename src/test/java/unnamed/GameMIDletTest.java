package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class GameMIDletTest {
	
	@Test
	public void startsTheViewAndLoadsIt() throws Exception {
		Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "--rms", "memory",
				"--appclassloader", "system", "unnamed.GameMIDlet" });
		
		Displayable current = null;
		
		Field thread = GameView.class.getDeclaredField("thread");
		
		thread.setAccessible(true);
		
		// startGame starts the view's thread once loadResources has returned.
		for (int i = 0; i < 300 && (current == null || !((Thread) thread.get(current)).isAlive()); i++) {
			Thread.sleep(100);
			
			current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
			
			current = current instanceof GameView ? current : null;
		}
		
		assertTrue(current instanceof GameView);
		
		assertTrue(((Thread) thread.get(current)).isAlive());
		
		assertEquals(240, current.getWidth());
		
		assertEquals(320, current.getHeight());
		
		Image frame = Image.createImage(240, 320);
		
		((GameView) current).paint(frame.getGraphics());
		
		int[] top = new int[240 * 10];
		
		frame.getRGB(top, 0, 240, 0, 0, 240, 10);
		
		// The white splash is gone from the top rows: the full loading bar, or stage 1 over it.
		for (int i = 0; i < top.length; i++) {
			assertTrue((top[i] & 0xffffff) != 0xffffff);
		}
	}
	
}
