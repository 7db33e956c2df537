import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base of the game. At the first start it shows the canvas MainCanvas, sends
 * handleEvent(2) and runs the frame loop: update(elapsed ms) for the logic, then a repaint that
 * calls paint(Graphics). The canvas hands key presses to keyEvent(keyCode, 0), releases to
 * keyEvent(keyCode, 1) and its own soft keys to keyEvent(entry, 3).
 */
public abstract class GameMidlet extends MIDlet implements Runnable
{
    /**
     * Holds the last GameMidlet constructed; getInstance returns it even before startApp.
     */
    private static GameMidlet instance;
    /** Set to ask the MIDlet to end; exitIfRequested ends it on the next menu tick. */
    public boolean exitRequested;
    private MainCanvas canvas;
    private boolean destroyed;
    
    public GameMidlet() {
        GameMidlet.instance = this;
    }
    
    /** The running MIDlet. */
    public static GameMidlet getInstance() {
        return GameMidlet.instance;
    }
    
    /** Life-cycle events: 0 hidden, 1 shown, 2 first start, 4 display size changed, 5 portal. */
    public abstract void handleEvent(final int event);
    
    /** One frame of logic; elapsed is in ms. */
    public abstract void update(final int elapsed);
    
    public abstract void paint(final Graphics graphics);
    
    /** Key events: action 0 press, 1 release, 3 a soft-key entry of the canvas bar. */
    public abstract void keyEvent(final int keyCode, final int action);
    
    protected void startApp() {
        if (this.canvas != null) {
            Display.getDisplay(this).setCurrent(this.canvas);
            return;
        }
        // Only the first start gets here. A later startApp after a pause just shows the canvas
        // again, with no second handleEvent(2) and no second frame thread.
        this.canvas = new MainCanvas();
        Display.getDisplay(this).setCurrent(this.canvas);
        // The canvas drops events while its midlet is unset, so nothing painted, pressed or shown
        // reaches the game before handleEvent(2) has run.
        this.handleEvent(2);
        MainCanvas.midlet = this;
        new Thread(this).start();
    }
    
    protected void pauseApp() {
    }
    
    protected void destroyApp(final boolean unconditional) {
        // The frame loop ends at its next check of this flag.
        this.destroyed = true;
    }
    
    /** Ends the MIDlet once exitRequested is set. */
    public final void exitIfRequested() {
        // The destroyed check keeps a second call from destroying the MIDlet twice.
        if (this.exitRequested && !this.destroyed) {
            this.destroyApp(true);
            this.notifyDestroyed();
        }
    }
    
    /** The frame loop: about 25 frames a second. */
    public void run() {
        long last = System.currentTimeMillis();
        while (!this.destroyed) {
            final long now = System.currentTimeMillis();
            // Elapsed covers the whole previous frame, sleep included; the first frame gets about
            // 0.
            this.update((int)(now - last));
            last = now;
            MainCanvas.paintNow();
            // Frame budget is 40 ms, so 25 frames a second: a frame that took 30 ms sleeps 10 ms.
            // An overrun frame still sleeps 1 ms so other threads get to run.
            final long rest = 40 - (System.currentTimeMillis() - now);
            try {
                Thread.sleep((rest > 1) ? rest : 1);
            }
            catch (InterruptedException ex) {}
        }
    }
}
