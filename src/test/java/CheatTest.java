import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 8 and the lost race: the cheat works only when its setting is on, and saves nothing. */
public class CheatTest
{
    private static void enterCheatCode() throws Exception {
        Game.press('4', '7', '2', '6', '3', '6', '2', '7', '8', '3', '7');
    }
    
    @Test
    public void cheatNeedsItsSettingThenEndsARaceUnsaved() throws Exception {
        final DCChallenge game = Game.toMainMenu();
        CheatTest.enterCheatCode();
        // A pause rather than await, since with the setting off the code must leave the game on
        // the main menu (state 3) and there is no other state to wait for.
        Thread.sleep(200);
        assertEquals(3, Game.state());
        assertFalse(((Boolean)Game.get(game, "cheatEnabled")).booleanValue());
        // Setting 16 is changed while the game runs, and the same code now leaves the main menu
        // for state 115.
        MainCanvas.setSetting(16, "on");
        CheatTest.enterCheatCode();
        Game.await(115);
        // Hiding the display pauses; Resume brings the dialog back with its OK soft key.
        Game.canvas().hideNotify();
        Game.await(0);
        Game.press(Game.FIRE);
        Game.await(115);
        Game.press(Game.SOFT_LEFT);
        Game.await(3);
        // '#' as soon as the race starts ends it with 1000 points, in last place: the race is
        // lost, Retry / Cups is offered, and nothing is saved.
        final MenuScreen menu = ((MenuScreen[])Game.get(game, "screens"))[3];
        // Reads the menu's cursor instead of counting presses, so the loop does not depend on
        // which row the menu opened on.
        while (menu.cursor != 1) {
            Game.press(Game.UP);
        }
        Game.press(Game.FIRE);
        Game.toFirstRace();
        Game.press('#');
        Game.await(34);
        assertEquals(1000, Race.stats[30]);
        assertFalse(Race.targetReached());
        assertNull(MainCanvas.load("DCGGmS"));
        Game.press(Game.SOFT_RIGHT);
        Game.await(11);
    }
}
