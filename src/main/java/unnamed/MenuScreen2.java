/*
 * Shows a nine-entry list beside a small field diagram, on which the grid positions of ten players
 * are drawn and edited. enter loads the list text, the sprite sheet and the fonts, computes the
 * layout from the first sprite frame, and fills values and lockedFlags from the controlled team's
 * players. onKeyPressed maps keys to six actions. Outside editing they move the list selection,
 * load a preset, start editing or commit; while editing they move one player or cycle to the next
 * unlocked one. Committing passes values to Competition.advance and returns to the main menu.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen2 extends Screen {

	public BitmapFont font;

	public Sprite sprites;

	public String[] menuItems;

	public int iconX;

	public int menuY;

	public int halfHeight;

	public int iconBaseY;

	public int listX;

	public int listWidth;

	public int listCenterX;

	public int rowHeight;

	/**
	 * Grid column and row per player, indexed 1 to 10; entry 0 is not filled. Editing stops
	 * columns at -7 and 7 and rows at 1 and 9.
	 */
	public byte[][] values;

	/**
	 * A value of 1 marks a player that is neither drawn nor selectable while editing.
	 */
	public byte[] lockedFlags;

	public int itemCount;

	public int selectedIndex;

	public int sliderIndex;

	public boolean editing;

	/**
	 * Screen pixels per grid step: an eighth of the diagram width across, and a fifth of its
	 * half-height up.
	 */
	public int stepX, stepY;

	public MenuScreen2() {

		alignment = 2;

		topImageName = "patron.png";

		topBarImageName = "head.png";

		leftCommand = -1;

		rightCommand = 1;

		itemCount = 9;
		// The selection starts on the last entry, the one that enters editing.
		selectedIndex = 8;

		editing = false;

		sliderIndex = 1;
	}

	public final boolean layout() {
		return super.layout();
	}

	public final void unload() {
		if (menuItems != null) {
			for (int i = menuItems.length - 1; i >= 0; i--) {
				menuItems = null;
			}
		}
		sprites.unload();
		sprites = null;
		super.unload();
	}

	public final void enter() {
		super.enter();
		menuItems = App.loadLines("/system.txt", null, 0);
		try {

			sprites = new Sprite().load("/system.spr");

			halfHeight = sprites.frames[0].height >> 1;

			App.loadFonts(0, true, true);

			font = App.font_big;

			// Layout example with a 240-pixel display and a 60-pixel frame: iconX 72, iconRight
			// 132, listWidth 86 (80% of the 108-pixel gap), listCenterX 186, listX 143.
			iconX = Screen.displayWidth * 5 / 100 + sprites.frames[0].width;

			menuY = Engine.instance.getHeight() - topBarHeight - bottomBarHeight >> 1;

			int iconRight = iconX + sprites.frames[0].width;

			listWidth = (Screen.displayWidth - iconRight) * 8 / 10;

			listCenterX = iconRight + Screen.displayWidth >> 1;

			listX = listCenterX - (listWidth >> 1);

			// The nine rows together span the diagram's full height.
			rowHeight = (halfHeight << 1) / 9;

			iconBaseY = menuY + halfHeight;

			stepX = sprites.frames[0].width / 8;

			stepY = halfHeight / 5;

			values = new byte[11][2];

			lockedFlags = new byte[11];

			initValues();

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	private void initValues() {

		// Groups 2 to 11 fill slots 1 to 10.
		for (int i = 2; i < 12; i++) {

			SoccerPlayer p = SoccerPlayer.findByTypeAndGroup(MatchScreen.controlled.type, i);

			// homeX is fixed point with 8 fraction bits; dividing the pixel value by 32 gives the
			// grid column, so -64 becomes -2.
			values[i - 1][0] = (byte) ((p.homeX >> 8) / 32);

			int y = p.homeY >> 8;

			// Rows are mirrored for the other team so both read from the same end: y 96 gives row
			// (288 - 96) / 32 = 6.
			if (MatchScreen.otherTeam() == p.type) {
				y = -y;
			}

			if ((p.flags & 0x40) > 0) {
				lockedFlags[i - 1] = 1;
			} else {
				lockedFlags[i - 1] = 0;
			}
			values[i - 1][1] = (byte) ((288 - y) / 32);
		}
	}

	public final void draw(Graphics g) {
		super.draw(g);

		int y = topBarHeight + menuY - halfHeight;

		for (int i = 0; i < itemCount; i++) {

			g.setColor(i == selectedIndex ? 0xffcc00 : 0x05c000);
			g.fillRect(listX, y, listWidth, rowHeight);

			g.setColor(0);
			g.drawRect(listX, y, listWidth, rowHeight);

			font.drawString(g, menuItems[i], listCenterX, y + (rowHeight >> 1), 17);

			y += rowHeight;

		}
		int iconTop = topBarHeight + menuY;

		sprites.drawFrame(g, 0, iconX, iconTop, 0);
		sprites.drawFrame(g, 0, iconX, iconTop, 1);

		int rowY = topBarHeight + iconBaseY;

		sprites.drawFrame(g, 3, iconX, rowY, 0);

		// Slot 0 is skipped and locked players are not drawn; a higher row is drawn higher on
		// screen because its offset is subtracted from rowY.
		for (int i = 10; i > 0; i--) {

			if (lockedFlags[i] == 0) {
				sprites.drawFrame(g, 2, iconX + values[i][0] * stepX, rowY - values[i][1] * stepY, 0);
			}
		}
		// Frame 4 marks the player being moved.
		if (editing) {
			sprites.drawFrame(g, 4, iconX + values[sliderIndex][0] * stepX, rowY - values[sliderIndex][1] * stepY, 0);
		}

	}

	public final void onKeyPressed(int keyCode) {

		// Keys with no mapping leave action at -1 and do nothing.
		int action = -1;

		if (keyCode == Engine.instance.keyMap[8] || keyCode == Engine.instance.keyMap[0]) {
			action = 0;
		} else if (keyCode == Engine.instance.keyMap[9] || keyCode == Engine.instance.keyMap[1]) {
			action = 1;
		} else if (keyCode == Engine.instance.keyMap[11] || keyCode == Engine.instance.keyMap[3]) {
			action = 3;
		} else if (keyCode == Engine.instance.keyMap[10] || keyCode == Engine.instance.keyMap[2]) {
			action = 2;
		} else if (keyCode == Engine.instance.keyMap[14]) {
			action = 5;
		} else if (keyCode == Engine.instance.keyMap[12] || keyCode == Engine.instance.keyMap[13] || keyCode == Engine.instance.keyMap[4]) {
			action = 4;
		}

		if (!editing) {

			if (action == 0 || action == 2) {

				// Moving up from 0 wraps to 8, and moving down from 8 wraps to 0.
				if (--selectedIndex < 0) {
					selectedIndex = 8;
				}
			}
			if (action == 1 || action == 3) {

				if (++selectedIndex > 8) {
					selectedIndex = 0;
				}
			}
			if (action == 4) {

				// The last entry enters editing; the other entries load preset positions by their
				// index.
				if (selectedIndex == 8) {
					editing = true;
				} else {
					loadValueSet(selectedIndex);
				}
			}
			if (action == 5) {

				// Hands the positions to Competition with the user's team number counted from 1
				// and the matching lineup.
				Competition.advance(values, Competition.userTeam + 1, Competition.userTeam == 0 ? MatchScreen.homeLineup : MatchScreen.awayLineup);

				Engine.instance.setScreen(App.menu);

				return;
			}
		} else {
			if (action == 0) {

				// Up raises the row by one, stopping at 9; down stops at 1.
				if (values[sliderIndex][1] < 9) {
					values[sliderIndex][1]++;
				}
			}
			if (action == 1) {

				if (values[sliderIndex][1] > 1) {
					values[sliderIndex][1]--;
				}
			}
			if (action == 2) {

				if (values[sliderIndex][0] > -7) {
					values[sliderIndex][0]--;
				}
			}
			if (action == 3) {

				if (values[sliderIndex][0] < 7) {
					values[sliderIndex][0]++;
				}
			}
			if (action == 4) {

				// advance to the next player that is not locked
				do {
					if (++sliderIndex > 10) {
						sliderIndex = 1;
					}
				} while (lockedFlags[sliderIndex] == 1);
			}
			if (action == 5) {

				// Leaving editing keeps the edited values.
				editing = false;

			}

		}

	}

	/**
	 * Each preset row holds ten column/row pairs, and pair i - 1 fills slot i.
	 */
	private void loadValueSet(int index) {

		Competition.seasons.elementAt(App.competition.seasonIndex);

		for (int i = 1; i < 11; i++) {

			values[i][0] = Competition.presetValues[index][i - 1 << 1];
			values[i][1] = Competition.presetValues[index][(i - 1 << 1) + 1];
		}
	}

}
