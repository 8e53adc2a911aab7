package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameMIDletTest {
	
	@Test
	public void startsTheViewAndLoadsIt() throws Exception {
		GameViewTest.host("unnamed.GameMIDlet");
		
		Displayable current = null;
		
		Field thread = GameViewTest.field(GameView.class, "thread");
		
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
		
		int[] rgb = GameViewTest.screen((GameView) current);
		
		// The white splash is gone from the top rows: the full loading bar, or stage 1 over it.
		for (int i = 0; i < 240 * 10; i++) {
			assertTrue(rgb[i] != 0xffffff);
		}
	}
	
}
