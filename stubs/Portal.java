import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the portal, the publisher's outside ad / more-games service, which is not part of
 * this project. It is active, has a main-menu entry, shows itself after loading and on the way to
 * the main menu, and while shown draws a blank page with its label that a key press closes.
 */
public class Portal
{
    private boolean closed;
    
    /** 4: the portal is active. */
    public int status() {
        return 4;
    }
    
    /** The label of its main-menu entry. */
    public String label() {
        return "More games";
    }
    
    /** Told a point of the game; true asks to be shown now (2 after loading, 5 to the main menu). */
    public boolean notifyPoint(final int point) {
        this.closed = false;
        return point == 2 || point == 5;
    }
    
    /** Called after a reload. */
    public void reload() {
    }
    
    /** 0 while shown; 4 once closed, as the portal is still active. */
    public int update(final int elapsed) {
        return this.closed ? 4 : 0;
    }
    
    public void paint(final Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, MainCanvas.width(), MainCanvas.height());
        graphics.setColor(0);
        graphics.drawString(this.label(), MainCanvas.width() >> 1, MainCanvas.height() >> 1, Graphics.HCENTER | Graphics.BASELINE);
    }
    
    public void key(final int keyCode, final int action) {
        if (action != 1) {
            this.closed = true;
        }
    }
}
