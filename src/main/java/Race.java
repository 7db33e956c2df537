import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The race: a pseudo-3D road, five opponents and the player's car. A track is the plain-text
 * resource "/<resId>.trk": the lines "laps N", "target N" (the position to reach) and "speed N"
 * (the fastest opponent's top speed in percent of the player's), then up to 64 sections, one per
 * line: "<length in segments> <curve>" (curve below 0 turns left, above 0 right, 0 straight).
 */
public class Race
{
    /**
     * Race results and state: [4] phase (1 countdown, 0 racing, 10 finished), [5] the player's
     * place across the road (edges at -1000 and 1000), [9] target shown, [22] target, [23] and
     * [48] the finishing position, [30] the race's points.
     */
    public static int[] stats = new int[49];
    /** The track is mirrored: every curve turns the other way. */
    public boolean mirrored;
    private static Race race;
    /** 2^28 / depth for depths in steps of 64 units, built by buildPerspective. */
    private static int[] perspective;
    private static final int SEGMENT = 1024;
    private static final int DRAW = 40;
    private static final int ROAD = 1000;
    private static final int GRASS = 1800;
    private static final int MAX_SPEED = 12 * SEGMENT;
    private static final int OFF_ROAD_SPEED = MAX_SPEED * 3 / 10;
    private static final int ACCEL = 3072;
    private static final int BRAKE = 8192;
    private static final int DRAG = 1536;
    private static final int SLOW_DOWN = 2 * MAX_SPEED;
    /** Sideways movement per 256 units driven: steering, and the outward push per curve unit. */
    private static final int STEER = 46;
    private static final int PUSH = 6;
    private static final int CAMERA_HEIGHT = 1500;
    private static final int CAMERA_BACK = SEGMENT;
    private static final int BEND = 16;
    private static final int CAR_HALF = 220;
    private static final int OPPONENTS = 5;
    private static final int[] OPPONENT_COLORS = { 2117856, 15777824, 2138176, 14708768, 10502336 };
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    private int horizon;
    private int focal;
    private int league;
    private int playerColor;
    private int resourceId;
    private int loadStep = 11;
    private boolean ready;
    private int laps;
    private int opponentSpeed;
    private int[] sectionLengths = new int[64];
    private int[] sectionCurves = new int[64];
    private int sectionCount;
    private int builtSections;
    private int builtSegments;
    private int[] curves;
    private int trackLength;
    private int playerDistance;
    private int playerSpeed;
    private int playerX;
    private int countdownMs;
    private int raceMs;
    private int boostsLeft;
    private int boostMs;
    private boolean fireHeld;
    private int[] opponentDistance = new int[OPPONENTS];
    private int[] opponentSpeeds = new int[OPPONENTS];
    private int[] opponentTop = new int[OPPONENTS];
    private int[] lineDepth = new int[DRAW + 1];
    private int[] lineOffset = new int[DRAW + 1];
    private Font font;
    private Font bigFont;
    
    /**
     * The race view covers x, y, w, h.
     */
    public Race(final int x, final int y, final int w, final int h) {
        this.viewX = x;
        this.viewY = y;
        this.size(w, h);
    }
    
    /**
     * The view's size. The horizon is at a third of the height and the player's car stands an
     * eighth of the height above the bottom.
     */
    private void size(final int w, final int h) {
        this.viewWidth = w;
        this.viewHeight = h;
        this.horizon = this.viewY + h / 3;
        // This is chosen so a depth of CAMERA_BACK projects CAMERA_HEIGHT to about h - h/8 - h/3
        // below the horizon, which is where the player's car stands. For example, h = 240 gives
        // focal 88 and puts the car near y 205.
        this.focal = (h - h / 8 - h / 3) * CAMERA_BACK / CAMERA_HEIGHT;
    }
    
    /**
     * Builds the perspective table once.
     */
    public static void buildPerspective() {
        if (Race.perspective == null) {
            // Index i stands for depths 64*i to 64*i+63 and holds 2^28 / (64*i + 32), its
            // midpoint, which is 2^23 / (2i+1). For example, i = 0 gives 8388608. There are 642
            // entries because project clamps depth to DRAW*SEGMENT = 40960, and that gives index
            // 640 at most.
            Race.perspective = new int[DRAW * SEGMENT / 64 + 2];
            for (int i = 0; i < Race.perspective.length; ++i) {
                Race.perspective[i] = (1 << 23) / (2 * i + 1);
            }
        }
    }
    
    /**
     * An image by resource id, transformed with a Sprite transform; null when it is missing.
     */
    public static Image image(final int id, final int transform) {
        final Image source = MainCanvas.image(id);
        if (source == null) {
            return null;
        }
        return Image.createImage(source, 0, 0, source.getWidth(), source.getHeight(), transform);
    }
    
    /**
     * The target was reached.
     */
    public static boolean targetReached() {
        // A lower place is better, so any position up to the target counts. With no "target" line
        // the target stays 0, and since positions start at 1 it is never reached.
        return Race.stats[23] <= Race.stats[22];
    }
    
    /**
     * Sets the race phase. 10 makes the player finish now at the current position, leaving stats[30].
     */
    public static void setPhase(final int phase) {
        // The finish is recorded only once and only for a loaded race, so an earlier result in
        // stats[23] and stats[48] is not overwritten.
        if (phase == 10 && Race.race != null && Race.race.ready && Race.stats[4] != 10) {
            Race.race.finish(false);
        }
        Race.stats[4] = phase;
    }
    
    /**
     * Sets up a race on track 0..98 from resource resId for the player's car 1 or 2. Loading
     * starts at step 0 on the next load.
     */
    public void setup(final int track, final int car, final int unused1, final int resId, final int unused2) {
        // Tracks 0..24 are league 0 and 75..98 are league 3. The league adds that many percent to
        // every opponent's top speed.
        this.league = track / 25;
        this.playerColor = ((car == 2) ? 2146528 : 14688288);
        this.resourceId = resId;
        this.loadStep = 0;
        this.ready = false;
        Race.race = this;
    }
    
    /**
     * One loading step per call: returns the step done, 0..10, then 11 once the race is ready.
     * 0 resets, 1 reads the track file, 2..9 lay out the road, 10 lines up the cars. Each call
     * also takes the display's current size, as after a size change.
     */
    public int load() {
        this.size(MainCanvas.width(), MainCanvas.height());
        // Before setup, loadStep is 11, so this reports a ready race even though ready stays false
        // and update and paint do nothing.
        if (this.loadStep > 10) {
            return 11;
        }
        final int step = this.loadStep++;
        if (step == 0) {
            Race.stats[4] = 1;
            Race.stats[5] = 0;
            Race.stats[22] = 0;
            Race.stats[23] = 0;
            Race.stats[48] = 0;
            // These are the defaults when the file has no "laps" or "speed" line.
            this.laps = 2;
            this.opponentSpeed = 90;
            this.sectionCount = 0;
        }
        else if (step == 1) {
            this.readTrack();
            Race.stats[9] = Race.stats[22];
        }
        else if (step <= 9) {
            // The eight steps 2..9 each lay out an eighth of the sections, rounded up, which
            // covers all of them. For example, 10 sections go 2 per step and are done by step 6;
            // later steps find nothing left.
            this.buildRoad((this.sectionCount + 7) / 8);
        }
        else {
            this.playerDistance = 0;
            this.playerSpeed = 0;
            this.playerX = 0;
            for (int i = 0; i < OPPONENTS; ++i) {
                // The opponents start 768, 1536 up to 3840 units ahead of the player at 0, so the
                // player starts last, in 6th place.
                this.opponentDistance[i] = (i + 1) * SEGMENT * 3 / 4;
                this.opponentSpeeds[i] = 0;
                // With speed 90 in league 0, opponent 0 tops out at 90% of MAX_SPEED (11059) and
                // opponent 4 at 74%.
                this.opponentTop[i] = MAX_SPEED * (this.opponentSpeed - 4 * i + this.league) / 100;
            }
            this.countdownMs = 3000;
            this.raceMs = 0;
            this.boostsLeft = 3;
            this.boostMs = 0;
            // Starting as held means a fire key still down from the menu must be released before
            // it can boost.
            this.fireHeld = true;
            Race.stats[4] = 1;
            this.ready = true;
        }
        return step;
    }
    
    /**
     * Reads the track file into the sections; a missing or broken file leaves one straight.
     */
    private void readTrack() {
        try {
            final InputStream in = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(this.resourceId).append(".trk").toString());
            final StringBuffer line = new StringBuffer();
            int ch;
            do {
                ch = in.read();
                // A newline ends a line, and so does the end of the stream, so a last line without
                // a newline is still read. The trim drops a trailing carriage return.
                if (ch == 10 || ch == -1) {
                    this.readLine(line.toString().trim());
                    line.setLength(0);
                }
                else {
                    line.append((char)ch);
                }
            } while (ch != -1);
            in.close();
        }
        catch (Exception ex) {}
        if (this.sectionCount == 0) {
            this.sectionLengths[0] = 200;
            this.sectionCurves[0] = 0;
            this.sectionCount = 1;
        }
        int segments = 0;
        for (int i = 0; i < this.sectionCount; ++i) {
            segments += this.sectionLengths[i];
        }
        // This has one curve per segment. For example, the 200-segment fallback gives trackLength
        // 204800.
        this.curves = new int[segments];
        this.trackLength = segments * SEGMENT;
        this.builtSections = 0;
        this.builtSegments = 0;
    }
    
    private void readLine(final String line) {
        final int space = line.indexOf(32);
        // Blank lines and lines with a single word are skipped.
        if (space < 0) {
            return;
        }
        final String key = line.substring(0, space);
        final int value = Integer.parseInt(line.substring(space + 1).trim());
        if (key.equals("laps")) {
            this.laps = value;
        }
        else if (key.equals("target")) {
            Race.stats[22] = value;
        }
        else if (key.equals("speed")) {
            this.opponentSpeed = value;
        }
        else if (this.sectionCount < this.sectionLengths.length) {
            this.sectionLengths[this.sectionCount] = Integer.parseInt(key);
            this.sectionCurves[this.sectionCount++] = value;
        }
    }
    
    /**
     * Lays out up to count more sections into the per-segment curves, turned round on mirrored.
     */
    private void buildRoad(final int count) {
        for (int n = 0; n < count && this.builtSections < this.sectionCount; ++n) {
            // mirrored must be set before loading step 2 for this to apply.
            final int curve = (this.mirrored ? -this.sectionCurves[this.builtSections] : this.sectionCurves[this.builtSections]);
            for (int i = 0; i < this.sectionLengths[this.builtSections]; ++i) {
                this.curves[this.builtSegments++] = curve;
            }
            ++this.builtSections;
        }
    }
    
    /**
     * Advances the race by ms with the key bits; returns 11 once the player has finished.
     */
    public int update(final int keys, final int ms) {
        if (!this.ready) {
            return 0;
        }
        if (Race.stats[4] == 10) {
            return 11;
        }
        // A zero or negative ms is ignored, so nothing moves backwards.
        if (ms <= 0) {
            return 0;
        }
        if (Race.stats[4] == 1) {
            this.countdownMs -= ms;
            if (this.countdownMs > 0) {
                return 0;
            }
            // The whole ms of this frame is raced, not only the part left after the countdown.
            Race.stats[4] = 0;
        }
        this.raceMs += ms;
        this.movePlayer(keys, ms);
        for (int i = 0; i < OPPONENTS; ++i) {
            // Opponents slow by |curve| percent in a curve. For example, curve 20 allows 80% of
            // their top speed.
            final int limit = this.opponentTop[i] * (100 - Math.abs(this.curveAt(this.opponentDistance[i]))) / 100;
            final int change = ACCEL * ms / 1000;
            // The speed moves toward the limit by at most ACCEL per second either way. For
            // example, 50 ms gives 153.
            this.opponentSpeeds[i] = Math.max(Math.min(limit, this.opponentSpeeds[i] + change), this.opponentSpeeds[i] - change);
            this.opponentDistance[i] += this.opponentSpeeds[i] * ms / 1000;
        }
        // Only the player's distance ends the race, and the place comes from raw distances.
        if (this.playerDistance >= this.laps * this.trackLength) {
            this.finish(true);
            return 11;
        }
        return 0;
    }
    
    /**
     * Speed (up, down, fire for a boost), steering against the curve's outward push, and the
     * slow grass beyond the road's edges.
     */
    private void movePlayer(final int keys, final int ms) {
        final boolean fire = (keys & 0x400) != 0x0;
        // The boost needs a fresh press of fire, a boost left, and the previous boost to be over.
        if (fire && !this.fireHeld && this.boostsLeft > 0 && this.boostMs <= 0) {
            --this.boostsLeft;
            this.boostMs = 2000;
        }
        this.fireHeld = fire;
        int top = MAX_SPEED;
        int accel = -DRAG;
        if (this.boostMs > 0) {
            this.boostMs -= ms;
            top = MAX_SPEED * 5 / 4;
            accel = 2 * ACCEL;
        }
        else if ((keys & 0x10) != 0x0) {
            accel = ACCEL;
        }
        if ((keys & 0x20) != 0x0) {
            // Braking overrides both the up key and a boost.
            accel = -BRAKE;
        }
        if (Math.abs(this.playerX) > ROAD) {
            // The grass limit overrides the boost's higher top speed.
            top = OFF_ROAD_SPEED;
        }
        this.playerSpeed += accel * ms / 1000;
        if (this.playerSpeed > top) {
            // Above the top speed, speed falls by SLOW_DOWN per second rather than snapping down.
            // This applies, for example, after a boost ends or when leaving the road.
            this.playerSpeed = Math.max(top, this.playerSpeed - SLOW_DOWN * ms / 1000);
        }
        this.playerSpeed = Math.max(0, this.playerSpeed);
        final int moved = this.playerSpeed * ms / 1000;
        if ((keys & 0x40) != 0x0) {
            // Steering scales with the distance moved, so a standing car can't move sideways. For
            // example, full speed over 20 ms moves 245 units forward and 44 sideways.
            this.playerX -= moved * STEER / 256;
        }
        if ((keys & 0x80) != 0x0) {
            this.playerX += moved * STEER / 256;
        }
        // A right curve (above 0) pushes the car left. For example, curve 10 over 245 units pushes
        // 57.
        this.playerX -= this.curveAt(this.playerDistance) * moved * PUSH / 256;
        this.playerX = Math.max(-GRASS, Math.min(GRASS, this.playerX));
        this.playerDistance += moved;
        Race.stats[5] = this.playerX;
    }
    
    private int curveAt(final int distance) {
        // Here % binds before /. Distance must not be negative or the index goes below 0.
        return this.curves[distance % this.trackLength / SEGMENT];
    }
    
    /**
     * 1 + the opponents ahead.
     */
    private int position() {
        int position = 1;
        for (int i = 0; i < OPPONENTS; ++i) {
            // A tie counts as not ahead.
            if (this.opponentDistance[i] > this.playerDistance) {
                ++position;
            }
        }
        return position;
    }
    
    /**
     * Records the result; scored races also get points for the position and the time.
     */
    private void finish(final boolean scored) {
        final int position = this.position();
        Race.stats[23] = position;
        Race.stats[48] = position;
        Race.stats[4] = 10;
        if (scored) {
            // For example, 1st place in 90 s scores 600 + 300 = 900. Over 120 s, no time points
            // are given.
            Race.stats[30] = (7 - position) * 100 + Math.max(0, 120000 - this.raceMs) / 100;
        }
    }
    
    /**
     * Pixels for a length at a depth ahead of the camera.
     */
    private int project(final int length, final int depth) {
        // The long keeps the product from overflowing, since 1500 * 88 * 8388608 is far beyond
        // int. Depth must not be negative.
        return (int)((long)length * this.focal * Race.perspective[Math.min(depth, DRAW * SEGMENT) >> 6] >> 28);
    }
    
    /**
     * Draws sky, grass, the road ahead, the opponents, the player's car and the HUD.
     */
    public void paint(final Graphics g) {
        if (!this.ready) {
            return;
        }
        final int centerX = this.viewX + this.viewWidth / 2;
        // Adding trackLength keeps the camera from going below 0 while the player is within
        // CAMERA_BACK of the start.
        final int camera = (this.playerDistance + this.trackLength - CAMERA_BACK) % this.trackLength;
        final int first = camera / SEGMENT;
        final int frac = camera % SEGMENT;
        final int segments = this.curves.length;
        g.setColor(7124208);
        g.fillRect(this.viewX, this.viewY, this.viewWidth, this.horizon - this.viewY);
        g.setColor(3381555);
        g.fillRect(this.viewX, this.horizon, this.viewWidth, this.viewY + this.viewHeight - this.horizon);
        // Offsets of the road's centre from the camera, bending segment by segment.
        int bend = this.curves[first] * BEND * (SEGMENT - frac) / SEGMENT;
        for (int i = 0; i <= DRAW; ++i) {
            this.lineDepth[i] = Math.max(256, i * SEGMENT - frac);
            this.lineOffset[i] = -this.playerX;
            if (i >= 2) {
                this.lineOffset[i] = this.lineOffset[i - 1] + bend;
                bend += this.curves[(first + i - 1) % segments] * BEND;
            }
        }
        // Drawing far to near lets nearer strips cover farther ones.
        for (int i = DRAW - 1; i >= 0; --i) {
            final int segment = (first + i) % segments;
            final int nearY = this.horizon + this.project(CAMERA_HEIGHT, this.lineDepth[i]);
            final int farY = this.horizon + this.project(CAMERA_HEIGHT, this.lineDepth[i + 1]);
            final int nearX = centerX + this.project(this.lineOffset[i], this.lineDepth[i]);
            final int farX = centerX + this.project(this.lineOffset[i + 1], this.lineDepth[i + 1]);
            final int nearHalf = this.project(ROAD, this.lineDepth[i]);
            final int farHalf = this.project(ROAD, this.lineDepth[i + 1]);
            // The colours alternate every two segments.
            final boolean stripe = (segment / 2 & 0x1) == 0x0;
            g.setColor(stripe ? 3381555 : 2793773);
            g.fillRect(this.viewX, farY, this.viewWidth, nearY - farY + 1);
            g.setColor(stripe ? 14688288 : 16777215);
            // The kerb is 8/7 of the road's width.
            Race.fillBand(g, nearX, nearY, nearHalf * 8 / 7, farX, farY, farHalf * 8 / 7);
            // Segment 0 is drawn white as the start and finish line.
            g.setColor((segment == 0) ? 16777215 : (stripe ? 6908265 : 7434609));
            Race.fillBand(g, nearX, nearY, nearHalf, farX, farY, farHalf);
            if (stripe) {
                g.setColor(16777215);
                // A thin centre line, 1/30 of the road, is drawn on striped segments only, which
                // makes it dashed.
                Race.fillBand(g, nearX, nearY, nearHalf / 30, farX, farY, farHalf / 30);
            }
        }
        // The opponents are drawn after the road and before the player's car, so the player stays
        // on top.
        this.drawOpponents(g, camera, frac, centerX);
        final int carY = this.horizon + this.project(CAMERA_HEIGHT, CAMERA_BACK);
        final int carHalf = this.project(CAR_HALF, CAMERA_BACK);
        if (this.boostMs > 0 && Race.stats[4] == 0) {
            g.setColor(16750848);
            // The flame grows by 2 pixels every other 60 ms.
            g.fillRect(centerX - carHalf / 2, carY, carHalf, carHalf / 3 + (this.raceMs / 60 & 0x1) * 2);
        }
        Race.drawCar(g, centerX, carY, carHalf, this.playerColor);
        this.drawHud(g, centerX);
    }
    
    /**
     * The opponents between the camera and the far end of the road, the farthest first.
     */
    private void drawOpponents(final Graphics g, final int camera, final int frac, final int centerX) {
        final int[] ahead = new int[OPPONENTS];
        for (int i = 0; i < OPPONENTS; ++i) {
            // This is the distance ahead of the camera within one lap. A car a lap ahead or behind
            // is drawn as if on the same lap.
            ahead[i] = (this.opponentDistance[i] % this.trackLength - camera + this.trackLength) % this.trackLength;
        }
        for (int n = 0; n < OPPONENTS; ++n) {
            int far = -1;
            for (int i = 0; i < OPPONENTS; ++i) {
                // This picks the farthest opponent not yet drawn. Drawn ones are marked -1.
                if (ahead[i] >= 0 && (far < 0 || ahead[i] > ahead[far])) {
                    far = i;
                }
            }
            final int depth = ahead[far];
            ahead[far] = -1;
            final int line = (depth + frac) / SEGMENT;
            // Cars closer than half a segment to the camera are skipped, as are cars beyond the
            // last road line. This keeps line + 1 within lineOffset.
            if (depth < SEGMENT / 2 || line >= DRAW) {
                continue;
            }
            final int part = (depth + frac) % SEGMENT;
            // The road centre is interpolated between the two road lines the car lies between.
            final int offset = this.lineOffset[line] + (this.lineOffset[line + 1] - this.lineOffset[line]) * part / SEGMENT;
            // Each opponent keeps its own lane: -250, 350, -450, 550, -650.
            final int lane = ((far & 0x1) == 0x0 ? -1 : 1) * (250 + far * 100);
            Race.drawCar(g, centerX + this.project(offset + lane, depth), this.horizon + this.project(CAMERA_HEIGHT, depth), this.project(CAR_HALF, depth), Race.OPPONENT_COLORS[far]);
        }
    }
    
    /**
     * A car seen from behind: wheels, body and cabin, standing on y.
     */
    private static void drawCar(final Graphics g, final int x, final int y, final int half, final int color) {
        // Cars projected smaller than a pixel are skipped.
        if (half < 1) {
            return;
        }
        final int height = half * 6 / 5;
        g.setColor(0);
        g.fillRect(x - half, y - height / 2, half / 3 + 1, height / 2);
        g.fillRect(x + half - half / 3 - 1, y - height / 2, half / 3 + 1, height / 2);
        g.setColor(color);
        g.fillRect(x - half + half / 6, y - height * 3 / 4, 2 * half - half / 3, height / 2);
        // This halves each colour channel. The mask drops bits shifted in from the channel above,
        // so 0xFF8040 gives 0x7F4020.
        g.setColor(color >> 1 & 0x7f7f7f);
        g.fillRect(x - half / 2, y - height, half, height / 4 + 1);
    }
    
    /**
     * A trapezoid between two horizontal lines, each given by centre and half width.
     */
    private static void fillBand(final Graphics g, final int nearX, final int nearY, final int nearHalf, final int farX, final int farY, final int farHalf) {
        // The first triangle is near-left, near-right, far-right. The second, near-left,
        // far-right, far-left, closes the band.
        g.fillTriangle(nearX - nearHalf, nearY, nearX + nearHalf, nearY, farX + farHalf, farY);
        g.fillTriangle(nearX - nearHalf, nearY, farX + farHalf, farY, farX - farHalf, farY);
    }
    
    /**
     * Lap, position, target and boosts at the top; the countdown in the sky.
     */
    private void drawHud(final Graphics g, final int centerX) {
        if (this.font == null) {
            this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            this.bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        }
        final int lineHeight = this.font.getHeight();
        // This is capped at laps, so crossing the finish doesn't show one lap too many.
        final int lap = Math.min(this.laps, this.playerDistance / this.trackLength + 1);
        g.setColor(0);
        g.fillRect(this.viewX, this.viewY, this.viewWidth, 2 * lineHeight + 4);
        g.setColor(16777215);
        g.setFont(this.font);
        g.drawString(new StringBuffer().append("LAP ").append(lap).append("/").append(this.laps).toString(), this.viewX + 4, this.viewY + 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(new StringBuffer().append("POS ").append(this.position()).append("/").append(OPPONENTS + 1).toString(), this.viewX + this.viewWidth - 4, this.viewY + 2, Graphics.TOP | Graphics.RIGHT);
        g.drawString(new StringBuffer().append("TARGET ").append(Race.stats[9]).toString(), this.viewX + 4, this.viewY + 2 + lineHeight, Graphics.TOP | Graphics.LEFT);
        g.drawString(new StringBuffer().append("BOOST ").append(this.boostsLeft).toString(), this.viewX + this.viewWidth - 4, this.viewY + 2 + lineHeight, Graphics.TOP | Graphics.RIGHT);
        if (Race.stats[4] == 1) {
            g.setFont(this.bigFont);
            g.setColor(16776960);
            // The countdown is rounded up: 2001..3000 ms shows 3 and 1..1000 ms shows 1.
            g.drawString(String.valueOf((this.countdownMs + 999) / 1000), centerX, (this.viewY + 2 * lineHeight + this.horizon) / 2, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
