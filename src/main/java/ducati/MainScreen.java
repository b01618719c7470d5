package ducati;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.pellevel.ui.BaseCanvas;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game canvas: runs the frames, the menus through RaceGame, and the race.
public final class MainScreen extends BaseCanvas implements Runnable {
    // Slot 0 is the player, 1–6 the opponents.
    public static final int[] positions = new int[7];
    public static final int[] scores = new int[7];
    public static final int[] opponentSpeeds = new int[7];
    // 16.16 fixed point: tyres, suspension, exhaust, engine; at most 63 whole units each.
    public static final int[] damage = new int[4];
    public static int speed, baseSpeed, torque, weight;
    public static long raceTime, bestLap;
    // 0: no race running, 1: racing.
    public static int raceStatus;
    // Index into RaceGame.weatherNames for each of the nine tracks.
    public static final int[] weather = { 0, 1, 0, 2, 0, 2, 1, 0, 1 };
    public static final int[] riderFrames = new int[7];
    // Bits held down: 1 left, 2 right, 4 up, 8 down.
    public static int keyState;
    public static long pulse;
    public static Graphics gfx;
    public static DirectGraphics overlayGraphics;

    // Screen rows from the horizon down to the panel; CAMERA puts the bottom row 3 m ahead.
    private static final int HORIZON = 40, ROAD_BOTTOM = 103;
    private static final float CAMERA = 189, ROAD_WIDTH = 150;

    // The race: distances in metres, speeds in km/h, the player's x in road half-widths.
    static final float[] distance = new float[7];
    static final float[] velocity = new float[7];
    static float playerX, trackLength, skylineX;
    // Bend of each 50 m of the track: 0 straight, 1 bend, 2 sharp bend; negative to the left.
    static int[] curve;
    static int gear, laps, fallTime, slideTime, tapDirection;
    static long lapStart, tapTime;
    static boolean sliding;

    private final Image buffer = Image.createImage(128, 128);
    private final float[] rowX = new float[ROAD_BOTTOM + 1], rowWidth = new float[ROAD_BOTTOM + 1];
    private long lastFrame;

    public MainScreen() {
        gfx = buffer.getGraphics();
        overlayGraphics = DirectUtils.getDirectGraphics(gfx);
    }

    public final void run() {
        if (!Ducati.loaded) {
            RaceGame.initGame();
            Ducati.loaded = true;
        }
        long now = System.currentTimeMillis();
        pulse = now;
        if (raceStatus == 1) {
            // A long gap (a blocked thread, the first frame) counts as one frame's worth.
            step((int) Math.min(now - lastFrame, 100));
            drawRace();
        } else if (RaceGame.render(gfx) == 1) {
            startRace();
        }
        lastFrame = now;
        repaint();
        serviceRepaints();
        // About 15 frames a second.
        long wait = 66 - (System.currentTimeMillis() - now);
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
            }
        }
        Display.getDisplay(Ducati.instance).callSerially(this);
    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(buffer, (getWidth() - 128) / 2, (getHeight() - 128) / 2, Graphics.TOP | Graphics.LEFT);
    }

    protected final void keyPressed(int key) {
        int action = gameAction(key);
        int bit = keyBit(key, action);
        keyState |= bit;
        if (raceStatus == 1) {
            if (key == -6 || key == KEY_NUM5) {
                pauseRace();
            } else if (bit == 4 && gear < 5) {
                ++gear;
            } else if (bit == 8 && gear > 1) {
                --gear;
            } else if (bit == 1 || bit == 2) {
                // A second quick tap toward a sharp bend starts a slide.
                int direction = bit == 1 ? -1 : 1;
                if (raceTime - tapTime < 300 && tapDirection == direction && curveAt(distance[0]) == 2 * direction) {
                    sliding = true;
                    slideTime = 0;
                }
                tapTime = raceTime;
                tapDirection = direction;
            }
            return;
        }
        if (key == -6) {
            key = FIRE;
        } else if (!RaceGame.isBetting() && (action == UP || action == DOWN || action == LEFT || action == RIGHT || action == FIRE)) {
            key = action;
        }
        RaceGame.handleKey(key, this);
    }

    protected final void keyReleased(int key) {
        int bit = keyBit(key, gameAction(key));
        keyState &= ~bit;
        if (bit == 1 || bit == 2) {
            sliding = false;
        }
    }

    // A call coming in pauses the race until a key is pressed.
    protected final void hideNotify() {
        if (raceStatus == 1) {
            pauseRace();
            RaceGame.anyKeyWait = true;
        }
    }

    private int gameAction(int key) {
        try {
            return getGameAction(key);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    private static int keyBit(int key, int action) {
        if (action == LEFT || key == KEY_NUM4) return 1;
        if (action == RIGHT || key == KEY_NUM6) return 2;
        if (action == UP || key == KEY_NUM2) return 4;
        if (action == DOWN || key == KEY_NUM8) return 8;
        return 0;
    }

    public static final void flushInput(int state) {
        keyState = state;
    }

    // Faces for the racer slots: slot 0 is the chosen rider, the others take the remaining faces in
    // order.
    public static final void selectRider(int rider) {
        riderFrames[0] = rider;
        for (int slot = 1; slot < 7; slot++) {
            riderFrames[slot] = slot - 1 < rider ? slot - 1 : slot;
        }
    }

    public static final void drawRiderIcon(int face, int x, int y) {
        Image faces = RaceGame.images[2];
        gfx.setClip(x, y, 16, faces.getHeight());
        gfx.drawImage(faces, x - face * 16, y, Graphics.TOP | Graphics.LEFT);
        gfx.setClip(0, 0, 128, 128);
    }

    public static final String formatTime(long ms) {
        int seconds = (int) (ms / 1000 % 60), hundredths = (int) (ms / 10 % 100);
        return ms / 60000 + ":" + (seconds < 10 ? "0" : "") + seconds + "." + (hundredths < 10 ? "0" : "") + hundredths;
    }

    // Engine damage costs top speed: a third of a km/h per whole unit.
    public static final void refreshBike() {
        speed = baseSpeed - (damage[3] >> 16) / 3;
    }

    public final void resume() {
        raceStatus = 1;
    }

    private static void pauseRace() {
        raceStatus = 0;
        RaceGame.pause();
    }

    private static void startRace() {
        String length = RaceGame.trackSpecs[RaceGame.raceIndex][1];
        // "2.1英里": three laps of that many miles.
        trackLength = Float.parseFloat(length.substring(0, length.length() - 2)) * 1609.344f;
        curve = new int[(int) (trackLength / 50) + 1];
        Random random = new Random(RaceGame.raceIndex);
        // The first 200 m stay straight; then runs of 2–6 blocks: half straights, a third bends, a
        // sixth sharp bends.
        for (int block = 4; block < curve.length;) {
            int kind = Math.abs(random.nextInt()) % 6;
            int bend = (kind < 3 ? 0 : kind < 5 ? 1 : 2) * (random.nextInt() < 0 ? -1 : 1);
            for (int n = 2 + Math.abs(random.nextInt()) % 5; n > 0 && block < curve.length; n--) {
                curve[block++] = bend;
            }
        }
        // The player starts last, the opponents in a line ahead.
        for (int slot = 0; slot < 7; slot++) {
            distance[slot] = slot * 4;
            velocity[slot] = 0;
        }
        playerX = 0;
        gear = 1;
        laps = 0;
        fallTime = 0;
        sliding = false;
        raceTime = 0;
        bestLap = 0;
        lapStart = 0;
        rank();
        raceStatus = 1;
    }

    static int curveAt(float metres) {
        return curve[(int) (metres % trackLength / 50)];
    }

    private static void wear(int part, int amount) {
        damage[part] = Math.min(damage[part] + amount, 63 << 16);
    }

    private static void fall() {
        fallTime = 2000;
        velocity[0] = 0;
        sliding = false;
        for (int part = 0; part < 4; part++) {
            wear(part, 4 << 16);
        }
        refreshBike();
    }

    // Advances the race by ms milliseconds.
    static void step(int ms) {
        if (raceStatus != 1) {
            return;
        }
        float seconds = ms / 1000f;
        raceTime += ms;
        int bend = curveAt(distance[0]);
        if (fallTime > 0) {
            // Down for two seconds, then off again from standstill in first gear.
            if ((fallTime -= ms) <= 0) {
                gear = 1;
                playerX = 0;
            }
        } else {
            float v = velocity[0], top = speed * gear / 5f;
            float acceleration = torque / 6f;
            // A gear too high for the speed pulls weakly.
            if (v < speed * (gear - 2) / 5f) {
                acceleration /= 4;
            }
            v += acceleration * seconds;
            if (v >= top) {
                v = Math.max(top, v - 40 * seconds);
                // The limiter of a lower gear wears the engine and the exhaust.
                if (gear < 5) {
                    wear(3, ms * 40);
                    wear(2, ms * 20);
                    refreshBike();
                }
            }
            int steer = ((keyState & 2) != 0 ? 1 : 0) - ((keyState & 1) != 0 ? 1 : 0);
            int kind = weather[RaceGame.raceIndex];
            float grip = (kind == 1 || kind == 2 && (laps & 1) == 1 ? 0.75f : 1f) * (0.8f + weight / 50f)
                    * (1 - ((damage[0] + damage[1]) >> 16) / 252f);
            float push = bend * v * v / 16000f / grip, sideways = steer * 1.5f - push;
            if (sliding) {
                // A tighter line that wears the tyres; held too long it throws the rider off.
                if (bend != 2 * tapDirection) {
                    sliding = false;
                } else {
                    sideways = steer * 0.75f - push / 3;
                    wear(0, ms * 60);
                    slideTime += ms;
                }
            }
            velocity[0] = v;
            playerX += sideways * seconds;
            if (sliding && slideTime > 2000) {
                fall();
            } else if (playerX > 1 || playerX < -1) {
                // A post: a fall above 100 km/h, else slowed and knocked back onto the road.
                if (v > 100) {
                    fall();
                } else {
                    velocity[0] = v * 0.7f;
                    wear(0, 1 << 16);
                    wear(1, 1 << 16);
                    playerX = playerX > 0 ? 0.9f : -0.9f;
                }
            }
        }
        distance[0] += velocity[0] / 3.6f * seconds;
        skylineX -= bend * velocity[0] * seconds / 20;
        for (int slot = 1; slot < 7; slot++) {
            float top = opponentSpeeds[slot] != 0 ? opponentSpeeds[slot] : baseSpeed;
            if (Math.abs(curveAt(distance[slot])) == 2) {
                top *= 0.6f + RaceGame.difficulty * 0.15f;
            }
            velocity[slot] = velocity[slot] < top ? Math.min(top, velocity[slot] + 20 * seconds) : Math.max(top, velocity[slot] - 60 * seconds);
            distance[slot] += velocity[slot] / 3.6f * seconds;
        }
        rank();
        int lap = (int) (distance[0] / trackLength);
        if (lap > laps) {
            if (bestLap == 0 || raceTime - lapStart < bestLap) {
                bestLap = raceTime - lapStart;
            }
            lapStart = raceTime;
            laps = lap;
            if (laps == 3) {
                RaceGame.computeResult();
            }
        }
    }

    // Places 1–7 by distance covered; a tie goes to the lower slot.
    private static void rank() {
        for (int i = 0; i < 7; i++) {
            positions[i] = 1;
            for (int j = 0; j < 7; j++) {
                if (distance[j] > distance[i] || distance[j] == distance[i] && j < i) {
                    positions[i]++;
                }
            }
        }
    }

    private void drawRace() {
        Graphics g = gfx;
        Image[] images = RaceGame.images;
        g.setColor(0x5080ff);
        g.fillRect(0, 0, 128, HORIZON + 1);
        int width = images[7].getWidth();
        for (int x = ((int) skylineX % width + width) % width - width; x < 128; x += width) {
            g.drawImage(images[7], x, HORIZON + 1, Graphics.BOTTOM | Graphics.LEFT);
        }
        // The road row by row from the bottom, bending with the track ahead.
        float shift = 0, turn = 0;
        for (int y = ROAD_BOTTOM; y > HORIZON; y--) {
            float ahead = CAMERA / (y - HORIZON), w = ROAD_WIDTH / ahead;
            turn += curveAt(distance[0] + ahead) * 0.01f;
            shift += turn;
            rowX[y] = 64 + shift - playerX * w;
            rowWidth[y] = w;
            boolean stripe = ((int) ((distance[0] + ahead) / 8) & 1) == 0;
            g.setColor(stripe ? 0x30a030 : 0x288828);
            g.fillRect(0, y, 128, 1);
            g.setColor(stripe ? 0xffffff : 0xd02020);
            g.fillRect((int) (rowX[y] - w * 1.1f), y, (int) (w * 2.2f) + 1, 1);
            g.setColor(0x606060);
            g.fillRect((int) (rowX[y] - w), y, (int) (w * 2) + 1, 1);
        }
        // Posts every 25 m on both edges, far ones first; a warning sign 25 m before a sharp bend.
        for (int post = (int) ((distance[0] + CAMERA) / 25); post * 25 > distance[0] + 3; post--) {
            float ahead = post * 25 - distance[0];
            int y = HORIZON + (int) (CAMERA / ahead), h = (int) (60 / ahead) + 1;
            int next = curveAt(post * 25 + 25), sign = post % 2 == 1 && Math.abs(next) == 2 && curveAt(post * 25) != next ? next : 0;
            for (int side = -1; side <= 1; side += 2) {
                int x = (int) (rowX[y] + side * 1.1f * rowWidth[y]);
                g.setColor(0xffffff);
                g.fillRect(x, y - h, 1 + h / 6, h);
                if (side * sign < 0) {
                    g.setColor(0xffd000);
                    g.fillTriangle(x - h / 2, y - h, x + h / 2, y - h, x, y - h - h);
                }
            }
        }
        // Opponents from the farthest ahead to the nearest, each in its lane.
        for (int place = 1; place <= 7; place++) {
            for (int slot = 1; slot < 7; slot++) {
                float ahead = distance[slot] - distance[0];
                if (positions[slot] == place && ahead > 3 && ahead < CAMERA) {
                    int y = HORIZON + (int) (CAMERA / ahead);
                    g.drawImage(images[3], (int) (rowX[y] + (slot - 3.5f) * 0.25f * rowWidth[y]), y, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        }
        // The bike: straight, leaning left, leaning right, sliding, fallen.
        int frame = fallTime > 0 ? 4 : sliding ? 3 : (keyState & 1) != 0 ? 1 : (keyState & 2) != 0 ? 2 : 0;
        int bikeWidth = images[0].getWidth() / 5, bikeHeight = images[0].getHeight();
        if (sliding) {
            g.drawImage(images[4], 64 - tapDirection * 10, ROAD_BOTTOM, Graphics.BOTTOM | Graphics.HCENTER);
        }
        g.setClip(64 - bikeWidth / 2, ROAD_BOTTOM - bikeHeight, bikeWidth, bikeHeight);
        g.drawImage(images[0], 64 - bikeWidth / 2 - frame * bikeWidth, ROAD_BOTTOM - bikeHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 128, 128);
        // The panel: speedometer and needle, gear, lap, place and time.
        g.drawImage(images[5], 0, ROAD_BOTTOM + 1, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[6], 2, ROAD_BOTTOM + 1, Graphics.TOP | Graphics.LEFT);
        int radius = images[6].getWidth() / 2, centreX = 2 + radius, centreY = ROAD_BOTTOM + 1 + radius;
        double angle = Math.PI * (1.25 - 1.5 * Math.min(velocity[0], 200) / 200);
        g.setColor(0xff0000);
        g.drawLine(centreX, centreY, centreX + (int) (Math.cos(angle) * radius), centreY - (int) (Math.sin(angle) * radius));
        drawNumber(g, "" + gear, 30);
        drawNumber(g, Math.min(laps + 1, 3) + "/3", 42);
        drawNumber(g, RaceGame.positionLabels[positions[0] - 1], 68);
        drawNumber(g, formatTime(raceTime), 84);
    }

    // Digits from the strip of ten glyphs in num.png, other characters in the current font.
    private static void drawNumber(Graphics g, String text, int x) {
        Image digits = RaceGame.images[8];
        int w = digits.getWidth() / 10, y = ROAD_BOTTOM + 9;
        g.setColor(0xffffff);
        for (int i = 0; i < text.length(); i++, x += w + 1) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                g.setClip(x, y, w, digits.getHeight());
                g.drawImage(digits, x - (c - '0') * w, y, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 128, 128);
            } else {
                g.drawChar(c, x, y - 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
