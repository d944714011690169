package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.App;
import app.Host;

/**
 * The competition's screens as a user reaches them from the menu: the team grid, the next-match card,
 * the group tables and fixtures, the trophy view and the venue browser. Each test starts and ends on
 * the menu's page 1 (items 6 play, 7 new cup, 8 teams, 9 groups, 10 venues).
 */
public class ScreensTest {

	@BeforeClass
	public static void pickEnglish() throws Exception {
		Host.start();
		choose(0);
		Host.waitFor("page 1", () -> App.menu.currentSection == 1);
	}

	@Test
	public void theTeamGridWrapsPicksTheUsersTeamShowsASecondBesideItAndTakesItWhenConfirmed() throws Exception {
		choose(8);
		// Sections 1, 2 and 3 are the table, the team grid and the venues, as these tests use
		// them.
		OptionSection grid = (OptionSection) App.sections.elementAt(2);
		ready(grid);
		// left and up from the first cell wrap to the last one, team 31
		Host.key(10);
		Host.key(8);
		assertEquals(7, grid.selectedCol);
		assertEquals(3, grid.selectedRow);
		assertEquals(kit(31, 0), pixel(grid.leftUniformImage));
		Host.key(12);
		assertEquals(31, App.competition.team);
		// right wraps to column 0: team 3 beside the user's, in the kit it wears against him
		Host.key(11);
		assertEquals(0, grid.selectedCol);
		assertEquals(kit(31, 0), pixel(grid.leftUniformImage));
		// The second team wears the kit frameIndexFor gives it against the user's team.
		assertEquals(kit(3, App.competition.frameIndexFor(3)), pixel(grid.rightUniformImage));
		// confirmed in turn, it takes the left side too, and the arrows are laid out for it
		Host.key(12);
		assertEquals(kit(App.competition.team, 0), pixel(grid.leftUniformImage));
		assertArrayEquals(grid.triangleCoords[1], grid.triangleCoords[0]);
		draw(grid);
		// 14 goes back to page 1.
		Host.key(14);
		page(1);
	}

	@Test
	public void aNewCupOpensOnTheNextMatchCardAndFirePlaysIt() throws Exception {
		choose(7);
		choose(14);
		page(5);
		assertTrue(App.competition.inProgress);
		choose(23);
		Host.waitFor("the card", () -> App.menu.state == 3);
		Match m = App.competition.currentMatch;
		int team = App.competition.team;
		assertTrue(m.altHomeTeam == team || m.altAwayTeam == team);
		assertEquals(1, m.division);
		String[] lines = App.menu.menuLines;
		// The group letter is 'A' + (team >> 2), so team 9 shows 'C'.
		assertEquals(m.day + "/" + m.month + "/2010  -  " + lines[38] + " 1  " + lines[39] + " " + (char) ('A' + (team >> 2)), App.menu.resultText);
		assertEquals(venue(m.venue), pixel(App.menu.podiumImage));
		draw(App.menu);
		Host.key(12);
		Host.waitFor("the match", () -> Host.section() == App.game);
		assertSame(Competition.formations.elementAt(m.altHomeTeam), App.game.local);
		whistle(1, 0, 0, 0);
		page(5);
		choose(25);
		// play goes on with the cup in progress
		choose(6);
		page(6);
		choose(29);
		page(1);
	}

	@Test
	public void theTablesAndTheCardFollowTheMatchesUntilTheUserIsOut() throws Exception {
		choose(7);
		choose(15);
		page(5);
		int team = App.competition.team;
		for (int matchday = 1; matchday <= 5; matchday++) {
			choose(23);
			Host.waitFor("the card", () -> App.menu.state == 3);
			Match m = App.competition.currentMatch;
			assertTrue(m.altHomeTeam == team || m.altAwayTeam == team);
			String heading = App.menu.resultText;
			if (matchday > 3)
				assertEquals(m.day + "/" + m.month + "/2010  - " + App.menu.menuLines[30 + matchday], heading);
			Host.key(12);
			Host.waitFor("the match", () -> Host.section() == App.game);
			// the groups won, the round of 16 drawn and won on penalties, the quarter-final lost
			if (matchday == 5) {
				whistle(0, 1, 0, 0);
				break;
			}
			// 2-0 in the three group matches and 1-1 on matchday 4. The 5-4 penalties go with
			// every match, but only the 1-1 is drawn.
			whistle(matchday < 4 ? 2 : 1, matchday < 4 ? 0 : 1, 5, 4);
			page(5);
			// The table is opened after matchdays 1 and 4 only.
			if (matchday != 1 && matchday != 4)
				continue;
			choose(24);
			Host.waitFor("the table", () -> Host.section() instanceof GroupTable);
			GroupTable table = (GroupTable) Host.section();
			ready(table);
			Vector rows = table.rows;
			assertTrue(rows.contains(m));
			draw(table);
			for (int i = rows.size() - 1; i >= 0; i--) {
				Match other = (Match) rows.elementAt(i);
				// Every match of the user's division or an earlier one is played, and every later
				// one is not.
				assertEquals(other.division <= m.division, other.scores[3] == 1);
			}
			if (matchday == 4) {
				assertEquals(Competition.matchesFor(2, -1, -1), rows);
				// 1-1: the star stands beside the user's side, which went through
				String prefix = m.altHomeTeam == team ? "1" : "1  - ";
				// The star's x is the middle of columns 8 and 9, past the score's text, plus one
				// pixel. a + b >> 1 is (a + b) / 2, as + binds tighter.
				int x = (table.columns[8] + table.columns[9] >> 1) + advance(table.smallFont, prefix) + 1;
				// A match takes two rows of rowHeight each; y is the middle of its first row.
				int y = rows.indexOf(m) * 2 * table.rowHeight + (table.rowHeight >> 1);
				// The pixel must differ from the plain colour that an even or odd row gets.
				assertNotEquals(rows.indexOf(m) % 2 == 0 ? 15987699 : 15132390, pixel(table.rowsImage, x, y));
			}
			Host.key(14);
			page(5);
		}
		ready(App.menu);
		assertEquals(4, App.menu.state);
		assertFalse(App.competition.inProgress);
		assertEquals(pixel(Engine.loadImage("/lost")), pixel(App.menu.medalImage));
		draw(App.menu);
		Host.key(12);
		page(1);
	}

	@Test
	public void theScheduleTableBrowsesTheGroupsAndScrolls() throws Exception {
		choose(9);
		GroupTable table = (GroupTable) App.sections.elementAt(1);
		ready(table);
		assertGroup(table, 0);
		draw(table);
		Host.key(10);
		assertGroup(table, 7);
		Host.key(11);
		assertGroup(table, 0);
		// Negative when the table is taller than the screen.
		assertTrue(table.minScrollY < 0);
		// 1.5 s of down (9) reaches the end and stops at minScrollY.
		Host.hold(9, 1500);
		assertEquals(table.minScrollY, table.scrollY);
		Host.hold(8, 1500);
		assertEquals(0, table.scrollY);
		Host.key(14);
		page(1);
	}

	@Test
	public void theVenueBrowserWrapsThroughTheVenuesCards() throws Exception {
		choose(10);
		Labels venues = (Labels) App.sections.elementAt(3);
		ready(venues);
		assertEquals(venue(0), pixel(venues.preview));
		Host.key(10);
		// Left from venue 0 wraps to 7, the last.
		assertEquals(7, venues.selected);
		assertEquals(venue(7), pixel(venues.preview));
		Host.key(11);
		Host.key(11);
		assertEquals(venue(1), pixel(venues.preview));
		draw(venues);
		Host.key(14);
		page(1);
	}

	/** The group's six matches from game.dat, with the saved schedule's results: none played. */
	private static void assertGroup(GroupTable table, int group) {
		assertEquals(group, table.group);
		assertEquals(6, table.rows.size());
		for (int i = 0; i < 6; i++) {
			Match m = (Match) table.rows.elementAt(i);
			assertEquals(group, m.group);
			// -1 means not played in the saved schedule.
			assertEquals(-1, m.altScores[3]);
		}
	}

	/** Draws the screen as the engine does, off screen: it throws where a frame would break. */
	private static void draw(Screen screen) {
		screen.draw(Image.createImage(Engine.instance.getWidth(), Engine.instance.getHeight()).getGraphics());
	}

	/** Moves the menu's cursor to the item and fires it. */
	private static void choose(int item) throws Exception {
		MenuScreen menu = App.menu;
		ready(menu);
		// itemBounds[s][0] is the item under the cursor; [1] and [2] are the first and last items
		// of section s.
		Host.waitFor("the menu list", () -> menu.state == 1 && menu.itemBounds[menu.currentSection][1] <= item
				&& item <= menu.itemBounds[menu.currentSection][2]);
		while (menu.itemBounds[menu.currentSection][0] != item)
			Host.key(9);
		Host.key(12);
	}

	private static void page(int section) throws Exception {
		Host.shown("page " + section, () -> Host.section() == App.menu && App.menu.state == 1 && App.menu.currentSection == section);
	}

	/** Waits until the screen is current and takes keys. */
	private static void ready(GameScreen screen) throws Exception {
		Host.shown("the screen", () -> Host.section() == screen);
	}

	/** The final whistle of the user's match with his goals and penalties. */
	private static void whistle(int goals, int against, int penalties, int missed) {
		boolean home = App.competition.currentMatch.altHomeTeam == App.competition.team;
		MatchScreen.homeGoals = (byte) (home ? goals : against);
		MatchScreen.awayGoals = (byte) (home ? against : goals);
		MatchScreen.homePenalties = (byte) (home ? penalties : missed);
		MatchScreen.awayPenalties = (byte) (home ? missed : penalties);
		App.competition.endMatch();
	}

	private static int advance(BitmapFont font, String text) {
		int width = 0;
		for (int i = 0; i < text.length(); i++)
			width += font.charWidth(text.charAt(i));
		return width;
	}

	private static int kit(int team, int frame) {
		byte[] palette = ((Formation) Competition.formations.elementAt(team)).kits[frame];
		// Bytes 3 to 5 of the kit's palette are packed as 0xRRGGBB, the form getRGB reports a
		// pixel in.
		return (palette[3] & 0xff) << 16 | (palette[4] & 0xff) << 8 | palette[5] & 0xff;
	}

	/** The colour of the venue's picture, which a venue card shows left of its middle. */
	private static int venue(int index) {
		return pixel(Engine.loadImage("/s" + index));
	}

	private static int pixel(Image image) {
		if (image.getWidth() > 100)
			return pixel(image, image.getWidth() * 4 / 100 + 1, image.getHeight() >> 1);
		return pixel(image, image.getWidth() >> 1, image.getHeight() >> 1);
	}

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
