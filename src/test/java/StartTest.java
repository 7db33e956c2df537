import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1, 2 and 9: start, main menu, the portal and the extra, and quitting. */
public class StartTest
{
    @Test
    public void startsThroughPortalAndSoundPromptToMainMenuAndQuits() throws Exception {
        final DCChallenge game = Game.start();
        Game.await(113);
        Game.press(Game.FIRE);
        Game.await(2);
        // Yes: sound on, then the two splashes, each skipped with 5.
        Game.press(Game.SOFT_LEFT);
        Game.await(20);
        assertTrue(((Boolean)Game.get(game, "soundEnabled")).booleanValue());
        Game.press(Game.FIRE);
        Game.await(21);
        Game.press(Game.FIRE);
        Game.await(3);
        // The portal's entry (row 0) opens its page; a key comes back to the main menu.
        Game.press(Game.FIRE);
        Game.await(113);
        Game.press(Game.FIRE);
        Game.await(3);
        // The extra (row 4, enabled by the shipped JAD) runs until a key ends it.
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.await(111);
        Game.press(Game.FIRE);
        Game.await(3);
        // Exit, No: back on the main menu; Exit, Yes: the MIDlet ends.
        Game.press(Game.SOFT_RIGHT);
        Game.await(15);
        Game.press(Game.SOFT_RIGHT);
        Game.await(3);
        Game.press(Game.SOFT_RIGHT);
        Game.await(15);
        Game.press(Game.SOFT_LEFT);
        // A fixed pause rather than await, since after Yes the check is the MIDlet's destroyed
        // flag, not a state.
        Thread.sleep(300);
        assertEquals(Boolean.TRUE, Game.get(game, "destroyed"));
    }
}
