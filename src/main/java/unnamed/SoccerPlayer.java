/*
 * Simulates one entity on the pitch per instance: a player (types up to 2 also get kick and home
 * vectors), the ball (type 10), or a static sprite made by spawn (type 20). All values are
 * fixed-point integer vectors. update() runs each tick: it turns the heading toward targetHeading,
 * bounces the ball off walls, checks the ball leaving the field, applies velocity and gravity,
 * resolves kicks and ball contests on contact frames, and steps the animation. think() is the AI:
 * computeTarget or updateMove build a desired offset in the shared forceAccum, avoidOthers adds
 * separation, and the result becomes a walk toward homePos. Possession and match flow live in
 * MatchScreen static fields such as ballHolder, lastHolder, setPieceTaker, shotFlag, mainState and
 * subState, which these methods read and write throughout. The static scratch, forceAccum and
 * drawOffset vectors are shared by every instance, so their contents last only until the next
 * method that writes them.
 */
package unnamed;

import app.App;

import java.io.IOException;

public final class SoccerPlayer {

    /**
     * Out-of-256 multiplier that updateVelocity applies to every ball velocity axis when the ball
     * is on the ground; 230 keeps about 90% of the speed per landing tick.
     */
    public static int maxSpeedFactor = 230;
    /**
     * Out-of-256 bounce factor for the ball's vertical speed in updateVelocity, where its sign is
     * flipped. Worked example: a z of -1000 first becomes -899 through maxSpeedFactor, then -899 *
     * -179 >> 8 gives about 628 upward.
     */
    public static int ballDamping = 179;

    /**
     * Entity kind. The ball is 10 and spawn makes 20; team checks treat 1 against the other side.
     * Values above 3 skip animation stepping and think().
     */
    public byte type;
    /**
     * Role used by the pass, jitter, target and move logic (1, 2, 4 or 8). Variant 8 switches the
     * animation set to porteroAnim and has its own chase, dive and catch rules.
     */
    public byte variant;
    /**
     * Ticks left in action 141. tryTakeBall sets it to 48 or 64 on the tackled holder, and
     * update() counts it down before returning to action 41.
     */
    private byte pauseTimer;
    /**
     * Lazily filled action-to-frame lookups, one per animation set and shared by every instance;
     * -1 marks an entry not yet fetched from the Animation.
     */
    private static short[] frameCache;
    private static short[] frameCacheAlt;
    /**
     * Current animation action code. setAction changes it only when the frame lookup succeeds.
     */
    public short action;
    /**
     * Even direction sector from 0 to 14 chosen by setAction. It indexes directionTable in pairs.
     */
    public byte animIndex;
    /**
     * Bit set. Bit 8 enables wall collision and separation. Bit 16 marks a prepared kick or tackle
     * waiting for contact. Bit 64 removes the player from every finder and stops think() moving
     * it. Bit 32 records an earlier hard tackle, so a second one escalates to 64.
     */
    public byte flags;

    /**
     * Shared by all instances. loadSprites fills these fields and unloadSprites releases them.
     */
    public static Sprite jugadorSprite;
    public static Sprite jugadorSpriteAlt;
    public static Animation jugadorAnim;
    public static Sprite porteroSprite;
    public static Animation porteroAnim;
    public Vector2 position;
    public Vector2 velocity;
    public short heading;
    public short targetHeading;
    public byte lineupSlot;
    public byte dirY;
    public byte lane;
    public byte zone;
    public byte skill;
    /**
     * Kick and lunge strength derived in setBodyShape. Most kick helpers scale it by a fraction
     * out of 256.
     */
    public int maxPower;
    /**
     * Set to 38 per zone point. think() uses it both as the walking speed and as the arrival
     * tolerance. Variant 8 also uses it as its positioning margin and as the per-tick reach in
     * dive decisions.
     */
    public int radius;
    /**
     * Velocity added to the ball when a prepared kick or tackle lands. It is allocated only for
     * types up to 2.
     */
    public Vector2 kickVelocity;
    /**
     * Ticks during which tryTakeBall does nothing. update() decrements it once per tick.
     */
    public byte cooldown;
    /**
     * AI phase. 2 means idle or just acted and free to re-plan; 4 means walking to homePos; 1
     * marks the player who just became MatchScreen.controlled by taking the ball.
     */
    public byte aiState;
    public short spriteFrame;
    /**
     * Drawing flip bits: animFlags xored with the low two bits of mirrorFlags.
     */
    public byte mirror;
    public Frame frameData;
    public short frameId;
    /**
     * Per-direction flip bits taken from directionTable. Bit 1 negates the frame's x movement and
     * bit 2 its y movement.
     */
    public byte mirrorFlags;
    /**
     * Offset into frameData.points. It is always a multiple of 4, because each animation step is
     * four values.
     */
    public byte frameStep;
    public byte animDelay;
    /**
     * High byte of the step's fourth value. Bit 4 allows a new action (turning, jumping,
     * thinking), and bit 8 marks the ball-contact frame.
     */
    public byte animFlags;
    /**
     * Pressure level above which a player on the holding side is hurried into passing or shooting.
     * setBodyShape resets it to lane minus 5.
     */
    public byte threshold = 5;
    /**
     * Counts close opponents seen by avoidOthers. It rises by one for each opponent inside the
     * threshold on a call, and falls by one on a call with none.
     */
    public byte pressure;
    /**
     * Anchor recorded from position on the first think(); Integer.MAX_VALUE means it is not yet
     * recorded.
     */
    public int homeX;
    public int homeY;
    /**
     * Point the AI currently walks toward. think() rewrites it whenever the player re-plans.
     */
    public Vector2 homePos;
    /**
     * Random offset added to open-play targets. randomizeJitter rerolls it when jitterTimer runs
     * out.
     */
    public int jitterX;
    public int jitterY;
    public short jitterTimer;

    /**
     * Type 20 gets only a position, which is why update() and updateVelocity return early for it.
     * Types up to 2 also get kick and home state, with homeX set to the not-yet-recorded marker so
     * think() captures the start spot. Every kind starts with flags 8.
     */
    public SoccerPlayer(int type) {
        position = new Vector2();
        if ((this.type = (byte) type) != 20) {
            velocity = new Vector2();
            targetHeading = 0;
            heading = 0;
            radius = 0;
            if (type <= 2) {
                homeX = Integer.MAX_VALUE;
                kickVelocity = new Vector2();
                cooldown = 0;
                homePos = new Vector2(position);
                jitterY = 0;
                jitterX = 0;
                jitterTimer = 0;
                pauseTimer = 0;
            }
            action = 0;
            animIndex = 0;
            frameId = -1;
            pressure = 0;
        }
        flags = 8;
    }

    /**
     * Creates a static type-20 entity showing spriteFrame at the given coordinates. It never
     * animates or moves, because update() returns at once for type 20.
     */
    public static final SoccerPlayer spawn(int spriteFrame, int x, int y, int z) {
        SoccerPlayer player;
        (player = new SoccerPlayer(20)).spriteFrame = (short) spriteFrame;
        player.position.set(x, y, z);
        return player;
    }


    /**
     * Drops all vector references. Afterwards any method that reads position, velocity,
     * kickVelocity or homePos throws a NullPointerException.
     */
    public final void releaseVectors() {
        homePos = null;
        kickVelocity = null;
        velocity = null;
        position = null;
    }

    /**
     * Loads two colourings of the same sprite sheet, one per Competition colour, plus the shared
     * animations. While MatchScreen.restoring is set, the animation fields are left untouched so
     * the earlier ones are reused. An IOException ends loading silently and leaves any later field
     * as it was.
     */
    public static final void loadSprites() {
        try {
            jugadorSprite = new Sprite().loadSpriteData("/jugador.spr", Competition.homeColor, 0, -1, -1);
            jugadorSpriteAlt = new Sprite().loadSpriteData("/jugador.spr", Competition.awayColor, 0, -1, -1);
            if (!MatchScreen.restoring) {
                jugadorAnim = new Animation().load("/jugador.ani", jugadorSprite);
            }
            porteroSprite = new Sprite().load("/portero.spr");
            if (!MatchScreen.restoring) {
                porteroAnim = new Animation().load("/portero.ani", porteroSprite);
            }
            System.gc();
            return;
        } catch (IOException ex) {
            return;
        }
    }

    /**
     * Releases what loadSprites loaded, so every sprite field must be non-null here. The
     * animations are kept under the same restoring condition that loadSprites used.
     */
    public static final void unloadSprites() {
        jugadorSprite.unload();
        jugadorSprite = null;
        jugadorSpriteAlt.unload();
        jugadorSpriteAlt = null;
        if (!MatchScreen.restoring) {
            jugadorAnim.unload();
            jugadorAnim = null;
        }
        porteroSprite.unload();
        porteroSprite = null;
        if (!MatchScreen.restoring) {
            porteroAnim.unload();
            porteroAnim = null;
        }
    }

    // Sets the player's attributes and the speed, reach and pressure threshold derived from them.
    public final void setBodyShape(int dirY, int lane, int skill, int zone) {
        this.dirY = (byte) dirY;
        this.lane = (byte) lane;
        this.zone = (byte) zone;
        this.skill = (byte) skill;
        // Worked example: dirY 2 gives maxPower 256 + 306 = 562, zone 3 gives radius 114, and lane
        // 12 gives threshold 5 + 2 = 7.
        maxPower = 256 + 153 * this.dirY;
        radius = 38 * this.zone;
        this.threshold = (byte) (5 + (this.lane - 10));
    }

    
    /**
     * Roll used for every skill contest: 1 plus App.getRandom(20) plus the attribute. A higher
     * attribute shifts the whole range up by the same amount.
     */
    private static int rollJitter(int base)
    {
        return 1 + App.getRandom(20) + base;
    }

    /**
     * Contest roll on lane, used for ball-taking reach, shot placement and header checks.
     */
    private int rollSpeed() { return rollJitter(lane); }

    /**
     * Lane roll minus dist >> 13, so longer passes score lower and passTo widens its spread. A
     * dist of 65536 costs 8 points.
     */
    private int rollDistance(int dist) { return rollJitter(lane) - (dist >> 8 >> 5); }

    private int rollSkill() { return rollJitter(skill); }

    /**
     * Returns the Animation frame index for an action code and caches it per animation set. The
     * action code must be below 142 for the default set and below 132 for variant 8. The caches
     * are static, so they assume every instance uses the same loaded Animation objects.
     */
    private final short frameFor(int index)
    {
        if (variant != 8)
        {
            if (frameCache == null)
            {
                frameCache = new short[142];
                for (int i = frameCache.length - 1; i >= 0; i--)
                    frameCache[i] = -1;
            }
            short frame;
            if ((frame = frameCache[index]) == -1)
                frame = frameCache[index] = (short) jugadorAnim.frameIndex(index);
            return frame;
        }
        else
        {
            if (frameCacheAlt == null)
            {
                frameCacheAlt = new short[132];
                for (int i = frameCacheAlt.length - 1; i >= 0; i--)
                    frameCacheAlt[i] = -1;
            }
            short frame;
            if ((frame = frameCacheAlt[index]) == -1)
                frame = frameCacheAlt[index] = (short) porteroAnim.frameIndex(index);
            return frame;
        }
    }

    /**
     * Applies the animation step at frameStep. points holds four values per step: sprite frame, x
     * move, y move, and flags in the high byte with the delay in the low byte. The moves are
     * shifted into position units and negated per mirrorFlags, so one sequence serves mirrored
     * directions. The delay is doubled, so a low byte of 3 holds the step for 6 ticks.
     */
    private void updateFrame()
    {
        spriteFrame = frameData.points[frameStep];
        animFlags = (byte) (frameData.points[frameStep + 3] >> 8);
        mirror = (byte) (animFlags ^ mirrorFlags & 3);
        int dx = frameData.points[frameStep + 1] << 8;
        int dy = frameData.points[frameStep + 2] << 8;
        if ((mirrorFlags & 1) != 0) dx = -dx;
        if ((mirrorFlags & 2) != 0) dy = -dy;
        position.x += dx;
        position.y += dy;
        animDelay = (byte) ((frameData.points[frameStep + 3] & 0xff) << 1);
    }

    /**
     * Called when this player takes the ball or switches action while holding it. It stops the
     * ball and sets the shared drawOffset from heading and action. The default is 5 and -3 times
     * the heading's x and y table values at height 0. Actions 51 and 61, and for variant 8 also
     * 21, 91 and 101, use their own multipliers and heights.
     */
    private void updateDrawOffset()
    {
        if (variant != 8)
        {
            MatchScreen.ball.velocity.set(0, 0);
            switch (action)
            {
                case 51:
                case 61:
                    drawOffset.set(0, 0, 4352);
                    return;

                default:
                    drawOffset.set(5 * MatchScreen.stTable[heading + 90], -3 * MatchScreen.stTable[heading], 0);
                    return;
            }
        }
        MatchScreen.ball.velocity.set(0, 0, 0);
        switch (action)
        {
            case 21:
                drawOffset.set(2 * MatchScreen.stTable[heading + 90], -1, 0);
                return;

            case 51:
            case 61:
                drawOffset.set(4 * MatchScreen.stTable[heading + 90], -2 * MatchScreen.stTable[heading], 1280);
                return;

            case 91:
            case 101:
                if (heading == 90 || heading == 270) {
                    drawOffset.set(3 * MatchScreen.stTable[heading + 90], -1 * MatchScreen.stTable[heading], 3840);
                    return;
                }
                drawOffset.set(5 * MatchScreen.stTable[heading + 90], -3 * MatchScreen.stTable[heading], 1536);
                return;

            default:
                drawOffset.set(5 * MatchScreen.stTable[heading + 90], -3 * MatchScreen.stTable[heading], 0);
                return;
        }
    }
    
    
    /**
     * Switches to action next, facing a sector derived from heading. A restart taker holding the
     * ball in mainState 3 or 6 gets 51 instead of idle 1. Nothing happens when both the action and
     * the sector already match, or when the frame lookup gives -1. A real switch restarts the
     * animation at step 0 and clears flag 16, so callers arm a kick only after calling this.
     */
    public final void setAction(int next)
    {
        if (next == 1 && this == MatchScreen.ballHolder && this == MatchScreen.setPieceTaker)
        {
            switch (MatchScreen.mainState)
            {
                default: break;

                case 3:
                    next = 51;
                    break;
                case 6:
                    next = 51;
                    break;
            }
        }

        // -1 means no fixed facing. It is replaced below by the heading-based sector.
        int sector = -1;

        if (variant != 8)
        {
            switch (next)
            {
                case 51:
                case 61:
                    // Actions 51 and 61 facing straight up or down pick a side sector by the sign
                    // of x.
                    if (heading == 90)
                        sector = position.x >= 0 ? 6 : 2;
                    else
                    if (heading == 270)
                        sector = position.x >= 0 ? 10 : 14;
                    break;

                default:
                    break;
            }
        }
        else
        {
            switch (next)
            {
                case 1:
                    // Variant 8 idle becomes action 121 in mainState 1 or 8. In state 1 the ball
                    // must also exist, be within |x| < 11904, and be neither held by his own side.
                    // From period 5 on, this applies only to the otherTeam() side. The sector
                    // follows the sign of his y.
                    if ((MatchScreen.mainState == 1 || MatchScreen.mainState == 8) && (MatchScreen.mainState == 8 || (MatchScreen.ballHolder == null || type != MatchScreen.ballHolder.type) && MatchScreen.ball != null && Math.abs(MatchScreen.ball.position.x) < 11904) && (MatchScreen.period < 5 || type == MatchScreen.otherTeam()))
                    {
                        next = 121;
                        sector = position.y >= 0 ? 4 : 12;
                    }
                    break;

                case 11:
                    // Walking becomes 131 in open play when he is not the holder, the ball is
                    // within |x| < 11904, and his y velocity is below 256.
                    if (MatchScreen.mainState == 1 && this != MatchScreen.ballHolder && MatchScreen.ball != null && Math.abs(MatchScreen.ball.position.x) < 11904 && velocity.y < 256)
                    {
                        next = 131;
                        sector = position.y >= 0 ? 4 : 12;
                    }
                    break;

                case 91:
                case 101:
                case 111:
                    // Jump and landing actions facing 180 or 0 pick a sector by the sign of y.
                    if (heading == 180)
                        sector = position.y >= 0 ? 6 : 10;
                    else
                    if (heading == 0)
                        sector = position.y >= 0 ? 2 : 14;
                    break;

                case 121:
                case 131:
                    sector = position.y >= 0 ? 4 : 12;
                    break;

                default:
                    break;
            }
        }

        if (sector == -1)
        {
            // Default sector example: heading 135 gives 135 / 45 = 3, shifted to 6. Only multiples
            // of 45 land on exact sectors.
            sector = heading / 45 << 1;
        }

        int index;
        // The sector picks an offset, directionTable[sector], added to the action's first frame.
        // The following entry supplies the flip bits.
        if ((next != action || animIndex != sector) && (index = frameFor(next) + directionTable[sector]) != -1)
        {
            frameId = (short) index;
            action = (short) next;
            animIndex = (byte) sector;
            frameData = (variant != 8) ? jugadorAnim.frames[frameId] : porteroAnim.frames[frameId];
            mirrorFlags = directionTable[sector + 1];
            frameStep = 0;
            updateFrame();
            // The ball offset depends on the action, so a holder refreshes it on every switch.
            if (this == MatchScreen.ballHolder)
            {
                updateDrawOffset();
            }
            flags &= -17;
        }
    }

    /**
     * Sets velocity from an angle and speed through the stTable lookups. y is negated, so angle 90
     * moves toward negative y. The holder moves at 217/256 of the speed; for example, 256 becomes
     * 217. keepHeading leaves the facing alone so update() turns it gradually toward
     * targetHeading.
     */
    public final void moveToward(int angle, int speed, int nextAction, boolean keepHeading) {
        if (this == MatchScreen.ballHolder){ speed = speed * 217 >> 8; }
        targetHeading = (short) angle;
        if (!keepHeading) heading = targetHeading;
        velocity.x = (speed * MatchScreen.stTable[angle + 90]) >> 8;
        velocity.y = ((-speed) * MatchScreen.stTable[angle]) >> 8;
        setAction(nextAction);
    }

    /**
     * Like moveToward, but for a direction vector. targetHeading snaps to one of eight angles
     * through directionIndex, while velocity keeps the exact direction, rescaled to speed.
     */
    private void moveToPoint(Vector2 target, int speed, int nextAction, boolean keepHeading)
    {
        if (this == MatchScreen.ballHolder){ speed = speed * 217 >> 8; }
        targetHeading = (short) directionIndex(target);
        if (!keepHeading){ heading = targetHeading; }
        velocity.set(target);
        velocity.setLength(speed);
        setAction(nextAction);
    }

    /**
     * Fills kickVelocity for a kick along heading. The horizontal part is rescaled to
     * stTable[angle + 90], so its length depends only on the angle. z is stTable[angle] times
     * power over 256.
     */
    private void aimAt(int power, int angle)
    {
        kickVelocity.set((MatchScreen.stTable[heading + 90] * power) >> 8, (-MatchScreen.stTable[heading] * power) >> 8, 0);
        kickVelocity.setLength(MatchScreen.stTable[angle + 90]);
        kickVelocity.z = (MatchScreen.stTable[angle] * power) >> 8;
    }

    /**
     * Used by the AI for leaps and dives, and by tackles with power 512 to make the holder hop.
     * With power 0, maxPower 562 gives 263 for variant 8 and 228 for others.
     */
    public final void jump(int power)
    {
        // Jumps only from the ground and only when animFlags bit 4 allows a new action. Power 0
        // uses a fixed fraction of maxPower. Otherwise the power is at least 256, then capped at
        // maxPower*120/256.
        if (position.z == 0 && (animFlags & 4) != 0)
        {
            int jumpVelocity;
            if (power == 0) {
                jumpVelocity = variant == 8 ? (maxPower * 120) >> 8 : (maxPower * 104) >> 8;
            } else {
                jumpVelocity = Math.min(Math.max(power, 256), (maxPower * 120) >> 8);
            }
            velocity.z = jumpVelocity;
            setAction(91);
        }
    }

    /**
     * Starts a lunge (action 21) at the ball, or straight along heading if the squared distance is
     * 102400 or more. Variant 8 uses speed 768 plus half the ball's velocity and a hop of 409.
     * With shotFlag 3 it drops the y drift and may go the wrong way in x when its skill roll is
     * below the last holder's plus 5. Others lunge at maxPower * 230 / 256. The final velocity is
     * stored as kickVelocity, for a tackle to pass to the ball.
     */
    public final void chaseBall() {
        if (position.distanceSq(MatchScreen.ball.position) < 102400) {
            velocity.set(MatchScreen.ball.position);
            velocity.subtract(position);
            velocity.normalize(256);
        } else {
            velocity.set(MatchScreen.stTable[heading + 90], -MatchScreen.stTable[heading]);
        }
        if (variant == 8) {
            velocity.setLength(768);
            velocity.x += MatchScreen.ball.velocity.x >> 1;
            if (MatchScreen.shotFlag == 3) {
                velocity.y = 0;
            } else {
                velocity.y += MatchScreen.ball.velocity.y >> 1;
            }
            velocity.z = 409;
            if (MatchScreen.shotFlag == 3 && rollSkill() < MatchScreen.lastHolder.rollSkill() + 5) {
                velocity.x = -velocity.x;
            }
        } else {
            velocity.setLength((maxPower * 230) >> 8);
        }
        // Heading is taken from a normalised copy so velocity keeps its length.
        scratch.set(velocity);
        scratch.normalize(256);
        heading = (short) directionIndex(scratch);
        setAction(21);
        // Only non-variant-8 lunges are armed as tackles. tryTakeBall checks flag 16.
        if (variant != 8)flags |= 16;
        kickVelocity.set(velocity);
    }

    /**
     * Turns to face the ball only when it is within the squared distance 102400. It then prepares
     * a low kick along heading at 230/256 of maxPower, released on the contact frame.
     */
    public final void kickForward() {
        scratch.set(MatchScreen.ball.position);
        scratch.subtract(position);
        if (scratch.lengthSq() < 102400) {
            scratch.normalize(256);
            heading = (short) directionIndex(scratch);
        }
        aimAt((maxPower * 230) >> 8, 0);
        setAction(121);
        flags |= 16;
    }

    /**
     * Prepares action 131 with a low aim at 179/256 of maxPower. The horizontal part is then
     * passed through setLength(-256), and z keeps aimAt's value.
     */
    public final void passBack()
    {
        aimAt((maxPower * 179) >> 8, 0);
        kickVelocity.setLength(-256);
        setAction(131);
        flags |= 16;
    }

    /**
     * Prepares action 31 with a low aim at 204/256 of maxPower, armed by flag 16.
     */
    public final void dribble()
    {
        aimAt((maxPower * 204) >> 8, 0);
        setAction(31);
        flags |= 16;
    }

    /**
     * Set-piece states 3 and 6 always use 61. Otherwise the choice is 71 when the ball is less
     * than 2560 above the player's own height, else 121.
     */
    public final void chooseKickAction() {
        switch (MatchScreen.mainState)
        {
            default:
                int action;
                if (MatchScreen.ball.position.z < position.z + 2560) {
                    action = 71;
                } else {
                    action = 121;
                }
                setAction(action); break;
            case 3:
                setAction(61); break;
            case 6:
                setAction(61); break;

        }
    }

    /**
     * In mainState 3 the angle argument is ignored in favour of aimAngles[1]. shotFlag 1 then
     * marks a shot in flight for the ball-taking rules.
     */
    public final void kickTo(int power, int angle) {
        if (MatchScreen.mainState != 3) {
            aimAt(power, angle);
        } else {
            aimAt(power, MatchScreen.aimAngles[1]);
        }
        chooseKickAction();
        MatchScreen.shotFlag = 1;
        flags |= 16;
    }
    
    /**
     * Prepares a kick meant to land near target. The second argument is an stTable angle, not a
     * strength. In states 3 and 6 the angle is forced to aimAngles[1] and the speed capped at
     * 204/256 of maxPower. An inaccuracy spread moves the aim point on each axis. In state 8 the
     * kick always goes at maxPower and sets shotFlag 3.
     */
    public final void passTo(Vector2 target, int power) {
        int localScale;
        if (MatchScreen.mainState == 3 || MatchScreen.mainState == 6) {
            localScale = (maxPower * 204) >> 8;
            power = MatchScreen.aimAngles[1];
        } else {
            localScale = maxPower;
        }
        kickVelocity.set(target.x, target.y);
        int spread;
        // Example: a lane roll of 21 over a distance of 16384 gives rollDistance 21 - 2 = 19, so
        // spread is 13 << 8 = 3328 either way. A result of 32 or more gives no spread.
        if ((spread = (32 - rollDistance(position.distanceTo(target))) << 8) > 0) {
            kickVelocity.x += App.getRandom(-spread, spread);
            kickVelocity.y += App.getRandom(-spread, spread);
        }
        // The direction is measured from the ball, not from the player, since the ball is what
        // travels.
        kickVelocity.subtract(MatchScreen.ball.position);
        kickVelocity.normalize(256);
        heading = (short) directionIndex(kickVelocity);
        kickVelocity.setLength(MatchScreen.stTable[power + 90]);
        kickVelocity.z = MatchScreen.stTable[power];
        // Outside state 8 the speed comes from a square root of the ball-to-target distance, so
        // longer passes get faster kicks, capped at localScale. Angles below 70 first scale z down
        // by the angle's horizontal factor.
        if (MatchScreen.mainState != 8) {
            if (power < 70) {
                kickVelocity.z = (kickVelocity.z * MatchScreen.stTable[power + 90]) >> 8;
            }
            int d1 = (856 * kickVelocity.z) >> 8;
            int d2 = (d1 * MatchScreen.stTable[power + 90]) >> 8;
            int d3 = (d2 * MatchScreen.stTable[power + 90]) >> 8;
            int t = (MatchScreen.ball.position.distanceTo(target) << 8) / (d3 * d1 >> 8);
            int v = Vector2.sqrt(t) << 4;
            kickVelocity.setLength(Math.min(v, localScale));
        } else {
            kickVelocity.setLength(maxPower);
        }
        chooseKickAction();
        MatchScreen.shotFlag = (MatchScreen.mainState == 8) ? (byte) 3 : (byte) 1;
        flags |= 16;
    }

    /**
     * Records target as passReceiver and passes to a point beyond it on the line from this player.
     * The point is 115 units past the target, or 230 with the steeper aimAngles[1] when the
     * squared distance exceeds 1638400. shotFlag is then overridden to 2, which lowers reach by 5
     * for the passer's teammates in tryTakeBall.
     */
    public final void passToPlayer(SoccerPlayer target)
    {
        MatchScreen.passReceiver = target;
        int distSq = position.distanceSq(target.position);
        boolean isFar = distSq > 1638400;
        scratch.set(target.position);
        scratch.subtract(position);
        scratch.setLength(!isFar ? 115 : 230);
        scratch.accumulate(position);
        int power = MatchScreen.aimAngles[!isFar ? 0 : 1];
        passTo(scratch, power);
        MatchScreen.shotFlag = 2;
    }

    /**
     * Runs when a body reaches the ground; z is the height it settles at. For the ball it applies
     * friction and a reversed, damped bounce. Other bodies landing in any action except walking
     * (11) or 131 have their speed cut. A lunge (21) keeps 179, or 76 for a variant 8 holder, and
     * anything else is set to length 1 before velocity.limit().
     */
    private void updateVelocity(int z)
    {
        if (type == 20)
        {
            return;
        }
        // A body with no action yet is put into idle 1 when it first lands.
        if (action == 0)
        {
            setAction(1);
        }
        if (type == 10)
        {
            if (velocity.x != 0 || velocity.y != 0 || velocity.z != 0)
            {
                velocity.x = (velocity.x * maxSpeedFactor >> 8);
                velocity.y = (velocity.y * maxSpeedFactor >> 8);
                velocity.z = (velocity.z * maxSpeedFactor >> 8);
                velocity.z = velocity.z * -ballDamping >> 8;
                if (MatchScreen.ballHolder != null)
                {
                    // A held ball bounces at half the height.
                    velocity.z >>= 1;
                }
                // Upward speeds from 1 to 152 are zeroed so the ball settles instead of bouncing
                // endlessly. 153 is the per-tick gravity in update().
                if (velocity.z > 0 && velocity.z < 153)
                {
                    velocity.z = 0;
                }
                velocity.limit();
                // passReceiver is cleared once a loose ball slows below 128 on both axes, so
                // players stop treating it as a pass in flight.
                if (MatchScreen.passReceiver != null && MatchScreen.ballHolder == null && Math.abs(velocity.x) < 128 && Math.abs(velocity.y) < 128)
                {
                    MatchScreen.passReceiver = null;
                }
            }
            else
            if (MatchScreen.ballHolder == null)
            {
                MatchScreen.passReceiver = null;
            }
        }
        else
        if (action != 11 && action != 131)
        {
            if (action == 21)
            {
                if (variant == 8 && this == MatchScreen.ballHolder)
                {
                    velocity.setLength(76);
                }
                else
                {
                    velocity.setLength(179);
                }
            }
            else
            {
                velocity.setLength(1);
            }
            velocity.limit();
        }
        position.z = z;
    }

    private void idleAnimate()
    {
        int index = 1;
        if (position.z > 0)
        {
            index = 101;
        }
        else
        if (variant == 8 && action == 111 && heading != 270 && heading != 90)
        {
            index = 41;
        }
        setAction(index);
    }

    /**
     * Detects the ball leaving the field, using its next position in whole units (position plus
     * velocity, shifted down by 8). Past y of -288 or 288 it projects the crossing point. A
     * crossing within |x| < 11904 and below z 6912 calls onGoal; otherwise restart state 4 or 5
     * starts, depending on whether kickoffTeam() touched it last. Past x of 240 either way, state
     * 3 starts at the crossing point.
     */
    private final void handleBallOutOfBounds() {
        // The state-3 restart goes to the side that did not touch the ball last.
        int side = MatchScreen.lastHolder.type != 1 ? 1 : 2;
        boolean flag = false;
        int future_x = position.x + velocity.x >> 8;
        int future_y = position.y + velocity.y >> 8;
        
        int awayDir = MatchScreen.otherTeam();

        int homeDir = MatchScreen.kickoffTeam();

        int dist = 0;
        if (future_y < -288)
        {
            flag = true;
            if (MatchScreen.ballHolder == null)
            {
                // Ticks until a loose ball reaches y -73728, used to project x and z at the
                // crossing. Example: y -70000 at vy -512 gives -3728 / -512 = 7.
                dist = (-73728 - position.y) / velocity.y;
            }
            else
            {
                dist = 1;
            }
            // Within |x| < 11904 and under z 6912 at the crossing, onGoal is called. Otherwise the
            // last toucher's side chooses between restart 4 at the fixed spot and restart 5 at the
            // corner on the ball's x side.
            if (position.x + velocity.x * dist > -11904 && position.x + velocity.x * dist < 11904 && position.z + velocity.z * dist < 6912)
            {
                MatchScreen.onGoal(homeDir);
            }
            else
            if (MatchScreen.lastHolder.type == homeDir)
            {
                MatchScreen.setState((byte)4, (byte)1, 32);
                MatchScreen.targetY = -68608;
                MatchScreen.targetX = 5888;
                MatchScreen.setPieceTaker = findOpenPlayer(awayDir, 8, null, false);
            }
            else
            {
                MatchScreen.setState((byte)5, (byte)1, 32);
                MatchScreen.targetY = -72448;
                if (future_x < 0)
                {
                    MatchScreen.targetX = -60160;
                }
                else
                {
                    MatchScreen.targetX = 60160;
                }
                MatchScreen.setPieceTaker = findNearestPlayer(homeDir, 2, MatchScreen.targetX, MatchScreen.targetY);
            }
        }
        else
        if (future_y > 288)
        {
            flag = true;
            if (MatchScreen.ballHolder == null)
            {
                dist = (73728 - position.y) / velocity.y;
            }
            else
            {
                dist = 256;
            }
            if (position.x + velocity.x * dist > -11904 && position.x + velocity.x * dist < 11904 && position.z + velocity.z * dist < 6912)
            {
                MatchScreen.onGoal(awayDir);
            }
            else if (MatchScreen.lastHolder.type == homeDir)
            {
                MatchScreen.setState((byte)5, (byte)1, 32);
                MatchScreen.targetY = 72448;
                if (future_x < 0)
                {
                    MatchScreen.targetX = -60160;
                }
                else
                {
                    MatchScreen.targetX = 60160;
                }
                MatchScreen.setPieceTaker = findNearestPlayer(awayDir, 2, MatchScreen.targetX, MatchScreen.targetY);
            } else {
                MatchScreen.setState((byte)4, (byte)1, 32);
                MatchScreen.targetY = 68608;
                MatchScreen.targetX = 5888;
                MatchScreen.setPieceTaker = findOpenPlayer(homeDir, 8, null, false);
            }
        }
        // The x checks run after the y checks, so a ball leaving across a corner ends with the
        // state-3 call and targets, which replace those set above.
        if (future_x < -240) {
            flag = true;
            MatchScreen.setState((byte)3, (byte)1, 32);
            MatchScreen.targetX = -61440;
            if (MatchScreen.ballHolder == null) {
                dist = ((-61440 - position.x) / velocity.x);
                MatchScreen.targetY = (position.y + (velocity.y * dist));
            } else {
                MatchScreen.targetY = (position.y);
            }
            MatchScreen.setPieceTaker = findNearestPlayer(side, 2, MatchScreen.targetX, MatchScreen.targetY);
        } else if (future_x > 240) {
            flag = true;
            MatchScreen.targetX = 61440;
            if (MatchScreen.ballHolder == null) {
                dist = ((61440 - position.x) / velocity.x);
                MatchScreen.targetY = (position.y + (velocity.y * dist));
            } else {
                MatchScreen.targetY = position.y;
            }
            MatchScreen.setPieceTaker = findNearestPlayer(side, 2, MatchScreen.targetX, MatchScreen.targetY);
            MatchScreen.setState((byte)3, (byte)1, 32);
        }
        // Any exit clears ballHolder, returns the controlled player to idle, plays a sound and
        // shows message frame 19 for the length of the state timer.
        if (flag) {
            MatchScreen.ballHolder = null;
            MatchScreen.controlled.updateIdle(true);
            MatchScreen.playSound(0, 1);
            MatchScreen.messageTimer = (byte)MatchScreen.stateTimer;
            MatchScreen.messageFrame = 19;
        }
    }

    /**
     * Resolves this player's contact with the ball. reach is the score to beat: the holder's lane
     * roll minus 2, or for a moving loose ball 18 plus its speed in whole units. speedRoll is this
     * player's lane roll plus bonuses for lunging and for variant 8. A prepared kick or tackle
     * (flag 16) is handled first. Otherwise winning takes the ball, losing by 6 or less deflects a
     * loose ball, and a wider loss gives nothing.
     */
    public final void tryTakeBall()
    {
        if (this == MatchScreen.ballHolder)
        {
            return;
        }
        if (cooldown != 0)
        {
            return;
        }
        int reach = 0;
        if (MatchScreen.ballHolder != null)
        {
            reach = MatchScreen.ballHolder.rollSpeed() - 2;
        }
        else
        if (MatchScreen.lastHolder != null)
        {
            int distance;
            // A loose ball slower than 4 whole units per tick leaves reach at 0, so any roll takes
            // it.
            if ((distance = MatchScreen.ball.velocity.length() >> 8) > 3)
            {
                reach = 18 + distance;
                if (type != MatchScreen.lastHolder.type)
                {
                    // Example: ball speed 10 gives 28. Against a last holder rolling 30, an
                    // opponent faces (28 * 102 + 30 * 153) >> 8 = 29, plus 2, so 31.
                    reach = reach * 102 + MatchScreen.lastHolder.rollSpeed() * 153 >> 8;
                    reach += 2;
                }
                else
                if (MatchScreen.shotFlag == 2)
                {
                    reach -= 5;
                }
            }
        }
        int speedRoll = rollSpeed();
        if (action == 21)
        {
            speedRoll += 2;
        }
        if (variant == 8)
        {
            if (MatchScreen.shotFlag != 3)
            {
                speedRoll += 2;
            }
            else
            {
                reach += 5;
            }
        }
        // Bit 16 means a tackle or kick was prepared. It resolves a tackle on the holder, or kicks
        // the loose ball with kickVelocity. Then it returns without the plain pick-up path below.
        if ((flags & 16) != 0)
        {
            // Only a lunge that beats reach succeeds. Then the holder, if any, is knocked up with
            // z speed 768 into action 31.
            if (action == 21 && speedRoll >= reach)
            {
                boolean goal = false;
                if (MatchScreen.ballHolder != null)
                {
                    MatchScreen.ballHolder.velocity.z = 768;
                    MatchScreen.ballHolder.setAction(31);
                    int gap;
                    // gap is the squared distance to the holder minus that to the ball. A gap
                    // under 3000, or under 8000 with a winning margin below 5, counts as reaching
                    // the holder first and stops play. A strongly negative gap, with the holder
                    // much nearer than the ball, also escalates the message and pauses the holder.
                    if ((gap = position.distanceSq(MatchScreen.ballHolder.position) - position.distanceSq(MatchScreen.ball.position)) < 3000 || gap < 8000 && speedRoll - reach < 5)
                    {
                        int ballX = MatchScreen.ballHolder.position.x;
                        int holderZ;
                        // holderZ is the holder's y mirrored by mirrorIfLeft. At 49664 or more,
                        // with |x| within 30720, the restart is state 8 at x 0 and the taker's
                        // mirrored y 54784; otherwise it is state 7 at the holder's spot.
                        if ((holderZ = MatchScreen.ballHolder.mirrorIfLeft(MatchScreen.ballHolder.position.y)) >= 49664 && ballX >= -30720 && ballX <= 30720)
                        {
                            MatchScreen.setState((byte)8, (byte)1, 16);
                            MatchScreen.setPieceTaker = MatchScreen.ballHolder;
                            MatchScreen.targetX = 0;
                            MatchScreen.targetY = MatchScreen.setPieceTaker.mirrorIfLeft(54784);
                        }
                        else
                        {
                            MatchScreen.setState((byte)7, (byte)1, 48);
                            MatchScreen.setPieceTaker = MatchScreen.ballHolder;
                            MatchScreen.targetX = MatchScreen.ballHolder.position.x;
                            MatchScreen.targetY = MatchScreen.ballHolder.position.y;
                            if (holderZ > 15360)
                            {
                                // Example: holderZ 40960 gives (160 - 60) / 32 + 1 = 4, the cap;
                                // 20480 gives 1. At 15360 or less, cardLevel keeps its old value.
                                MatchScreen.cardLevel = (byte)(((holderZ >> 8) - 60) / 32 + 1);
                                if (MatchScreen.cardLevel > 4)
                                {
                                    MatchScreen.cardLevel = 4;
                                }
                            }
                        }
                        goal = true;
                        MatchScreen.playSound(0, 1);
                        MatchScreen.messageTimer = (byte)MatchScreen.stateTimer;
                        if (gap < -6000)
                        {
                            MatchScreen.messageFrame = 22;
                            flags |= 64;
                            MatchScreen.ballHolder.pauseTimer = 64;
                        }
                        else
                        if (gap < -4000)
                        {
                            // A tackle in this band by a player who already carries flag 32
                            // escalates to the flag-64 outcome, as if the gap were below -6000.
                            if ((flags & 32) != 0)
                            {
                                flags |= 64;
                                MatchScreen.messageFrame = 22;
                            }
                            else
                            {
                                MatchScreen.messageFrame = 21;
                            }
                            flags |= 32;
                            MatchScreen.ballHolder.pauseTimer = 48;
                        }
                        else
                        {
                            MatchScreen.messageFrame = 19;
                        }
                        // With flag 64 set, if MatchScreen.countPlayers(type, -1) is below 7, the
                        // score is forced to 0 and 3 depending on type and a kickoff starts.
                        // Otherwise fillRole is called for this player.
                        if ((flags & 64) != 0)
                        {
                            if (MatchScreen.countPlayers(type, -1) < 7)
                            {
                                if (type == 1)
                                {
                                    MatchScreen.homeGoals = 0;
                                    MatchScreen.awayGoals = 3;
                                }
                                else
                                {
                                    MatchScreen.homeGoals = 3;
                                    MatchScreen.awayGoals = 0;
                                }
                                MatchScreen.updateScore();
                                MatchScreen.startKickoff();
                            }
                            else
                            {
                                MatchScreen.fillRole(this);
                            }
                        }
                    }
                    else
                    {
                        // When the tackle does not stop play, the holder only loses the ball: flag
                        // bits 1, 2 and 4 are cleared, then 1 and 4 are set.
                        MatchScreen.ballHolder.flags &= -8;
                        MatchScreen.ballHolder.flags |= 5;
                    }
                    if (MatchScreen.ballHolder.cooldown == 0)
                    {
                        MatchScreen.ballHolder.cooldown = 10;
                    }
                    MatchScreen.ballHolder = null;
                }
                if (!goal)
                {
                    MatchScreen.playSound(1, 1);
                }
                // The lunge's stored kickVelocity is added to the ball even after a stop, and this
                // player becomes lastHolder.
                MatchScreen.ball.velocity.add(kickVelocity);
                MatchScreen.shotFlag = 0;
                MatchScreen.lastHolder = this;
            }
            else
            if (MatchScreen.ballHolder != null && action == 21)
            {
                MatchScreen.ballHolder.jump(512);
            }
            // Any armed contact locks out retries for 15 ticks and disarms flag 16, whether it
            // worked or not.
            if (cooldown == 0)
            {
                cooldown = 15;
            }
            flags &= -17;
            return;
        }
        // Plain contact without a prepared kick ends any pass in flight, whoever wins.
        MatchScreen.passReceiver = null;
        if (speedRoll >= reach)
        {
            // A holder in action 71 cannot be dispossessed this way.
            if (MatchScreen.ballHolder == null || MatchScreen.ballHolder.action != 71)
            {
                // Variant 8 taking the ball in open play starts a restart. It is state 4 when a
                // teammate other than himself touched it last, else 6. He becomes the taker at his
                // own spot.
                if (variant == 8)
                {
                    if (MatchScreen.mainState == 1)
                    {
                        if (action == 21)
                        {
                            velocity.setLength(76);
                        }
                        if (type == MatchScreen.lastHolder.type && this != MatchScreen.lastHolder)
                        {
                            MatchScreen.setState((byte)4, (byte)1, 32);
                        }
                        else
                        {
                            MatchScreen.setState((byte)6, (byte)1, 32);
                        }
                    }
                    MatchScreen.targetX = position.x;
                    MatchScreen.targetY = position.y;
                    MatchScreen.setPieceTaker = this;
                }
                // The previous holder is locked out for 10 ticks and has its flag bits reset the
                // same way as after a tackle.
                if (MatchScreen.ballHolder != null)
                {
                    MatchScreen.ballHolder.cooldown = 10;
                    MatchScreen.ballHolder.flags &= -8;
                    MatchScreen.ballHolder.flags |= 5;
                }
                MatchScreen.ballHolder = this;
                updateDrawOffset();
                aiState = 2;
                MatchScreen.lastHolder = this;
                MatchScreen.shotFlag = 0;
                // On the controlled side, control moves to the new holder and the previous
                // controlled player returns to aiState 2.
                if (type == MatchScreen.controlled.type)
                {
                    MatchScreen.controlled.aiState = 2;
                    MatchScreen.controlled = this;
                    aiState = 1;
                }
            }
        }
        else
        {
            // A loose ball lost by 6 or less is deflected. Default players send it back at length
            // 25. Variant 8 mirrors its y, adds his own velocity and sets length 76.
            if (MatchScreen.ballHolder == null && reach - speedRoll <= 6)
            {
                if (variant != 8)
                {
                    MatchScreen.ball.velocity.x = -MatchScreen.ball.velocity.x;
                    MatchScreen.ball.velocity.y = -MatchScreen.ball.velocity.y;
                    MatchScreen.ball.velocity.setLength(25);
                }
                else
                {
                    if (action == 21)
                    {
                        velocity.setLength(76);
                    }
                    MatchScreen.ball.velocity.y = -MatchScreen.ball.velocity.y;
                    MatchScreen.ball.velocity.add(velocity);
                    MatchScreen.ball.velocity.setLength(76);
                }
                if (MatchScreen.ballHolder != null)
                {
                    if (MatchScreen.ballHolder.cooldown == 0)
                    {
                        MatchScreen.ballHolder.cooldown = 10;
                    }
                    MatchScreen.ballHolder = null;
                }
                MatchScreen.lastHolder = this;
                MatchScreen.shotFlag = 1;
            }
            else
            {
                // A wider miss on a loose ball resets this player's low flag bits. Variant 8
                // lunging at a holder makes the holder hop.
                if (MatchScreen.ballHolder == null)
                {
                    flags &= -8;
                    flags |= 5;
                }
                if (MatchScreen.ballHolder != null && variant == 8 && action == 21 && cooldown == 0)
                {
                    MatchScreen.ballHolder.jump(512);
                }
            }
            // A failed plain contact blocks retries for 5 ticks.
            if (cooldown == 0)
            {
                cooldown = 5;
            }
        }
    }

    /**
     * Advances one tick for any entity except type 20. Steps that need animFlags bit 4, such as
     * turning, wait until the current animation allows a new action.
     */
    public final void update() {
        if (type == 20) return;
        // Turns 45 degrees per tick the short way. From 315 toward 0 the delta is -315, so the
        // heading goes up by 45 to 360 and wraps to 0. From 0 toward 270 it goes to -45 and wraps
        // to 315.
        if (heading != targetHeading && (animFlags & 4) != 0) {
            int delta;
            if (Math.abs(delta = (targetHeading - heading)) <= 180) {
                heading += delta >= 0 ? 45 : -45;
            } else {
                heading -= delta >= 0 ? 45 : -45;
            }
            if (heading == -45) {
                heading = 315;
            } else if (heading == 360) {
                heading = 0;
            }
        }

        // Only the ball with flag 8 collides. It checks walls 0 to 6 or 7 to 13 past y of ±71168
        // within |x| < 32000, and wall 14 past y -73728.
        if (type == 10 && (flags & 8) != 0) {
            Wall[] walls = Camera.walls;

            if (position.x > -32000 && position.x < 32000) {
                if (position.y < -71168) {
                    for (int i = 0; i < 7; i++) {
                        walls[i].collide(this);
                    }
                } else if (position.y > 71168) {
                    for (int i = 7; i < 14; i++) {
                        walls[i].collide(this);
                    }
                }
            }
            if (position.y < -73728) {
                walls[14].collide(this);
            }
        }
        // Bounds are checked only in open play, or in subState 1 while someone holds the ball.
        if (type == 10 && (MatchScreen.mainState == 1 || MatchScreen.subState == 1 && MatchScreen.ballHolder != null)) {
            handleBallOutOfBounds();
        }
        position.add(velocity);
        // Gravity removes 153 per tick while the next step stays above ground. Otherwise
        // updateVelocity lands the body at z 0.
        if (position.z + velocity.z > 0) {
            velocity.z -= 153;
        } else {
            updateVelocity(0);
        }
        boolean still = velocity.x == 0 && velocity.y == 0 && velocity.z == 0;
        if (position.z == 0) {
            // Ground transitions. A lunge that has stopped goes idle (41 for variant 8). Action 31
            // ends in 41, or with pauseTimer left in 141 facing 225 at zero speed. A landing from
            // 101 becomes 111. Action 141 counts pauseTimer down to 41.
            switch (action) {
                case 21:
                    if (still) {
                        if (variant != 8) {
                            setAction(1);
                        } else {
                            setAction(41);
                        }
                    }
                    break;
                case 31:
                    if (still) {
                        if (pauseTimer == 0) {
                            setAction(41);
                        } else {
                            moveToward(225, 0, 141, false);
                        }
                    }
                    break;
                case 101:
                    setAction(111);
                    break;
                case 141:
                    pauseTimer--;
                    if (pauseTimer == 0) {
                        setAction(41);
                    }
                default:
                    break;
            }
        } else {
            switch (action) {
                case 91:
                    // A rising jump (91) switches to falling (101) once the z velocity turns
                    // negative.
                    if (velocity.z < 0) {
                        setAction(101);
                    }
                default:
                    break;
            }
        }
        // animFlags bit 8 marks the contact frame. On it a prepared kick releases kickVelocity into
        // the ball, or else a close enough ball is contested. During set-piece state 3 only the taker
        // reacts.
        if ((animFlags & 8) != 0 && (MatchScreen.mainState == 1 || MatchScreen.subState == 3 && this == MatchScreen.setPieceTaker)) {
            if ((flags & 16) != 0 && this == MatchScreen.ballHolder) {
                if (MatchScreen.mainState != 3 && MatchScreen.mainState != 6) {
                    MatchScreen.playSound(1, 1);
                }
                MatchScreen.ball.velocity.add(kickVelocity);
                if (cooldown == 0) {
                    cooldown = 5;
                }
                MatchScreen.lastHolder = this;
                MatchScreen.ballHolder = null;
                if (MatchScreen.subState == 3) {
                    MatchScreen.setState((byte) 1, (byte) 0, 0);
                }
                flags &= -17;
            } else if (Math.abs(MatchScreen.ball.position.x - position.x) < 1536 && Math.abs(MatchScreen.ball.position.y - position.y) < 1280 && MatchScreen.ball.position.z >= position.z - 768 && MatchScreen.ball.position.z <= position.z + 4096) {
                tryTakeBall();
            }
        }
        if (cooldown != 0) {
            cooldown--;
        }
        // Only types up to 3 animate.
        if (type > 3) {
            return;
        }
        if (animDelay > 0) {
            animDelay--;
        }
        // frameStep moves four values per step. At the end, a sequence with loopPoint -1 hands
        // over to idleAnimate; otherwise it restarts at loopPoint * 4, so loopPoint 2 restarts at
        // offset 8.
        if (animDelay == 0) {
            frameStep += 4;
            if (frameStep >= frameData.points.length) {
                if (frameData.loopPoint == -1) {
                    idleAnimate();
                    return;
                }
                frameStep = (byte) (frameData.loopPoint << 2);
            }
            updateFrame();
        }
    }

    /**
     * True when the other player lies in the forward cone of this player's current heading.
     */
    public final boolean canReach(SoccerPlayer other)
    {
        return inDirectionCone(other.position.x, other.position.y, heading);
    }

    /**
     * Tests whether (x, y) lies in a wedge around one of eight headings, with x positive at 0 and
     * y negative at 90, as in moveToward. Straight headings allow a sideways offset up to half the
     * forward distance. Diagonals need the ratio between one third and three. Other angles always
     * give false. Example: heading 0 with dx 100 and dy 30 passes, since -50 < 30 < 50.
     */
    private boolean inDirectionCone(int x, int y, int angle)
    {
        int dx = x - position.x;
        int dy = y - position.y;
        switch (angle)
        {
            case 45:
                if (-dy > dx / 3 && -dy < dx * 3)
                {
                    return true;
                }
                else
                {
                    break;
                }

            case 0:
                if (dy > -dx >> 1 && dy < dx >> 1)
                {
                    return true;
                }
                else
                {
                    break;
                }

            case 90:
                if (dx > dy >> 1 && dx < -dy >> 1)
                {
                    return true;
                }
                else
                {
                    break;
                }

            case 180:
                if (dy > dx >> 1 && dy < -dx >> 1)
                {
                    return true;
                }
                else
                {
                    break;
                }

            case 225:
                if (dy > -dx / 3 && dy < -dx * 3)
                {
                    return true;
                }
                else
                {
                    break;
                }

            case 270:
                if (dx > -dy >> 1 && dx < dy >> 1)
                {
                    return true;
                }
                else
                {
                    break;
                }

            case 135:
                if (-dy > -dx / 3 && -dy < -dx * 3)
                {
                    return true;
                }
                break;

            case 315:
                if (dy > dx / 3 && dy < dx * 3)
                {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Scans from the end of players and returns the first player whose type and lineupSlot match,
     * or null.
     */
    public static final SoccerPlayer findByTypeAndGroup(int type, int group)
    {
        for (int i = MatchScreen.players.length - 1; i >= 0; i--)
        {
            SoccerPlayer player;
            if ((player = MatchScreen.players[i]).type == type && player.lineupSlot == group)
            {
                return player;
            }
        }
        return null;
    }

    /**
     * Finds the nearest same-type player of the given variant without flag 64, farther than the
     * squared distance 262144 from exclude. With checkBlockers set, findBlocker must also report
     * no opponent in the way. Returns exclude when none qualifies, so callers test the result
     * against this. exclude must not be null.
     */
    private static SoccerPlayer findNearestTeammate(int teamType, int role, SoccerPlayer exclude, boolean checkBlockers)
    {
        SoccerPlayer best = exclude;
        int bestDist = Integer.MAX_VALUE;
        for (int i = MatchScreen.players.length - 1; i >= 0; i--)
        {
            SoccerPlayer candidate;
            int distanceSq;
            if ((candidate = MatchScreen.players[i]).type == teamType && candidate.variant == role && candidate != exclude && (candidate.flags & 0x40) == 0 && (distanceSq = exclude.position.distanceSq(candidate.position)) > 262144 && distanceSq < bestDist && (!checkBlockers || findBlocker(exclude, candidate) == null))
            {
                bestDist = distanceSq;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Uses long arithmetic so the squared differences cannot overflow, and scales the sum down by
     * 8 before the int cast. Returns null when no player of that type and variant is free of flag
     * 64.
     */
    public static final SoccerPlayer findNearestPlayer(int teamType, int role, int worldX, int worldY)
    {
        SoccerPlayer best = null;
        int bestDist = Integer.MAX_VALUE;
        for (int i = MatchScreen.players.length - 1; i >= 0; i--)
        {
            SoccerPlayer candidate;
            if ((candidate = MatchScreen.players[i]).type == teamType && candidate.variant == role && (candidate.flags & 0x40) == 0)
            {
                long dxSq = (long)candidate.position.x - worldX;
                long dySq = (long)candidate.position.y - worldY;
                long dist = (dxSq * dxSq + dySq * dySq) >> 8;
                int distInt = (int)dist;
                if (distInt < bestDist)
                {
                    bestDist = distInt;
                    best = candidate;
                }
            }
        }
        return best;
    }

    /**
     * Returns an opponent, never the ball or a flag-64 player, that lies in from's cone toward to
     * and nearer than to; otherwise null. The cone uses the direction snapped by directionIndex.
     * It overwrites scratch.
     */
    private static SoccerPlayer findBlocker(SoccerPlayer from, SoccerPlayer to)
    {
        int distance = from.position.distanceSq(to.position);
        scratch.set(to.position);
        scratch.subtract(from.position);
        scratch.normalize(256);
        int angle = directionIndex(scratch);
        for (int i = MatchScreen.players.length - 1; i >= 0; i--)
        {
            SoccerPlayer candidate;
            if ((candidate = MatchScreen.players[i]).type != from.type && candidate.type != 10 && (candidate.flags & 0x40) == 0 && from.inDirectionCone(candidate.position.x, candidate.position.y, angle) && from.position.distanceSq(candidate.position) < distance)
            {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Returns the first match scanning from the end of players, not the nearest. If none matches
     * it returns exclude, which may be null.
     */
    public static final SoccerPlayer findOpenPlayer(int teamType, int role, SoccerPlayer exclude, boolean checkBlockers)
    {
        for (int i = MatchScreen.players.length - 1; i >= 0; i--)
        {
            SoccerPlayer candidate;
            if ((candidate = MatchScreen.players[i]).type == teamType && candidate.variant == role && candidate != exclude && (candidate.flags & 0x40) == 0 && (!checkBlockers || findBlocker(exclude, candidate) == null))
            {
                return candidate;
            }
        }
        return exclude;
    }

    /**
     * Snaps a vector of length 256 to one of eight angles. |y| below stTable[22] gives index 1,
     * below stTable[67] gives 9, otherwise 8. Bit 1 becomes 2 (xor 3) when x is negative, and bit
     * 8 becomes 4 (xor 12) when y is positive. Example: x < 0 and y > 0 on a diagonal give 9 ^ 3 =
     * 10, then 10 ^ 12 = 6. The index is then mapped through DIRECTION_ANGLES.
     */
    private static int directionIndex(Vector2 direction)
    {
        int index = 0;
        int absY = Math.abs(direction.y);
        if (absY < MatchScreen.stTable[22])
        {
            index = 1;
        }
        else
        if (absY < MatchScreen.stTable[67])
        {
            index = 9;
        }
        else
        {
            index = 8;
        }
        if ((index & 1) != 0 && direction.x < 0)
        {
            index ^= 3;
        }
        if ((index & 8) != 0 && direction.y > 0)
        {
            index ^= 12;
        }
        return MatchScreen.DIRECTION_ANGLES[index];
    }

    /**
     * Example: skill 30 gives range 5120. Variant 8 then jitters within ±640, 4 within ±2560 and 2
     * within ±5120; variant 1 keeps y between -5120 and 0. Other variants keep their old jitter.
     * Outside open play the jitter is zero. The next reroll comes after 16 times App.getRandom(5,
     * 10) ticks.
     */
    private void randomizeJitter() {
        int range = (50 - skill) << 8;
        if (MatchScreen.mainState == 1) {
            switch (variant) {
                case 8:
                    jitterX = App.getRandom(-range >> 3, range >> 3);
                    jitterY = App.getRandom(-range >> 3, range >> 3);
                    break;
                case 4:
                    jitterX = App.getRandom(-range >> 1, range >> 1);
                    jitterY = App.getRandom(-range >> 1, range >> 1);
                    break;
                case 2:
                    jitterX = App.getRandom(-range, range);
                    jitterY = App.getRandom(-range, range);
                    break;
                case 1:
                    jitterX = App.getRandom(-range, range);
                    jitterY = App.getRandom(-range, 0);
                    break;
            }
        } else {
            jitterY = 0;
            jitterX = 0;
        }
        jitterTimer = (short) (16 * App.getRandom(5, 10));
    }

    /**
     * Negates a value for team 1, or for the other team when sidesSwapped, so a coordinate written
     * for one side works for both. Called on another player, it uses that player's team.
     */
    public final int mirrorIfLeft(int value) {
        if ((type == 1) ^ MatchScreen.sidesSwapped) {
            return -value;
        }
        return value;
    }

    /**
     * With sides swapped, the kickDirection bits 4 and 8 trade places, so 4 becomes 8 and 8
     * becomes 4. Values with neither bit are returned unchanged.
     */
    private static short mirrorFlip(short value) {
        if (!MatchScreen.sidesSwapped || (value & 12) == 0) {
            return value;
        }
        return (short) (value ^ 12);
    }

    /**
     * True when this entity lies within |x| ≤ 28416 and the y band from 49664 to 73728. The band
     * is taken on the negative side instead when side 1 and sidesSwapped disagree. think() calls
     * it on the ball.
     */
    private boolean isInZone(int side)
    {
        int minY, maxY;
        if (side == 1 ^ MatchScreen.sidesSwapped)
        {
            minY = 49664;
            maxY = 73728;
        }
        else
        {
            minY = -73728;
            maxY = -49664;
        }
        if (position.x >= -28416 && position.x <= 28416 && position.y >= minY && position.y <= maxY)
        {
            return true;
        }
        return false;
    }

    /**
     * Adds to forceAccum the offset from this player to where it should stand when it is not
     * playing the ball. In open play the target depends on variant and gets the jitter. Outside
     * open play only subState 2 moves anyone, arranging players for the restart around
     * MatchScreen.targetX and targetY.
     */
    private void computeTarget(SoccerPlayer reference)
    {
        int targetX = 0;
        int targetY = 0;
        // dist pulls the player back toward homeY. Only variants 1 and 2 keep part of it in open
        // play: 25/256 and 51/256.
        int dist = homeY - position.y;
        if (MatchScreen.mainState == 1) {
            switch (variant) {
                default:
                    break;
                case 8:
                    // With the ball more than 25600 in y from mirrored -73728 and within |x| <
                    // 11776, variant 8 tracks the ball's x on its home y. Otherwise it stands
                    // 13056 out from that point toward the ball, unless homePos is already within
                    // radius of that spot.
                    if (Math.abs(MatchScreen.ball.position.y - mirrorIfLeft(-73728)) > 25600 && MatchScreen.ball.position.x > -11776 && MatchScreen.ball.position.x < 11776) {
                        targetX = MatchScreen.ball.position.x;
                        targetY = homeY;
                    } else {
                        scratch.set(MatchScreen.ball.position);
                        scratch.y -= mirrorIfLeft(-73728);
                        scratch.normalize(13056);
                        scratch.y += mirrorIfLeft(-73728);
                        if (Math.abs(homePos.x - scratch.x) > radius || Math.abs(homePos.y - scratch.y) > radius) {
                            targetX = scratch.x;
                            targetY = scratch.y;
                        } else {
                            targetX = homePos.x;
                            targetY = homePos.y;
                        }
                    }
                    dist = 0;
                    break;
                case 4:
                    // Variant 4 takes the midpoint of its home x and the reference's x. It steps
                    // to the ball's y only when its own side does not hold the ball, the mirrored
                    // ball y is below -((32 - skill) * 3) << 8, and the ball is within 16384 in x.
                    // Skill 12 puts that line at -15360.
                    targetX = homeX + reference.position.x >> 1;
                    if (MatchScreen.ballHolder != null && type == MatchScreen.ballHolder.type || (mirrorIfLeft(MatchScreen.ball.position.y)) >= (-((32 - skill) * 3) << 8) || Math.abs(position.x - MatchScreen.ball.position.x) >= 16384) {
                        targetY = homeY;
                    } else {
                        targetY = MatchScreen.ball.position.y - mirrorIfLeft(10);
                    }
                    dist = 0;
                    break;
                case 2:
                    targetX = homeX;
                    // Variant 2 aims at half the reference's y; variant 1 aims halfway between the
                    // reference's y and mirrored 65536.
                    targetY = reference.position.y >> 1;
                    dist = (dist * 51) >> 8;
                    break;
                case 1:
                    targetX = homeX;
                    targetY = reference.position.y + mirrorIfLeft(65536) >> 1;
                    dist = (dist * 25) >> 8;
                    break;

            }
        } else {
            dist = 0;
            // Other substates target the current spot, which leaves only the pull and jitter
            // terms.
            switch (MatchScreen.subState) {
                default:
                    targetX = position.x;
                    targetY = position.y;
                    break;
                case 1:
                    targetX = position.x;
                    targetY = position.y;
                    break;
                case 2: {
                    if (this == MatchScreen.setPieceTaker) {
                        targetX = MatchScreen.targetX;
                        targetY = MatchScreen.targetY;
                        break;
                    } else {
                        scratch.set(position.x, position.y);
                        int reach = 64;
                        switch (MatchScreen.mainState) {
                            default:
                                break;
                            case 9:
                            case 2:
                                // States 2 and 9 send players to their home spot, with y clamped
                                // between mirrored -73728 and -13568. There is no push-out from
                                // the restart point.
                                scratch.set(homeX, homeY);
                                scratch.y = App.limit(scratch.y, mirrorIfLeft(-73728), mirrorIfLeft(-13568));
                                reach = 0;
                                break;
                            case 6:
                            case 4: {
                                if (variant == 8) {
                                    break;
                                }
                                // offset is 194 minus a random 32 to 64. Opponents of the taker
                                // also lose 64 and average their y with homeY, unless they are
                                // variant 4. Example: a roll of 48 for an opponent leaves 82, so y
                                // is kept beyond the taker's mirrored -20992.
                                int offset = 194 - App.getRandom(32, 64);
                                if (type != MatchScreen.setPieceTaker.type) {
                                    if (variant != 4) {
                                        scratch.y = scratch.y + homeY >> 1;
                                    }
                                    if (type != MatchScreen.setPieceTaker.type) {
                                        offset -= 64;
                                    }
                                } else if (variant != 4) {
                                    scratch.y = homeY;
                                }
                                scratch.y = App.limit(scratch.y, MatchScreen.setPieceTaker.mirrorIfLeft(-offset) << 8, MatchScreen.setPieceTaker.mirrorIfLeft(73728));
                                reach = 94;
                                break;
                            }
                            case 7:
                            {
                                // In state 7, only variant 2 opponents are placed, and only while
                                // cardLevel is above 0. Each is placed 8192 from the restart point
                                // toward the taker's mirrored y 73728, then shifted sideways.
                                if (MatchScreen.cardLevel == 0 || variant != 2 || type == MatchScreen.setPieceTaker.type) {
                                    break;
                                }
                                scratch.set(0 - MatchScreen.targetX, MatchScreen.setPieceTaker.mirrorIfLeft(73728) - MatchScreen.targetY);
                                scratch.normalize(8192);
                                int tx = MatchScreen.targetX + scratch.x;
                                int ty = MatchScreen.targetY + scratch.y;
                                scratch.rotate90();
                                // The sideways shift is 1280 * (cardLevel - 2). cardLevel 4 gives
                                // 2560, 3 gives 1280, 2 gives 0. The decrement moves each later
                                // player to the next spot.
                                scratch.normalize(1280 * (-2 + MatchScreen.cardLevel));
                                scratch.x += tx;
                                scratch.y += ty;
                                MatchScreen.cardLevel--;
                                break;
                            }
                            case 8:
                                // In state 8, opposing variant 8 stands at mirrored y -73728 on x
                                // 0. Others keep y between the taker's mirrored -73728 and (194
                                // minus a random 32 to 64, minus 60) << 8.
                                if (variant == 8 && type != MatchScreen.setPieceTaker.type) {
                                    scratch.set(0, mirrorIfLeft(-73728));
                                    reach = 0;
                                    break;
                                }
                                int offset = 194 - App.getRandom(32, 64);
                                offset -= 60;
                                scratch.y = App.limit(scratch.y, MatchScreen.setPieceTaker.mirrorIfLeft(-73728), MatchScreen.setPieceTaker.mirrorIfLeft(offset) << 8);
                                break;
                            case 5:
                                // In state 5, variant 8 goes home and variant 4 holds its place.
                                // Others take a random x within ±143 units and y at the taker's
                                // mirrored 288 minus a random 32 to 126 units.
                                if (variant == 8) {
                                    scratch.set(homeX, homeY);
                                    reach = 0;
                                    break;
                                }
                                if (variant == 4) {
                                    break;
                                }
                                int random = App.getRandom(-143, 143);
                                int BallSide = MatchScreen.setPieceTaker.mirrorIfLeft(288 - App.getRandom(32, 126));
                                scratch.set(random << 8, BallSide << 8);
                                reach = 32;
                                break;
                        }
                        // The spot is kept within x ±60160 and y ±72448.
                        scratch.x = App.limit(scratch.x, -60160, 60160);
                        scratch.y = App.limit(scratch.y, -72448, 72448);
                        targetX = scratch.x;
                        targetY = scratch.y;
                        // Spots closer than reach << 8 to the restart point are pushed out to that
                        // distance. Example: reach 64 gives 16384, so a spot 10000 away moves 6384
                        // farther along the same line.
                        if (reach != 0) {
                            scratch.x -= MatchScreen.targetX;
                            scratch.y -= MatchScreen.targetY;
                            int length;
                            if ((length = scratch.length()) < (reach << 8)) {
                                scratch.normalize((reach << 8) - length);
                                targetX += scratch.x;
                                targetY += scratch.y;
                            }
                        }
                        break;
                    }
                }
            }
        }
        // forceAccum sums relative offsets. think() later adds position to turn them into an
        // absolute point.
        forceAccum.x += targetX - position.x;
        forceAccum.y += targetY - position.y;
        forceAccum.y += dist;
        if (MatchScreen.mainState == 1) {
            forceAccum.x += jitterX;
            forceAccum.y += jitterY;
        }
    }

    /**
     * Separation for non-variant-8 players. With checkSameTeam false, everyone within range 10240
     * and squared distance 409600 repels. With it true, a non-holder uses a small fixed 1792 and
     * 12544 for everyone, and the local flag is cleared so the per-player branch is skipped. A
     * holder uses per-opponent sizes. Opponents inside the threshold also raise pressure.
     */
    private void avoidOthers(boolean checkSameTeam)
    {
        if (variant == 8)
            return;
        boolean pushed = false;
        int range = 0;
        int threshold = 0;
        int x0 = position.x;
        int y0 = position.y;
        if (checkSameTeam)
        {
            if (this != MatchScreen.ballHolder)
            {
                range = 1792;
                threshold = 12544;
                checkSameTeam = false;
            }
        }
        else
        {
            range = 10240;
            threshold = 409600;
        }
        scratch.set(0, 0, 0);
        for (int i = MatchScreen.players.length - 1; i >= 0; i--)
        {
            SoccerPlayer other;
            if (this != (other = MatchScreen.players[i]) && other.type != 10)
            {
                if (checkSameTeam)
                {
                    if (type != other.type)
                    {
                        // Example: lane 12 against an opponent's lane 10 gives (15 - 2) << 8 =
                        // 3328, and threshold 3328 * 3328 >> 8 = 43264. A stronger lane shrinks
                        // the zone.
                        range = 15 - (lane - other.lane) << 8;
                        threshold = range * range >> 8;
                    }
                    else
                    {
                        range = 1792;
                        threshold = 12544;
                    }
                }
                if ((flags & 8) != 0 && Math.abs(x0 - other.position.x) < range && Math.abs(y0 - other.position.y) < range)
                {
                    int distance;
                    if ((distance = position.distanceSq(other.position)) < threshold)
                    {
                        scratch.x += position.x - other.position.x;
                        scratch.y += position.y - other.position.y;
                        if (type != other.type)
                        {
                            pushed = true;
                            pressure++;
                        }
                    }
                }
            }
        }
        // The summed push is rescaled to forceAccum's current length before being added, so
        // separation carries the same weight as the intended move.
        if (scratch.x != 0 || scratch.y != 0)
        {
            scratch.normalize(forceAccum.length());
            forceAccum.accumulate(scratch);
        }
        if (!pushed && pressure > 0)
        {
            pressure--;
        }
    }

    /**
     * Chooses a teammate by variant. It prefers searches that avoid blockers when a skill roll
     * reaches 20, or the earlier shortPass roll of 25, and falls back to the nearest teammate
     * regardless of blockers. Restarts in subState 3 route the ball from variant 1 to 2, or from 2
     * to 1 in state 5. It returns this when a search finds nobody, and can return null when every
     * search was skipped. decideMove treats both as no pass.
     */
    private SoccerPlayer pickPassTarget()
    {
        SoccerPlayer target = null;
        boolean shortPass = rollSkill() >= 25;
        switch (variant)
        {
            case 1:
                if (MatchScreen.subState == 3)
                {
                    target = findNearestTeammate(type, 2, this, false);
                    break;
                }
                if (rollSkill() >= 20 && (target = findNearestTeammate(type, 1, this, true)) != this)
                {
                    break;
                }
                if (App.getRandom(100) < 60)
                {
                    if (rollSkill() >= 20 && (target = findNearestTeammate(type, 2, this, true)) != this)
                    {
                        break;
                    }
                    target = findNearestTeammate(type, 1, this, false);
                }
                break;

            case 2:
                if (MatchScreen.subState == 3)
                {
                    switch (MatchScreen.mainState)
                    {
                        case 5:
                            target = findNearestTeammate(type, 1, this, false);
                            break;
                        default:
                            if (rollSkill() >= 20 && (target = findNearestTeammate(type, 2, this, true)) != this)
                            {
                                break;
                            }
                            target = findNearestTeammate(type, 2, this, false);
                            break;
                    }
                    break;
                }
                // && binds tighter than ||, so each search runs only if its roll succeeds, and the
                // first search that finds a teammate ends the choice.
                if (shortPass && (target = findNearestTeammate(type, 1, this, true)) != this || rollSkill() >= 20 && (target = findNearestTeammate(type, 2, this, true)) != this)
                {
                    break;
                }
                if (App.getRandom(100) < 70)
                {
                    target = findNearestTeammate(type, 2, this, false);
                    break;
                }
                target = findNearestTeammate(type, 4, this, false);
                break;

            case 4:
                if (shortPass && (target = findNearestTeammate(type, 2, this, true)) != this || rollSkill() >= 20 && (target = findNearestTeammate(type, 4, this, true)) != this || App.getRandom(100) >= 80)
                {
                    break;
                }
                target = findNearestTeammate(type, 2, this, false);
                break;

            case 8:
                if (rollSkill() >= 20 && (target = findNearestTeammate(type, 2, this, true)) != this || rollSkill() >= 20 && (target = findNearestTeammate(type, 4, this, true)) != this)
                {
                    break;
                }
                target = findNearestTeammate(type, 2, this, false);
                break;
        }
        return target;
    }

    private byte opponentSide()
    {
        if (type == 1)
        {
            return 2;
        }
        else
        {
            return 1;
        }
    }

    /**
     * Shoots at a random point with x within ±11264 and y at mirrored 73728. A lane roll of 30 or
     * more keeps x on the side away from the opposing variant 8 player's x. Outside state 8,
     * kickType picks an aimAngles entry. Type 0 needs a squared distance under 16384, type 2 one
     * of at most 24576. Types 0 and 1 retarget to 256 to 384 units along the line toward the
     * point. In state 8 the angle is random from 0 to 50.
     */
    private void kickRandom()
    {
        int minRangeX = -11264;
        int maxRangeX = 11264;
        int minRangeY = mirrorIfLeft(73728);
        int maxRangeY = minRangeY;
        if (rollSpeed() >= 30)
        {
            SoccerPlayer keeper = findOpenPlayer(opponentSide(), 8, null, false);
            if (keeper.position.x < 0)
            {
                minRangeX = 0;
            }
            else
            {
                maxRangeX = 0;
            }
        }
        scratch.set(App.getRandom(minRangeX, maxRangeX), App.getRandom(minRangeY, maxRangeY));
        int targetHeading;
        int kickType;
        if (MatchScreen.mainState != 8)
        {
            int distSq;
            if ((distSq = position.distanceSq(scratch)) < 16384 && App.getRandom(100) < 20)
            {
                kickType = 0;
            }
            else
            if (distSq <= 24576 && App.getRandom(100) >= 70)
            {
                kickType = 2;
            }
            else
            {
                kickType = 1;
            }
            if (kickType != 2)
            {
                scratch.subtract(position);
                scratch.setLength(App.getRandom(256, 384));
                scratch.accumulate(position);
            }
            targetHeading = MatchScreen.aimAngles[kickType];
        }
        else
        {
            targetHeading = App.getRandom(0, 50);
        }
        passTo(scratch, targetHeading);
    }

    /**
     * Acts for a player whose side holds the ball. It returns true after passing, shooting or
     * holding. It returns false after adding a move into forceAccum and setting aiState 4.
     * mustMove is true right after an action (aiState 2), for the restart taker, or under high
     * pressure with a good roll.
     */
    private boolean decideMove()
    {
        boolean selected = MatchScreen.subState == 3 && this == MatchScreen.setPieceTaker;
        boolean highPressure = pressure > threshold;
        boolean preferred = selected || highPressure && rollSkill() >= 25;
        boolean mustMove = aiState == 2 || preferred;
        SoccerPlayer passTarget = null;
        int side = mirrorIfLeft(position.y);
        // The planning path runs during a cooldown (unless this is the taker), in state 5, or when
        // rolls keep the player from shooting. With lane 10 the deep line is (288 - 150) << 8 =
        // 35328. Beyond that, and beyond 53248, the first and second rolls can send play to
        // kickRandom below.
        if (!selected && MatchScreen.cooldownCounter != 0 || MatchScreen.mainState == 5 || (side <= 53248 || App.getRandom(100) >= 50) && (side <= 288 - (100 + lane * 5) << 8 || App.getRandom(100) >= 25 && (!highPressure || App.getRandom(100) >= 60)))
        {
            int xMin = 0;
            int yMin = 0;
            int xMax = 0;
            int yMax = 0;
            switch (variant)
            {
                case 1:
                    if (selected)
                    {
                        if (MatchScreen.mainState != 8)
                        {
                            passTarget = pickPassTarget();
                        }
                        else
                        {
                            kickRandom();
                            aiState = 2;
                            return true;
                        }
                    }
                    else
                    if (mustMove)
                    {
                        // Under pressure, with a roll under 90, variant 1 tries a pass. If no
                        // teammate is found and the player is past 40960, a roll under 70 shoots
                        // instead.
                        if (highPressure && App.getRandom(100) < 90 && (passTarget = pickPassTarget()) == this)
                        {
                            passTarget = null;
                            if (side > 40960 && App.getRandom(100) < 70)
                            {
                                kickRandom();
                                aiState = 2;
                                return true;
                            }
                        }
                        if (passTarget == null)
                        {
                            // Without a pass, the player picks a random box ahead: up to 8192
                            // sideways unless near an x edge, and forward in mirrored y from side
                            // + 8192 up to 65536. Variants 2 and 4 use their own widths and
                            // limits.
                            xMin = position.x < -30720 ? position.x : position.x - 8192;
                            xMax = position.x > 30720 ? position.x : position.x + 8192;
                            yMax = 65536;
                            yMin = Math.min(side + 8192, yMax);
                        }
                    }
                    break;

                case 2:
                    if (mustMove)
                    {
                        if ((preferred || App.getRandom(100) < 30) && (passTarget = pickPassTarget()) == this)
                        {
                            passTarget = null;
                        }
                        if (passTarget == null)
                        {
                            xMin = position.x < -30720 ? position.x : position.x - 5120;
                            xMax = position.x > 30720 ? position.x : position.x + 5120;
                            yMax = 36864;
                            yMin = Math.min(side + 8192, yMax);
                        }
                    }
                    break;

                case 4:
                    if (mustMove)
                    {
                        if ((preferred || App.getRandom(100) < 40) && (passTarget = pickPassTarget()) == this)
                        {
                            passTarget = null;
                        }
                        if (passTarget == null)
                        {
                            xMin = position.x < -30720 ? position.x : position.x - 8192;
                            xMax = position.x > 30720 ? position.x : position.x + 8192;
                            yMax = -24576;
                            yMin = Math.min(side, -24576);
                        }
                    }
                    break;

                case 8:
                    if (selected)
                    {
                        passTarget = pickPassTarget();
                    }
                    break;

            }
            // A planned move turns a random point in the box, with y mirrored, into an offset.
            // Without mustMove the offset points to the existing homePos.
            if (passTarget == null)
            {
                if (mustMove)
                {
                    scratch.set(App.getRandom(xMin, xMax), App.getRandom(yMin, yMax));
                    scratch.y = mirrorIfLeft(scratch.y);
                }
                else
                {
                    scratch.set(homePos);
                }
                scratch.subtract(position);
                forceAccum.accumulate(scratch);
                aiState = 4;
                return false;
            }
            // A result of this means no pass. The player just holds and is marked free to act
            // again.
            if (passTarget != this)
            {
                scratch.set(passTarget.position);
                scratch.subtract(position);
                scratch.setLength(204);
                scratch.accumulate(position);
                passToPlayer(passTarget);
            }
            aiState = 2;
            return true;
        }
        kickRandom();
        aiState = 2;
        return true;
    }

    /**
     * Variant 8 AI. It falls back to decideMove when its side holds the ball. Otherwise it reacts
     * to the ball coming toward it: it lunges at a near low ball, dives sideways to a projected
     * crossing point, or jumps in place. If none of these applies, it drifts toward the ball and
     * along its path.
     */
    private boolean chaseBallAction()
    {
        if (MatchScreen.ballHolder != null && type == MatchScreen.ballHolder.type)
        {
            boolean decided = decideMove();
            if (pressure > threshold)
            {
                pressure = 0;
            }
            return decided;
        }
        if (MatchScreen.subState == 3 && this != MatchScreen.setPieceTaker)
        {
            return false;
        }
        // Reacts only to a ball moving toward this player's side (mirrored sign -1), moving at
        // all, and lower than z 7680.
        if (mirrorIfLeft(App.sgn(MatchScreen.ball.velocity.y)) == -1 && (MatchScreen.ball.velocity.x != 0 || MatchScreen.ball.velocity.y != 0) && MatchScreen.ball.position.z < 7680)
        {
            int distSq = position.distanceSq(MatchScreen.ball.position);
            int reach = 40 + skill;
            // Ignores a ball last played by a teammate other than himself. reach is 40 + skill,
            // squared and shifted by 8, so skill 10 gives 640000.
            if ((type != MatchScreen.lastHolder.type || this == MatchScreen.lastHolder) && distSq < reach * reach << 8)
            {
                if (distSq < 102400 && MatchScreen.ball.position.z < 1280)
                {
                    chaseBall();
                    return true;
                }
                if (MatchScreen.ball.velocity.y != 0 && MatchScreen.ball.position.z > 2048)
                {
                    // Ticks until the ball crosses the keeper's y, which gives the projected x
                    // where it will pass. A ball level with him counts as 1/256 of a tick away.
                    int timeToIntercept = Math.max(1, Math.abs(((position.y - MatchScreen.ball.position.y) << 8) / MatchScreen.ball.velocity.y));
                    // Example: a gap of 25600 in y at vy 512 gives 12800, meaning 50 ticks, so
                    // interceptX is ball x + 50 * vx.
                    int interceptX = MatchScreen.ball.position.x + (MatchScreen.ball.velocity.x * timeToIntercept >> 8);
                    if (MatchScreen.shotFlag != 3)
                    {
                        int average;
                        // When the average of two rolls is below 20, the guess misses by up to (20
                        // - average) / 2 units either way.
                        if ((average = rollSkill() + rollSpeed() >> 1) < 20)
                        {
                            int gap = 20 - average;
                            int range = gap >> 1 << 8;
                            interceptX += App.getRandom(-range, range);
                        }
                    }
                    else
                    {
                        // On shotFlag 3 an error of up to (40 - average) / 2 units always applies,
                        // and a lost skill contest mirrors the guess in x.
                        int spread = 40 - (rollSkill() + rollSpeed() >> 1);
                        int range = spread >> 1 << 8;
                        interceptX += App.getRandom(-range, range);
                        if (rollSkill() < MatchScreen.lastHolder.rollSkill() + 5)
                        {
                            interceptX = -interceptX;
                        }
                    }
                    int deltaX;
                    // If walking radius per tick cannot cover the gap in time, he dives. Speed is
                    // 512 plus the needed per-tick x speed, capped at 896. Example: deltaX 5120
                    // over 12800 gives 102, so 614. The jump power aims just under the projected
                    // ball height.
                    if (Math.abs(deltaX = (interceptX - position.x)) > (radius * timeToIntercept >> 8))
                    {
                        velocity.set(deltaX, (MatchScreen.ball.position.y - position.y) / 8);
                        velocity.normalize(256);
                        heading = (short) directionIndex(velocity);
                        int t = ((deltaX << 8) / timeToIntercept);
                        int projSpeed = 512 + Math.abs(t);
                        int clampedSpeed = Math.min(projSpeed, 896);
                        velocity.setLength(clampedSpeed);
                        int jumpZ = (MatchScreen.ball.position.z + (MatchScreen.ball.velocity.z * timeToIntercept >> 8) - 1280) / 5;
                        jump(jumpZ);
                        aiState = 2;
                        return true;
                    }
                    // A high ball already within 1536 in x is met standing, facing along y, with a
                    // jump toward its projected height.
                    if (Math.abs(deltaX) < 1536 && MatchScreen.ball.position.z > 3072)
                    {
                        velocity.set(0, 0);
                        heading = (short) (position.y < 0 ? 270 : 90);
                        int ballProjZ = MatchScreen.ball.position.z + (MatchScreen.ball.velocity.z * timeToIntercept >> 8);
                        int jumpZ = ballProjZ / 5;
                        jump(jumpZ);
                        aiState = 2;
                        return true;
                    }
                }
            }
        }
        // Default: the offset to the ball plus 512 along its velocity, added to forceAccum for
        // think() to walk.
        scratch.set(MatchScreen.ball.position);
        scratch.subtract(position);
        forceAccum.accumulate(scratch);
        scratch.set(MatchScreen.ball.velocity);
        scratch.setLength(512);
        forceAccum.accumulate(scratch);
        return false;
    }

    /**
     * Ball-side AI for non-variant-8 players who are sensitive or are the taker. Like
     * chaseBallAction, it hands off to decideMove when its side holds the ball. It may lunge at a
     * nearby holder, jump for a high ball, or otherwise walk at the ball with some lead.
     */
    private boolean updateMove()
    {
        if (variant == 8)
        {
            return chaseBallAction();
        }
        if (MatchScreen.ballHolder != null && type == MatchScreen.ballHolder.type)
        {
            boolean decided = decideMove();
            if (pressure > threshold)
            {
                pressure = 0;
            }
            return decided;
        }
        if (MatchScreen.subState == 3 && this != MatchScreen.setPieceTaker)
        {
            return false;
        }
        if (MatchScreen.cooldownCounter == 0 && MatchScreen.ballHolder != null)
        {
            int chance = 0;
            switch (variant)
            {
                case 1:
                    chance = 5;
                    break;

                default:
                    break;

                case 4:
                    chance = 10;
                    break;

                case 2:
                    chance = 5;
                    break;
            }
            // Outside a cooldown, within the squared distance 102400 of a held ball, a random draw
            // below 5, or 10 for variant 4, starts a lunge. Other variants never lunge here.
            if (App.getRandom(100) < chance && position.distanceSq(MatchScreen.ball.position) < 102400)
            {
                chaseBall();
                return true;
            }
        }
        scratch.set(MatchScreen.ball.position);
        // Above half the pressure threshold, the aim point is blurred by up to 1280 on each axis.
        if (pressure > threshold >> 1)
        {
            scratch.x += App.getRandom(-1280, 1280);
            scratch.y += App.getRandom(-1280, 1280);
        }
        if (variant == 4 && MatchScreen.ballHolder != null)
        {
            // Variant 4 facing a held ball aims (skill - 10) units off the ball in mirrored y.
            scratch.y -= mirrorIfLeft((skill - 10) << 8);
        }
        scratch.subtract(position);
        forceAccum.accumulate(scratch);
        // Jumps for a high ball above z 5120 within 5120 on both axes, when the other side touched
        // it last and a lane roll beats 20.
        if (Math.abs(position.x - MatchScreen.ball.position.x) < 5120 && Math.abs(position.y - MatchScreen.ball.position.y) < 5120 && type != MatchScreen.lastHolder.type && MatchScreen.ball.position.z > 5120 && rollSpeed() > 20)
        {
            jump(0);
            return true;
        }
        // A fast ball, with squared speed over 4096, adds 512 of lead along its velocity.
        if (MatchScreen.ball.velocity.lengthSq() > 4096)
        {
            scratch.set(MatchScreen.ball.velocity);
            scratch.setLength(512);
            forceAccum.accumulate(scratch);
        }
        return false;
    }

    /**
     * In aiState 2, once the animation allows it and the player is on the ground, it stops and
     * faces the ball. The set-piece taker just goes idle, keeping the facing set for the kick.
     * Returns true when it did this, and false in any other state.
     */
    private boolean updateIdle(boolean reset)
    {
        if (reset)
        {
            aiState = 2;
        }
        switch (aiState)
        {
            case 2:
                if ((animFlags & 4) != 0 && position.z == 0)
                {
                    velocity.set(0, 0);
                    if (this != MatchScreen.setPieceTaker)
                    {
                        scratch.set(MatchScreen.ball.position);
                        scratch.subtract(position);
                        scratch.normalize(256);
                        moveToward(directionIndex(scratch), 0, 1, true);
                    }
                    else
                    {
                        setAction(1);
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Per-tick AI for types up to 3, run only when the animation allows a new action. It fills
     * forceAccum through updateMove or computeTarget, adds separation, then either walks toward
     * the resulting point or keeps walking to the old homePos. On arrival during set-piece
     * positioning it snaps into place, and the taker turns to its kick direction.
     */
    public final void think()
    {
        if (type > 3)
        {
            return;
        }
        if ((animFlags & 4) == 0)
        {
            return;
        }
        // In open play from period 5 on, only variant 8 players think.
        if (MatchScreen.mainState == 1 && MatchScreen.period >= 5 && variant != 8)
        {
            return;
        }
        // The first run captures the starting spot as the home anchor.
        if (homeX == Integer.MAX_VALUE)
        {
            homeX = position.x;
            homeY = position.y;
        }
        // With a human playing, subState 1 freezes everyone in idle, and the controlled player is
        // left to input except during subState 2.
        if (!MatchScreen.aiOnly)
        {
            if (MatchScreen.subState == 1)
            {
                updateIdle(true);
                return;
            }
            if (this == MatchScreen.controlled && MatchScreen.subState != 2)
            {
                return;
            }
        }
        SoccerPlayer reference;
        if (type == 1)
        {
            reference = MatchScreen.controlled;
        }
        else
        {
            reference = MatchScreen.opponent;
        }
        // A timer of 0, including the initial value, rerolls at once. randomizeJitter then
        // overwrites the -1 left by the decrement.
        if (jitterTimer-- == 0)
        {
            randomizeJitter();
        }
        // isMarker is the player MatchScreen.opponent, or the controlled one when the AI plays
        // both sides. Markers always re-plan and chase.
        boolean isMarker = this == MatchScreen.opponent || MatchScreen.aiOnly && this == MatchScreen.controlled;
        boolean sameTeamHolder = MatchScreen.ballHolder != null && type == MatchScreen.ballHolder.type;
        int max = Math.max(Math.abs(MatchScreen.ball.position.x - position.x), Math.abs(MatchScreen.ball.position.y - position.y));
        boolean sensitive;
        // Sensitive players play the ball: the marker, the pass receiver, or anyone within 8192 of
        // the ball while the other side holds it or nobody does. Variant 8 becomes sensitive only
        // while the ball is in its zone.
        if ((sensitive = isMarker || this == MatchScreen.passReceiver || !sameTeamHolder && max < 8192) && variant == 8 && !MatchScreen.ball.isInZone(type))
        {
            sensitive = false;
        }
        // During open-play cooldown only the marker, keepers and players just released (aiState
        // 2) recompute targets. The others keep walking to homePos.
        boolean canMove = MatchScreen.cooldownCounter == 0 || MatchScreen.mainState != 1 || isMarker || variant == 8 || aiState == 2;
        if (MatchScreen.subState == 2 && !MatchScreen.kickPending)
        {
            canMove = false;
        }
        if ((flags & 64) != 0)
        {
            canMove = false;
        }
        // Walking speed is radius, doubled while players take restart positions.
        int speed = MatchScreen.subState != 2 ? radius : radius << 1;
        if (position.z != 0)
        {
            return;
        }
        if (canMove)
        {
            forceAccum.set(0, 0);
            if (MatchScreen.mainState == 1 && sensitive || MatchScreen.subState == 3 && this == MatchScreen.setPieceTaker)
            {
                if (updateMove())
                {
                    return;
                }
            }
            else
            {
                computeTarget(reference);
            }
            // noShift is measured before separation is added. It keeps homePos steady during
            // cooldowns when the new plan stays within 8192 of it.
            boolean noShift = Math.abs(position.x + forceAccum.x - homePos.x) <= 8192 && Math.abs(position.y + forceAccum.y - homePos.y) <= 8192;
            int nextX = position.x + forceAccum.x;
            int nextY = position.y + forceAccum.y;
            if (MatchScreen.mainState == 1)
            {
                avoidOthers(sensitive);
            }
            forceAccum.accumulate(position);
            // During an open-play cooldown, a non-sensitive, non-variant-8 player whose plan stays
            // near homePos keeps the old one.
            if (MatchScreen.mainState != 1 || sensitive || variant == 8 || !noShift || MatchScreen.cooldownCounter == 0)
            {
                homePos.set(forceAccum);
                scratch.set(homePos);
                scratch.subtract(position);
                // Farther than radius, the player walks there, and homePos becomes the
                // pre-separation point nextX, nextY. Within radius the small leftover offset
                // becomes the velocity.
                if (scratch.length() >= radius)
                {
                    scratch.normalize(256);
                    if (this == MatchScreen.ballHolder)
                    {
                        speed = (speed * 230) >> 8;
                    }
                    moveToPoint(scratch, speed, 11, true);
                    homePos.set(nextX, nextY);
                    aiState = 4;
                }
                else
                {
                    velocity.set(scratch);
                }
            }
        }
        else
        {
            // When not re-planning, a stopped player resumes walking to homePos, and a moving one
            // just keeps the walk animation.
            if (velocity.x == 0 && velocity.y == 0)
            {
                if (homePos.x != position.x || homePos.y != position.y)
                {
                    scratch.set(homePos);
                    scratch.subtract(position);
                    scratch.normalize(256);
                    moveToPoint(scratch, speed, 11, true);
                    aiState = 4;
                }
            }
            else
            {
                setAction(11);
            }
        }
        int dx = Math.abs(position.x - homePos.x);
        int dy = Math.abs(position.y - homePos.y);
        // Arrival means within speed of homePos on both axes; a zero speed still matches an exact
        // spot. The player returns to aiState 2.
        if ((dx == 0 || dx < speed) && (dy == 0 || dy < speed) && (animFlags & 4) != 0)
        {
            aiState = 2;
            if (MatchScreen.subState == 2)
            {
                // On arrival during set-piece positioning, the player is set onto homePos. The
                // taker then faces a set direction per restart type.
                position.set(homePos);
                if (this == MatchScreen.setPieceTaker)
                {
                    // kickDirection bits feed DIRECTION_ANGLES. The default uses 1 or 2 by the
                    // sign of x, plus 4 or 8 by the sign of y except in state 3. Example: a taker
                    // at negative x and positive y in state 7 gets 1 | 8 = 9. States 2, 4, 6 and 8
                    // use 4 or 8 by team, flipped by mirrorFlip.
                    short kickDirection;
                    switch (MatchScreen.mainState)
                    {
                        default:
                            kickDirection = (short) (position.x < 0 ? 1 : 2);
                            if (MatchScreen.mainState != 3)
                            {
                                kickDirection = (short) (kickDirection | (position.y < 0 ? 4 : 8));
                            }
                            break;
                        case 2:
                            kickDirection = (short) (type == 1 ? 4 : 8);
                            kickDirection = mirrorFlip(kickDirection);
                            break;
                        case 6:
                        case 4:
                            kickDirection = (short) (type == 1 ? 8 : 4);
                            kickDirection = mirrorFlip(kickDirection);
                            break;
                        case 8:
                            kickDirection = (short) (type != 1 ? 4 : 8);
                            kickDirection = mirrorFlip(kickDirection);
                            break;
                    }
                    moveToward(MatchScreen.DIRECTION_ANGLES[kickDirection], 0, action, true);
                }
            }
        }
        updateIdle(false);
    }

    /**
     * Offset of the held ball from its holder, set by updateDrawOffset and shared by all
     * instances.
     */
    public static Vector2 drawOffset = new Vector2();
    /**
     * Per-think accumulator of movement offsets; it holds valid data only within one think() call.
     */
    private static final Vector2 forceAccum = new Vector2();
    /**
     * Shared temporary vector. Many methods overwrite it, including findBlocker, so nothing may
     * rely on its contents across such a call.
     */
    public static final Vector2 scratch = new Vector2();
    /**
     * Pairs read by setAction: entry sector gives the frame offset and entry sector + 1 gives the
     * mirror flags. sector is always even, from 0 to 14.
     */
    public static final byte directionTable[] = {
        2, 1, 1, 1, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 3, 1
    };
}
