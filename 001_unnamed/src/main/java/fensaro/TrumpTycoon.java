package fensaro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Assets;
import unnamed.Bootstrap;
import unnamed.GameScreen2;

public final class TrumpTycoon extends MIDlet {

	public static byte[] appVersion = null;
	public static boolean cheatEnabled = false;
	public static boolean networkEnabled = false;
	public static boolean ready = false;

	public TrumpTycoon() {
		Assets.attach(this);
		// store the application version
		appVersion = getAppProperty("MIDlet-Version").getBytes();
		// check if cheat mode can be enabled
		try {
			// getAppProperty returns null when the JAD entry is absent, so trim throws and the
			// catch leaves the flag false.
			String value = getAppProperty("MIDlet-Cheat").trim();
			if("ON".equals(value)) { cheatEnabled = true; }
		}
		catch(Exception ignore) { System.out.println("Cannot find JAD entry: MIDlet-Cheat"); }
		// check if the application can use networking
		try {
			String value = getAppProperty("Network-Features").trim();
			if("ON".equals(value)) { networkEnabled = true; }
		}
		catch(Exception ignore) { System.out.println("Cannot find JAD entry: Network-Features"); }
	}

	/**
	 * A null canvas marks the first start and builds everything; later calls after pauseApp only
	 * unpause the existing canvas.
	 */
	public void startApp() {
		// first start: create the canvas, otherwise resume it
		if(Assets.canvas == null) { new Bootstrap();
			// The screen is set before the canvas thread starts, so the first frame already has a
			// screen to run.
			Assets.canvas.setNextScreen(new GameScreen2());
			// attach the game stage to the display
			Display.getDisplay(this).setCurrent(Assets.canvas);
			// launch the canvas in a new thread
			new Thread(Assets.canvas).start();
		} else { Assets.canvas.setPaused(false, true); }
	}

	public void pauseApp() {
		// pause the game screen
		Assets.canvas.setPaused(true, true);
	}

	public void destroyApp(boolean unconditional) {
		// nothing to release
	}
}
