/*
 * Runs one football match: enter loads fonts, sprites, sounds and a fixed-point sine table, layout
 * builds the players, ball and extra pitch objects, tick advances input, AI, physics and match
 * flow once per frame, and draw paints the pitch, entities, HUD and overlays. Match flow is a
 * two-level state machine held in the static mainState and subState, with stateTimer counting
 * frames, and setState is the entry point that also triggers sound and message side effects.
 * Live-play frames become match minutes, and minute thresholds call advancePeriod to move through
 * halves, extra time and a penalty shootout. Almost all state is static, so when restoring is set,
 * layout and pause keep the running match instead of rebuilding it.
 */
package unnamed;

import app.App;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MatchScreen extends GameScreen {
    /**
     * Drawn into the minute and score labels and the pause prompt; it is created in enter and
     * released in unload.
     */
    public static BitmapFont smallFont;
    // Sine table in 8.8 fixed point, indexed by degrees (cosine at +90)
    public static short[] stTable;
    /**
     * Both screen sizes are read from the engine in every layout call and used to clamp arrows and
     * place the HUD.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Flipped by switchSides and startPenalty, and read by kickoffTeam and otherTeam to decide
     * which team restarts.
     */
    public static boolean sidesSwapped;
    /**
     * When set, handleInput ignores the user, and the drawing code highlights the ball holder
     * instead of the controlled player.
     */
    public static boolean aiOnly = false;
    /**
     * Passed to camera.loadLevel on each enter.
     */
    public static int startMode = 1;
    /**
     * When set and no direction key is held, handleInput keeps the controlled player moving along
     * its current heading.
     */
    public static boolean assistAim = false;
    /**
     * Only decides whether a draw after the second period leads to extra time.
     */
    public static boolean timedMatch = true;
    /**
     * Set when the menu is opened from tick, so pause, unload and layout keep the match and the
     * camera for the return; cleared when the match ends.
     */
    public static boolean restoring = false;
    /**
     * Values used here: 1 live play (the only state in which match time runs), 2 restart after
     * changing sides, 8 penalty, 9 restart after a goal, 100 full time, and 0 after a shootout
     * goal.
     */
    public static byte mainState;
    /**
     * 1 waits for stateTimer, 2 waits for every player to reach its spot, 3 lets the taker act,
     * and 4 shows the whistle message before moving on to 3.
     */
    public static byte subState;
    /**
     * Counted down by tick only outside live play; reaching zero moves subState on, but only once
     * all players stand still.
     */
    public static short stateTimer;
    /**
     * Penalty aiming stage: 0 swings the direction, 1 swings the power, and 2 means the shot has
     * been taken.
     */
    public static byte shotStep;
    /**
     * Swings between -51 and 51 while shotStep is 0.
     */
    public static int aimX;
    /**
     * Swings between 0 and 50 while shotStep is 1.
     */
    public static int aimPower;
    /**
     * Signed step for the current swing; 0 makes tick recompute it from the taker's skill.
     */
    public static byte aimSpeed;
    /**
     * Set by setState on entering sub-state 2 and cleared by the next tick that still sees
     * sub-state 2.
     */
    public static boolean kickPending;
    /**
     * Reset to 0 per match; in main state 7 a value below 3 skips the whistle sub-state.
     */
    public static byte cardLevel;
    /**
     * A new camera is made only when not restoring, so a match resumed after the menu keeps its
     * view.
     */
    public Camera camera;
    public Sprite arrowSprite;
    public Sprite dimArrowSprite;
    public Sprite gameSprite;
    public Image goalImage;
    public BitmapFont numberFont;
    /**
     * Penalties still to take before advancePeriod checks the shootout score again: 10 at the
     * start, then 2 for each sudden-death pair.
     */
    private static byte penaltyRounds;
    /**
     * Frames to wait after a penalty leaves main state 8 before the next kick is set up.
     */
    private static byte penaltyDelay;
    /**
     * 1 and 2 are the halves, 3 and 4 extra time, and 5 and up the shootout; advancePeriod
     * increments it.
     */
    public static byte period;
    /**
     * Live-play frames since the last reset; converted into minute in tick.
     */
    private static int ticks;
    /**
     * Real minutes needed for 90 match minutes: tick computes
     * 86400*ticks/(matchMinutes*60*FPS)/960, and 86400/960 is 90, so ticks equal to
     * matchMinutes*60*FPS gives minute 90.
     */
    public static int matchMinutes = 5;
    public static int minute;
    /**
     * Elevation in degrees indexed by kickAngleIndex: 1 is the normal kick, 2 a weak lob and 0 a
     * strong lob.
     */
    public static final byte[] aimAngles = {10, 40, 70};
    public byte kickAngleIndex;
    /**
     * Fixed-point shot power built up while fire is held; values below 1280 count as a tap.
     */
    public int kickPower;
    /**
     * Direction of the next kick, with a horizontal part scaled to the cosine of the elevation and
     * z set to its sine, both from stTable.
     */
    public Vector2 kickVector = new Vector2();
    /**
     * Eleven records of four shorts each (variant, x, y, lineup slot), which layout reads in steps
     * of four.
     */
    public static short[] homeLineup = new short[44];
    /**
     * Same layout as homeLineup, but layout negates y so the away team starts in the other half.
     */
    public static short[] awayLineup = new short[44];
    /**
     * Thirty-two entities: 0-10 home, 11-21 away, 22 the ball and 23-31 extra objects. sortPlayers
     * reorders them every frame, so after layout a fixed index no longer names the same entity,
     * and the code keeps direct references such as ball and controlled instead.
     */
    public static SoccerPlayer[] players;
    public static String homeName;
    public static String awayName;
    public static boolean twoLegged = false;
    /**
     * Together with legGoalsB, only used in the two-legged tie test in advancePeriod.
     */
    public static byte legGoalsA;
    public static byte legGoalsB;
    public static byte homeGoals;
    public static byte awayGoals;
    public static byte homePenalties;
    public static byte awayPenalties;
    public static SoccerPlayer lastHolder;
    public static SoccerPlayer ballHolder;
    /**
     * The ball is the type 10 entity in players and moves through the same think and update calls
     * as the players.
     */
    public static SoccerPlayer ball;
    /**
     * Rolling animation frame from 0 to 2; it advances only when the ball's pixel position
     * changes.
     */
    public static byte ballFrame = 0;
    /**
     * Pixel position of the ball at the last draw, compared against the new one to decide whether
     * it rolled.
     */
    public static int lastBallX;
    public static int lastBallY;
    public static SoccerPlayer controlled;
    public static SoccerPlayer opponent;
    public static SoccerPlayer passTarget;
    public static SoccerPlayer setPieceTaker;
    public static SoccerPlayer passReceiver;
    /**
     * Frames left in which direction keys steer the ball in flight; tick decrements it, and kicks
     * set it to 10 or 20.
     */
    public static byte aftertouch;
    public static byte shotFlag;
    /**
     * Counts down and is reloaded with 8 each tick it is found at zero.
     */
    public static int cooldownCounter = 0;
    /**
     * Fixed-point ball spot for restarts; the camera follows it in sub-states 2 and 3, and a
     * resolved state sets the ball there.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Frames left for the overlay frame messageFrame; draw decrements it, so it counts drawn
     * frames.
     */
    public static byte messageTimer;
    public static byte messageFrame;
    public Formation local;
    public Formation visitor;
    /**
     * Index of the last started sound, or -1 when none has played yet.
     */
    public static int currentSound;
    public static Object[] sounds;
    public static final String[] SOUND_FILES = {"/silbato.mid", "/kick.mid"};
    // Movement angle for each combination of direction key bits
    public static final short[] DIRECTION_ANGLES = {-1, 0, 180, -1, 270, 315, 225, -1, 90, 45, 135};
    /**
     * Arrow sprite frame per edge code, built from the same bits as the direction keys (8 top, 4
     * bottom, 2 left, 1 right).
     */
    public static final byte[] ARROW_FRAMES = {-1, 0, 4, -1, 6, 7, 5, -1, 2, 1, 3};
    /**
     * Time in milliseconds of the last fire release; 0 means no tap is pending.
     */
    public static long fireTime;
    /**
     * Set for one input pass when a second fire press followed a release; kick then uses the lob
     * angles.
     */
    public static boolean lobShot;
    public static boolean fireTriggered = false;
    public static String scoreText;
    public static String scoreboardText;
    public static String minuteText = "MIN. 0";
    public static Image minuteImage;
    public static Image scoreImage;
    /**
     * Squared fixed-point distance: 3200 units, or 12.5 pixels, from the ball within which
     * off-screen team mates get an arrow.
     */
    public static int arrowRangeSq = 10240000;

    /**
     * Does nothing when sound is off or the player failed to load. Starting a different sound
     * first stops the current one, so at most one MIDI player runs, and starting the same index
     * again only restarts it.
     */
    public static final void playSound(int index, int loops) {
        if (App.bSound) {
            if (sounds[index] == null) {
                return;
            }
            if (currentSound != -1 && currentSound != index) {
                Engine.stopPlayer(sounds[currentSound]);
            }
            currentSound = index;
            Engine.startPlayer(sounds[index], loops);
        }
    }

    /**
     * The only place the state pair and timer change. Sub-state 2 marks a pending kick, sub-state
     * 3 of a penalty resets the aim swing, and sub-state 4 whistles and shows message frame 19 for
     * as many frames as the timer.
     */
    public static final void setState(byte main, byte sub, int timer) {
        mainState = main;
        subState = sub;
        stateTimer = (short) timer;
        switch (subState) {
            case 2:
                kickPending = true;
                return;
            case 3:
                if (main == 8) {
                    shotStep = 0;
                    aimPower = 0;
                    aimX = 0;
                    aimSpeed = 0;
                }
                break;
            case 4:
                playSound(0, 1);
                messageTimer = (byte) stateTimer;
                messageFrame = 19;
                return;
            default:
                break;
        }
    }

    /**
     * The sine table must be loaded first, because kicks and movement read it. An IOException
     * skips every resource after the failing one, and unload later dereferences those fields.
     */
    public final void enter() {
        System.gc();
        SoccerPlayer.loadSprites();
        try {
            stTable = new short[450];
            InputStream in = getClass().getResourceAsStream("/st");
            for (int i = 0; i < 450; i++) {
                // Each entry is two bytes, high byte first, masked so a negative byte does not
                // smear sign bits.
                stTable[i] = (short) ((in.read() & 0xff) << 8 | in.read() & 0xff);
            }
            in.close();
            smallFont = new BitmapFont("/fuente_micro.fnt", 16777215, false);
            numberFont = new BitmapFont("/num.fnt");
            arrowSprite = new Sprite().load("/flechas.spr");
            dimArrowSprite = new Sprite().loadSprite("/flechas.spr", "/flechas_a.pal", -1, -1);
            gameSprite = new Sprite().load("/juego.spr");
            goalImage = Engine.loadImage("/gol");
            // Players are created only with sound on; playSound checks the same flag before
            // indexing sounds.
            if (App.bSound) {
                currentSound = -1;
                sounds = new Object[SOUND_FILES.length];
                for (int i = 0; i < SOUND_FILES.length; i++) {
                    sounds[i] = Engine.instance.createPlayer(SOUND_FILES[i], "audio/midi");
                }
            }
            // Label images are sized from the widest expected text and redrawn by drawLabel
            // whenever the minute or score changes.
            minuteImage = Image.createImage(smallFont.stringWidth("min. 00") + 10, 14);
            scoreImage = Image.createImage(smallFont.stringWidth("HHH 00-00 HHH") + 4, 14);
        } catch (IOException ex) {}
        // When resuming after the menu, the existing camera is kept so the view does not jump.
        if (!restoring) {
            camera = new Camera();
        }
        camera.loadLevel(startMode);
        super.enter();
    }

    /**
     * The camera is released but kept when restoring, which enter relies on to call loadLevel on
     * it again.
     */
    public final void unload() {
        camera.release();
        if (!restoring) {
            camera = null;
        }
        SoccerPlayer.unloadSprites();
        stTable = null;
        numberFont.release();
        smallFont.release();
        numberFont = null;
        smallFont = null;
        dimArrowSprite.unload();
        dimArrowSprite = null;
        arrowSprite.unload();
        arrowSprite = null;
        gameSprite.unload();
        gameSprite = null;
        goalImage = null;
        // sounds stays null when sound was off in enter, so this guard covers that case.
        if (sounds != null) {
            for (int i = 0; i < SOUND_FILES.length; i++) {
                Engine.instance.closePlayer(sounds[i]);
                sounds[i] = null;
            }
            sounds = null;
        }
        scoreImage = null;
        minuteImage = null;
        super.unload();
    }

    /**
     * When restoring, only the screen size and labels are refreshed, and players, score and state
     * carry over.
     */
    public final boolean layout() {
        try {
            screenWidth = Engine.instance.getWidth();
            screenHeight = Engine.instance.getHeight();
            // Clears keys held over from the previous screen, so they do not fire on the first
            // tick.
            Engine.instance.keyState = 0;
            if (restoring) {
                updateScore();
                updateMinute();
                return true;
            }
            passTarget = null;
            opponent = null;
            controlled = null;
            ball = null;
            ballHolder = null;
            lastHolder = null;
            shotFlag = 0;
            aftertouch = 0;
            players = new SoccerPlayer[32];
            int homeOffset = 0;
            for (int i = 0; i < 11; i++) {
                SoccerPlayer player = new SoccerPlayer(1);
                players[i] = player;
                player.variant = (byte) homeLineup[homeOffset];
                // Lineup coordinates are whole pixels; shifting by 8 turns them into the 8.8 fixed
                // point used for all positions.
                player.position.set(homeLineup[homeOffset + 1] << 8, homeLineup[homeOffset + 2] << 8, 0);
                // Each body value is 10 plus a fifth of the team rating, so a rating of 50 gives
                // 20.
                player.setBodyShape(10 + local.ratings[0] / 5, 10 + local.ratings[1] / 5, 10 + local.ratings[2] / 5, 10 + local.ratings[3] / 5);
                player.lineupSlot = (byte) homeLineup[homeOffset + 3];
                // aiState 2 marks AI control; only the user's controlled player gets 1 below.
                player.aiState = 2;
                player.setAction(1);
                homeOffset += 4;
            }
            int awayOffset = 0;
            for (int i = 0; i < 11; i++) {
                SoccerPlayer player = new SoccerPlayer(2);
                players[11 + i] = player;
                player.variant = (byte) awayLineup[awayOffset];
                player.position.set(awayLineup[awayOffset + 1] << 8, -awayLineup[awayOffset + 2] << 8, 0);
                player.setBodyShape(10 + visitor.ratings[0] / 5, 10 + visitor.ratings[1] / 5, 10 + visitor.ratings[2] / 5, 10 + visitor.ratings[3] / 5);
                player.lineupSlot = (byte) awayLineup[awayOffset + 3];
                player.aiState = 2;
                player.setAction(1);
                awayOffset += 4;
            }
            // Competition.userTeam must be 0 or 1; it selects slot 0 (home) or 11 (away) as the
            // first controlled player.
            controlled = players[Competition.userTeam * 11];
            opponent = players[11 * (1 - Competition.userTeam)];
            controlled.aiState = 1;
            // The ball sits at index 22 here, but the sortPlayers call below already starts to
            // move it.
            ball = players[22] = new SoccerPlayer(10);
            ball.position.set(0, 0, 0);
            players[23] = SoccerPlayer.spawn(13, 0, 76544, 0);
            players[24] = SoccerPlayer.spawn(14, 0, -73728, 0);
            players[25] = SoccerPlayer.spawn(15, 0, -73728, 0);
            players[26] = SoccerPlayer.spawn(16, 0, -73728, 0);
            players[27] = SoccerPlayer.spawn(17, 0, -76544, 0);
            players[28] = SoccerPlayer.spawn(25, -61440, -73728, 0);
            players[29] = SoccerPlayer.spawn(25, 61184, -73728, 0);
            players[30] = SoccerPlayer.spawn(25, -61440, 73472, 0);
            players[31] = SoccerPlayer.spawn(25, 61184, 73472, 0);
            ballHolder = null;
            kickAngleIndex = 1;
            kickPower = 0;
            passTarget = null;
            kickPending = false;
            cardLevel = 0;
            sortPlayers();
            awayGoals = 0;
            homeGoals = 0;
            awayPenalties = 0;
            homePenalties = 0;
            updateScore();
            period = 1;
            sidesSwapped = false;
            targetY = 0;
            targetX = 0;
            // Opens with state 2 and sub-state 2, so tick waits for everyone to reach position
            // before the whistle.
            setState((byte) 2, (byte) 2, 0);
            // The restart taker is the kickoff team's role 1 player nearest the centre spot.
            setPieceTaker = SoccerPlayer.findNearestPlayer(kickoffTeam(), 1, 0, 0);
            passReceiver = null;
            fireTime = 0L;
            minute = 0;
            ticks = 0;
            updateMinute();
            messageTimer = 0;
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Drops all entity references so they can be collected; when restoring, the match is kept for
     * the return from the menu.
     */
    public final void pause() {
        try {
            if (restoring) {
                return;
            }
            passTarget = null;
            opponent = null;
            controlled = null;
            ball = null;
            ballHolder = null;
            lastHolder = null;
            shotFlag = 0;
            aftertouch = 0;
            for (int i = 0; i < players.length; i++) {
                players[i].releaseVectors();
                players[i] = null;
            }
            players = null;
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * While the pause prompt is shown, a fire key resumes play and clears the keys, so the same
     * press does not kick.
     */
    public final void onKeyPressed(int key) {
        short keys = Engine.instance.keyState;
        if (App.bHidePause && (keys & 0x1010) != 0) {
            Engine.instance.keyState = 0;
            App.bHidePause = false;
            Engine.instance.paused = false;
            return;
        }
    }

    public final void onKeyReleased(int keyCode) {
        // Records when the fire key is released so handleInput can tell a tap from a double
        // press.
        if ((mainState == 1 || subState == 3) && (keyCode == Engine.instance.keyMap[12] || keyCode == Engine.instance.keyMap[4]) && fireTime == 0L) {
            fireTime = System.currentTimeMillis();
        }
    }

    /**
     * Hiding the screen turns on the pause prompt once; showing it again changes nothing until
     * fire is pressed.
     */
    public final void setPaused(boolean visible) {
        if (visible) {
            return;
        }
        if (!App.bHidePause) {
            App.bHidePause = true;
            Engine.instance.paused = true;
        }
    }

    /**
     * Team 1 restarts unless sides are swapped, so each switch or penalty hands the restart to the
     * other team.
     */
    public static final int kickoffTeam() {
        if (sidesSwapped) {
            return 2;
        }
        return 1;
    }

    public static final int otherTeam() {
        if (sidesSwapped) {
            return 1;
        }
        return 2;
    }

    /**
     * Run when a period ends; tied compares goals, or in two-legged mode homeGoals + 2*legGoalsA
     * against 2*awayGoals + legGoalsB. The switch tests the old period: 1 and 3 change sides; 2
     * goes to extra time on a timed draw or ends the match; 4 starts a 10-kick shootout on a draw;
     * 5 or later adds a sudden-death pair while penalties are level.
     */
    private static void advancePeriod() {
        boolean tied = !twoLegged && homeGoals == awayGoals || twoLegged && homeGoals + (legGoalsA << 1) == (awayGoals << 1) + legGoalsB;
        // startKickoff sets main state 100, which tick turns into App.competition.endMatch once
        // its timer runs out.
        switch (period++) {
            case 1:
                switchSides();
                return;
            case 2:
                if (timedMatch && tied) {
                    // Extra time restarts the clock at 0, so periods 3 and 4 end at minutes 15 and
                    // 30.
                    minute = 0;
                    ticks = 0;
                    updateMinute();
                    switchSides();
                    return;
                }
                startKickoff();
                return;
            case 3:
                switchSides();
                return;
            case 4:
                if (tied) {
                    playSound(0, 3);
                    messageTimer = 32;
                    messageFrame = 20;
                    // Ten kicks alternate between the teams, because each startPenalty flips
                    // sidesSwapped: after kick k, tick leaves 10-k rounds and calls advancePeriod
                    // when that reaches 0.
                    penaltyRounds = 10;
                    minute = 0;
                    ticks = 0;
                    updateMinute();
                    updateScore();
                    startPenalty();
                    return;
                }
                startKickoff();
                return;
            case 5:
            case 6:
                // period was already incremented, so this holds it at 6 across repeated
                // sudden-death rounds.
                if (period > 6) {
                    period = 6;
                }
                if (homePenalties == awayPenalties) {
                    penaltyRounds = 2;
                    startPenalty();
                    return;
                }
                startKickoff();
                break;
            default:
                break;
        }
    }

    /**
     * Counts live entities of a team, skipping those with flag 0x40; a role of -1 matches any
     * variant.
     */
    public static final int countPlayers(int type, int role) {
        int count = 0;
        for (int i = players.length - 1; i >= 0; i--) {
            SoccerPlayer player;
            if ((player = players[i]).type == type && (role == -1 || player.variant == role) && (player.flags & 0x40) == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sends the player's home x to a fixed spot on its own side of the centre line. If it was the
     * last one of its variant, another role takes over that variant and home spot: role 1 borrows
     * from role 2 when more than two are left, otherwise from 4; role 2 borrows from 4, else 1;
     * role 4 from 2, else 1.
     */
    public static final void fillRole(SoccerPlayer player) {
        player.homePos.x = player.position.x > 0 ? 66560 : -66560;
        if (countPlayers(player.type, player.variant) > 1) {
            return;
        }
        int newRole = 0;
        switch (player.variant) {
            case 1:
                if (countPlayers(player.type, 2) > 2) {
                    newRole = 2;
                    break;
                }
                newRole = 4;
                break;
            case 2:
                if (countPlayers(player.type, 4) > 2) {
                    newRole = 4;
                    break;
                }
                newRole = 1;
                break;
            case 4:
                if (countPlayers(player.type, 2) > 2) {
                    newRole = 2;
                    break;
                }
                newRole = 1;
                break;
            default:
                break;
        }
        SoccerPlayer replacement;
        (replacement = SoccerPlayer.findOpenPlayer(player.type, newRole, null, false)).variant = player.variant;
        replacement.homeX = player.homeX;
        replacement.homeY = player.homeY;
    }

    /**
     * Mirrors every team player's home y so the teams swap halves, then sets up a restart by the
     * new kickoff team with whistle message frame 20.
     */
    private static void switchSides() {
        sidesSwapped = !sidesSwapped;
        for (int i = 0; i < players.length; i++) {
            SoccerPlayer player;
            if ((player = players[i]).type <= 2) {
                player.homeY = -player.homeY;
            }
        }
        ballHolder = null;
        setPieceTaker = SoccerPlayer.findOpenPlayer(kickoffTeam(), 1, null, false);
        // Sub-state 1 with 32 frames: tick waits for the timer and for all players to stand still
        // before positioning.
        setState((byte) 2, (byte) 1, 32);
        targetX = 0;
        targetY = 0;
        playSound(0, 3);
        messageTimer = 32;
        messageFrame = 20;
    }

    /**
     * Whistles and enters main state 100; 48 frames later tick ends the match.
     */
    public static final void startKickoff() {
        playSound(0, 3);
        setState((byte) 100, (byte) 1, 48);
    }

    /**
     * Swaps halves like switchSides but starts a penalty by the new kickoff team from a spot 54784
     * units (214 pixels) on its side.
     */
    private static void startPenalty() {
        sidesSwapped = !sidesSwapped;
        for (int i = 0; i < players.length; i++) {
            SoccerPlayer player;
            if ((player = players[i]).type <= 2) {
                player.homeY = -player.homeY;
            }
        }
        ballHolder = null;
        int team = kickoffTeam();
        setState((byte) 8, (byte) 1, 16);
        setPieceTaker = SoccerPlayer.findOpenPlayer(team, 1, null, false);
        targetX = 0;
        targetY = setPieceTaker.mirrorIfLeft(54784);
        // Starts counting only after the shot leaves main state 8; see the shootout step in tick.
        penaltyDelay = 32;
    }

    /**
     * Only the ball holder can kick. A weak lob (power under 1280) uses (1280 + maxPower) >> 1, so
     * maxPower 2048 gives 1664 at the steep angle, and a strong lob the flat angle. A weak normal
     * kick passes when a target exists, else kicks at the same averaged power. In main state 5 the
     * ball goes along kickVector at full power and marks the shot.
     */
    private void kick(int power) {
        if (controlled == ballHolder) {
            kickAngleIndex = 1;
            if (lobShot) {
                if (power < 1280) {
                    power = 1280 + controlled.maxPower >> 1;
                    kickAngleIndex = 2;
                } else {
                    kickAngleIndex = 0;
                }
                ballHolder.kickTo(power, aimAngles[kickAngleIndex]);
            } else if (power < 1280) {
                if (passTarget != null) {
                    pass();
                } else {
                    power = 1280 + controlled.maxPower >> 1;
                    ballHolder.kickTo(power, aimAngles[kickAngleIndex]);
                }
            } else if (mainState == 5) {
                ballHolder.kickVelocity.set(kickVector);
                ballHolder.kickVelocity.normalize(power);
                ballHolder.chooseKickAction();
                shotFlag = 1;
                ballHolder.flags |= 0x10;
            } else {
                ballHolder.kickTo(power, aimAngles[kickAngleIndex]);
            }
        }
        // Fire bits are cleared even when nothing was kicked, so a held key does not kick again
        // next frame.
        Engine.instance.keyState &= ~0x1010;
    }

    /**
     * Passing ends aftertouch so direction keys cannot steer a pass; kickPower is cleared either
     * way.
     */
    private void pass() {
        if (controlled == ballHolder && passTarget != null) {
            aftertouch = 0;
            ballHolder.passToPlayer(passTarget);
            Engine.instance.keyState &= ~0x1010;
        }
        kickPower = 0;
    }

    /**
     * Handles penalty aiming first, then tap or lob detection, aftertouch, movement and fire, in
     * that order.
     */
    private void handleInput() {
        short keys = Engine.instance.keyState;
        if (mainState == 8 && subState == 3 && !aiOnly && setPieceTaker == controlled) {
            if ((keys & 0x1010) != 0) {
                if (++shotStep == 2) {
                    SoccerPlayer.scratch.set(aimX << 8, controlled.mirrorIfLeft(73728));
                    aftertouch = 10;
                    controlled.passTo(SoccerPlayer.scratch, aimPower);
                    setState((byte) 1, (byte) 0, 0);
                } else {
                    aimSpeed = 0;
                }
                Engine.instance.keyState &= ~0x1010;
            }
            return;
        }
        // A short tap fires after 50 ms; a second press within that time gives a lob
        fireTriggered = false;
        lobShot = false;
        if (fireTime != 0L) {
            if ((keys & 0x1010) != 0) {
                fireTriggered = true;
                lobShot = true;
                fireTime = 0L;
            } else if (System.currentTimeMillis() - fireTime > 50L) {
                fireTriggered = true;
                fireTime = 0L;
            }
        }
        // During the shootout only the penalty branch above takes input.
        if (period >= 5) {
            return;
        }
        if (aiOnly) {
            return;
        }
        // The user acts only in live play or when the controlled player is the taker of a ready
        // restart.
        if (mainState != 1 && (subState != 3 || setPieceTaker != controlled)) {
            return;
        }
        // Aftertouch: steer the ball in flight
        if (aftertouch != 0 && ballHolder == null) {
            int dx = 0;
            int dy = 0;
            // The key bits group into up (0x101), down (0x202), left (0x404), right (0x808) and
            // fire (0x1010); each held direction adds 102 fixed-point units a frame to the ball's
            // velocity.
            if ((keys & 0x101) != 0) {
                dy = -102;
            } else if ((keys & 0x202) != 0) {
                dy = 102;
            }
            if ((keys & 0x404) != 0) {
                dx = -102;
            } else if ((keys & 0x808) != 0) {
                dx = 102;
            }
            ball.velocity.x += dx;
            ball.velocity.y += dy;
            return;
        }
        // Animation flag 4 marks the player as able to take new input.
        boolean ready = (controlled.animFlags & 4) != 0;
        if (controlled.position.z == 0) {
            if (ready && aftertouch == 0) {
                // Builds an index into DIRECTION_ANGLES: up 8, down 4, left 2, right 1, so up with
                // right gives 9, which is 45 degrees. In main state 5 it stays 0 and the player
                // does not move.
                int direction = 0;
                if (mainState != 5) {
                    if ((keys & 0x101) != 0) {
                        direction = 8;
                    } else if ((keys & 0x202) != 0) {
                        direction = 4;
                    }
                    if ((keys & 0x404) != 0) {
                        direction |= 2;
                    } else if ((keys & 0x808) != 0) {
                        direction |= 1;
                    }
                }
                if (assistAim && direction == 0) {
                    // Searches from the end for the code whose angle equals the current heading,
                    // so the player keeps running that way.
                    for (direction = DIRECTION_ANGLES.length - 1; DIRECTION_ANGLES[direction] != controlled.heading; direction--) {}
                }
                if (direction != 0) {
                    // Live play runs with action 11 and the player's radius, state 3 moves with
                    // action 51, and other states use action 1.
                    switch (mainState) {
                        case 1:
                            controlled.moveToward(DIRECTION_ANGLES[direction], controlled.radius, 11, true);
                            break;
                        case 3:
                            controlled.moveToward(DIRECTION_ANGLES[direction], 0, 51, true);
                            break;
                        default:
                            controlled.moveToward(DIRECTION_ANGLES[direction], 0, 1, true);
                            break;
                    }
                } else {
                    if (!assistAim) {
                        controlled.targetHeading = controlled.heading;
                    }
                    if (mainState != 3) {
                        controlled.setAction(1);
                    } else {
                        controlled.setAction(51);
                    }
                    // Stopping keeps vertical velocity so a jump still lands.
                    controlled.velocity.set(0, 0, controlled.velocity.z);
                }
            }
            if ((fireTriggered || (keys & 0x1010) != 0) && ready) {
                switch (controlled.action) {
                    case 1:
                    case 11:
                    case 51:
                        // The holder builds a kick vector: toward the goal point from the ball in
                        // state 5, else along the heading with y negated for screen coordinates,
                        // then scales it by the elevation's cosine and sine.
                        if (controlled == ballHolder) {
                            if (mainState == 5) {
                                kickVector.set(0, controlled.mirrorIfLeft(59904), 0);
                                kickVector.subtract(ball.position);
                                kickVector.normalize(256);
                                aftertouch = 20;
                            } else {
                                aftertouch = 10;
                                kickVector.set(stTable[controlled.heading + 90], -stTable[controlled.heading], 0);
                            }
                            kickVector.normalize(stTable[aimAngles[kickAngleIndex] + 90]);
                            kickVector.z = stTable[aimAngles[kickAngleIndex]];
                            // Holding fire charges power: 1024 on the first frame, then 128 per
                            // frame, so a maxPower of 2048 is reached after nine frames and kicks
                            // at once; releasing fires with the power reached so far.
                            if (!fireTriggered && (keys & 0x1010) != 0) {
                                if (kickPower == 0) {
                                    kickPower = 1024;
                                } else {
                                    kickPower += 128;
                                }
                            }
                            if (!fireTriggered && kickPower < controlled.maxPower) {
                                break;
                            }
                            kick(kickPower);
                        } else {
                            // Without the ball, fire jumps for a ball higher than 3840 units (15
                            // pixels) and chases it otherwise.
                            if ((keys & 0x1010) == 0) {
                                break;
                            }
                            if (ball.position.z > 3840) {
                                controlled.jump(0);
                            } else {
                                controlled.chaseBall();
                            }
                        }
                        Engine.instance.keyState &= ~0x1010;
                        break;
                    default:
                        break;
                }
                return;
            }
        } else if ((keys & 0x1010) != 0 && ball.position.z > 2048 && (controlled.position.z > 2560 || controlled.velocity.z > 0)) {
            switch (controlled.action) {
                case 91:
                case 101:
                case 111:
                    if (controlled.velocity.x == 0 && controlled.velocity.y == 0) {
                        int direction;
                        for (direction = DIRECTION_ANGLES.length - 1; DIRECTION_ANGLES[direction] != controlled.heading; direction--) {}
                        // A still player calls passBack only when facing the team's own end (down
                        // for team 1, up for team 2), deep in that end past 48640 units and within
                        // 30720 units of the centre line; otherwise kickForward.
                        if ((controlled.type == 1 && (direction & 4) != 0 && controlled.position.y < -48640
                                || controlled.type == 2 && (direction & 8) != 0 && controlled.position.y > 48640) && Math.abs(controlled.position.x) < 30720) {
                            controlled.passBack();
                            return;
                        }
                        controlled.kickForward();
                        break;
                    }
                    controlled.dribble();
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Order matters: input first, then every entity's think and update, followed by the searches
     * over those new positions, control switching, ball attachment, state timers, penalty aiming
     * and the match clock.
     */
    public final void tick() {
        if (App.bHidePause) {
            return;
        }
        // Key bit 0x2000 opens the competition menu and sets restoring so the match survives.
        if ((Engine.instance.keyState & 0x2000) != 0) {
            restoring = true;
            try {
                Competition.showMenu();
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }
        handleInput();
        int nearestDist = Integer.MAX_VALUE;
        SoccerPlayer nearest = null;
        int teamDist = Integer.MAX_VALUE;
        SoccerPlayer teamNearest = null;
        int opponentDist = Integer.MAX_VALUE;
        SoccerPlayer opponentNearest = null;
        int passDist = Integer.MAX_VALUE;
        // Rebuilt each frame as the nearest team mate controlled can reach.
        passTarget = null;
        int length = players.length;
        for (int i = 0; i < length; i++) {
            SoccerPlayer player;
            (player = players[i]).think();
            player.update();
            // Only team players (types below 3) without flag 0x40 take part in the searches.
            if (player.type < 3 && (player.flags & 0x40) == 0) {
                int dist;
                if ((dist = player.position.distanceSq(ball.position)) < nearestDist && (ballHolder == null || ballHolder != player)) {
                    nearestDist = dist;
                    nearest = player;
                }
                // Picks the nearest user-team player while the ball is loose or held by the
                // opponent. A player on cooldown wins only once the best distance is above 262144
                // (2 pixels squared in fixed point); a ready player wins when nearer, or within
                // that radius when the current pick is on cooldown.
                if (player.type == controlled.type && (ballHolder == null || ballHolder.type != controlled.type) && (passReceiver == null || passReceiver.type != controlled.type)
                        && (player.cooldown != 0 ? dist < teamDist && teamDist > 262144 : dist < teamDist || dist < 262144 && teamNearest.cooldown != 0)) {
                    teamDist = dist;
                    teamNearest = player;
                }
                if (dist < opponentDist && player.type == opponent.type && (ballHolder == null || ballHolder.type != opponent.type)) {
                    opponentDist = dist;
                    opponentNearest = player;
                }
                if (player.type == controlled.type && dist < passDist && controlled.canReach(player)) {
                    passDist = dist;
                    passTarget = player;
                }
            }
        }
        // Sub-state 2 ends once every entity of type 3 or below is under AI control and faces its
        // target heading.
        if (subState == 2) {
            boolean allSet = true;
            for (int i = players.length - 1; i >= 0; i--) {
                SoccerPlayer player;
                if ((player = players[i]).type <= 3 && (player.aiState != 2 || player.heading != player.targetHeading)) {
                    allSet = false;
                    break;
                }
            }
            if (allSet) {
                // States 2, 5, 8 and 9 whistle first (sub-state 4 for 16 frames); state 7 whistles
                // only when cardLevel is 3 or more; the rest go straight to the taker's turn.
                switch (mainState) {
                    case 2:
                    case 5:
                    case 8:
                    case 9:
                        setState(mainState, (byte) 4, 16);
                        break;
                    case 7:
                        if (cardLevel < 3) {
                            setState(mainState, (byte) 3, 0);
                            break;
                        }
                        setState(mainState, (byte) 4, 16);
                        break;
                    default:
                        setState(mainState, (byte) 3, 0);
                        break;
                }
            }
        }
        if (subState == 2) {
            kickPending = false;
        }
        // A pass under way to a user-team player other than a variant 8 player makes the receiver
        // the control candidate.
        if (passReceiver != null && passReceiver.variant != 8 && passReceiver.type == controlled.type) {
            teamNearest = passReceiver;
        }
        if (cooldownCounter != 0) {
            cooldownCounter--;
        } else {
            cooldownCounter = 8;
        }
        // The nearest player takes the ball if it is off cooldown and either free in live play or
        // the waiting restart taker, the ball is within 1536 units (6 pixels) on both axes and
        // between 3 pixels below and 16 above its z, and, when someone already holds the ball, it
        // is moving.
        if ((ballHolder == null || nearest.type != ballHolder.type) && nearest.cooldown == 0
                && ((nearest.flags & 0x10) == 0 && mainState == 1 || subState != 1 && nearest == setPieceTaker && nearest.aiState == 2)
                && Math.abs(ball.position.x - nearest.position.x) < 1536 && Math.abs(ball.position.y - nearest.position.y) < 1536
                && ball.position.z >= nearest.position.z - 768 && ball.position.z <= nearest.position.z + 4096
                && (ballHolder == null || nearest.velocity.x != 0 || nearest.velocity.y != 0)) {
            nearest.tryTakeBall();
        }
        if (mainState == 1 || subState == 3) {
            // Control moves to the candidate when it holds or receives the ball, or when it is not
            // variant 8 and the current player is more than 230400 units squared from the ball.
            if (teamNearest != null && teamNearest != controlled && (teamNearest == ballHolder || teamNearest == passReceiver || teamNearest.variant != 8 && controlled.position.distanceSq(ball.position) > 230400)) {
                controlled.aiState = 2;
                controlled = teamNearest;
                controlled.aiState = 1;
                if ((controlled.animFlags & 4) != 0) {
                    controlled.setAction(1);
                }
            }
            if (opponentNearest != null && opponentNearest != opponent) {
                opponent.aiState = 2;
                opponent = opponentNearest;
                opponent.aiState = 2;
                if ((opponent.animFlags & 4) != 0) {
                    opponent.setAction(1);
                }
            }
        }
        // The ball follows its holder, easing toward it in live play and snapping otherwise, plus
        // the shared draw offset.
        if (ballHolder != null) {
            if (mainState == 1) {
                ball.position.approach(ballHolder.position);
            } else {
                ball.position.set(ballHolder.position);
            }
            ball.position.add(SoccerPlayer.drawOffset);
        }
        // Shootout: after penaltyDelay frames outside main state 8, the next kick starts, or
        // advancePeriod checks the score when no rounds are left.
        if (period >= 5 && mainState != 8 && penaltyDelay != 0 && --penaltyDelay == 0) {
            if (--penaltyRounds != 0) {
                startPenalty();
            } else {
                advancePeriod();
            }
        }
        // When the timer runs out but someone is still moving, stateTimer is set back to 1 so the
        // check repeats next frame.
        if (mainState != 1 && stateTimer > 0 && --stateTimer == 0) {
            boolean allIdle = true;
            for (int i = players.length - 1; i >= 0; i--) {
                SoccerPlayer player;
                if ((player = players[i]).type <= 3 && (player.action != 1 && player.action != 121 && player.action != 51 || player.velocity.x != 0
                        || player.velocity.y != 0 || player.velocity.z != 0)) {
                    allIdle = false;
                    break;
                }
            }
            if (allIdle) {
                // A loose ball is put on the restart spot; a held ball makes the holder's spot the
                // new target.
                if (ballHolder == null) {
                    ball.position.set(targetX, targetY, 0);
                    ball.velocity.set(0, 0, 0);
                } else {
                    targetX = ballHolder.position.x;
                    targetY = ballHolder.position.y;
                }
                int nextSubState = 0;
                // Sub-state 1 goes on to positioning, except in state 100 where the match ends; 4
                // goes to 3; any other sub-state drops to 0.
                switch (subState) {
                    case 1:
                        if (mainState != 100) {
                            nextSubState = 2;
                            break;
                        }
                        App.competition.endMatch();
                        restoring = false;
                        break;
                    case 4:
                        nextSubState = 3;
                        break;
                    default:
                        break;
                }
                setState(mainState, (byte) nextSubState, 0);
            } else {
                stateTimer++;
            }
        }
        // Penalty aiming: first the direction swings, then the power
        if (mainState == 8 && subState == 3) {
            if (shotStep == 0) {
                if (aimSpeed == 0) {
                    // Swing speed is 8 + ((20 - skill) >> 1), so skill 20 gives 8 and skill 10
                    // gives 13: weaker takers get a faster, harder swing.
                    aimSpeed = (byte) (8 + (20 - setPieceTaker.skill >> 1));
                }
                aimX += aimSpeed;
                if (aimX > 51) {
                    aimSpeed = (byte) -aimSpeed;
                    aimX = 51;
                }
                if (aimX < -51) {
                    aimSpeed = (byte) -aimSpeed;
                    aimX = -51;
                }
            } else if (shotStep == 1) {
                if (aimSpeed == 0) {
                    aimSpeed = (byte) (5 + (20 - setPieceTaker.skill >> 1));
                }
                aimPower += aimSpeed;
                // On the upper bound the step reverses and the value steps back: with step 10, 50
                // becomes 60, so the step turns to -10 and aimPower becomes 40.
                if (aimPower > 50) {
                    aimSpeed = (byte) -aimSpeed;
                    aimPower = 50 + aimSpeed;
                }
                if (aimPower < 0) {
                    aimSpeed = (byte) -aimSpeed;
                    aimPower = aimSpeed;
                }
            }
        }
        if (ballHolder == null) {
            kickPower = 0;
        }
        if (aftertouch != 0) {
            aftertouch--;
        }
        // Match time runs only in live play before the shootout. Example: with matchMinutes 5,
        // 5*60*FPS ticks give 86400/960, which is 90.
        if (mainState == 1 && period < 5) {
            ticks++;
            int newMinute;
            if ((newMinute = (ticks != 0 ? 86400 * ticks / (matchMinutes * 60 * App.FPS) : 0) / 960) != minute) {
                minute = newMinute;
                updateMinute();
                // Periods 1 and 2 end at minutes 45 and 90; extra time ends at 15 and 30 after its
                // clock reset.
                if (period < 3) {
                    if (minute == 45 || minute == 90) {
                        advancePeriod();
                        // Returns at once so the rest of this frame runs against the new period's
                        // state.
                        return;
                    }
                } else if (period < 5 && (minute == 15 || minute == 30)) {
                    advancePeriod();
                }
            }
        }
    }

    /**
     * Marks where the charging shot should land: the velocity is kickVector scaled by kickPower,
     * and its horizontal part is multiplied by a flight factor of 856*vz/256 before being added to
     * the ball's position.
     */
    private void drawKickMarker(Graphics graphics) {
        if (kickPower > 1280 && ballHolder != null) {
            int vx = kickVector.x * kickPower >> 8;
            int vy = kickVector.y * kickPower >> 8;
            int vz = kickVector.z * kickPower >> 8;
            int flight = 856 * vz >> 8;
            int dx = vx * flight >> 8;
            int dy = vy * flight >> 8;
            int x = ball.position.x + dx >> 8;
            int y = ball.position.y + dy >> 8;
            gameSprite.drawFrame(graphics, 9, camera.toScreenX(x), camera.toScreenY(y), 0);
        }
    }

    /**
     * The cull window is the camera's drawable area widened by 5 left and right, 3 above and 20
     * below, converted to fixed point. Setting flag 8 marks an entity as drawn this frame, which
     * drawArrows reads.
     */
    private void drawEntities(Graphics graphics) {
        int minX = camera.tileOffsetX - 5 << 8;
        int maxX = camera.maxDrawX + 5 << 8;
        int minY = camera.tileOffsetY - 3 << 8;
        int maxY = camera.maxDrawY + 20 << 8;
        int length = players.length;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawKickMarker(graphics);
        for (int i = 0; i < length; i++) {
            SoccerPlayer player = players[i];
            int x = camera.drawX + (player.position.x >> 8);
            int y = camera.drawY + (player.position.y >> 8);
            int z = player.position.z >> 8;
            // The ball's shadow frame grows with height, up to frame 7, and the ball is drawn
            // raised by z over it.
            if (player.type == 10) {
                player.flags |= 8;
                int shadow = Math.min((z >> 3) + 1, 3);
                gameSprite.drawFrame(graphics, 4 + shadow, x, y, 0);
                if ((player.position.x >> 8 != lastBallX || player.position.y >> 8 != lastBallY) && ++ballFrame == 3) {
                    ballFrame = 0;
                }
                lastBallX = player.position.x >> 8;
                lastBallY = player.position.y >> 8;
                gameSprite.drawFrame(graphics, 27 + ballFrame, x, y - z, 0);
            } else if (player.type == 20) {
                SpriteFrame frame = gameSprite.frames[player.spriteFrame];
                int left = player.position.x - (frame.anchorX << 8);
                int right = left + (frame.width << 8) - 1;
                int top = player.position.y - (frame.anchorY << 8);
                int bottom = top + (frame.height << 8) - 1;
                if (left <= camera.maxDrawX << 8 && right >= camera.tileOffsetX << 8 && top <= camera.maxDrawY << 8 && bottom >= camera.tileOffsetY << 8) {
                    player.flags |= 8;
                } else {
                    player.flags &= ~8;
                }
                gameSprite.drawFrame(graphics, player.spriteFrame, x, y - z, 0);
            } else if (player.position.x >= minX && player.position.x <= maxX && player.position.y >= minY && player.position.y <= maxY) {
                player.flags |= 8;
                int shadow = Math.min(z >> 3, 3);
                gameSprite.drawFrame(graphics, 4 + shadow, x, y, 0);
                // The selection marker goes under the user's player, or under the ball holder when
                // the AI plays both sides.
                if ((mainState == 1 || subState == 3) && (!aiOnly && player == controlled || aiOnly && player == ballHolder)) {
                    gameSprite.drawFrame(graphics, 3, x, y, 0);
                }
                if (player.variant != 8) {
                    if (player.type == 1) {
                        SoccerPlayer.jugadorSprite.drawFrame(graphics, player.spriteFrame, x, y - z, player.mirror);
                    } else {
                        SoccerPlayer.jugadorSpriteAlt.drawFrame(graphics, player.spriteFrame, x, y - z, player.mirror);
                    }
                } else {
                    SoccerPlayer.porteroSprite.drawFrame(graphics, player.spriteFrame, x, y - z, player.mirror);
                }
                // The low three flag bits count down frames during which frame 23 is drawn above
                // the player's head.
                if ((player.flags & 7) != 0) {
                    gameSprite.drawFrame(graphics, 23, x, y - z - 18, 0);
                    player.flags--;
                }
                if (!aiOnly && (mainState == 1 || subState == 3) && player == passTarget && controlled == ballHolder) {
                    gameSprite.drawFrame(graphics, 9, x, y, 0);
                }
            } else {
                player.flags &= ~8;
            }
        }
    }

    /**
     * Paints a label band into the image: a coloured line, then a black line, at the top and
     * bottom, a solid middle, and the text centred horizontally.
     */
    private static void drawLabel(String text, Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Graphics graphics;
        (graphics = image.getGraphics()).setColor(17534);
        graphics.fillRect(0, 0, width, 1);
        graphics.fillRect(0, height - 1, width, 1);
        graphics.setColor(0);
        graphics.fillRect(0, 1, width, 1);
        graphics.fillRect(0, height - 2, width, 1);
        graphics.setColor(1056126);
        graphics.fillRect(0, 2, width, height - 4);
        smallFont.drawString(graphics, text, width >> 1, 1, 1);
    }

    private static void updateMinute() {
        minuteText = new StringBuffer().append("MIN. ").append(minute).toString();
        drawLabel(minuteText, minuteImage);
    }

    /**
     * From period 5 on, the label shows shootout goals instead of match goals.
     */
    public static void updateScore() {
        if (period < 5) {
            scoreText = new StringBuffer().append(homeGoals).append("-").append(awayGoals).toString();
        } else {
            scoreText = new StringBuffer().append(homePenalties).append("-").append(awayPenalties).toString();
        }
        scoreboardText = new StringBuffer().append(homeName).append(' ').append(scoreText).append(' ').append(awayName).toString();
        drawLabel(scoreboardText, scoreImage);
    }

    private void drawHud(Graphics graphics) {
        graphics.drawImage(minuteImage, 0, 5, 0);
        gameSprite.drawFrame(graphics, 24, minuteImage.getWidth(), 5, 0);
        graphics.drawImage(scoreImage, screenWidth - scoreImage.getWidth(), 5, 0);
        gameSprite.drawFrame(graphics, 2, screenWidth - scoreImage.getWidth(), 5, 0);
    }

    /**
     * In play, a goal hands the restart to the team that conceded, at the centre after 48 frames.
     * In the shootout it only counts the kick and leaves main state 8, so the penaltyDelay
     * countdown in tick can go on.
     */
    public static void onGoal(int team) {
        if (period < 5) {
            if (team == 1) {
                homeGoals++;
            } else {
                awayGoals++;
            }
        } else if (team == 1) {
            homePenalties++;
        } else {
            awayPenalties++;
        }
        updateScore();
        if (period < 5) {
            setPieceTaker = SoccerPlayer.findOpenPlayer(team == 1 ? 2 : 1, 1, null, false);
            setState((byte) 9, (byte) 1, 48);
            targetX = 0;
            targetY = 0;
            ballHolder = null;
            return;
        }
        setState((byte) 0, (byte) 0, 0);
    }

    // Edge arrows pointing at team mates outside the visible area
    private void drawArrows(Graphics graphics) {
        if (period >= 5) {
            return;
        }
        if (!aiOnly) {
            for (int i = players.length - 1; i >= 0; i--) {
                SoccerPlayer player;
                // Chooses user-team players that are not drawn or are below the view, and that are
                // the controlled player or near enough to the ball.
                if (controlled.type == (player = players[i]).type && ((player.flags & 8) == 0 || player.position.y > camera.maxDrawY << 8)
                        && (player == controlled || player.position.distanceSq(ball.position) < arrowRangeSq)) {
                    Sprite arrows;
                    // The bright arrows mark the pass target while the user holds the ball, or the
                    // controlled player otherwise; the rest get the dimmed palette.
                    if (controlled == ballHolder && player == passTarget || controlled != ballHolder && player == controlled) {
                        arrows = this.arrowSprite;
                    } else {
                        arrows = dimArrowSprite;
                    }
                    int x = camera.drawX + (player.position.x >> 8);
                    int y = camera.drawY + (player.position.y >> 8);
                    // Clamps the point to the screen edge and builds the edge code as ARROW_FRAMES
                    // expects, with 2 left, 1 right, 8 top and 4 bottom.
                    int edge = 0;
                    if (x < 0) {
                        x = 0;
                        edge = 2;
                    } else if (x >= screenWidth) {
                        x = screenWidth - 1;
                        edge = 1;
                    }
                    if (y < 0) {
                        y = 0;
                        edge |= 8;
                    } else if (y >= screenHeight) {
                        y = screenHeight - 1;
                        edge |= 4;
                    }
                    arrows.drawFrame(graphics, ARROW_FRAMES[edge], x, y, 0);
                }
            }
        }
    }

    public final void draw(Graphics graphics) {
        boolean resized = false;
        // A zero view width means the view size has not been set on this camera yet, and the first
        // centring then gets the resized flag.
        if (camera.viewWidth == 0) {
            camera.setViewSize(screenWidth, screenHeight);
            resized = true;
        }
        int targetX;
        int targetY;
        int smoothing;
        // The camera follows the ball or its holder during play, and the restart spot while
        // players move or wait.
        if (subState != 2 && subState != 3) {
            if (ballHolder == null) {
                targetX = ball.position.x >> 8;
                targetY = ball.position.y >> 8;
                smoothing = 7;
            } else {
                targetX = ballHolder.position.x >> 8;
                targetY = ballHolder.position.y >> 8;
                smoothing = (ballHolder.radius >> 8) + 1;
            }
        } else {
            targetX = MatchScreen.targetX >> 8;
            targetY = MatchScreen.targetY >> 8;
            smoothing = 10;
        }
        if (mainState == 8) {
            // In a penalty the view moves 3/8 of the screen height toward the goal; with a height
            // of 208 that is 78 pixels.
            targetY += setPieceTaker.mirrorIfLeft(3 * (screenHeight >> 1 >> 2));
        }
        // App.toValue gets the current offset, the target and the smoothing value for each axis.
        camera.centerOn(App.toValue(camera.offsetX, targetX, smoothing), App.toValue(camera.offsetY, targetY, smoothing), resized);
        camera.paint(graphics, 0, 0);
        // Sorting before drawing keeps lower entities painted over higher ones.
        sortPlayers();
        drawEntities(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawHud(graphics);
        switch (mainState) {
            case 2:
            case 100:
                if (subState != 3) {
                    numberFont.drawString(graphics, scoreText, screenWidth >> 1, screenHeight >> 2, 17);
                }
                break;
            case 8:
                // shotStep stays below 2 until the shot: the direction bar maps aimX of ±51 onto
                // ±16 pixels, and the power bar maps 0 to 50 onto 0 to 16 pixels.
                if (!aiOnly && subState == 3 && setPieceTaker == controlled && shotStep < 2) {
                    int px = camera.toScreenX(controlled.position.x >> 8);
                    int py = camera.toScreenY(controlled.position.y >> 8);
                    if (shotStep >= 0) {
                        gameSprite.drawFrame(graphics, 11, px, py + 10, 0);
                        int offsetX = 16 * aimX / 51;
                        arrowSprite.drawFrame(graphics, ARROW_FRAMES[8], px + offsetX, py + 10 + 4, 0);
                        if (shotStep == 1) {
                            gameSprite.drawFrame(graphics, 12, px + 15, py, 0);
                            int offsetY = 16 * aimPower / 50;
                            arrowSprite.drawFrame(graphics, ARROW_FRAMES[2], px + 15 + 4, py - offsetY, 0);
                        }
                    }
                }
                break;
            case 9:
                {
                    // The goal banner and score show only while the restart waits or players move
                    // back.
                    if (subState != 1 && subState != 2) {
                        break;
                    }
                    Sprite.drawImageFlipped(graphics, goalImage, screenWidth - goalImage.getWidth() >> 1, (screenHeight >> 1) - goalImage.getHeight() - 5, 0);
                    numberFont.drawString(graphics, scoreText, screenWidth >> 1, (screenHeight >> 1) + 5, 1);
                    break;
                }
            default:
                break;
        }
        if (messageTimer != 0) {
            gameSprite.drawFrame(graphics, messageFrame, screenWidth >> 1, 0, 0);
            messageTimer--;
        }
        drawArrows(graphics);
        if (App.bHidePause) {
            graphics.setColor(0);
            graphics.fillRect(0, screenHeight - smallFont.lineHeight - 2, screenWidth, smallFont.lineHeight + 2);
            smallFont.drawString(graphics, "PRESS FIRE", screenWidth >> 1, screenHeight - 1, 33);
        }
    }

    // One bubble pass per frame keeps entities roughly ordered by depth
    private static void sortPlayers() {
        // Walks from the end toward the front, so an entity with a small y can move many slots in
        // one pass while a larger one moves back one slot at most.
        for (int i = players.length - 1; i != 0; i--) {
            if (players[i].position.y < players[i - 1].position.y) {
                SoccerPlayer swap = players[i];
                players[i] = players[i - 1];
                players[i - 1] = swap;
            }
        }
    }
}
