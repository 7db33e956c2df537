import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Test harness: starts the real MIDlet in MicroEmulator without a window, sharing classes and
 * statics with the test, and drives it with key presses as a player would.
 */
public final class Game
{
    /**
     * Negative codes for the arrows, fire and soft keys; press also takes digits and '#' as chars,
     * which pass as their character codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    
    /** Starts the game with the shipped JAD's settings; settings holds pairs of number, value. */
    static DCChallenge start(final String... settings) throws Exception {
        // Settings come in pairs, so an odd count has no value for its last number and throws.
        for (int i = 0; i < settings.length; i += 2) {
            MainCanvas.setSetting(Integer.parseInt(settings[i]), settings[i + 1]);
        }
        if (System.getProperty("game.home") == null) {
            // A record store of this JVM's own, kept across restarts within it.
            System.setProperty("game.home", java.nio.file.Files.createTempDirectory("game").toString());
            System.setProperty("user.home", System.getProperty("game.home"));
        }
        // Kept so the wait below can tell a newly started MIDlet from one left by an earlier start
        // in this JVM.
        final GameMidlet before = GameMidlet.getInstance();
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320", "DCChallenge", "--propertiesjad", "src/main/jad/DCChallenge.jad" });
        // Waits up to 200 × 50 ms = 10 s for a new instance that MainCanvas has also taken up. If
        // time runs out, whatever instance exists is returned.
        for (int i = 0; i < 200 && (GameMidlet.getInstance() == before || MainCanvas.midlet != GameMidlet.getInstance()); ++i) {
            Thread.sleep(50);
        }
        return (DCChallenge)GameMidlet.getInstance();
    }
    
    /** Starts the game and goes on to the main menu: portal page, sound prompt (No), splashes. */
    static DCChallenge toMainMenu(final String... settings) throws Exception {
        final DCChallenge game = Game.start(settings);
        Game.await(113);
        Game.press(FIRE);
        Game.await(2);
        Game.press(SOFT_RIGHT);
        Game.await(20);
        Game.press(FIRE);
        Game.await(21);
        Game.press(FIRE);
        Game.await(3);
        return game;
    }
    
    /** From the main menu's Championship: the first league and cup, past the league's intro. */
    static void toFirstRace() throws Exception {
        Game.await(10);
        Game.press(Game.FIRE);
        Game.await(11);
        Game.press(Game.FIRE);
        Game.await(33);
        Game.press(Game.SOFT_LEFT);
        Game.await(36);
    }
    
    /**
     * Walks up the superclasses to the one that declares the field. Passing a Class reads a static
     * field. A name that no class declares ends in a NullPointerException once the walk passes
     * Object.
     */
    static Object get(final Object owner, final String name) throws Exception {
        Class type = (owner instanceof Class) ? (Class)owner : owner.getClass();
        while (!Game.declares(type, name)) {
            type = type.getSuperclass();
        }
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get((owner instanceof Class) ? null : owner);
    }
    
    private static boolean declares(final Class type, final String name) {
        try {
            return type.getDeclaredField(name) != null;
        }
        catch (NoSuchFieldException ex) {
            return false;
        }
    }
    
    static int state() throws Exception {
        return ((Integer)Game.get(DCChallenge.class, "state")).intValue();
    }
    
    /** Waits until the game is in the state, or fails after 10 s. */
    static void await(final int state) throws Exception {
        // 400 × 25 ms = 10 s.
        for (int i = 0; i < 400 && Game.state() != state; ++i) {
            Thread.sleep(25);
        }
        if (Game.state() != state) {
            throw new AssertionError("state " + Game.state() + ", expected " + state);
        }
        // Lets the new state settle before the caller sends its next key.
        Thread.sleep(120);
    }
    
    /** Presses and releases keys, a frame apart; a key that ends the MIDlet is still released. */
    static void press(final int... keys) throws Exception {
        for (int i = 0; i < keys.length; ++i) {
            // The canvas is taken before each press and used again for its release, so a key that
            // ends the MIDlet is released on the same canvas.
            final MainCanvas canvas = Game.canvas();
            canvas.keyPressed(keys[i]);
            Thread.sleep(60);
            canvas.keyReleased(keys[i]);
            Thread.sleep(60);
        }
    }
    
    static MainCanvas canvas() {
        // Casts whatever is current, so this fails with a ClassCastException if the display shows
        // anything but the game's canvas.
        return (MainCanvas)Display.getDisplay(GameMidlet.getInstance()).getCurrent();
    }
}
