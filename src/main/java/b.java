import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base of the game. At the first start it shows the canvas c, sends b(2) and runs the
 * frame loop: a(elapsed ms) for the logic, then a repaint that calls a(Graphics). The canvas hands
 * key presses to a(keyCode, 0), releases to a(keyCode, 1) and its own soft keys to a(entry, 3).
 */
public abstract class b extends MIDlet implements Runnable
{
    private static b instance;
    /** Set to ask the MIDlet to end; b_3 ends it on the next menu tick. */
    public boolean a_5;
    private c canvas;
    private boolean destroyed;
    
    public b() {
        b.instance = this;
    }
    
    /** The running MIDlet. */
    public static b a() {
        return b.instance;
    }
    
    /** Life-cycle events: 0 hidden, 1 shown, 2 first start, 4 display size changed, 5 portal. */
    public abstract void b(final int event);
    
    /** One frame of logic; elapsed is in ms. */
    public abstract void a(final int elapsed);
    
    public abstract void a(final Graphics graphics);
    
    /** Key events: action 0 press, 1 release, 3 a soft-key entry of the canvas bar. */
    public abstract void a(final int keyCode, final int action);
    
    protected void startApp() {
        if (this.canvas != null) {
            Display.getDisplay(this).setCurrent(this.canvas);
            return;
        }
        this.canvas = new c();
        Display.getDisplay(this).setCurrent(this.canvas);
        this.b(2);
        c.midlet = this;
        new Thread(this).start();
    }
    
    protected void pauseApp() {
    }
    
    protected void destroyApp(final boolean unconditional) {
        this.destroyed = true;
    }
    
    /** Ends the MIDlet once a_5 is set. */
    public final void b_3() {
        if (this.a_5 && !this.destroyed) {
            this.destroyApp(true);
            this.notifyDestroyed();
        }
    }
    
    /** The frame loop: about 25 frames a second. */
    public void run() {
        long last = System.currentTimeMillis();
        while (!this.destroyed) {
            final long now = System.currentTimeMillis();
            this.a((int)(now - last));
            last = now;
            c.f();
            final long rest = 40 - (System.currentTimeMillis() - now);
            try {
                Thread.sleep((rest > 1) ? rest : 1);
            }
            catch (InterruptedException ex) {}
        }
    }
}
