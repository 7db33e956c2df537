import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The race's rules, on the simulation alone; the game runs only for its display, whose size a
 * race takes while it loads. Race.stats[5] is the player's place across the road, with the edges at
 * -1000 and 1000.
 */
public class RaceTest
{
    /**
     * Key bits for Race.update, not the canvas key codes that Game uses.
     */
    private static final int UP = 0x10;
    private static final int LEFT = 0x40;
    private static final int RIGHT = 0x80;
    
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }
    
    /**
     * Sets up track 0..98 (resource 131080 + track % 50) and loads it: steps 0..10, then 11.
     */
    private static Race load(final int track, final boolean mirrored) {
        Race.buildPerspective();
        // The same 240 × 320 size as the headless device that Game.start opens.
        final Race race = new Race(0, 0, 240, 320);
        race.mirrored = mirrored;
        // Tracks 50..98 use the resources of tracks 0..48. For example, track 73 loads 131080 + 23
        // = 131103, and the tests race it mirrored.
        race.setup(track, 1, 0, 131080 + track % 50, 0);
        for (int step = 0; step <= 10; ++step) {
            Assert.assertEquals(step, race.load());
        }
        Assert.assertEquals(11, race.load());
        Assert.assertEquals(1, Race.stats[4]);
        return race;
    }
    
    /**
     * Races until the end holding up: mode 0 steers back to the road's centre and logs its keys,
     * 1 steers left all the time, 2 replays the log. Returns { steps, position, steps off road }.
     */
    private static int[] drive(final Race race, final int mode, final int[] log, final int maxSteps) {
        int offRoad = 0;
        for (int step = 0; step < maxSteps; ++step) {
            final int x = Race.stats[5];
            int keys = UP | LEFT;
            if (mode == 0) {
                // A dead zone of ±150 around the centre, so the car only steers once it drifts
                // past it.
                keys = UP | ((x < -150) ? RIGHT : ((x > 150) ? LEFT : 0));
                log[step] = keys;
            }
            else if (mode == 2) {
                keys = UP | log[step];
            }
            if (Math.abs(x) > 1000) {
                ++offRoad;
            }
            // Each step passes 20 as the elapsed time; 11 means the race has ended.
            if (race.update(keys, 20) == 11) {
                return new int[] { step, Race.stats[23], offRoad };
            }
        }
        // A race that does not end within maxSteps reports place 7, worse than any place a
        // finished race gives (1..6).
        return new int[] { maxSteps, 7, offRoad };
    }
    
    @Test
    public void steeringIntoTheCurvesWinsAndLeavingTheRoadLoses() {
        // One log is shared by all tracks, because mode 0 writes it and never reads it.
        final int[] log = new int[20000];
        for (int track = 0; track < 99; ++track) {
            final int[] good = drive(load(track, track >= 50), 0, log, 20000);
            Assert.assertTrue("track " + track, Race.targetReached() && good[2] == 0 && good[0] < 3500);
            Assert.assertEquals(Race.stats[23], Race.stats[48]);
            final int[] left = drive(load(track, track >= 50), 1, log, 20000);
            // Always steering left must be at least 1000 steps slower, finish in a worse place and
            // miss the target.
            Assert.assertTrue("track " + track, left[0] > good[0] + 1000 && left[1] > good[1] && !Race.targetReached());
        }
    }
    
    @Test
    public void aMirroredTrackCurvesTheOtherWay() {
        final int[] tracks = { 0, 49 };
        for (int i = 0; i < tracks.length; ++i) {
            final int[] log = new int[20000];
            final int[] normal = drive(load(tracks[i], false), 0, log, 20000);
            // Replaying the unmirrored keys on the mirrored track must leave the road for over 500
            // steps.
            final int[] mirrored = drive(load(tracks[i], true), 2, log, 20000);
            Assert.assertEquals(0, normal[2]);
            Assert.assertTrue("track " + tracks[i], mirrored[2] > 500 && mirrored[0] > normal[0] + 500);
        }
    }
    
    @Test
    public void theCheatEndsTheRaceAtOnceAndKeepsItsPoints() {
        final Race race = load(0, false);
        // All 300 steps run without the race ending, which puts it mid-race before the cheat.
        Assert.assertEquals(300, drive(race, 0, new int[300], 300)[0]);
        Assert.assertEquals(0, Race.stats[4]);
        // This is what '#' does in CheatTest: 1000 points, then phase 10.
        Race.stats[30] = 1000;
        Race.setPhase(10);
        Assert.assertEquals(10, Race.stats[4]);
        Assert.assertEquals(11, race.update(UP, 20));
        // Once the race has ended, a further update with no keys and no time still returns 11.
        Assert.assertEquals(11, race.update(0, 0));
        Assert.assertEquals(1000, Race.stats[30]);
        Assert.assertTrue(Race.stats[23] >= 1 && Race.stats[23] <= 6 && Race.stats[23] == Race.stats[48]);
    }
}
