package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.App;
import app.Host;

/**
 * The match as the engine runs it, reached from the start as a user plays it: language, Play, Next match, the card.
 * The tests run in name order: tests 1 to 6 play the first fixture to its end, test 7 the second. The user takes his
 * kick-offs and restarts with fire; a ball put loose somewhere is set between two ticks, as the players' kicks leave it.
 * Test 8 loads and draws a sprite as the match does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {

	/**
	 * Host key indexes, turned into the device's codes through the engine's keyMap.
	 */
	private static final int UP = 8, LEFT = 10, FIRE = 12;

	@BeforeClass
	public static void startMidlet() throws Exception {
		Host.start();
		// Fire on the language page takes the first language; fire on the main page takes Play.
		Host.shown("the language page", () -> App.menu.state == 1 && App.menu.currentSection == 0);
		Host.key(FIRE);
		Host.shown("the main page", () -> App.menu.currentSection == 1 && App.menu.state == 1);
		Host.key(FIRE);
	}

	@Test
	public void test1AChargedKickOffGoesOffAtFullPowerWithItsSoundsAndTheArrowsSteerIt() throws Exception {
		kickOff();
		// the user's side kicks off the first fixture: he faces the -y goal and holds fire
		Host.waitFor("the user's kick-off", () -> MatchScreen.subState == 3 && MatchScreen.setPieceTaker == MatchScreen.controlled);
		SoccerPlayer taker = MatchScreen.controlled;
		// the whistle blew for it (sound is on)
		assertEquals(0, MatchScreen.currentSound);
		// Held first so the kick goes up, toward the -y goal.
		Host.hold(UP, 400);
		int code = Engine.instance.keyMap[FIRE];
		// Pressed and not released, so the kick charges; after 300 ms the taker still holds the
		// ball.
		Engine.instance.keyPressed(code);
		Thread.sleep(300);
		assertSame(taker, MatchScreen.ballHolder);
		// The shot goes off by itself once power is full, with fire still down.
		Host.waitFor("the shot at full power, fire still held", () -> MatchScreen.ballHolder == null);
		Engine.instance.keyReleased(code);
		assertEquals(1, MatchScreen.mainState);
		assertSame(taker, MatchScreen.lastHolder);
		assertEquals(1, MatchScreen.currentSound);
		int vx = MatchScreen.ball.velocity.x;
		// Negative y means the ball is moving toward the -y goal, faster than 1024.
		assertTrue(MatchScreen.ball.velocity.y < -1024);
		// aftertouch: left bends the ball in flight
		Host.hold(LEFT, 300);
		assertTrue(MatchScreen.ball.velocity.x < vx - 200);
	}

	@Test
	public void test2ASlideIntoALooseBallPushesItAtTheSlidesOwnSpeed() throws Exception {
		play("open play", () -> MatchScreen.mainState == 1, 20);
		SoccerPlayer user = MatchScreen.controlled;
		// a first slide, across the pitch (heading 0) with the ball 25 px up from him, touches nothing
		Engine.instance.paused = true;
		Thread.sleep(200);
		user.heading = user.targetHeading = 0;
		// Positions are in 1/256 px, so 25 px is 6400.
		loose(user.position.x, user.position.y - 6400, 0, 0, user.type);
		int code = Engine.instance.keyMap[FIRE];
		Engine.instance.keyPressed(code);
		Host.waitFor("the first slide", () -> user.action == 21);
		Engine.instance.keyReleased(code);
		// The first slide must end before the second can start.
		Host.waitFor("the first slide over", () -> user.action != 21);
		// the second dives up at the ball just ahead of him: it goes off no faster than a kick at full power
		loose(user.position.x, user.position.y - 3072, 0, 0, user.type);
		// Control passes to the user's player nearest the ball, so fire has to wait for it.
		Host.waitFor("the user's player nearest the ball", () -> MatchScreen.controlled == user);
		Host.key(FIRE);
		Host.waitFor("the ball pushed", () -> MatchScreen.lastHolder == user);
		int vx = MatchScreen.ball.velocity.x, vy = MatchScreen.ball.velocity.y;
		// Squared speeds are compared to avoid a square root: the push is at most maxPower.
		assertTrue(vy < 0 && vx * vx + vy * vy <= user.maxPower * user.maxPower);
	}

	@Test
	public void test3HidingTheMidletShowsPressFireAndFireResumes() throws Exception {
		play("open play", () -> MatchScreen.mainState == 1, 20);
		Engine.instance.hideNotify();
		assertTrue(App.bHidePause);
		int[] still = positions();
		// the bar along the bottom that carries PRESS FIRE is black
		Image screen = Image.createImage(Engine.instance.getWidth(), Engine.instance.getHeight());
		App.game.draw(screen.getGraphics());
		int[] rgb = new int[1];
		// The sample is taken at x 1 on the last row, inside the bar.
		screen.getRGB(rgb, 0, 1, 1, screen.getHeight() - 1, 1, 1);
		assertEquals(0, rgb[0] & 0xffffff);
		Engine.instance.showNotify();
		Thread.sleep(300);
		// showNotify alone does not resume; the players stay where they were until fire.
		assertEquals(still[0], positions()[0]);
		assertEquals(still[1], positions()[1]);
		Host.key(FIRE);
		assertFalse(App.bHidePause);
		Host.waitFor("play going on", () -> positions()[0] != still[0] || positions()[1] != still[1]);
	}

	@Test
	public void test4ABallDrivenIntoAGoalCountsForTheSideAttackingItAndTheOtherKicksOff() throws Exception {
		// Runs once for each goal: -1 for the -y goal, then +1.
		for (int goal = -1; goal <= 1; goal += 2) {
			play("open play", () -> MatchScreen.mainState == 1, 30);
			// kickoffTeam is the side attacking the -y goal
			int scorer = goal < 0 ? MatchScreen.kickoffTeam() : MatchScreen.otherTeam();
			int home = MatchScreen.homeGoals, away = MatchScreen.awayGoals;
			// the scorer's opponent touched it last: it counts all the same
			loose(0, goal * 72960, 0, goal * 2048, 3 - scorer);
			Host.waitFor("the goal", () -> MatchScreen.mainState == 9);
			// Type 1 is the home side and type 2 the away side.
			assertEquals(home + (scorer == 1 ? 1 : 0), MatchScreen.homeGoals);
			assertEquals(away + (scorer == 2 ? 1 : 0), MatchScreen.awayGoals);
			// The side that conceded kicks off, from the centre (0, 0).
			assertEquals(3 - scorer, MatchScreen.setPieceTaker.type);
			play("the kick-off placed", () -> MatchScreen.subState == 2, 20);
			assertEquals(0, MatchScreen.targetX);
			assertEquals(0, MatchScreen.targetY);
		}
	}

	@Test
	public void test5AKeeperLevelWithAHighShotDivesAcrossToIt() throws Exception {
		play("open play", () -> MatchScreen.mainState == 1, 30);
		Engine.instance.paused = true;
		Thread.sleep(200);
		// Variant 8 is the keeper, as the goal kick in the other test 5 shows. Test5A runs before
		// test5T in name order.
		SoccerPlayer keeper = SoccerPlayer.findOpenPlayer(3 - MatchScreen.controlled.type, 8, null, false);
		// a shot in the air, 16 px wide of him and on his line, on its way into his goal: his own think meets it
		MatchScreen.ballHolder = null;
		MatchScreen.lastHolder = MatchScreen.controlled;
		MatchScreen.shotFlag = 1;
		// 4096 is 16 px to his side; 3584 is the height above the ground.
		MatchScreen.ball.position.set(keeper.position.x + 4096, keeper.position.y, 3584);
		// mirrorIfLeft points the ball into his goal whichever end he keeps.
		MatchScreen.ball.velocity.set(0, keeper.mirrorIfLeft(-2048), 0);
		try {
			keeper.think();
		} finally {
			// Unpaused even if think throws, so later tests are not left with a stopped engine.
			Engine.instance.paused = false;
		}
		assertTrue(keeper.velocity.x > 0 && keeper.velocity.z > 0);
	}

	@Test
	public void test5TheBallOverATouchlineOrAGoalLineGivesThrowInCornerOrGoalKick() throws Exception {
		play("open play", () -> MatchScreen.mainState == 1, 30);
		int up = MatchScreen.kickoffTeam(), down = MatchScreen.otherTeam();
		// a slow loose ball on the wing rolls on by itself: nobody holds it, least of all the ball
		loose(51200, 0, 0, 384, up);
		Thread.sleep(300);
		assertNotSame(MatchScreen.ball, MatchScreen.ballHolder);
		assertTrue(MatchScreen.ball.position.y > 0);
		// a pass rolling fast down the wing towards the -y goal stays the receiver's while it rolls
		Engine.instance.paused = true;
		Thread.sleep(200);
		// Set while paused; loose starts the engine again.
		SoccerPlayer receiver = MatchScreen.passReceiver = SoccerPlayer.findOpenPlayer(up, 2, null, false);
		loose(51200, 0, 0, -2048, up);
		Thread.sleep(300);
		assertSame(receiver, MatchScreen.passReceiver);
		// over the +x touchline off the side attacking -y: the other side's midfielder throws in where it crossed
		loose(61000, 5120, 1024, 0, up);
		Host.waitFor("the throw-in", () -> MatchScreen.mainState == 3);
		assertEquals(down, MatchScreen.setPieceTaker.type);
		assertEquals(2, MatchScreen.setPieceTaker.variant);
		assertEquals(61440, MatchScreen.targetX);
		assertEquals(5120, MatchScreen.targetY);
		// over the -y goal line wide of the post, off its defenders: a corner on that side for the attackers
		play("the throw-in taken", () -> MatchScreen.mainState == 1, 30);
		// The ball goes out on the -x side of the -y line, so the corner's target is on that same
		// side.
		loose(-25600, -72960, 0, -1024, down);
		Host.waitFor("the corner", () -> MatchScreen.mainState == 5);
		assertEquals(up, MatchScreen.setPieceTaker.type);
		assertEquals(-60160, MatchScreen.targetX);
		assertEquals(-72448, MatchScreen.targetY);
		// over the +y goal line off the attackers: a goal kick for its keeper
		play("the corner taken", () -> MatchScreen.mainState == 1, 30);
		loose(25600, 72960, 0, 1024, down);
		Host.waitFor("the goal kick", () -> MatchScreen.mainState == 4);
		assertEquals(up, MatchScreen.setPieceTaker.type);
		assertEquals(8, MatchScreen.setPieceTaker.variant);
		assertEquals(68608, MatchScreen.targetY);
	}

	@Test
	public void test6TheMatchRunsToTheFinalWhistleWithHalfTimeBetweenAndEndMatchRecordsIt() throws Exception {
		Match m = App.competition.currentMatch;
		int[] half = {-1, 0, 0};
		// Always returns false, so the match runs to the menu and is only watched.
		fast(() -> {
			// half[0] starts at -1 so only the first tick of the second half is recorded.
			if (MatchScreen.period == 2 && half[0] < 0) {
				half[0] = MatchScreen.minute;
				half[1] = MatchScreen.sidesSwapped ? 1 : 0;
				half[2] = MatchScreen.setPieceTaker.type;
			}
			return false;
		});
		// half-time at 45: the sides swap and the away side kicks off; the whistle at 90
		assertEquals(45, half[0]);
		assertEquals(1, half[1]);
		assertEquals(2, half[2]);
		assertEquals(90, MatchScreen.minute);
		assertEquals(3, MatchScreen.period);
		assertEquals(MatchScreen.homeGoals, m.scores[0]);
		assertEquals(MatchScreen.awayGoals, m.scores[1]);
		assertEquals(1, m.scores[3]);
	}

	@Test
	public void test7ADrawnKnockoutMatchGoesToExtraTimeAndPenaltiesWithTheAimAndPowerBars() throws Exception {
		kickOff();
		Match m = App.competition.currentMatch;
		// as playMatch sets it for a knockout fixture
		MatchScreen.timedMatch = true;
		int[] seen = {-1, -1, 0, 0};
		fast(() -> {
			// Keeps the score level until penalties (period 5), so the match goes the whole way.
			if (MatchScreen.period < 5 && MatchScreen.homeGoals != MatchScreen.awayGoals)
				MatchScreen.awayGoals = MatchScreen.homeGoals;
			if (MatchScreen.period == 3 && seen[0] < 0)
				seen[0] = MatchScreen.minute;
			if (MatchScreen.period == 4 && seen[1] < 0)
				seen[1] = MatchScreen.minute;
			// seen[2] lets the user take his penalty by keys once; the later ones go by play's
			// fire.
			if (MatchScreen.mainState == 8 && MatchScreen.subState == 3 && MatchScreen.setPieceTaker == MatchScreen.controlled && seen[2] == 0) {
				// at the usual pace: the direction bar swings until fire, then the power bar until fire again
				Engine.instance.frameTime = 62;
				int x = MatchScreen.aimX;
				Host.waitFor("the direction bar moving", () -> MatchScreen.aimX != x);
				Host.key(FIRE);
				assertEquals(1, MatchScreen.shotStep);
				int aim = MatchScreen.aimX, power = MatchScreen.aimPower;
				Host.waitFor("the power bar moving", () -> MatchScreen.aimPower != power);
				assertEquals(aim, MatchScreen.aimX);
				Host.key(FIRE);
				assertEquals(2, MatchScreen.shotStep);
				seen[2] = 1;
				Engine.instance.frameTime = 1;
			}
			if (MatchScreen.mainState == 8 && MatchScreen.subState == 3 && MatchScreen.setPieceTaker != MatchScreen.controlled && seen[3] == 0) {
				// the computer's penalty: the user's two presses neither aim nor take it
				Engine.instance.frameTime = 62;
				Host.key(FIRE);
				Host.key(FIRE);
				assertEquals(0, MatchScreen.shotStep);
				seen[3] = 1;
				Engine.instance.frameTime = 1;
			}
			return false;
		});
		// extra time restarts the clock at 0 and turns round at 15; then penalties decide
		assertEquals(0, seen[0]);
		assertEquals(15, seen[1]);
		assertEquals(1, seen[2]);
		assertEquals(1, seen[3]);
		assertTrue(MatchScreen.period >= 5);
		assertNotEquals(MatchScreen.homePenalties, MatchScreen.awayPenalties);
		assertEquals(m.scores[0], m.scores[1]);
		assertEquals(1, m.scores[3]);
	}

	@Test
	public void test8ASpriteFrameWithoutAnImageDrawsNothing() throws Exception {
		// /ref.spr (test data): frame 0 of zero size, so without an image; frame 1 a part of frame 0
		Sprite sprite = new Sprite().loadSprite("/ref.spr", null, -1, -1);
		sprite.drawFrame(Image.createImage(8, 8).getGraphics(), 0, 4, 4, 0);
		// frame 1 alone: the frame it refers to is left out
		sprite = new Sprite().loadSprite("/ref.spr", null, 1, 1);
		assertEquals(1, sprite.frames.length);
		assertEquals(1, sprite.frames[0].id);
	}

	/** From the play page: Next match, its card, fire; waits for the kick-off. */
	private static void kickOff() throws Exception {
		Host.shown("the play page", () -> Host.section() == App.menu && App.menu.currentSection == 5 && App.menu.state == 1);
		Host.key(FIRE);
		Host.waitFor("the match card", () -> App.menu.state == 3);
		Host.key(FIRE);
		Host.shown("the kick-off", () -> Host.section() == App.game && MatchScreen.players != null && MatchScreen.mainState == 2);
	}

	/** Lets the match run until the condition holds, the user taking his kick-offs and restarts with fire. */
	private static void play(String what, Host.Condition until, int seconds) throws Exception {
		// Seconds are multiplied as long, so the millisecond count cannot overflow an int.
		long end = System.currentTimeMillis() + seconds * 1000L, next = 0;
		int code = Engine.instance.keyMap[FIRE];
		while (!holds(until)) {
			long now = System.currentTimeMillis();
			if (now > end)
				throw new AssertionError("timed out waiting for " + what);
			// Fires only in a set piece held by the user's player, and at most every 300 ms.
			if (now > next && MatchScreen.mainState != 1 && MatchScreen.subState == 3 && MatchScreen.setPieceTaker == MatchScreen.controlled) {
				Engine.instance.keyPressed(code);
				// Held 80 ms, longer than a 62 ms frame, so a frame sees the press.
				Thread.sleep(80);
				Engine.instance.keyReleased(code);
				next = now + 300;
			}
			Thread.sleep(2);
		}
	}

	/** Plays the match to its end and the menu with the engine's frames shortened, checking each poll. */
	private static void fast(Host.Condition check) throws Exception {
		// 1 ms frames run the match many times faster than the 62 ms restored after.
		Engine.instance.frameTime = 1;
		try {
			// Also ends when the menu is back, so the check never has to hold.
			play("the end of the match", () -> check.holds() || Host.section() == App.menu, 60);
		} finally {
			Engine.instance.frameTime = 62;
		}
	}

	private static boolean holds(Host.Condition condition) throws Exception {
		try {
			return condition.holds();
		} catch (NullPointerException e) {
			// the players released as the match ends
			return false;
		}
	}

	/** Puts the ball loose at (x, y) on the ground, rolling at (vx, vy), last touched by a player of the side. */
	private static void loose(int x, int y, int vx, int vy, int side) throws Exception {
		Engine.instance.paused = true;
		Thread.sleep(200);
		MatchScreen.ballHolder = null;
		// A variant 1 player of the side becomes the last holder.
		MatchScreen.lastHolder = SoccerPlayer.findOpenPlayer(side, 1, null, false);
		MatchScreen.ball.position.set(x, y, 0);
		MatchScreen.ball.velocity.set(vx, vy, 0);
		Engine.instance.paused = false;
	}

	/** The sums of the players' x and y. */
	private static int[] positions() {
		int[] sum = new int[2];
		for (int i = 0; i < MatchScreen.players.length; i++) {
			sum[0] += MatchScreen.players[i].position.x;
			sum[1] += MatchScreen.players[i].position.y;
		}
		return sum;
	}
}
