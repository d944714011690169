package unnamed;

import app.App;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The teams and the fixed schedule that App.load reads from game.dat, the group tables, and the
 * user's run through the groups, the knockout rounds, third place and final. A match's scores are
 * home goals, away goals, the team that went through (knockout matches) and 1 once it is played.
 */
public final class Competition {

	// start's modes, kept in phase: the user plays his team's matches, or the computer plays them
	public static final byte standardMode = 0;
	public static final byte alternateMode = 1;

	/**
	 * Indexed by team number; shortName reads the first three bytes of an entry, so each name
	 * needs at least three.
	 */
	public static byte[][] teamNames;
	// the teams, 4 a group and group by group
	public static Vector formations = new Vector();
	public static Match[] matches;

	public static final int flagWidth = 16;
	public static final int flagHeight = 10;
	/**
	 * A table row is exactly one flag high.
	 */
	public static final int rowHeight = flagHeight;

	// 0 when the user plays the home side, 1 the away side
	public static int userTeam;
	public static byte[] homeColor;
	public static byte[] awayColor;

	// Preset formations in the editor's units: column (-7..7) and row (1..9) of slots 2..11.
	public static final byte[][] presetValues = {
		{-6, 2, -2, 2, 2, 2, 6, 2, -6, 5, -2, 5, 2, 5, 6, 5, -2, 8, 2, 8},	// 4-4-2
		{-6, 2, -2, 2, 2, 2, 6, 2, -4, 5, 0, 5, 4, 5, -5, 8, 0, 8, 5, 8},	// 4-3-3
		{-4, 2, 0, 2, 4, 2, -6, 5, -3, 5, 0, 4, 3, 5, 6, 5, -2, 8, 2, 8},	// 3-5-2
		{-6, 3, -3, 2, 0, 2, 3, 2, 6, 3, -4, 5, 0, 5, 4, 5, -2, 8, 2, 8},	// 5-3-2
		{-6, 2, -2, 2, 2, 2, 6, 2, -6, 5, -3, 5, 0, 5, 3, 5, 6, 5, 0, 8},	// 4-5-1
		{-4, 2, 0, 2, 4, 2, -6, 5, -2, 5, 2, 5, 6, 5, -5, 8, 0, 8, 5, 8},	// 3-4-3
		{-6, 3, -3, 2, 0, 2, 3, 2, 6, 3, -6, 5, -2, 5, 2, 5, 6, 5, 0, 8},	// 5-4-1
		{-6, 2, -2, 2, 2, 2, 6, 2, -2, 5, 2, 5, -6, 8, -2, 8, 2, 8, 6, 8}	// 4-2-4
	};

	// The presets as lineups; the user's side plays seasons[seasonIndex] and keeps his edits in it.
	public static Vector seasons = new Vector();

	static {
		// Built once per class load. The user's edits go into these arrays, so they last until the
		// class is loaded again.
		for (int i = 0; i < presetValues.length; i++)
			seasons.addElement(lineup(i));
	}

	// stage: 0 none, 1 groups, 2 round of 16 and quarter-finals, 3 semi-finals, 4 third place and
	// final; round: the round of the user's next fixture (of the one just played, after a
	// match); division: its matchday; group: the group shown
	public byte stage, round, team, group, phase;
	/**
	 * Also the last matchday counted by standings; -1 counts every matchday.
	 */
	public int division = -1;
	public int seasonIndex;
	public boolean inProgress, restored;
	public Match currentMatch;

	public static void allocateMatches(int count) {
		matches = new Match[count];
	}

	public static Match getMatch(int number) {
		// Linear search by schedule number; null when no match has that number.
		for (int i = 0; i < matches.length; i++)
			if (matches[i].matchNumber == number)
				return matches[i];
		return null;
	}

	/** The matches of a round, matchday (division) and group; -1 for any. */
	public static Vector matchesFor(int round, int division, int group) {
		Vector list = new Vector();
		for (int i = 0; i < matches.length; i++) {
			Match m = matches[i];
			if ((round < 0 || m.round == round) && (division < 0 || m.division == division) && (group < 0 || m.group == group))
				list.addElement(m);
		}
		return list;
	}

	/**
	 * The group's four rows of team, won, drawn, lost, goals for, goals against and points, from
	 * the matches played up to matchday division (-1 all), ordered by points, goal difference and
	 * goals for.
	 */
	public byte[][] standings(int round, int division, int group, boolean useCompetition) {
		byte[][] rows = new byte[4][7];
		for (int k = 0; k < 4; k++)
			rows[k][0] = (byte) ((group << 2) + k);
		Vector list = matchesFor(round, -1, group);
		for (int i = list.size() - 1; i >= 0; i--) {
			Match m = (Match) list.elementAt(i);
			byte[] s = useCompetition ? m.scores : m.altScores;
			// Skips unplayed matches (s[3] < 0) and those after the requested matchday.
			if (s[3] < 0 || division >= 0 && m.division > division)
				continue;
			count(rows[m.homeTeams[1] & 3], s[0], s[1]);
			count(rows[m.awayTeams[1] & 3], s[1], s[0]);
		}
		// Insertion sort. ahead is strict, so teams level on every criterion keep team order.
		for (int i = 1; i < 4; i++)
			for (int j = i; j > 0 && ahead(rows[j], rows[j - 1]); j--) {
				byte[] row = rows[j];
				rows[j] = rows[j - 1];
				rows[j - 1] = row;
			}
		return rows;
	}

	private static void count(byte[] row, int goalsFor, int goalsAgainst) {
		// The result's index is also its column: 1 won, 2 drawn, 3 lost.
		int result = goalsFor > goalsAgainst ? 1 : goalsFor == goalsAgainst ? 2 : 3;
		row[result]++;
		row[4] += goalsFor;
		row[5] += goalsAgainst;
		row[6] += result == 1 ? 3 : result == 2 ? 1 : 0;
	}

	private static boolean ahead(byte[] a, byte[] b) {
		if (a[6] != b[6])
			return a[6] > b[6];
		if (a[4] - a[5] != b[4] - b[5])
			return a[4] - a[5] > b[4] - b[5];
		return a[4] > b[4];
	}

	/** A new competition: every result cleared, the group matches' teams set. */
	public void start(int mode) {
		phase = (byte) mode;
		stage = 1;
		round = 1;
		division = 1;
		// Four teams a group, so team 13 is in group 3.
		group = (byte) (team >> 2);
		inProgress = true;
		currentMatch = null;
		for (int i = 0; i < matches.length; i++) {
			Match m = matches[i];
			m.scores[0] = m.scores[1] = 0;
			// -1 for "no team through" and "not played"; the team slots at -1 make playOut resolve
			// them again.
			m.scores[2] = m.scores[3] = -1;
			m.altHomeTeam = m.altAwayTeam = -1;
		}
		// With flag 0 no round from 1 up is played out. This only sets the teams the schedule can
		// already name.
		playOut(0, 0);
	}

	/** The user's next match, or null once he is out. */
	public Match nextMatch() {
		currentMatch = null;
		// The first unplayed match in schedule order that has the user's team.
		for (int i = 0; i < matches.length && currentMatch == null; i++) {
			Match m = matches[i];
			if (m.scores[3] < 0 && (m.altHomeTeam == team || m.altAwayTeam == team))
				currentMatch = m;
		}
		if (currentMatch != null) {
			round = currentMatch.round;
			// Rounds 2 and 3 are stage 2, round 4 stage 3, rounds 5 and 6 stage 4.
			stage = (byte) (round == 1 ? 1 : round <= 3 ? 2 : round == 4 ? 3 : 4);
			division = currentMatch.division;
			if (round == 1)
				group = currentMatch.group;
		}
		return currentMatch;
	}

	public void playMatch() {
		Match m = currentMatch;
		userTeam = m.altHomeTeam == team ? 0 : 1;
		byte other = userTeam == 0 ? m.altAwayTeam : m.altHomeTeam;
		// The user always wears his first kit; the opponent's kit is chosen against it.
		byte[][] kits = {formation(team).kits[0], formation(other).kits[frameIndexFor(other)]};
		// kind & 7 keeps the index within the eight presets.
		short[][] lineups = {(short[]) seasons.elementAt(seasonIndex), lineup(formation(other).kind & 7)};
		App.game.local = formation(m.altHomeTeam);
		App.game.visitor = formation(m.altAwayTeam);
		MatchScreen.homeName = shortName(m.altHomeTeam);
		MatchScreen.awayName = shortName(m.altAwayTeam);
		// kits and lineups are in user, opponent order; indexing by userTeam puts them in home,
		// away order.
		homeColor = kits[userTeam];
		awayColor = kits[1 - userTeam];
		MatchScreen.homeLineup = lineups[userTeam];
		MatchScreen.awayLineup = lineups[1 - userTeam];
		// a drawn knockout match goes to extra time and penalties
		MatchScreen.timedMatch = m.round > 1;
		MatchScreen.aiOnly = phase == alternateMode;
		MatchScreen.restoring = false;
		Engine.instance.setScreen(App.game);
	}

	/**
	 * Records the user's result, plays out the rest of that matchday or round and every earlier
	 * round before his next match (all that is left once he is out), then shows the menu, with the
	 * trophy view when his competition is over.
	 */
	public void endMatch() {
		Match m = currentMatch;
		int home = MatchScreen.homeGoals, away = MatchScreen.awayGoals;
		// A draw counts as home through only with more home penalties.
		record(m, home, away, home > away || home == away && MatchScreen.homePenalties > MatchScreen.awayPenalties);
		// Finishes the user's matchday (or knockout round) and every earlier round.
		playOut(m.round, m.division);
		Match next = nextMatch();
		// With no next match, 7 plays out every round up to the final (6).
		playOut(next == null ? 7 : next.round, 0);
		// the menu's table shows the round just played until the next match is asked for
		round = m.round;
		division = m.division;
		// 1 final won, 2 final lost, 3 third place won, 0 out anywhere else, -1 still in.
		int trophy = m.round == 6 ? (m.scores[2] == team ? 1 : 2) : m.round == 5 && m.scores[2] == team ? 3 : next == null ? 0 : -1;
		if (trophy >= 0) {
			stage = 0;
			inProgress = false;
			App.menu.showTrophy(trophy);
		}
		Engine.instance.setScreen(App.menu);
	}

	/**
	 * The menu during a match, on its main page, whose play leads to page 7 (resume) while
	 * MatchScreen keeps the match.
	 */
	public static void showMenu() {
		App.menu.currentSection = 1;
		Engine.instance.setScreen(App.menu);
	}

	private static void record(Match m, int home, int away, boolean homeThrough) {
		m.scores[0] = (byte) home;
		m.scores[1] = (byte) away;
		// Only knockout rounds record who went through.
		m.scores[2] = m.round > 1 ? (homeThrough ? m.altHomeTeam : m.altAwayTeam) : -1;
		m.scores[3] = 1;
	}

	/**
	 * Sets the teams of the matches whose sources are decided, and gives a result, weighted by the
	 * teams' ratings, to each unplayed match of a round before flag, or of round flag and
	 * matchday day.
	 */
	private void playOut(int flag, int day) {
		for (int i = 0; i < matches.length; i++) {
			Match m = matches[i];
			if (m.altHomeTeam < 0)
				m.altHomeTeam = resolve(m.homeTeams);
			if (m.altAwayTeam < 0)
				m.altAwayTeam = resolve(m.awayTeams);
			if (m.scores[3] < 0 && (m.round < flag || m.round == flag && m.division == day)) {
				int a = strength(m.altHomeTeam), b = strength(m.altAwayTeam);
				// The bound for each side grows with its share of a + b. With a three times b: 1 +
				// 18 / 4 = 5 for home, 1 + 6 / 4 = 2 for away.
				int home = App.getRandom(1 + 6 * a / (a + b)), away = App.getRandom(1 + 6 * b / (a + b));
				// A tie goes to home when App.getRandom(a + b) falls below a, which favours the
				// stronger side.
				record(m, home, away, home > away || home == away && App.getRandom(a + b) < a);
			}
		}
	}

	/** The team a schedule entry names, or -1 while its group or match is still to be played. */
	private byte resolve(byte[] ref) {
		// ref[0]: 0 a fixed team in ref[1]; 1 or 2 first or second of group ref[1]; 3 winner of
		// match ref[1]; any other value its loser.
		if (ref[0] == 0)
			return ref[1];
		if (ref[0] < 3) {
			Vector list = matchesFor(1, -1, ref[1]);
			for (int i = list.size() - 1; i >= 0; i--)
				if (((Match) list.elementAt(i)).scores[3] < 0)
					return -1;
			// Only after every match of the group is played, so a table in progress never fills a
			// knockout slot.
			return standings(1, -1, ref[1], true)[ref[0] - 1][0];
		}
		Match m = getMatch(ref[1]);
		if (m.scores[3] < 0)
			return -1;
		// With ref[0] == 3 and the home side through, both sides of ^ are true and home is
		// returned. Any other ref[0] flips this to the loser.
		return (ref[0] == 3) ^ (m.scores[2] == m.altHomeTeam) ? m.altAwayTeam : m.altHomeTeam;
	}

	private static int strength(int team) {
		byte[] ratings = formation(team).ratings;
		// The 1 keeps a + b in playOut above zero when all four ratings are 0.
		return 1 + ratings[0] + ratings[1] + ratings[2] + ratings[3];
	}

	private static Formation formation(int team) {
		return (Formation) formations.elementAt(team);
	}

	private static String shortName(int team) {
		return new String(teamNames[team], 0, 3).toUpperCase();
	}

	public void selectUniform(int col, int row) {
		// A column is a group and a row a team in it, matching the 8 x 4 flag grid: column 5, row
		// 1 is team 21.
		team = (byte) (row + col * 4);
		group = (byte) (team >> 2);
	}

	/** The kit a team wears against the user's team: the second one when the first is too alike. */
	public int frameIndexFor(int index) {
		byte[] kit = formation(index).kits[0], own = formation(team).kits[0];
		int difference = 0;
		// Compares bytes 3..5, the kits' second colour. For example 255,0,0 against 200,0,0
		// differs by 55, under 128, so the second kit is worn.
		for (int i = 3; i < 6; i++)
			difference += Math.abs((kit[i] & 0xff) - (own[i] & 0xff));
		return difference < 128 ? 1 : 0;
	}

	public void setMatchTime(int option) {
		// Option 0, 1, 2 gives 5, 10, 15 minutes.
		MatchScreen.matchMinutes = 5 * (option + 1);
	}

	/** A team's flag: the first two colours of its first kit, one above the other. */
	public static void drawFlag(Graphics g, int x, int y, byte team) {
		byte[] kit = formation(team).kits[0];
		g.setColor(color(kit, 1));
		g.fillRect(x, y, flagWidth, flagHeight >> 1);
		g.setColor(color(kit, 2));
		// The lower half takes what the shift leaves, so an odd height is still filled.
		g.fillRect(x, y + (flagHeight >> 1), flagWidth, flagHeight - (flagHeight >> 1));
		g.setColor(0);
		g.drawRect(x, y, flagWidth - 1, flagHeight - 1);
	}

	private static int color(byte[] palette, int index) {
		index *= 3;
		return (palette[index] & 0xff) << 16 | (palette[index + 1] & 0xff) << 8 | palette[index + 2] & 0xff;
	}

	/**
	 * The picture OptionSection draws its 8 x 4 grid over: the teams' flags in cells of width / 8 by
	 * rowHeight + 3, below a band of one row (two upright), and a line for the team's name.
	 */
	public static Image createTitleImage(int width) {
		int cell = width >> 3;
		// Landscape screens get a one-row band, others two rows.
		int top = Engine.instance.getWidth() >= Engine.instance.getHeight() ? rowHeight : rowHeight << 1;
		Image image = Image.createImage(width, top + (rowHeight + 3) * 4 + App.font_big.lineHeight + 2);
		Graphics g = image.getGraphics();
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, image.getHeight());
		for (int i = 0; i < 32; i++)
			drawFlag(g, (i >> 2) * cell + (cell - flagWidth >> 1), top + (i & 3) * (rowHeight + 3), (byte) i);
		return image;
	}

	public static void releaseNames() {
		for (int i = formations.size() - 1; i >= 0; i--)
			formation(i).label = null;
	}

	/** The team names in the chosen language, one a line in team order. */
	public static void loadNames() {
		String[] names = App.loadLines("/teams_" + App.langs[App.lang] + ".txt", null, 0);
		for (int i = formations.size() - 1; i >= 0; i--)
			formation(i).label = names[i];
	}

	/**
	 * Writes the editor's columns and rows of slots 2..11 into a side's lineup, which its next
	 * matches start from, and into the roles and home spots of that side's players in the match.
	 */
	public static void advance(byte[][] values, int side, short[] lineup) {
		// Starts at 1: slot 1, the keeper, is never edited.
		for (int k = 1; k < 11; k++) {
			place(lineup, k, values[k][0], values[k][1]);
			SoccerPlayer p = SoccerPlayer.findByTypeAndGroup(side, k + 1);
			p.variant = (byte) lineup[k << 2];
			p.homeX = lineup[(k << 2) + 1] << 8;
			// The side MatchScreen.otherTeam() names has its y mirrored; positions become 8.8
			// fixed point.
			p.homeY = (MatchScreen.otherTeam() == side ? -lineup[(k << 2) + 2] : lineup[(k << 2) + 2]) << 8;
		}
	}

	private static short[] lineup(int preset) {
		// Eleven entries of four shorts: role, x, y, slot.
		short[] lineup = new short[44];
		place(lineup, 0, 0, 0);
		for (int k = 1; k < 11; k++)
			place(lineup, k, presetValues[preset][k - 1 << 1], presetValues[preset][(k - 1 << 1) + 1]);
		return lineup;
	}

	/**
	 * Lineup entry k: role (8 keeper, 4 defender, 2 midfielder, 1 forward, from the row), x and y
	 * in pixels from the centre with the own goal line at y 288 (the editor's column * 32 and
	 * 288 - row * 32), and slot k + 1.
	 */
	private static void place(short[] lineup, int k, int col, int row) {
		int i = k << 2;
		// Rows 1..3 give defenders, 4..6 midfielders, 7..9 forwards. Row 5 gives role 2 at y 288 -
		// 160 = 128; the keeper stands at 272.
		lineup[i] = (short) (k == 0 ? 8 : row < 4 ? 4 : row < 7 ? 2 : 1);
		lineup[i + 1] = (short) (col << 5);
		lineup[i + 2] = (short) (k == 0 ? 272 : 288 - (row << 5));
		lineup[i + 3] = (short) (k + 1);
	}
}
