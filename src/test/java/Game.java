import java.util.function.BooleanSupplier;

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
			// The MIDlet's own Display: one asked for here, before startApp, would be another.
			waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Cow && ((Cow) MIDletBridge.getCurrentMIDlet()).display != null
					&& ((Cow) MIDletBridge.getCurrentMIDlet()).display.getCurrent() instanceof FarmCanvas, "the canvas");
			canvas = ((Cow) MIDletBridge.getCurrentMIDlet()).canvas;
		}
		return canvas;
	}

	/** From the title, Start and New Game, with the story skipped: the farm of a new game. */
	static FarmCanvas newGame() {
		start();
		waitFor(() -> canvas.scene == 25 && canvas.sceneTimer >= 6, "the title");
		press(-5);
		waitForScene(1);
		press(-5);
		waitForScene(23);
		press(-5);
		waitFor(() -> canvas.scene == 2 && canvas.sceneTimer > 0, "the story");
		press(35);
		waitForScene(4);
		return canvas;
	}

	/** Presses a key and waits until a frame has taken it. */
	static void press(int key) {
		canvas.keyPressed(key);
		waitFor(() -> canvas.keyState == 0, "key " + key);
	}

	/** True while no frame runs: the frame loop sleeps between frames, so the state read is whole. */
	static boolean idle() {
		Thread frames = canvas == null ? null : canvas.gameThread;
		if (frames == null) {
			return true;
		}
		for (StackTraceElement e : frames.getStackTrace()) {
			if (e.getMethodName().equals("sleepFrame")) {
				return true;
			}
		}
		return false;
	}

	/** Waits, with a time limit, until the condition holds between two frames. */
	static void waitFor(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + 60000;
		while (!(idle() && condition.getAsBoolean() && idle())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + (canvas == null ? ""
						: " in scene " + canvas.scene + ", subState " + canvas.subState + ", menuIndex " + canvas.menuIndex));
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
