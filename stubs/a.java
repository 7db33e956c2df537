import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the extra, an optional outside add-on whose content is not part of this project.
 * Started, it draws a blank page with its title over the game's background and ends on a key
 * press with 1 (the music was left as it was).
 */
public class a
{
    private static boolean ended;
    
    public static void a_3() {
        a.ended = false;
    }
    
    public static void a(final Graphics graphics) {
        graphics.setColor(16777215);
        graphics.drawString(c.a_6(55), c.c_3() >> 1, c.a() >> 1, Graphics.HCENTER | Graphics.BASELINE);
    }
    
    public static void a(final int keyCode, final int action) {
        if (action != 1) {
            a.ended = true;
        }
    }
    
    /** 0 while it runs, 1 once it has ended. */
    public static int a(final int elapsed) {
        return a.ended ? 1 : 0;
    }
}
