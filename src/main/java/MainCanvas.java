import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game's full-screen canvas and its platform services: display size, keys, the soft-key bar,
 * texts, images, record stores, build settings and sound. Every member is static; the canvas that
 * GameMidlet shows is the one instance.
 */
public class MainCanvas extends Canvas
{
    /** Key codes of the phone's left and right soft keys. */
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;
    private static MainCanvas canvas;
    /** The MIDlet that gets the canvas's events; GameMidlet sets it once the game has started. */
    static GameMidlet midlet;
    /** Text id and icon of each soft-key entry, by entry number. */
    private static final int[] entryTexts = new int[17];
    private static final Image[] entryIcons = new Image[17];
    /** The entries on the soft-key bar, left and right; -1 is none. */
    private static final int[] barEntries = { -1, -1 };
    private static Hashtable texts;
    private static final Hashtable settings = new Hashtable();
    private static int musicLevel;
    private static int effectLevel;
    private static Player music;
    private static int musicId = -1;
    private static int musicLoops;
    
    MainCanvas() {
        this.setFullScreenMode(true);
        MainCanvas.canvas = this;
    }
    
    public static int width() {
        return MainCanvas.canvas.getWidth();
    }
    
    public static int height() {
        return MainCanvas.canvas.getHeight();
    }
    
    /** Height of the soft-key bar at the bottom of the screen. */
    public static int softKeyBarHeight() {
        // Font height plus 2 px above and below; the labels are drawn at top + 2.
        return DCChallenge.font.getHeight() + 4;
    }
    
    /** Paints now. */
    public static void paintNow() {
        MainCanvas.canvas.repaint();
        // serviceRepaints returns only after paint has run, so the frame loop's next update never
        // overlaps this paint.
        MainCanvas.canvas.serviceRepaints();
    }
    
    protected void paint(final Graphics graphics) {
        // Unset until GameMidlet has run handleEvent(2).
        if (MainCanvas.midlet == null) {
            return;
        }
        MainCanvas.midlet.paint(graphics);
        if (MainCanvas.barEntries[0] == -1 && MainCanvas.barEntries[1] == -1) {
            return;
        }
        final int width = this.getWidth();
        final int top = this.getHeight() - MainCanvas.softKeyBarHeight();
        // The game's paint may leave a narrower clip; the bar needs the whole screen.
        graphics.setClip(0, 0, width, this.getHeight());
        graphics.setColor(0);
        graphics.fillRect(0, top, width, MainCanvas.softKeyBarHeight());
        graphics.setFont(DCChallenge.font);
        graphics.setColor(16777215);
        for (int side = 0; side < 2; ++side) {
            final int entry = MainCanvas.barEntries[side];
            if (entry == -1) {
                continue;
            }
            int x = (side == 0) ? 3 : (width - 3);
            final int anchor = Graphics.TOP | ((side == 0) ? Graphics.LEFT : Graphics.RIGHT);
            final Image icon = MainCanvas.entryIcons[entry];
            if (icon != null) {
                // The icon is centred vertically in the bar.
                graphics.drawImage(icon, x, top + (MainCanvas.softKeyBarHeight() - icon.getHeight()) / 2, anchor);
                // The label moves past the icon plus a 2 px gap: rightward on the left side,
                // leftward on the right side, where the anchor is RIGHT.
                x += (side == 0) ? (icon.getWidth() + 2) : -(icon.getWidth() + 2);
            }
            // A negative text id, such as -2, draws the icon alone.
            if (MainCanvas.entryTexts[entry] >= 0) {
                graphics.drawString(MainCanvas.text(MainCanvas.entryTexts[entry]), x, top + 2, anchor);
            }
        }
    }
    
    protected void keyPressed(final int keyCode) {
        MainCanvas.key(keyCode, 0);
    }
    
    protected void keyReleased(final int keyCode) {
        MainCanvas.key(keyCode, 1);
    }
    
    /** A soft key whose side holds an entry of the bar reaches the game as (entry, 3). */
    private static void key(final int keyCode, final int action) {
        if (MainCanvas.midlet == null) {
            return;
        }
        // Only the codes -6 and -7 count as soft keys; every other code has no side.
        final int side = (keyCode == MainCanvas.SOFT_LEFT) ? 0 : ((keyCode == MainCanvas.SOFT_RIGHT) ? 1 : -1);
        // A soft key on a side without an entry falls through and reaches the game as its raw key
        // code.
        if (side != -1 && MainCanvas.barEntries[side] != -1) {
            if (action == 0) {
                MainCanvas.midlet.keyEvent(MainCanvas.barEntries[side], 3);
            }
            // The release of a bar soft key is swallowed, so the game gets one (entry, 3) per
            // press.
            return;
        }
        MainCanvas.midlet.keyEvent(keyCode, action);
    }
    
    protected void hideNotify() {
        if (MainCanvas.midlet != null) {
            MainCanvas.midlet.handleEvent(0);
        }
    }
    
    protected void showNotify() {
        if (MainCanvas.midlet != null) {
            MainCanvas.midlet.handleEvent(1);
        }
    }
    
    protected void sizeChanged(final int width, final int height) {
        if (MainCanvas.midlet != null) {
            MainCanvas.midlet.handleEvent(4);
        }
    }
    
    /**
     * The key in digit form: number keys, '#' and '*' stay as they are, the arrows and fire become
     * '2', '8', '4', '6' and '5'.
     */
    public static int digitKey(final int keyCode) {
        // Non-negative codes are character codes ('0'..'9', '#', '*') and are returned first.
        // Negative, device-specific codes go through the game action; others are returned
        // unchanged.
        if (keyCode >= 0) {
            return keyCode;
        }
        switch (MainCanvas.canvas.getGameAction(keyCode)) {
            case UP: {
                return KEY_NUM2;
            }
            case DOWN: {
                return KEY_NUM8;
            }
            case LEFT: {
                return KEY_NUM4;
            }
            case RIGHT: {
                return KEY_NUM6;
            }
            case FIRE: {
                return KEY_NUM5;
            }
            default: {
                return keyCode;
            }
        }
    }
    
    /** Registers soft-key entry 0..16 with its label (-2 none) and icon. */
    public static void registerEntry(final int entry, final int textId, final Image icon, final int type) {
        // entry must be 0..16, the length of both tables.
        MainCanvas.entryTexts[entry] = textId;
        MainCanvas.entryIcons[entry] = icon;
    }
    
    /** Puts an entry on the bar: side 0 left, 1 right. */
    public static void setBarEntry(final int entry, final int side) {
        // side must be 0 or 1.
        MainCanvas.barEntries[side] = entry;
    }
    
    /** Clears the bar. */
    public static void clearBar() {
        MainCanvas.barEntries[0] = -1;
        MainCanvas.barEntries[1] = -1;
    }
    
    /** A text by id from the table /texts.txt ("id=text" lines, "\n" a line break). */
    public static String text(final int id) {
        // The table is read once, on the first call. When reading fails the table stays empty and
        // is not read again; an unknown id gives "".
        if (MainCanvas.texts == null) {
            MainCanvas.texts = new Hashtable();
            try {
                final String table = new String(MainCanvas.read("/texts.txt"), "UTF-8");
                int start = 0;
                while (start < table.length()) {
                    int end = table.indexOf('\n', start);
                    if (end == -1) {
                        end = table.length();
                    }
                    // trim also drops the '\r' of lines ending in "\r\n".
                    final String line = table.substring(start, end).trim();
                    final int split = line.indexOf('=');
                    // Lines without '=' or with an empty id are skipped. A non-numeric id throws,
                    // which ends the parse; entries read before it stay.
                    if (split > 0) {
                        // With no args only the "\n" escapes change; every brace stays literal.
                        MainCanvas.texts.put(Integer.valueOf(line.substring(0, split)), MainCanvas.format(line.substring(split + 1), new String[0]));
                    }
                    start = end + 1;
                }
            }
            catch (Exception ex) {}
        }
        final String text = (String)MainCanvas.texts.get(new Integer(id));
        return (text == null) ? "" : text;
    }
    
    /** Fills the placeholders {0}, {1}... of a text with args; "\n" becomes a line break. */
    public static String format(final String format, final String[] args) {
        final StringBuffer out = new StringBuffer();
        for (int i = 0; i < format.length(); ++i) {
            final char ch = format.charAt(i);
            // Only single-digit placeholders {0}..{9} are known. One whose index has no arg stays
            // literal; "Lap {0}/{1}" with {"2", "3"} gives "Lap 2/3".
            final int index = (i + 2 < format.length() && format.charAt(i + 2) == '}') ? (format.charAt(i + 1) - '0') : -1;
            if (ch == '{' && index >= 0 && index < args.length) {
                out.append(args[index]);
                i += 2;
            }
            else if (ch == '\\' && i + 1 < format.length() && format.charAt(i + 1) == 'n') {
                out.append('\n');
                ++i;
            }
            else {
                out.append(ch);
            }
        }
        return out.toString();
    }
    
    private static byte[] read(final String name) throws Exception {
        // A missing resource gives a null stream; the exception it leads to is caught by text.
        final InputStream in = MainCanvas.canvas.getClass().getResourceAsStream(name);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        int n;
        // read returns -1 at the end of the stream.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
    
    /** An image by resource id, (pack << 16) | entry; -1 is the logo. Null when it is missing. */
    public static Image image(final int id) {
        try {
            // The id becomes the file name: (1 << 16) | 3 is 65539, so "/65539.png"; -1 gives
            // "/-1.png".
            return Image.createImage(new StringBuffer().append("/").append(id).append(".png").toString());
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /** The bytes stored in the record store, or null. */
    public static byte[] load(final String name) {
        try {
            // false: a missing store is not created, and the exception gives null. Only record 1
            // is read.
            final RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return store.getRecord(1);
            }
            finally {
                // The store is closed even when getRecord throws.
                store.closeRecordStore();
            }
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    public static void save(final String name, final byte[] data) {
        MainCanvas.save(name, data, 1);
    }
    
    /** Stores data as record n of the record store. */
    public static void save(final String name, final byte[] data, final int n) {
        try {
            final RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // When record n does not exist yet, the data is appended under the next free id.
                // That id equals n only when records are written in order 1, 2, 3.
                if (store.getNextRecordID() <= n) {
                    store.addRecord(data, 0, data.length);
                }
                else {
                    store.setRecord(n, data, 0, data.length);
                }
            }
            finally {
                store.closeRecordStore();
            }
        }
        catch (Exception ex) {}
    }
    
    /** Build setting n: the JAD attribute "DC-n", or the value set for this run; null when unset. */
    public static String setting(final int n) {
        // A value given to setSetting wins over the attribute. Setting 7 reads the attribute
        // "DC-7".
        final String value = (String)MainCanvas.settings.get(new Integer(n));
        return (value != null) ? value : GameMidlet.getInstance().getAppProperty(new StringBuffer().append("DC-").append(n).toString());
    }
    
    public static void setSetting(final int n, final String value) {
        // value must not be null; Hashtable rejects null values.
        MainCanvas.settings.put(new Integer(n), value);
    }
    
    /** Music volume level, 0 is off. */
    public static void setMusicLevel(final int level) {
        MainCanvas.musicLevel = level;
    }
    
    /** Effect volume level, 0 is off. */
    public static void setEffectLevel(final int level) {
        MainCanvas.effectLevel = level;
    }
    
    /** Plays music id; loops -1 repeats it. */
    public static void playMusic(final int id, final int loops) {
        MainCanvas.closeMusic();
        MainCanvas.musicId = id;
        MainCanvas.musicLoops = loops;
        // With music off the id and loops are still kept, so resumeFromExtra can start them later.
        // Raising the level alone starts nothing.
        if (MainCanvas.musicLevel > 0) {
            MainCanvas.music = MainCanvas.play(id, loops);
        }
    }
    
    /** Plays an effect once. */
    public static void playEffect(final int id, final int loops) {
        // The effect's player is not kept, so closeMusic and stopMusic do not stop it.
        if (MainCanvas.effectLevel > 0) {
            MainCanvas.play(id, loops);
        }
    }
    
    /** Stops the music. */
    public static void stopMusic() {
        MainCanvas.closeMusic();
        // -1 leaves resumeFromExtra nothing to restart.
        MainCanvas.musicId = -1;
    }
    
    /** Hands the screen and the sound over to the extra: the bar is cleared, the music held. */
    public static void suspendForExtra() {
        MainCanvas.clearBar();
        // musicId is kept; resuming restarts the piece from its beginning.
        MainCanvas.closeMusic();
    }
    
    /** Takes them back from the extra: the held music plays again. */
    public static void resumeFromExtra() {
        if (MainCanvas.musicId != -1) {
            // playMusic checks the music level again, so music turned off meanwhile stays off.
            MainCanvas.playMusic(MainCanvas.musicId, MainCanvas.musicLoops);
        }
    }
    
    /** A sound resource /id.wav; a device that cannot play it stays silent. */
    private static Player play(final int id, final int loops) {
        try {
            // A missing file (null stream), a format the device rejects, or loops 0, which
            // setLoopCount refuses, all give null and no sound.
            final Player player = Manager.createPlayer(MainCanvas.canvas.getClass().getResourceAsStream(new StringBuffer().append("/").append(id).append(".wav").toString()), "audio/x-wav");
            player.setLoopCount(loops);
            player.start();
            return player;
        }
        catch (Throwable ex) {
            return null;
        }
    }
    
    private static void closeMusic() {
        if (MainCanvas.music != null) {
            // close frees the device's audio resources; a closed player cannot be started again.
            MainCanvas.music.close();
            MainCanvas.music = null;
        }
    }
    
    /** Creates the portal. */
    public static Portal createPortal() {
        return new Portal();
    }
}
