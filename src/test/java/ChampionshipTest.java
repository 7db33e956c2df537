import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** Jobs 5, 6, 7 and 10: a championship race played with keys, pausing, and progress kept. */
public class ChampionshipTest
{
    /** Drives as a player: holds up and steers back towards the middle of the road. */
    private static void drive() throws Exception {
        Game.canvas().keyPressed(Game.UP);
        int steering = 0;
        // This drives for at most 6000 * 20 ms, 120 s, while the race lasts.
        for (int i = 0; i < 6000 && Game.state() == 36; ++i) {
            // Within 100 units of the centre no steering is wanted.
            final int want = (Race.stats[5] > 100) ? Game.LEFT : ((Race.stats[5] < -100) ? Game.RIGHT : 0);
            if (want != steering) {
                if (steering != 0) {
                    // The old steering key is released before the new one is pressed, so only one
                    // is ever down.
                    Game.canvas().keyReleased(steering);
                }
                if (want != 0) {
                    Game.canvas().keyPressed(want);
                }
                steering = want;
            }
            Thread.sleep(20);
        }
        Game.canvas().keyReleased(Game.UP);
        if (steering != 0) {
            Game.canvas().keyReleased(steering);
        }
    }
    
    private static int distance() throws Exception {
        // This reads the player's private distance in the race now set up.
        return ((Integer)Game.get(Game.get(Race.class, "race"), "playerDistance")).intValue();
    }
    
    @Test
    public void raceWonUnlocksTheNextTrackPausesAndIsKeptAfterRestart() throws Exception {
        DCChallenge game = Game.toMainMenu();
        // Championship, the first league, its first cup: the league's intro, then the race.
        Game.press(Game.DOWN, Game.FIRE);
        Game.toFirstRace();
        ChampionshipTest.drive();
        Game.await(34);
        assertTrue("position " + Race.stats[23] + ", target " + Race.stats[22], Race.targetReached());
        // The won first track is counted once, with its finishing position as its score.
        assertEquals(1, ((short[])Game.get(game, "trackWins"))[0]);
        assertEquals(Race.stats[48], ((short[])Game.get(game, "trackScores"))[0]);
        assertEquals(1, ((Integer)Game.get(game, "unlockedTracks")).intValue());
        // OK goes on to the cup's next race, with no intro this time.
        Game.press(Game.SOFT_LEFT);
        Game.await(36);
        assertEquals(1, ((Integer)Game.get(game, "race")).intValue());
        Game.canvas().keyPressed(Game.UP);
        // This waits longer than the 3000 ms countdown, so the car has moved before the pause.
        Thread.sleep(4500);
        Game.canvas().keyReleased(Game.UP);
        // The pause soft key, a display size change and hiding the display each pause the race;
        // Resume continues it where it was.
        final int driven = ChampionshipTest.distance();
        assertTrue(driven > 0);
        Game.press(Game.SOFT_LEFT);
        Game.await(0);
        Game.press(Game.FIRE);
        Game.await(36);
        // The distance may only grow after resuming. It must never be reset.
        assertTrue(ChampionshipTest.distance() >= driven);
        // Turned to 320x240, as the emulator's Resize menu does: the race takes the new size.
        final J2SEDeviceDisplay display = (J2SEDeviceDisplay)DeviceFactory.getDevice().getDeviceDisplay();
        display.setDisplayRectangle(new Rectangle(0, 0, 320, 240));
        display.setDisplayPaintable(new Rectangle(0, 0, 320, 240));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        Game.await(0);
        Game.press(Game.FIRE);
        Game.await(36);
        final Object race = Game.get(Race.class, "race");
        assertEquals(320, ((Integer)Game.get(race, "viewWidth")).intValue());
        assertEquals(240, ((Integer)Game.get(race, "viewHeight")).intValue());
        Game.canvas().hideNotify();
        Game.await(0);
        // Quit to the menu: No comes back to the pause menu, Yes goes to the main menu.
        Game.press(Game.SOFT_RIGHT);
        Game.await(16);
        Game.press(Game.SOFT_RIGHT);
        Game.await(0);
        Game.press(Game.SOFT_RIGHT);
        Game.await(16);
        Game.press(Game.SOFT_LEFT);
        Game.await(113);
        Game.press(Game.FIRE);
        Game.await(3);
        // Quit the game and start it again: the progress is still there.
        Game.press(Game.SOFT_RIGHT);
        Game.await(15);
        Game.press(Game.SOFT_LEFT);
        Thread.sleep(300);
        game = Game.start();
        Game.await(113);
        assertEquals(1, ((Integer)Game.get(game, "unlockedTracks")).intValue());
        assertEquals(1, ((short[])Game.get(game, "trackWins"))[0]);
    }
}
