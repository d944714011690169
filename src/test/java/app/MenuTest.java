package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Competition;
import unnamed.Engine;
import unnamed.Formation;
import unnamed.MatchScreen;
import unnamed.MenuScreen;
import unnamed.Screen;

/**
 * The menus as a new user goes through them from the start, by keys: the language page, the pages, the options,
 * the text pages, returning to the main page again and again, the menu staged again while shown, and quitting. The
 * methods run in name order, each from where the one before left the menu; quitting ends the MIDlet, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	/**
	 * Button slots: indexes into Engine.keyMap, not key codes.
	 */
	private static final int UP = 8, DOWN = 9, LEFT = 10, RIGHT = 11, FIRE = 12, BACK = 14;
	private static MenuScreen menu;

	@BeforeClass
	public static void startMidlet() throws Exception {
		Host.start();
		menu = App.menu;
		page(0);
	}

	@Test
	public void a_theChosenLanguageGivesTheMenuSoftKeysAndTeamNames() throws Exception {
		// no back command on the language page, and the languages have no options: nothing happens
		Host.key(BACK);
		Host.key(RIGHT);
		Host.key(LEFT);
		assertEquals(0, menu.currentSection);
		// The selected item stays the page's first.
		assertEquals(0, menu.itemBounds[0][0]);
		assertEquals(1, menu.state);
		assertEquals(-1, App.lang);

		// The third language, index 2, is the one whose labels are checked below.
		Host.key(DOWN);
		Host.key(DOWN);
		Host.key(FIRE);
		page(1);
		assertEquals(2, App.lang);
		assertEquals("Spielen", menu.wrappedLabels[0][0]);
		assertEquals("Beenden", menu.wrappedLabels[7][0]);
		assertEquals("OK", Screen.commandLabels[menu.leftCommand]);
		assertEquals("Beenden", Screen.commandLabels[menu.rightCommand]);
		assertEquals("Nord-Belvar", ((Formation) Competition.formations.elementAt(1)).label);
	}

	@Test
	public void b_thePagesWrapAroundSelectAndGoBack() throws Exception {
		short[] page = menu.itemBounds[1];
		// the main page is longer than the screen: its last item scrolls it up
		assertTrue(menu.scrollStep < 0);
		short top = menu.scrollY;
		Host.key(UP);
		// page[0] is the selected item, page[1] the first, page[2] the last; up from the first
		// wraps to the last.
		assertEquals(page[2], page[0]);
		Host.waitFor("the page to scroll", () -> menu.scrollY < top);
		Host.key(DOWN);
		assertEquals(page[1], page[0]);
		// no options on "Play": left and right change nothing
		Host.key(RIGHT);
		Host.key(LEFT);
		assertEquals(page[1], page[0]);
		assertEquals(0, menu.optionIndex[page[0]]);
		assertEquals(1, menu.currentSection);
		// the bars slide in: the selected one to 95% of the width, the others to 88%
		Host.waitFor("the bars", () -> menu.animPositions[page[1] + 1][4] == menu.areaWidth * 88 / 100);
		assertArrayEquals(new short[] {menu.highlightWidth, menu.highlightWidth, menu.highlightWidth, menu.highlightWidth, menu.highlightWidth}, menu.animPositions[page[1]]);
		assertEquals(menu.areaWidth * 95 / 100, menu.highlightWidth);

		// Info: the bars close, then its page opens; the right soft key runs its last item, Back
		for (int i = 0; i < 6; i++)
			Host.key(DOWN);
		Host.key(FIRE);
		assertEquals(0, menu.animPositions[page[0]][1]);
		page(4);
		Host.key(BACK);
		page(1);
		assertEquals(page[1] + 6, page[0]);
	}

	@Test
	public void c_optionsCycleAndApplyTheMatchTimeAndTheSound() throws Exception {
		// the menu music plays from the start
		assertTrue(App.musicPresent);
		assertNotNull(App.music);
		// Back from Info left Info selected, so up reaches Options.
		Host.key(UP);
		Host.key(FIRE);
		page(3);
		int time = menu.itemBounds[3][1];
		Host.key(RIGHT);
		assertEquals(10, MatchScreen.matchMinutes);
		assertEquals("Spielzeit< 10 Min. >", menu.wrappedLabels[0][0]);
		Host.key(LEFT);
		// Two lefts from 1 wrap round to 2.
		Host.key(LEFT);
		assertEquals(2, menu.optionIndex[time]);
		assertEquals(15, MatchScreen.matchMinutes);
		// Fire also steps the option, from 15 round to 5.
		Host.key(FIRE);
		assertEquals(5, MatchScreen.matchMinutes);
		assertEquals(3, menu.currentSection);

		Host.key(DOWN);
		Host.key(RIGHT);
		assertFalse(App.bSound);
		assertNull(App.music);
		Host.key(LEFT);
		assertTrue(App.bSound);
		assertTrue(App.musicPresent);
		assertNotNull(App.music);
		Host.key(BACK);
		page(1);
	}

	@Test
	public void d_aTextPageScrollsAndGoesBackToItsPage() throws Exception {
		// Back from Options left Options selected, so down reaches Info.
		Host.key(DOWN);
		Host.key(FIRE);
		page(4);
		// the right soft key left "Back" selected here: down wraps to the first item
		Host.key(DOWN);
		Host.key(FIRE);
		Host.waitFor("the help", () -> menu.state == 2);
		// The help is wrapped with the menu's own font and text width.
		assertEquals(App.loadLines("/help_de.txt", menu.font, menu.textWidth)[0], menu.textLines[0]);
		assertTrue(menu.minScroll < 0);
		press(DOWN, () -> menu.textOffset == menu.minScroll);
		press(UP, () -> menu.textOffset == 0);
		Host.key(BACK);
		page(4);
		assertEquals(4, menu.currentSection);
		Host.key(BACK);
		page(1);
	}

	@Test
	public void d_returningToTheMainPageAgainAndAgainKeepsTheMenuWorking() throws Exception {
		// Play opens the cup's page, whose right soft key runs "Main menu": 16 rounds fill the 32-entry history
		Host.key(DOWN);
		Host.key(DOWN);
		for (int i = 0; i < 16; i++) {
			Host.key(FIRE);
			page(i == 0 ? 5 : 6);
			Host.key(BACK);
			page(1);
		}
	}

	@Test
	public void d_theMenuStagedAgainWhileShownGoesOnTakingKeys() throws Exception {
		// as an item leading to the menu's own section: nothing to swap
		Engine.instance.setScreen(menu);
		short[] page = menu.itemBounds[1];
		int item = page[0];
		Host.key(DOWN);
		assertEquals(item + 1, page[0]);
	}

	@Test
	public void e_quitSavesTheCompetitionAndEndsTheMidlet() throws Exception {
		// one-byte records (Headless keeps its stores in memory), which quitting overwrites
		Engine.saveRecords("SR2010", new byte[][] {{0}, {0}});
		App.competition.start(Competition.standardMode);
		// Column 5, row 1: team 21.
		App.competition.selectUniform(5, 1);
		Thread engine = Engine.instance.thread;
		// the right soft key, "Beenden", runs the main menu's last item: Quit
		Host.key(BACK);
		engine.join(20000);
		assertFalse(engine.isAlive());
		assertNull(Engine.instance);
		byte[][] saved = Engine.loadRecords("SR2010");
		// Eight bytes a match plus five bytes of competition state; the team is byte 2.
		assertEquals(Competition.matches.length * 8 + 5, saved[1].length);
		assertEquals(App.competition.team, saved[1][2]);
	}

	/** Waits until the menu shows the page's list and takes keys. */
	private static void page(int page) throws Exception {
		Host.shown("page " + page, () -> Host.section() == menu && menu.currentSection == page && menu.state == 1);
	}

	/** Holds a key down until the condition holds. */
	private static void press(int slot, Host.Condition until) throws Exception {
		int code = Engine.instance.keyMap[slot];
		Engine.instance.keyPressed(code);
		try {
			Host.waitFor("the key's effect", until);
		} finally {
			Engine.instance.keyReleased(code);
		}
	}
}
