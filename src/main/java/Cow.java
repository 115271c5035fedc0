/*
 * MIDlet entry point: creates the farm canvas, shows it and starts its thread only when nothing is
 * displayed yet, and marks it paused on pauseApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Cow extends MIDlet {

  FarmCanvas canvas;
	public Display display;

	public Cow() {
		this.canvas = new FarmCanvas(this);
	}



	public void startApp() {
		display = Display.getDisplay(this);
		if (display.getCurrent() == null) {
			display.setCurrent(canvas);
			canvas.startThread();
		}
	}

	public void pauseApp() {
		if (canvas != null) {
			canvas.paused = true;
		}
	}

	public void destroyApp(boolean unconditional) {
	}
}
