/*
 * Runs a menu front end with several pages: a list of items drawn as horizontal bars that ease
 * toward target widths each tick, a scrolling text page, a next-match card and a trophy view.
 * initSections with defineSection, and initItems with defineItem, must fill itemBounds, actions
 * and animPositions before showSection can show a section. showSection updates the shared history
 * stack, wraps the section's labels and sets bar targets. Each frame tick eases bars and scroll,
 * and draw paints whichever state is active. onKeyPressed moves the selection, or drops every
 * bar's target to 0 so that tick calls runAction when the selected bar has shrunk away. runAction
 * dispatches on the item's action code to another section, screen or page, and the language action
 * reloads the menu text and option lists.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screen with four working states: the animated item list, a scrolling text page, a
 * next-match card and a trophy view. MS_ANIMATING is a pause state in which tick() and onKeyPressed()
 * do nothing; it is set before actions so input is ignored until a new state is chosen.
 */
public final class MenuScreen extends Screen {
        /**
         * Stack of visited section indices, shared by every instance. showSection pushes onto it
         * and pops from it, with historyDepth as the count of entries in use. The stack holds 32
         * entries, and showSection keeps each section on it at most once.
         */
        public static short[] sectionHistory = new short[32];
        /**
         * Number of entries in sectionHistory in use; the entry at historyDepth - 1 is the section
         * showSection last made current, and a back step needs at least 2 entries.
         */
        public static byte historyDepth;
        /**
         * Big bitmap font fetched in enter; its lineHeight drives row height, label wrapping, text
         * page spacing and the match card layout.
         */
        public BitmapFont font;
        private static final byte MS_ANIMATING = 0;
        private static final byte MS_MENU = 1;
        private static final byte MS_TEXT = 2;
        private static final byte MS_COMP = 3;
        private static final byte MS_TROPHY = 4;
        /**
         * Action records indexed by absolute item number, filled by defineItem; runAction reads
         * the selected one to decide what choosing that item does.
         */
        public MenuItem[] actions;
        // per section: [0] selected item, [1] first item, [2] last item, [3] left command, [4] right command
        public short[][] itemBounds;
        // per item: [0] current bar width, [1] target width, [2..4] trailing outline widths
        public short[][] animPositions;
        /**
         * Menu text for the chosen language, loaded in runAction case 1: line i labels item i with
         * any comma-separated options cut off, and fixed lines also supply the match card
         * headings.
         */
        public String[] menuLines;
        /**
         * Wrapped label lines for the current section only, indexed relative to its first item, so
         * row 0 belongs to item itemBounds[section][1]; rebuilt by showSection and per row by
         * wrapLabel.
         */
        public String[][] wrappedLabels;
        /**
         * Per item, the option strings parsed from its menu line, or null for a plain item;
         * optionIndex holds the chosen position and starts at 0.
         */
        public String[][] itemOptions;
        public byte[] optionIndex;
        /**
         * restWidth is the bar target for rows that are not highlighted and highlightWidth for the
         * highlighted one; padding is the gap between a label and its bar's right edge, also taken
         * off both sides of the wrap width.
         */
        public short restWidth;
        public short highlightWidth;
        public short padding;
        /**
         * scrollY is the vertical centre of the first row below the top bar, scrollTarget is where
         * tick eases it to, and scrollStep is 0 when the list fits or a negative range that
         * spreads scrollTarget across the items.
         */
        public short scrollY;
        public short scrollTarget;
        public short scrollStep;
        /**
         * Index into itemBounds of the section on screen; layout shows it again so a relayout
         * returns to the same section.
         */
        public int currentSection;
        /**
         * One of the MS_ constants; tick, draw and onKeyPressed each switch on it.
         */
        public byte state;
        /**
         * Height of one row box; rowStep adds a 10-pixel gap and is the distance between row
         * centres.
         */
        public int lineHeight;
        public int rowStep;
        public byte itemCount;
        /**
         * Geometry of the text page, set by showText: menuWidth and menuHeight are the whole box,
         * boxX and boxY its corner, margin the side strip width, arcSize the corner circle
         * diameter, and textWidth and textLeft the column the text is wrapped into.
         */
        public int menuWidth;
        public int menuHeight;
        public int textWidth;
        public int textLeft;
        public int boxX;
        public int boxY;
        public int margin;
        public int arcSize;
        /**
         * Wrapped lines of the text page; textOffset shifts them, or the match card, vertically,
         * and tick clamps it between minScroll and 0 when minScroll is negative.
         */
        public String[] textLines;
        public int textHeight;
        public int minScroll;
        public int textOffset;
        /**
         * podiumImage holds the podium in the trophy view but the rendered venue image on the
         * match card; medalImage is drawn over the podium.
         */
        public Image podiumImage;
        public Image medalImage;
        /**
         * Match card geometry from showNextMatch: the card is barWidth wide from barX, flags are
         * drawn at iconX and team names at textX.
         */
        public short barWidth;
        public short barX;
        public short textX;
        public short iconX;
        /**
         * Heading of the match card, built by showNextMatch from the stage, the match date and
         * localized lines.
         */
        public String resultText;
        /**
         * Label source read by wrapLabel: defaultLabels while App.lang is negative, otherwise
         * menuLines.
         */
        public String[] labels;
        public String[] defaultLabels;

        public MenuScreen() {
                String[][] backLabels = new String[1][];
                backLabels[0] = new String[] { "Back", "Volver", "Zur\u00fcck", "Tornare", "Retour", "Voltar" };
        }

        /**
         * Drops the references to both images and to each default label string before the base
         * class unloads, so their memory can be reclaimed.
         */
        public final void unload() {
                this.podiumImage = null;
                this.medalImage = null;
                for (int i = this.defaultLabels.length - 1; i >= 0; i--) {this.defaultLabels[i] = null;}

                super.unload();
        }

        /**
         * Loads the labels used before a language is chosen and the fonts, then sets a provisional
         * two-line row height; showSection later replaces lineHeight and rowStep from the labels
         * it actually wraps. super.enter runs after these fields are set.
         */
        public final void enter() {
                this.defaultLabels = App.loadLines("/langs.txt", null, 0);
                App.loadFonts(0, true, true);
                this.font = App.font_big;
                // Two font lines per row: a 16-pixel font gives lineHeight 32 and rowStep 42.
                this.lineHeight = this.font.lineHeight << 1;
                this.rowStep = this.lineHeight + 10;
                super.enter();
        }

        public final void pause() {}

        /**
         * Recomputes the bar widths from the area size, which super.layout sets and so must run
         * first, then rebuilds the current section so its bars grow in again. The trophy view is
         * left alone, since showSection would replace it with the list.
         */
        public final boolean layout() {
                super.layout();
                if (this.state != MS_TROPHY) {
                        // Pauses tick and key handling until showSection sets MS_MENU.
                        this.state = MS_ANIMATING;
                }
                // Highlighted items stretch to 95% of the area width and other items rest at 88%;
                // setHighlight uses highlightWidth for the highlighted row. On a 240-pixel area these
                // are 211 and 228, and padding is 8.
                this.restWidth = (short) ((this.areaWidth * 88) / 100);
                this.highlightWidth = (short) ((this.areaWidth * 95) / 100);
                this.padding = (short) ((this.restWidth * 4) / 100);
                if (this.state != MS_TROPHY) {
                        showSection(this.currentSection);
                }
                // Restarts the main music on each layout while sound is on.
                if (App.bSound) {
                        App.playMusic(App.MUSIC_MAIN, 0);
                }
                return true;
        }

        /**
         * Makes a section current: updates the history stack, picks the label source, resets the
         * section's bars to width 0 with fresh targets, rewraps every label, sizes rows from the
         * longest wrap and chooses between centring and scrolling. Passing -1 goes back one page.
         * With history 1, 5, 6 and depth 3, showSection(-1) clears slot 2 and shows 5 at depth 2,
         * while showSection(5) walks down to slot 1 and cuts the depth to 2.
         */
        public final void showSection(int section) {
                try {
                        // Going back needs an entry below the current one; with fewer than 2
                        // entries the call returns before changing anything.
                        if (section == -1) {
                                if (historyDepth < 2)
                                        return;
                                historyDepth--;
                                sectionHistory[historyDepth] = -1;
                                // The new top entry is the section to show; it is already on the
                                // stack, so it is not pushed again.
                                section = sectionHistory[historyDepth - 1];
                        } else if (historyDepth <= 0 || sectionHistory[historyDepth - 1] != section) {
                                // A section already on the stack is returned to: the entries above
                                // it are dropped, so returning to a page does not grow the stack.
                                int depth = historyDepth;
                                // Scans down from the top for an earlier entry of this section;
                                // when none is found depth ends at 0 and the section is pushed on
                                // top. If the section is already on top, the stack is left
                                // unchanged and only the list is rebuilt.
                                while (depth > 0 && sectionHistory[depth - 1] != section)
                                        depth--;
                                if (depth > 0)
                                        historyDepth = (byte) depth;
                                else
                                        sectionHistory[(historyDepth++)] = (short) section;
                        }
                        // Before a language is chosen App.lang is negative and the labels come
                        // from langs.txt, so item i shows line i of that file.
                        this.labels = App.lang < 0 ? this.defaultLabels : this.menuLines;
                        // initSections leaves every selected index at 0, so a selection below the
                        // first item is moved onto it; a section of items 4 to 7 therefore starts
                        // with item 4 highlighted.
                        if (this.itemBounds[section][0] < this.itemBounds[section][1]) {
                                this.itemBounds[section][0] = this.itemBounds[section][1];
                        }
                        // Only the main width [0] is reset, so every bar slides in from the left
                        // edge; the outline widths keep their previous values and ease on from
                        // there.
                        for (int row = this.itemBounds[section][1]; row <= this.itemBounds[section][2]; row++) {
                                this.animPositions[row][0] = 0;
                                setHighlight(row, row == this.itemBounds[section][0]);
                        }
                        // The old wrapped arrays are cleared before new ones are built for this
                        // section's item count.
                        if (this.wrappedLabels != null) {
                                for (int i = this.wrappedLabels.length - 1; i >= 0; i--) {this.wrappedLabels[i] = null;}
                                this.wrappedLabels = null;
                        }
                        // first and last are inclusive, so first 4 and last 7 give 4 items.
                        this.itemCount = (byte) (this.itemBounds[section][2] - this.itemBounds[section][1] + 1);
                        this.wrappedLabels = new String[this.itemCount][];
                        int maxLines = 0;
                        for (int row = 0; row < this.itemCount; row++) {
                                wrapLabel(row + this.itemBounds[section][1], row);
                                if (this.wrappedLabels[row].length > maxLines) {
                                        maxLines = this.wrappedLabels[row].length;
                                }
                        }
                        // Row height fits the item with the most wrapped lines plus a quarter
                        // line: a 16-pixel font and at most 2 lines give 36, and rowStep 46.
                        this.lineHeight = maxLines * this.font.lineHeight + (this.font.lineHeight >> 2);
                        this.rowStep = this.lineHeight + 10;
                        this.state = MS_MENU;
                        this.currentSection = section;
                        this.leftCommand = (byte) this.itemBounds[section][3];
                        this.rightCommand = (byte) this.itemBounds[section][4];
                        // Height of the whole list from the first row's top to the last row's
                        // bottom; 5 such rows give 46 * 4 + 36 = 220.
                        short totalHeight = (short) (this.rowStep * (this.itemCount - 1) + this.lineHeight);
                        // When the list fits, it is centred and scrolling stays off (scrollStep is
                        // 0). Otherwise scrollStep becomes the negative overflow plus one extra
                        // row. onKeyPressed uses it to spread the scroll target across the item
                        // positions.
                        if (totalHeight < Engine.instance.getHeight() - this.topBarHeight - this.bottomBarHeight) {
                                this.scrollStep = 0;
                                // scrollY is the first row's centre, so lineHeight is added before
                                // halving to centre the list: area 260, list 220 and lineHeight 36
                                // give 38, which puts the first row's top at 20 and the last row's
                                // bottom at 240.
                                this.scrollY = (short) (this.areaHeight - totalHeight + this.lineHeight >> 1);
                        } else {
                                // With 200 pixels free, a 220-pixel list and rowStep 46 this gives
                                // -(46 + 20) = -66. The list then starts with its first row's
                                // centre half a row below the top bar.
                                this.scrollStep = (short) -(this.rowStep + totalHeight - (Engine.instance.getHeight() - this.topBarHeight - this.bottomBarHeight));
                                this.scrollTarget = (this.scrollY = (short) (this.rowStep >> 1));
                        }
                } catch (Exception ex) {
                        // Any exception here is printed and the method returns; fields already
                        // changed keep their new values.
                        ex.printStackTrace();
                }
        }

        /**
         * Builds the text for an absolute item index and stores its wrap at the section-relative
         * line. An item with options shows its label, then "< ", the chosen option and " >", so
         * label "Time" with option "5" becomes "Time< 5 >". The wrap width leaves padding on both
         * sides of the resting bar: 211 - 16 = 195 pixels on a 240-pixel area.
         */
        private void wrapLabel(int index, int line) {
                String text = this.itemOptions[index] == null ? this.labels[index]
                                : new StringBuffer().append(this.labels[index]).append("< ")
                                    .append(this.itemOptions[index][this.optionIndex[index]]).append(" >").toString();

                this.wrappedLabels[line] = StreamUtil.wrapText(text, this.font, this.restWidth - (this.padding << 1));
        }

        /**
         * Allocates one zeroed five-entry record per section; it must run before defineSection and
         * showSection.
         */
        public final void initSections(int count) {
                this.itemBounds = new short[count][5];
        }

        /**
         * Fills the inclusive, absolute item range and the left and right command codes of one
         * section; entry [0], the selected item, is left to showSection and the key handling.
         */
        public final void defineSection(int item, int first, int last, int cmdLeft, int cmdRight) {
                this.itemBounds[item][1] = (short) first;
                this.itemBounds[item][2] = (short) last;
                this.itemBounds[item][3] = (short) cmdLeft;
                this.itemBounds[item][4] = (short) cmdRight;
        }

        /**
         * Allocates the per-item tables. animPositions entries stay null until defineItem runs, so
         * every item inside a section's range must be defined before that section is shown.
         */
        public final void initItems(int count) {
                this.actions = new MenuItem[count];
                this.animPositions = new short[count][];
                this.optionIndex = new byte[count];
                this.itemOptions = new String[count][];
        }

        /**
         * Records the item's action and gives it a fresh set of five animation widths, all 0.
         */
        public final void defineItem(int index, int action, int value, String text) {
                this.actions[index] = new MenuItem(action, value, text);
                this.animPositions[index] = new short[5];
        }

        /**
         * Advances one frame. In the list it eases the scroll and every bar width of the current
         * section halfway toward its target, snapping once the halved gap is 0, and runs the
         * selected item's action once its bar has shrunk to 0. The text and match pages scroll
         * while a key is held. Nothing moves in MS_ANIMATING or MS_TROPHY.
         */
        public final void tick() {
                switch (this.state) {
                        case MS_MENU:
                                if (this.scrollStep < 0) {
                                        // Halves the remaining distance with an arithmetic shift:
                                        // from 23 toward -10 the values go 6, -2, -6, -8, -9, -10.
                                        // A gap of -1 still shifts to -1, so the value reaches its
                                        // target from either side.
                                        int diff = this.scrollTarget - this.scrollY >> 1;

                                        this.scrollY = (short) (diff == 0 ? this.scrollTarget : this.scrollY + diff);
                                }
                                // Each row has four widths eased toward the same target [1]. The
                                // outlines [4], [3] and [2] are updated from the outside in, each
                                // only while every width inside it differs from a threshold:
                                // restWidth for the selected row, highlightWidth for the others.
                                // [0] changes last, so these checks see its value from the
                                // previous frame.
                                for (int row = this.itemBounds[this.currentSection][1]; row <= this.itemBounds[this.currentSection][2]; row++) {
                                        if (row == this.itemBounds[this.currentSection][0]) {
                                                if (this.animPositions[row][0] != this.restWidth) {
                                                        if (this.animPositions[row][2] != this.restWidth) {
                                                                if (this.animPositions[row][3] != this.restWidth) {
                                                                        int step;
                                                                        if ((step = this.animPositions[row][1]
                                                                                        - this.animPositions[row][4] >> 1) == 0)
                                                                                this.animPositions[row][4] = this.animPositions[row][1];
                                                                        else {
                                                                                this.animPositions[row][4] = (short) (this.animPositions[row][4]
                                                                                                + step);
                                                                        }
                                                                }
                                                                int step;
                                                                if ((step = this.animPositions[row][1]
                                                                                - this.animPositions[row][3] >> 1) == 0)
                                                                        this.animPositions[row][3] = this.animPositions[row][1];
                                                                else
                                                                        this.animPositions[row][3] = (short) (this.animPositions[row][3]
                                                                                        + step);
                                                        }
                                                        int step;
                                                        if ((step = this.animPositions[row][1]
                                                                        - this.animPositions[row][2] >> 1) == 0)
                                                                this.animPositions[row][2] = this.animPositions[row][1];
                                                        else {
                                                                this.animPositions[row][2] = (short) (this.animPositions[row][2]
                                                                                + step);
                                                        }
                                                }
                                                int step;
                                                // A shrink from 228 toward 0 runs 114, 57, 28, 14,
                                                // 7, 3, 1, 0, so the action fires on the eighth tick
                                                // after the targets drop.
                                                if ((step = this.animPositions[row][1] - this.animPositions[row][0] >> 1) == 0)
                                                        this.animPositions[row][0] = this.animPositions[row][1];
                                                else {
                                                        this.animPositions[row][0] = (short) (this.animPositions[row][0] + step);
                                                }
                                                // [0] is checked after its update, so a bar that
                                                // showSection has just reset to 0 has already grown
                                                // toward its nonzero target. Reaching 0 here means
                                                // onKeyPressed dropped the targets to 0 and the
                                                // closing animation has ended.
                                                if (this.animPositions[row][0] == 0)
                                                        runAction(this.itemBounds[this.currentSection][0]);
                                        } else {
                                                // The rows that are not selected ease the same way,
                                                // with highlightWidth as the threshold for their
                                                // outlines; these rows never trigger an action.
                                                if (this.animPositions[row][0] != this.highlightWidth) {
                                                        if (this.animPositions[row][2] != this.highlightWidth) {
                                                                if (this.animPositions[row][3] != this.highlightWidth) {
                                                                        int step;
                                                                        if ((step = this.animPositions[row][1]
                                                                                        - this.animPositions[row][4] >> 1) == 0)
                                                                                this.animPositions[row][4] = this.animPositions[row][1];
                                                                        else {
                                                                                this.animPositions[row][4] = (short) (this.animPositions[row][4]
                                                                                                + step);
                                                                        }
                                                                }
                                                                int step;
                                                                if ((step = this.animPositions[row][1]
                                                                                - this.animPositions[row][3] >> 1) == 0)
                                                                        this.animPositions[row][3] = this.animPositions[row][1];
                                                                else
                                                                        this.animPositions[row][3] = (short) (this.animPositions[row][3]
                                                                                        + step);
                                                        }
                                                        int step;
                                                        if ((step = this.animPositions[row][1]
                                                                        - this.animPositions[row][2] >> 1) == 0)
                                                                this.animPositions[row][2] = this.animPositions[row][1];
                                                        else {
                                                                this.animPositions[row][2] = (short) (this.animPositions[row][2]
                                                                                + step);
                                                        }
                                                }
                                                int step;
                                                if ((step = this.animPositions[row][1] - this.animPositions[row][0] >> 1) == 0)
                                                        this.animPositions[row][0] = this.animPositions[row][1];
                                                else
                                                        this.animPositions[row][0] = (short) (this.animPositions[row][0] + step);
                                        }
                                }
                                break;
                        case MS_TEXT:
                        case MS_COMP:
                                // Scrolling is possible only when the content is taller than its
                                // space, which makes minScroll negative. While key slot 9 is held
                                // the content moves up 10 pixels per tick, down to minScroll;
                                // while slot 8 is held it moves back toward 0, the top.
                                if (this.minScroll < 0) {
                                        if (Engine.instance.isKeyDown(9)) {
                                                this.textOffset -= 10;
                                                if (this.textOffset < this.minScroll)
                                                        this.textOffset = this.minScroll;
                                        } else if (Engine.instance.isKeyDown(8)) {
                                                this.textOffset += 10;
                                                if (this.textOffset > 0)
                                                        this.textOffset = 0;
                                        }
                                }
                                break;
                        case MS_TROPHY:
                }
        }

        /**
         * Paints the base screen, then the active page. The clip keeps drawing below the top bar
         * and ends at the area height, unless both commands are negative, in which case it reaches
         * the screen height.
         */
        public final void draw(Graphics g) {
                super.draw(g);

                if ((this.leftCommand < 0) && (this.rightCommand < 0)) {
                        g.setClip(0, this.topBarHeight, displayWidth, Engine.instance.getHeight());
                } else {
                        g.setClip(0, this.topBarHeight, displayWidth, this.areaHeight);
                }
                int rowY;
                switch (this.state) {
                        case MS_MENU:
                                int y;
                                // y is the centre of the current row and rowTop its top; both
                                // advance by rowStep per item.
                                int rowTop = (y = this.topBarHeight + this.scrollY) - (this.lineHeight >> 1);
                                int row = this.itemBounds[this.currentSection][1];
                                for (int textRow = 0; row <= this.itemBounds[this.currentSection][2]; textRow++) {
                                        // Four layered bars from the left edge, outermost first.
                                        // Each inner bar is one pixel shorter at top and bottom,
                                        // so an outline shows only where an outer width exceeds
                                        // the one inside it.
                                        g.setColor(307968);
                                        g.fillRect(0, rowTop - 3, this.animPositions[row][4], this.lineHeight + 6);
                                        g.setColor(0);
                                        g.fillRect(0, rowTop - 2, this.animPositions[row][3], this.lineHeight + 4);
                                        g.setColor(13893632);
                                        g.fillRect(0, rowTop - 1, this.animPositions[row][2], this.lineHeight + 2);
                                        g.setColor(16763904);
                                        g.fillRect(0, rowTop, this.animPositions[row][0], this.lineHeight);
                                        // textRow indexes the section-relative wrappedLabels,
                                        // while row is the absolute item index. Lines sit one font
                                        // line apart, centred on y: 2 lines of 16 pixels start 8
                                        // above it.
                                        int length = this.wrappedLabels[textRow].length;
                                        int textY = y - ((length - 1) * this.font.lineHeight >> 1);
                                        for (int line = 0; line < length; line++) {
                                                // The label's x follows the main bar's right edge
                                                // minus padding, so the text slides in and out with
                                                // the bar.
                                                this.font.drawString(g, this.wrappedLabels[textRow][line],
                                                                this.animPositions[row][0] - this.padding, textY, 18);

                                                textY += this.font.lineHeight;
                                        }

                                        y += this.rowStep;
                                        rowTop += this.rowStep;
                                        row++;
                                }

                                break;
                        case MS_TEXT:
                                // Builds a box with rounded top-right and bottom-left corners: a
                                // centre column, two side strips as wide as margin that stop one
                                // margin short of the rounded corner, and two full circles 2 *
                                // margin across that fill those corners.
                                g.setColor(12980992);
                                g.fillRect(this.textLeft, this.boxY, this.textWidth, this.menuHeight);
                                g.fillRect(this.boxX, this.boxY, this.margin, this.menuHeight - this.margin);
                                g.fillRect(this.textLeft + this.textWidth, this.boxY + this.margin, this.margin,
                                                this.menuHeight - this.margin);
                                g.fillArc(this.boxX + this.textWidth, this.boxY, this.arcSize, this.arcSize, 0, 360);
                                g.fillArc(this.textLeft - this.margin, this.boxY + this.menuHeight - this.arcSize,
                                                this.arcSize, this.arcSize, 180, 360);

                                // Text is clipped to the box and shifted by textOffset; spacing
                                // uses this.font's line height, the same value showText uses for
                                // the text height and scroll range.
                                g.setClip(this.boxX, this.boxY, this.menuWidth, this.menuHeight);
                                int textY = this.textOffset + this.boxY;
                                int length = this.textLines.length;
                                for (int line = 0; line < length; line++) {
                                        this.commandFont.drawString(g, this.textLines[line], this.textLeft, textY, 0);
                                        textY += this.font.lineHeight;
                                }
                                break;
                        case MS_COMP:
                                // The card scrolls with textOffset. It has a one-line heading bar,
                                // then home and away boxes two lines tall, each with a flag and
                                // team name centred on its middle line, then the venue image one
                                // line below the away box.
                                rowY = this.topBarHeight + this.textOffset;
                                int lineH = this.font.lineHeight;
                                Match match = App.competition.currentMatch;
                                g.setColor(1872896);
                                g.fillRect(this.barX, rowY, this.barWidth, lineH);
                                this.commandFont.drawString(g, this.resultText, displayWidth >> 1, rowY, 1);
                                int y2 = rowY + lineH;
                                int boxH = lineH + this.font.lineHeight;
                                g.setColor(3684408);
                                g.fillRect(this.barX, y2, this.barWidth, boxH);
                                int y3 = y2 + this.font.lineHeight;
                                Competition.drawFlag(g, this.iconX, y3 - (Competition.flagHeight >> 1),
                                                match.altHomeTeam);
                                this.commandFont.drawString(g, ((Formation)Competition.formations.elementAt(match.altHomeTeam)).label, this.textX, y3, 16);
                                int y4 = y3 + this.font.lineHeight;
                                g.setColor(1381653);
                                g.fillRect(this.barX, y4, this.barWidth, boxH);
                                int y5 = y4 + this.font.lineHeight;
                                Competition.drawFlag(g, this.iconX, y5 - (Competition.flagHeight >> 1),
                                                match.altAwayTeam);
                                this.commandFont.drawString(g, ((Formation)Competition.formations.elementAt(match.altAwayTeam)).label,
                                                this.textX, y5, 16);
                                // MIDP treats anchor 0 as top-left, so the venue image's left edge
                                // lines up with the card.
                                g.drawImage(this.podiumImage, this.barX, y5 + boxH, 0);
                                break;
                        case MS_TROPHY:
                                // Anchor 17 is top with horizontal centre, so both images are
                                // centred across the screen and vertically in the area by their
                                // own heights, with the medal painted over the podium.
                                g.drawImage(this.podiumImage, displayWidth >> 1,
                                                this.topBarHeight + (this.areaHeight - this.podiumImage.getHeight() >> 1), 17);

                                g.drawImage(this.medalImage, displayWidth >> 1,
                                                this.topBarHeight + (this.areaHeight - this.medalImage.getHeight() >> 1), 17);
                }
        }

        /**
         * Handles one key press for the active page; keys are compared with entries of Engine's
         * keyMap by slot. In the list, slots 9 and 8 move the selection, 10 and 11 step an item's
         * option back and forward, 12 (or 13 when leftCommand is 0) chooses, and 14 triggers the
         * section's last item when rightCommand is 1 or 2.
         */
        public final void onKeyPressed(int key) {
                switch (this.state) {
                        case MS_MENU:
                                // A zero target on the selected row means the closing animation is
                                // running, so every key is ignored until runAction takes over.
                                if (this.animPositions[this.itemBounds[this.currentSection][0]][1] == 0) {
                                        return;
                                }
                                if (key == Engine.instance.keyMap[9]) {
                                        setHighlight(this.itemBounds[this.currentSection][0], false);
                                        // The selection wraps from the last item to the first.
                                        if (++this.itemBounds[this.currentSection][0] > this.itemBounds[this.currentSection][2]) {
                                                this.itemBounds[this.currentSection][0] = this.itemBounds[this.currentSection][1];
                                        }
                                        setHighlight(this.itemBounds[this.currentSection][0], true);
                                        // Moves the scroll target in step with the selection. With
                                        // scrollStep -66 and 5 items, item 0 gives 23 and item 4
                                        // gives 23 + 4 * -66 / 5 = 23 - 52 = -29, the division
                                        // truncating toward zero.
                                        if (this.scrollStep < 0) {
                                                this.scrollTarget = ((short) ((this.rowStep >> 1) + (this.itemBounds[this.currentSection][0]
                                                                - this.itemBounds[this.currentSection][1]) * this.scrollStep
                                                                / (this.itemBounds[this.currentSection][2]
                                                                                - this.itemBounds[this.currentSection][1] + 1)));
                                        }
                                } else if (key == Engine.instance.keyMap[8]) {
                                        setHighlight(this.itemBounds[this.currentSection][0], false);
                                        // The selection wraps from the first item to the last.
                                        if (--this.itemBounds[this.currentSection][0] < this.itemBounds[this.currentSection][1]) {
                                                this.itemBounds[this.currentSection][0] = this.itemBounds[this.currentSection][2];
                                        }
                                        setHighlight(this.itemBounds[this.currentSection][0], true);
                                        if (this.scrollStep < 0) {
                                                this.scrollTarget = ((short) ((this.rowStep >> 1) + (this.itemBounds[this.currentSection][0]
                                                                - this.itemBounds[this.currentSection][1]) * this.scrollStep
                                                                / (this.itemBounds[this.currentSection][2]
                                                                                - this.itemBounds[this.currentSection][1] + 1)));
                                        }
                                } else if (key == Engine.instance.keyMap[10]) {
                                        int index = this.itemBounds[this.currentSection][0];
                                        // Stepping back wraps from option 0 to the last option;
                                        // runAction then acts on the item's code with the new
                                        // position.
                                        if (this.itemOptions[index] != null) {
                                                if (--this.optionIndex[index] < 0) {
                                                        this.optionIndex[index] = (byte) (this.itemOptions[index].length
                                                                        - 1);
                                                }
                                                runAction(index);
                                        }
                                        // The row is rewrapped even for plain items, so its text
                                        // matches the chosen option; the line index is the item's
                                        // position within the section.
                                        wrapLabel(index, index - this.itemBounds[this.currentSection][1]);
                                } else if (key == Engine.instance.keyMap[11]) {
                                        int index = this.itemBounds[this.currentSection][0];
                                        if (this.itemOptions[index] != null) {
                                                if (++this.optionIndex[index] >= this.itemOptions[index].length) {
                                                        this.optionIndex[index] = 0;
                                                }
                                                runAction(index);
                                        }
                                        wrapLabel(index, index - this.itemBounds[this.currentSection][1]);
                                } else if ((key == Engine.instance.keyMap[12]) || (this.leftCommand == 0) && (key == Engine.instance.keyMap[13])) {
                                        int index = this.itemBounds[this.currentSection][0];
                                        if (this.itemOptions[index] != null) {
                                                if (++this.optionIndex[index] >= this.itemOptions[index].length) {
                                                        this.optionIndex[index] = 0;
                                                }
                                                runAction(index);
                                                wrapLabel(index, index - this.itemBounds[this.currentSection][1]);
                                        } else {
                                            for (int idx = itemBounds[currentSection][1]; idx <= itemBounds[currentSection][2];
                                                idx++) {
                                                animPositions[idx][1] = 0;
                                            }
                                        }
                                } else if ((key == Engine.instance.keyMap[14]) && ((this.rightCommand == 1) || (this.rightCommand == 2))) {
                                        this.itemBounds[this.currentSection][0] = this.itemBounds[this.currentSection][2];
                                        for (int idx = this.itemBounds[this.currentSection][1]; idx <= this.itemBounds[this.currentSection][2];
                                            idx++) {
                                            this.animPositions[idx][1] = 0;
                                        }
                                }

                                break;
                        case MS_TEXT:
                                // Only key slot 14 closes the text page; tick scrolls it through
                                // slots 8 and 9.
                                if (key == Engine.instance.keyMap[14])
                                        closeText();
                                break;
                        case MS_COMP:
                                // Slots 13 and 12 start the shown match; other keys do nothing.
                                if ((key != Engine.instance.keyMap[13]) && (key != Engine.instance.keyMap[12]))
                                        break;
                                App.competition.playMatch();
                                break;
                        case MS_TROPHY:
                                if ((key != Engine.instance.keyMap[13]) && (key != Engine.instance.keyMap[12]))
                                        break;
                                // The podium image is released before the list returns at section
                                // 1.
                                this.podiumImage = null;
                                System.gc();
                                showSection(1);
                }
        }

        /**
         * Leaves the text page. Lowering the depth uncovers the entry below the current section,
         * so showSection does not find the current section and writes it back into the same slot.
         * The depth is then as before, and the list is rebuilt in MS_MENU.
         */
        private void closeText() {
                clearText();
                historyDepth = (byte) (historyDepth - 1);
                showSection(this.currentSection);
        }

        /**
         * Sets only a row's target width and leaves the easing to tick; a negative item index is
         * ignored.
         */
        private void setHighlight(int item, boolean highlight) {
                if (item < 0)
                        return;
                if (highlight)
                        this.animPositions[item][1] = this.highlightWidth;
                else
                        this.animPositions[item][1] = this.restWidth;
        }

        /**
         * Pauses the screen with MS_ANIMATING, then dispatches on the chosen item's action code.
         * Many branches end in showSection, which sets MS_MENU again; others hand off to another
         * screen, or to the text, match or trophy page. Code 10 restores MS_MENU itself after
         * applying an option.
         */
        private void runAction(int index) {
                this.state = MS_ANIMATING;
                MenuItem item = this.actions[index];
                switch (item.action) {
                        case 0:
                                App.setSection(item.value);
                                break;
                        case 5:
                                // Opens a sub-page; item.value is a section index that showSection
                                // pushes onto the history.
                                showSection(item.value);
                                break;
                        case 2:
                                showSection(-1);
                                break;
                        case 14:
                                // Section 1 is also where language choice and the trophy view
                                // lead.
                                showSection(1);
                                break;
                        case 12:
                                // back to the page before this one, which the menu shows when the
                                // match ends
                                showSection(-1);
                                Engine.instance.setScreen(App.game);
                                break;
                        case 1:
                                // The language index is the row's position within its section, so
                                // the language items must be listed in the same order as
                                // App.langs.
                                App.lang = (byte) (index - this.itemBounds[this.currentSection][1]);
                                // Labels now come from the per-language menu file, one line per
                                // item index. optionIndex is kept, so an item keeps its option
                                // position across languages.
                                this.menuLines = App.loadLines(new StringBuffer().append("/menu_").append(App.langs[App.lang]).append(".txt").toString(), null, 0);
                                // lines of the form "label,option1,option2,..." become a label with selectable options
                                for (int i = this.menuLines.length - 1; i >= 0; i--) {
                                        int indexOf;
                                        if ((indexOf = this.menuLines[i].indexOf(",")) >= 0) {
                                                String[] parts;
                                                if ((parts = StreamUtil.split(this.menuLines[i], ',')).length > 1) {
                                                        // The label keeps only the text before the first
                                                        // comma and the rest become options: "Sound,On,Off"
                                                        // gives label "Sound" with options "On" and "Off".
                                                        this.menuLines[i] = this.menuLines[i].substring(0, indexOf);
                                                        this.itemOptions[i] = new String[parts.length - 1];
                                                        for (int p = 1; p < parts.length; p++) {
                                                                this.itemOptions[i][(p - 1)] = parts[p];
                                                        }
                                                }
                                                // The split pieces are cleared once their strings
                                                // are referenced from itemOptions.
                                                if (parts != null) {
                                                        for (int p = parts.length - 1; p >= 0; p--) {
                                                                parts[p] = null;
                                                        }
                                                }
                                        }
                                }
                                // Team names and command labels are reloaded in the new language
                                // before the list is rebuilt at section 1.
                                Competition.releaseNames();
                                Competition.loadNames();
                                loadCommandLabels();
                                showSection(1);
                                break;
                        case 16:
                                // Opens the group table with this screen's background and bar
                                // images, left command 1 and the competition's data.
                                GroupTable g = new GroupTable();
                                g.background = this.background;
                                g.topBarImageName = this.topBarImageName;
                                g.topImageName = this.topImageName;
                                g.leftCommand = 1;
                                g.useCompetition = true;
                                Engine.instance.setScreen(g);
                                break;
                        case 6:
                                // item.text names the text file, which showText reads in the
                                // current language.
                                showText(item.text);
                                break;
                        case 15:
                                showNextMatch();
                                break;
                        case 10:
                                // Option items stay on this page, so the state goes straight back
                                // to MS_MENU; the list is not rebuilt and the rows keep their
                                // targets.
                                applyOption(index, item.text);
                                this.state = MS_MENU;
                                break;
                        case 4:
                                // A restored match leads to section 7 and an unfinished
                                // competition to section 6; otherwise a new standard competition
                                // starts and section 5 opens.
                                if (MatchScreen.restoring) {
                                        showSection(7);
                                } else if (App.competition.inProgress)
                                        showSection(6);
                                else {
                                        App.competition.start(Competition.standardMode);
                                        showSection(5);
                                }
                                break;
                        // Codes 7 and 8 each start a fresh competition, in the alternate or the
                        // standard mode, then open section 5.
                        case 7:
                                App.competition.start(Competition.alternateMode);
                                showSection(5);
                                break;
                        case 8:
                                App.competition.start(Competition.standardMode);
                                showSection(5);
                                break;
                        case 9:
                                break;
                        case 13:
                                // Hands control to a separate menu screen.
                                Engine.instance.setScreen(new MenuScreen2());
                                break;
                        case 3:
                        case 11:
                        default:
                                // Other codes rebuild the current section, so its bars grow in
                                // again and input resumes.
                                showSection(this.currentSection);
                }
        }

        /**
         * Applies the chosen option of an item, matched by the item's text: "time" passes the
         * option position to the competition, "sound" treats position 0 as on, and other names
         * change nothing.
         */
        private void applyOption(int index, String option) {
                if (option.equals("time")) {
                        App.competition.setMatchTime(this.optionIndex[index]);
                } else if (option.equals("sound"))
                        if (this.optionIndex[index] == 0) {
                                App.bSound = true;
                                App.playMusic(App.MUSIC_MAIN, 0);
                                // Sound is turned back off when starting the music leaves
                                // App.musicPresent false.
                                if (!App.musicPresent)
                                        App.bSound = false;
                        } else {
                                App.bSound = false;
                                App.stopMusic();
                        }
        }

        /**
         * Lays out the text page box, loads the file for name in the current language wrapped to
         * the box's text column, and sets the scroll range; App.lang must already index App.langs.
         * On a 240-pixel wide area the box is 230 wide at x 5, with margin 23, corner circles 46
         * across and a 184-pixel text column at x 28.
         */
        private void showText(String name) {
                this.menuWidth = this.areaWidth * 96 / 100;
                // One font line is held back from the area height before taking 96 percent, and
                // boxY centres the box in what remains.
                this.menuHeight = (this.areaHeight - this.font.lineHeight) * 96 / 100;
                this.boxX = this.areaWidth - this.menuWidth >> 1;
                this.boxY = this.topBarHeight + (this.areaHeight - this.menuHeight - this.font.lineHeight >> 1);
                this.margin = this.menuWidth * 10 / 100;
                this.arcSize = (this.margin << 1);
                this.textWidth = (this.menuWidth - (this.margin << 1));
                this.textLeft = (this.boxX + this.margin);
                this.textLines = App.loadLines(new StringBuffer().append("/").append(name).append("_").append(App.langs[App.lang]).append(".txt").toString(), this.font, this.textWidth);

                this.textHeight = (this.textLines.length * this.font.lineHeight);
                // Negative when the text is taller than the box, which turns on scrolling in tick.
                this.minScroll = (this.menuHeight - this.textHeight);
                if (this.textHeight < this.menuHeight)
                        this.textOffset = (this.menuHeight - (this.textLines.length - 1) * this.font.lineHeight >> 1);
                else {
                        this.textOffset = 0;
                }
                this.state = MS_TEXT;
                // Only the right command is offered, and key slot 14 closes the page.
                this.leftCommand = -1;
                this.rightCommand = 1;
        }

        /**
         * Nulls each wrapped line; the array itself stays until showText replaces it.
         */
        private void clearText() {
                if (this.textLines != null)
                        for (int i = this.textLines.length - 1; i >= 0; i--)
                                this.textLines[i] = null;
        }

        /**
         * Shows the trophy view: the podium plus an image chosen by trophy. 0 gives the lost
         * picture, 1 the cup, and any other value a medal sprite whose palette file is named from
         * the number, so 2 reads "/m2.pal".
         */
        public final void showTrophy(int trophy) {
                this.podiumImage = Engine.loadImage("/podio");
                switch (trophy) {
                        case 0:
                                this.medalImage = Engine.loadImage("/lost");
                                break;
                        case 1:
                                this.medalImage = Engine.loadImage("/copa");
                                break;
                        default:
                                // A failed medal load is ignored, and medalImage keeps whatever it
                                // held before.
                                try {
                                        this.medalImage = new Sprite().load("/medal.bin", new StringBuffer().append("/m").append(trophy).append(".pal").toString());
                                } catch (Exception ex) {
                                }
                }
                this.state = MS_TROPHY;
                this.leftCommand = 0;
                this.rightCommand = -1;
                // showNextMatch passes 0 from this screen's own action handling; any other value
                // also asks the engine to show this screen.
                if (trophy != 0)
                        Engine.instance.setScreen(this);
        }

        /**
         * Advances the competition and builds the match card, or shows the trophy view with trophy
         * 0 when there is no next match. The venue image sets the card width and is centred on the
         * display, and the scroll range covers the image plus five text lines.
         */
        private void showNextMatch() {
                this.state = MS_ANIMATING;
                App.competition.nextMatch();
                if (App.competition.currentMatch == null) {
                        showTrophy(0);
                        return;
                }
                Match m = App.competition.currentMatch;
                this.podiumImage = Labels.renderItem(m.venue);
                this.barWidth = (short) this.podiumImage.getWidth();
                this.barX = ((short) (displayWidth - this.barWidth >> 1));
                // The team name starts one and a half flag widths from the left edge of the
                // card, plus 3 pixels.
                this.textX = ((short) (this.barX + (Competition.flagWidth * 3)/2 + 3));
                // Flags start a quarter flag width inside the card's left edge.
                this.iconX = ((short) (this.barX + Competition.flagWidth / 4));
                this.state = MS_COMP;
                // The heading depends on the competition stage. It uses fixed indices into the
                // menu text, so the localized files must keep those lines in the same places. The
                // group stage also adds a letter counted up from 'A' by m.group.
                switch (App.competition.stage) {
                        case 1:
                                this.resultText = new StringBuffer().append(m.day).append("/").append(m.month).append("/2010  -  ").append(this.menuLines[38]).append(" ").append(m.division).append("  ").append(this.menuLines[39]).append(" ").append((char) (65 + m.group)).toString();
                                break;
                        case 2:
                                this.resultText = new StringBuffer().append(m.day).append("/").append(m.month).append("/2010  - ").append(this.menuLines[33 + App.competition.round - 1]).toString();
                                break;
                        case 3:
                                this.resultText = new StringBuffer().append(m.day).append("/").append(m.month).append("/2010  - ").append(this.menuLines[36]).toString();
                                break;
                        case 4:
                                this.resultText = new StringBuffer().append(m.day).append("/").append(m.month).append("/2010  - ").append(this.menuLines[37]).toString();
                                break;
                }
                int height;
                // The card is about five text lines plus the venue image. It scrolls only when
                // this is taller than the area.
                if ((height = this.podiumImage.getHeight() + 5 * this.font.lineHeight) > this.areaHeight)
                        this.minScroll = (-(height - this.areaHeight));
                else
                        this.minScroll = 0;
                // The card starts at its top with the right command hidden. A 100-pixel venue
                // image with 16-pixel lines needs 180 pixels, so a 160-pixel area gives minScroll
                // -20.
                this.textOffset = 0;
                this.rightCommand = -1;
        }

        /**
         * One item's action record: the code runAction dispatches on, stored as a byte, a value
         * that some codes use as a section or target, and text that codes 6 and 10 use as a file
         * or option name.
         */
        private static final class MenuItem {
                byte action;
                int value;
                String text;

                MenuItem(int action, int value, String text) {
                        this.action = (byte) action;
                        this.value = value;
                        this.text = text;
                }
        }
}
