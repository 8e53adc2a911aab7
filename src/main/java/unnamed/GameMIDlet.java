package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
	
	protected void startApp() {
		final GameView view = new GameView();
		
		Display.getDisplay(this).setCurrent(view);
		
		// The host shows the new screen once startApp returns, so loading runs on its own thread
		// and the splash and the loading bar are seen while it works.
		new Thread() {
			public void run() {
				view.loadResources();
				
				view.startGame();
			}
		}.start();
	}
	
	protected void pauseApp() {
	}
	
	protected void destroyApp(boolean unconditional) {
	}
	
}
