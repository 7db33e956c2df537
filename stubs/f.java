import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the portal, the publisher's outside ad / more-games service, which is not part of
 * this project. It is active, has a main-menu entry, shows itself after loading and on the way to
 * the main menu, and while shown draws a blank page with its label that a key press closes.
 */
public class f
{
    private boolean closed;
    
    /** 4: the portal is active. */
    public int a_6() {
        return 4;
    }
    
    /** The label of its main-menu entry. */
    public String a_5() {
        return "More games";
    }
    
    /** Told a point of the game; true asks to be shown now (2 after loading, 5 to the main menu). */
    public boolean a(final int point) {
        this.closed = false;
        return point == 2 || point == 5;
    }
    
    /** Called after a reload. */
    public void a() {
    }
    
    /** 0 while shown; 4 once closed, as the portal is still active. */
    public int a_3(final int elapsed) {
        return this.closed ? 4 : 0;
    }
    
    public void a(final Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, c.c_3(), c.a());
        graphics.setColor(0);
        graphics.drawString(this.a_5(), c.c_3() >> 1, c.a() >> 1, Graphics.HCENTER | Graphics.BASELINE);
    }
    
    public void a(final int keyCode, final int action) {
        if (action != 1) {
            this.closed = true;
        }
    }
}
