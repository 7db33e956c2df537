import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 3, 4 and the league list of 5: the screens, their rows, soft keys and ways back. */
public class MenuTest
{
    @Test
    public void optionsHelpAboutAndLeagues() throws Exception {
        final DCChallenge game = Game.toMainMenu();
        // Off, because toMainMenu answered No at the sound prompt.
        assertFalse(((Boolean)Game.get(game, "soundEnabled")).booleanValue());
        // Options (row 3): the Sound toggle turns sound on and off with fire and left/right.
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.await(4);
        Game.press(Game.FIRE);
        Thread.sleep(100);
        assertTrue(((Boolean)Game.get(game, "soundEnabled")).booleanValue());
        // Sound on sets the music level to 3, and off sets it to 0.
        assertEquals(Integer.valueOf(3), Game.get(MainCanvas.class, "musicLevel"));
        Game.press(Game.LEFT);
        Thread.sleep(100);
        assertFalse(((Boolean)Game.get(game, "soundEnabled")).booleanValue());
        assertEquals(Integer.valueOf(0), Game.get(MainCanvas.class, "musicLevel"));
        // Reset progress: No keeps it, Yes erases it and comes back to Options.
        ((short[])Game.get(game, "trackWins"))[0] = 1;
        Game.press(Game.DOWN, Game.FIRE);
        Game.await(14);
        Game.press(Game.SOFT_RIGHT);
        Game.await(4);
        assertEquals(1, ((short[])Game.get(game, "trackWins"))[0]);
        Game.press(Game.FIRE);
        Game.await(14);
        Game.press(Game.SOFT_LEFT);
        Game.await(4);
        assertEquals(0, ((short[])Game.get(game, "trackWins"))[0]);
        // Back returns to the main menu; Help (row 7) and About (row 8) likewise.
        Game.press(Game.SOFT_RIGHT);
        Game.await(3);
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.await(5);
        Game.press(Game.SOFT_RIGHT);
        Game.await(3);
        Game.press(Game.DOWN, Game.FIRE);
        Game.await(7);
        Game.press(Game.SOFT_RIGHT);
        Game.await(3);
        // Championship: only the first league is open; the cursor cannot reach a locked one.
        Game.press(Game.UP, Game.UP, Game.UP, Game.UP, Game.FIRE);
        Game.await(10);
        // DOWN then FIRE still opens league 0, which shows the cursor did not move onto a locked
        // league.
        Game.press(Game.DOWN, Game.FIRE);
        Game.await(11);
        assertEquals(0, ((Integer)Game.get(game, "league")).intValue());
        // The first Back returns to the league list, the second to the main menu.
        Game.press(Game.SOFT_RIGHT);
        Game.await(10);
        Game.press(Game.SOFT_RIGHT);
        Game.await(3);
    }
}
