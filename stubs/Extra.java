import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the extra, an optional outside add-on whose content is not part of this project.
 * Started, it draws a blank page with its title over the game's background and ends on a key
 * press with 1 (the music was left as it was).
 */
public class Extra
{
    private static boolean ended;
    
    public static void start() {
        Extra.ended = false;
    }
    
    public static void paint(final Graphics graphics) {
        graphics.setColor(16777215);
        graphics.drawString(MainCanvas.text(55), MainCanvas.width() >> 1, MainCanvas.height() >> 1, Graphics.HCENTER | Graphics.BASELINE);
    }
    
    public static void key(final int keyCode, final int action) {
        if (action != 1) {
            Extra.ended = true;
        }
    }
    
    /** 0 while it runs, 1 once it has ended. */
    public static int update(final int elapsed) {
        return Extra.ended ? 1 : 0;
    }
}
