/*
 * Checks the shared competition that the host's MIDlet start builds, by resetting it with start,
 * then playing it through nextMatch, playMatch and endMatch, or by writing results straight into
 * the schedule. The whistle and result helpers stand in for a played match by setting the match
 * screen's goals or a fixture's scores. Every test works on the one static competition and the
 * static schedule. So each test that plays calls start first, and the filter test only reads
 * fixtures.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.App;
import app.Host;

/**
 * The competition as the MIDlet joins it: the teams and schedule that App.load reads from game.dat,
 * driven as the menu (start, nextMatch, playMatch) and the final whistle (endMatch) drive it.
 */
public class CompetitionTest {

	private static Competition competition;

	@BeforeClass
	public static void startMidlet() throws Exception {
		Host.start();
		competition = App.competition;
	}

	@Test
	public void aGroupTableIsOrderedByPointsThenGoalDifferenceThenGoalsFor() {
		competition.start(Competition.standardMode);
		// group B: teams 4 (a), 5 (b), 6 (c), 7 (d)
		result(4, 5, 1, 0);
		result(6, 7, 2, 2);
		result(4, 6, 3, 0);
		result(7, 5, 0, 0);
		result(7, 4, 0, 1);
		result(5, 6, 1, 1);
		// Each row is team, won, drawn, lost, goals for, goals against, points, with three points
		// for a win and one for a draw. Team 4 beat 5 1-0, 6 3-0 and 7 1-0, which gives 3 wins, 5
		// for, 0 against and 9 points.
		byte[][] table = competition.standings(1, -1, 1, true);
		// d and b: 2 points and -1 each, d scored more; c, 2 points and the most goals, has -3
		assertArrayEquals(new byte[] {4, 3, 0, 0, 5, 0, 9}, table[0]);
		assertArrayEquals(new byte[] {7, 0, 2, 1, 2, 3, 2}, table[1]);
		assertArrayEquals(new byte[] {5, 0, 2, 1, 1, 2, 2}, table[2]);
		assertArrayEquals(new byte[] {6, 0, 2, 1, 3, 6, 2}, table[3]);
		// up to matchday 1 only; the schedule's own results (none played) leave the teams in order
		assertEquals(6, competition.standings(1, 1, 1, true)[1][0]);
		assertEquals(5, competition.standings(1, 1, 1, true)[3][0]);
		// With false the table reads the schedule's own results instead of the ones set above, so
		// all four teams have zero points.
		assertEquals(7, competition.standings(1, -1, 1, false)[3][0]);
		assertEquals(0, competition.standings(1, -1, 1, false)[0][6]);
	}

	@Test
	public void theFixtureFiltersSelectByRoundMatchdayAndGroup() {
		// A value of -1 in any filter slot matches every fixture.
		assertEquals(Competition.matches.length, Competition.matchesFor(-1, -1, -1).size());
		Vector group = Competition.matchesFor(1, -1, 5);
		assertEquals(6, group.size());
		for (int i = 0; i < 6; i++) {
			Match m = (Match) group.elementAt(i);
			assertEquals(5, m.group);
			// Teams sit four to a group, so shifting a team index right by two gives its group:
			// teams 20 to 23 give group 5.
			assertEquals(5, m.homeTeams[1] >> 2);
			assertEquals(5, m.awayTeams[1] >> 2);
		}
		Vector matchday = Competition.matchesFor(1, 2, -1);
		assertEquals(16, matchday.size());
		for (int i = 0; i < 16; i++)
			assertEquals(2, ((Match) matchday.elementAt(i)).division);
		Vector round = Competition.matchesFor(2, 1, -1);
		assertEquals(8, round.size());
		// The 48 group fixtures (8 groups of 6) come first, so the second round's eight matches
		// are numbers 49 to 56.
		assertEquals(49, ((Match) round.elementAt(0)).matchNumber);
		assertEquals(56, ((Match) round.elementAt(7)).matchNumber);
		assertSame(Competition.getMatch(64), Competition.matchesFor(6, -1, -1).elementAt(0));
	}

	@Test
	public void aCupRunFromTheGroupsToTheFinalEndsWithTheCup() throws Exception {
		competition.start(Competition.standardMode);
		competition.selectUniform(2, 1);
		assertEquals(9, competition.team);
		// The stages are indexed by round: 1 is the groups, 2 and 3 the last 16 and
		// quarter-finals, 4 the semi-final, 5 third place and 6 the final.
		int[] stages = {0, 1, 2, 2, 3, 4, 4};
		int played = 0;
		for (Match m = competition.nextMatch(); m != null; m = competition.nextMatch(), played++) {
			assertTrue(m.altHomeTeam == 9 || m.altAwayTeam == 9);
			assertTrue(m.altHomeTeam >= 0 && m.altAwayTeam >= 0);
			assertEquals(m.round, competition.round);
			assertEquals(stages[m.round], competition.stage);
			// The -1 lets the wait below pass only once the match screen has reset the score to 0
			// for this match.
			MatchScreen.homeGoals = -1;
			competition.playMatch();
			int side = Competition.userTeam;
			assertEquals(m.altHomeTeam == 9 ? 0 : 1, side);
			assertSame(formation(m.altHomeTeam), App.game.local);
			assertSame(formation(m.altAwayTeam), App.game.visitor);
			assertEquals(formation(m.altAwayTeam).label.substring(0, 3).toUpperCase(), MatchScreen.awayName);
			assertSame(formation(9).kits[0], side == 0 ? Competition.homeColor : Competition.awayColor);
			short[] lineup = side == 0 ? MatchScreen.homeLineup : MatchScreen.awayLineup;
			assertSame(Competition.seasons.elementAt(competition.seasonIndex), lineup);
			assertEquals(8, lineup[0]);
			// preset 0's first outfield player: column -6, row 2, a defender
			assertArrayEquals(new short[] {4, -192, 224, 2}, new short[] {lineup[4], lineup[5], lineup[6], lineup[7]});
			assertEquals(m.round > 1, MatchScreen.timedMatch);
			assertFalse(MatchScreen.aiOnly);
			Host.waitFor("the match", () -> Host.section() == App.game && MatchScreen.homeGoals == 0);
			if (played == 0) {
				// the editor's preset 1 (4-3-3) moves slot 8 from column 2 to 4, in the match and after it
				byte[][] values = new byte[11][2];
				for (int k = 1; k < 11; k++) {
					// Minus binds tighter than shift, so k - 1 << 1 is (k - 1) * 2. Each outfield
					// slot's two values are read as a pair.
					values[k][0] = Competition.presetValues[1][k - 1 << 1];
					values[k][1] = Competition.presetValues[1][(k - 1 << 1) + 1];
				}
				// Side + 1 is the player type, which is 1 for the home side and 2 for the away
				// side.
				Competition.advance(values, side + 1, lineup);
				assertEquals(128 << 8, SoccerPlayer.findByTypeAndGroup(side + 1, 8).homeX);
				// Only the magnitude is compared, so the check holds whichever sign the side's y
				// takes. Column 4 times 32 is 128, and shifted by 8 that gives 32768.
				assertEquals(128 << 8, Math.abs(SoccerPlayer.findByTypeAndGroup(side + 1, 8).homeY));
			}
			assertArrayEquals(new short[] {2, 128, 128, 8}, new short[] {lineup[28], lineup[29], lineup[30], lineup[31]});
			// the round of 16 is drawn and won on penalties
			if (m.round == 2)
				whistle(m, 1, 1, 5, 4);
			else
				whistle(m, 2, 0, 0, 0);
			Host.waitFor("the menu", () -> Host.section() == App.menu);
			// In a knockout round, scores[2] holds the winner, so a win on penalties still records
			// team 9.
			if (m.round > 1)
				assertEquals(9, m.scores[2]);
			Vector rest = Competition.matchesFor(m.round, m.division, -1);
			// Once endMatch runs, every fixture of the same round and matchday is marked played,
			// not just the user's.
			for (int i = rest.size() - 1; i >= 0; i--)
				assertEquals(1, ((Match) rest.elementAt(i)).scores[3]);
		}
		// Team 9 plays seven matches in all: three group matches, the last 16, the quarter-final,
		// the semi-final and the final. It never plays round 5.
		assertEquals(7, played);
		assertEquals(9, Competition.getMatch(64).scores[2]);
		assertOver();
		assertEquals(pixel(Engine.loadImage("/copa")), pixel(App.menu.medalImage));
	}

	@Test
	public void theTrophyViewFollowsWhereTheUserGoesOut() throws Exception {
		// the final lost: silver
		run(6);
		assertEquals(pixel(new Sprite().load("/medal.bin", "/m2.pal")), pixel(App.menu.medalImage));
		// the semi-final lost and third place won: bronze, with the final played after it
		run(4);
		assertEquals(pixel(new Sprite().load("/medal.bin", "/m3.pal")), pixel(App.menu.medalImage));
		// In match 63, the third-place match, scores[2] is 0, which means team 0 took it.
		assertEquals(0, Competition.getMatch(63).scores[2]);
		// every group match lost: out, the lost view
		run(1);
		// Losing all three group matches leaves team 0 last in group A.
		assertEquals(0, competition.standings(1, -1, 0, true)[3][0]);
		assertEquals(pixel(Engine.loadImage("/lost")), pixel(App.menu.medalImage));
	}

	@Test
	public void theCompetitionGoesThroughSaveRmsAndLoadRms() throws Exception {
		competition.start(Competition.alternateMode);
		competition.selectUniform(3, 2);
		whistle(competition.nextMatch(), 3, 1, 0, 0);
		Match next = competition.nextMatch();
		// The state and every fixture's result are captured before the save, so they can be
		// compared after the load.
		byte[] state = {competition.stage, competition.round, competition.team, competition.group, competition.phase};
		byte[][] results = new byte[Competition.matches.length][];
		for (int i = 0; i < results.length; i++) {
			Match m = Competition.matches[i];
			results[i] = new byte[] {m.altHomeTeam, m.altAwayTeam, m.scores[0], m.scores[1], m.scores[2], m.scores[3]};
		}
		App.saveRMS();
		// Starting another mode and team with a different result changes the state, so only
		// loadRMS can bring back the captured values.
		competition.start(Competition.standardMode);
		competition.selectUniform(0, 0);
		competition.nextMatch();
		whistle(competition.currentMatch, 0, 2, 0, 0);
		App.loadRMS();
		assertTrue(competition.restored);
		assertArrayEquals(state, new byte[] {competition.stage, competition.round, competition.team, competition.group, competition.phase});
		for (int i = 0; i < results.length; i++) {
			Match m = Competition.matches[i];
			assertArrayEquals(results[i], new byte[] {m.altHomeTeam, m.altAwayTeam, m.scores[0], m.scores[1], m.scores[2], m.scores[3]});
		}
		assertSame(next, competition.nextMatch());
		// the restored mode: the computer plays the user's side
		competition.playMatch();
		assertTrue(MatchScreen.aiOnly);
		Host.waitFor("the match", () -> Host.section() == App.game);
		competition.showMenu();
		Host.waitFor("the menu", () -> Host.section() == App.menu);
	}

	/** Plays team 0's competition, winning each match until round loss (third place is won). */
	private static void run(int loss) throws Exception {
		competition.start(Competition.standardMode);
		competition.selectUniform(0, 0);
		for (Match m = competition.nextMatch(); m != null; m = competition.nextMatch())
			if (m.round >= loss && m.round != 5)
				whistle(m, 0, 1, 0, 0);
			else
				whistle(m, 1, 0, 0, 0);
		assertOver();
	}

	private static void assertOver() {
		assertFalse(competition.inProgress);
		assertEquals(0, competition.stage);
		assertNull(competition.nextMatch());
		for (int i = Competition.matches.length - 1; i >= 0; i--)
			assertEquals(1, Competition.matches[i].scores[3]);
		// State 4 is the menu's trophy view, which the competition's end leads to.
		assertEquals(4, App.menu.state);
	}

	/** The final whistle of the user's match with his goals and penalties. */
	private static void whistle(Match m, int goals, int against, int penalties, int missed) {
		// Goals and penalties are given from the user's side, so the home and away values are
		// swapped when the user plays away.
		boolean home = m.altHomeTeam == competition.team;
		MatchScreen.homeGoals = (byte) (home ? goals : against);
		MatchScreen.awayGoals = (byte) (home ? against : goals);
		MatchScreen.homePenalties = (byte) (home ? penalties : missed);
		MatchScreen.awayPenalties = (byte) (home ? missed : penalties);
		competition.endMatch();
	}

	/** The competition result of the group B match between two of its teams. */
	private static void result(int home, int away, int homeGoals, int awayGoals) {
		Vector group = Competition.matchesFor(1, -1, 1);
		for (int i = group.size() - 1; i >= 0; i--) {
			Match m = (Match) group.elementAt(i);
			// Only the group B fixture with this home and away pair gets the score, and scores[3]
			// = 1 marks it played.
			if (m.homeTeams[1] == home && m.awayTeams[1] == away) {
				m.scores[0] = (byte) homeGoals;
				m.scores[1] = (byte) awayGoals;
				m.scores[3] = 1;
			}
		}
	}

	private static Formation formation(int team) {
		return (Formation) Competition.formations.elementAt(team);
	}

	private static int pixel(Image image) {
		int[] rgb = new int[1];
		// Only the middle pixel is sampled, with alpha masked off, so two images compare by one
		// colour.
		image.getRGB(rgb, 0, 1, image.getWidth() >> 1, image.getHeight() >> 1, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
