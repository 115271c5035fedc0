import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet headless in this JVM, once, and drives its canvas by keys. */
final class Game {

	static FarmCanvas canvas;

	static synchronized FarmCanvas start() {
		if (canvas == null) {
			System.setProperty("java.awt.headless", "true");
			Thread host = new Thread(() -> Headless.main(new String[] { "--appclassloader", "system", "Cow" }));
			host.setDaemon(true);
			host.start();
			waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
					&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof FarmCanvas, "the canvas");
			canvas = (FarmCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		}
		return canvas;
	}

	/** Presses a key and waits until a frame has taken it. */
	static void press(int key) {
		canvas.keyPressed(key);
		waitFor(() -> canvas.keyState == 0, "key " + key);
	}

	static void waitFor(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void waitForScene(int scene) {
		waitFor(() -> canvas.scene == scene && canvas.nextScene == -1, "scene " + scene);
	}
}
