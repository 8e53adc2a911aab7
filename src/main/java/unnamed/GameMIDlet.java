package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
	
	protected void startApp() {
		GameView view = new GameView();
		
		Display.getDisplay(this).setCurrent(view);
		
		view.loadResources();
		
		view.startGame();
	}
	
	protected void pauseApp() {
	}
	
	protected void destroyApp(boolean unconditional) {
	}
	
}
