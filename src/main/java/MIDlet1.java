/*
 * Application entry point that owns one MainCanvas: startApp starts the canvas thread and then
 * shows the canvas, destroyApp stops that thread, and the static quit reaches the instance saved
 * by the constructor to shut down and clear it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 继承一个MIDlet
 */
public class MIDlet1 extends MIDlet {

    private static MIDlet1 instance;
    protected Display display;
    private MainCanvas canvas = new MainCanvas(this);

    public MIDlet1() {
        instance = this;
    }

    public void startApp() {
        display = Display.getDisplay(this);
        canvas.startThread();
        display.setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        canvas.stopThread();
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
