/*
 * Shows a standings table and a list of fixtures as two prebuilt images that scroll vertically
 * between the top and bottom bars. layout sizes the columns as percentages of the table width,
 * then takes round, division and group from App.competition or from defaults. It then calls
 * buildRows, which renders headerImage (round 1 or lower) and rowsImage and sets the scroll limit.
 * draw blits both images offset by scrollY, tick moves scrollY while keys are held, and
 * onKeyPressed changes the group and rebuilds. enter has to run before layout, since layout and
 * buildRows read the fonts it sets.
 */
package unnamed;

import app.App;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GroupTable extends Screen {
   /**
    * At 1 or lower, buildRows shows a group table plus that group's fixtures; above 1 it lists
    * every fixture of the division.
    */
   public int round = 1;
   /**
    * Kept in 0-7 by onKeyPressed and shown as a letter, so 0 is 'A' and 7 is 'H'.
    */
   public int group;
   public int division;
   // 0: team name, 1-7: standings columns, 8 and 9: left and right edges of a fixture line
   public short[] columns;
   /**
    * Centres the table; e.g. displayWidth 240 gives tableWidth 230 and offsetX 5.
    */
   public short offsetX;
   public short tableWidth;
   public short rowHeight;
   /**
    * Kept between minScrollY and 0, and added to the top bar position in draw.
    */
   public int scrollY;
   public int minScrollY;
   public int gap;
   /**
    * When true, round, division and group come from App.competition and scores are used; when
    * false a fixed group-stage view with altScores is shown.
    */
   public boolean useCompetition;
   public BitmapFont largeFont;
   public BitmapFont smallFont;
   public Vector rows;
   /**
    * Created only for round 1 or lower, and draw skips it while null.
    */
   public Image headerImage;
   public Image rowsImage;

   /**
    * Fonts are fetched before super.enter because layout reads largeFont.lineHeight.
    */
   public final void enter() {
      App.loadFonts(1, true, false);
      this.largeFont = App.font_big;
      this.smallFont = App.font_small;
      super.enter();
   }

   /**
    * Drops both prebuilt images; layout rebuilds them.
    */
   public final void unload() {
      this.headerImage = null;
      this.rowsImage = null;
      super.unload();
   }

   public final boolean layout() {
      this.leftCommand = -1;
      this.rightCommand = 1;
      this.tableWidth = (short)(displayWidth * 96 / 100);
      this.offsetX = (short)(displayWidth - this.tableWidth >> 1);
      this.rowHeight = (short)this.largeFont.lineHeight;
      this.columns = new short[10];
      // These are x positions inside the table image. With tableWidth 230, columns[1] is 115,
      // columns[5] is 218, columns[8] is 34 and columns[9] is 225; Pts at index 5 sits right of GF
      // and GA at 6 and 7.
      this.columns[0] = 2;
      this.columns[1] = (short)(this.tableWidth * 50 / 100);
      this.columns[2] = (short)(this.tableWidth * 57 / 100);
      this.columns[3] = (short)(this.tableWidth * 64 / 100);
      this.columns[4] = (short)(this.tableWidth * 71 / 100);
      this.columns[6] = (short)(this.tableWidth * 78 / 100);
      this.columns[7] = (short)(this.tableWidth * 85 / 100);
      this.columns[5] = (short)(this.tableWidth * 95 / 100);
      this.columns[8] = (short)(this.tableWidth * 15 / 100);
      this.columns[9] = (short)(this.tableWidth * 98 / 100);
      this.gap = displayHeight * 4 / 100;

      // Any failure while building is swallowed so layout still completes. draw has its own catch
      // for a missing image.
      try {
         if (this.useCompetition) {
            this.round = App.competition.round;
            this.division = App.competition.division;
            this.group = App.competition.group;
         } else {
            this.round = 1;
            this.division = 3;
            this.group = 0;
         }

         this.buildRows(this.round, this.division, this.group);
      } catch (Exception e) {
      }

      this.rightCommand = 1;
      return super.layout();
   }

   /**
    * Builds the images and resets scrolling, so any call loses the current scroll position.
    */
   private void buildRows(int round, int division, int group) {
      if (round <= 1) {
         this.rows = Competition.matchesFor(1, -1, group);
         // The header is six lines plus 2 pixels: title, label row and four team rows, plus a
         // 1-pixel rule and 1 pixel of space.
         this.headerImage = Image.createImage(this.tableWidth, this.largeFont.lineHeight * 6 + 2);
         Graphics graphics;
         (graphics = this.headerImage.getGraphics()).setColor(15987699);
         graphics.fillRect(0, 0, this.tableWidth, this.rowHeight);
         int titleY = this.largeFont.lineHeight >> 1;
         // Anchor 17 centres the text both ways, and half a line down centres it in the first
         // line. The letter is 'A' plus group.
         this.largeFont.drawString(graphics, new StringBuffer().append("< Group ").append((char)(65 + group)).append(" >").toString(), this.tableWidth >> 1, titleY, 17);
         graphics.setColor(14211288);
         int headerY = this.largeFont.lineHeight;
         graphics.fillRect(0, headerY, this.tableWidth, 1);
         // Skips the 1-pixel rule and one blank pixel.
         headerY += 2;
         graphics.setColor(14474460);
         graphics.fillRect(0, headerY, this.tableWidth, this.largeFont.lineHeight);
         int labelY = headerY + (this.rowHeight >> 1);
         this.smallFont.drawString(graphics, "P", this.columns[1], labelY, 17);
         this.smallFont.drawString(graphics, "W", this.columns[2], labelY, 17);
         this.smallFont.drawString(graphics, "D", this.columns[3], labelY, 17);
         this.smallFont.drawString(graphics, "L", this.columns[4], labelY, 17);
         this.smallFont.drawString(graphics, "GF", this.columns[6], labelY, 17);
         this.smallFont.drawString(graphics, "GA", this.columns[7], labelY, 17);
         this.smallFont.drawString(graphics, "Pts", this.columns[5], labelY, 17);
         graphics.setColor(14211288);
         int rowY = headerY + this.largeFont.lineHeight;
         int rowTextY = rowY + (this.rowHeight >> 1);
         // each row: team index, won, drawn, lost, goals for, goals against, points
         byte[][] standings = App.competition.standings(round, division, group, this.useCompetition);

         // This assumes exactly four teams in standings. Fewer rows would throw, and the exception
         // is swallowed in layout or propagates from onKeyPressed.
         for(int row = 0; row < 4; ++row) {
            // Rows alternate between two fills by row parity.
            graphics.setColor((row & 1) == 0 ? 15987699 : 15132390);
            graphics.fillRect(0, rowY, this.tableWidth, this.rowHeight);
            // Column 0 of a standings row indexes Competition.formations.
            Formation team = (Formation)Competition.formations.elementAt(standings[row][0]);
            this.smallFont.drawString(graphics, team.label, this.columns[0], rowTextY, 16);
            // Games played is won + drawn + lost; e.g. 2 + 1 + 0 gives 3.
            this.smallFont.drawString(graphics, new StringBuffer().append(standings[row][1] + standings[row][2] + standings[row][3]).append("").toString(), this.columns[1], rowTextY, 17);
            this.smallFont.drawString(graphics, new StringBuffer().append(standings[row][1]).append("").toString(), this.columns[2], rowTextY, 17);
            this.smallFont.drawString(graphics, new StringBuffer().append(standings[row][2]).append("").toString(), this.columns[3], rowTextY, 17);
            this.smallFont.drawString(graphics, new StringBuffer().append(standings[row][3]).append("").toString(), this.columns[4], rowTextY, 17);
            this.smallFont.drawString(graphics, new StringBuffer().append(standings[row][4]).append("").toString(), this.columns[6], rowTextY, 17);
            this.smallFont.drawString(graphics, new StringBuffer().append(standings[row][5]).append("").toString(), this.columns[7], rowTextY, 17);
            this.smallFont.drawString(graphics, new StringBuffer().append(standings[row][6]).append("").toString(), this.columns[5], rowTextY, 17);
            rowTextY += this.rowHeight;
            rowY += this.rowHeight;
         }
      } else {
         // In later rounds the group is ignored and -1 is passed in its place.
         this.rows = Competition.matchesFor(round, division, -1);
      }

      int y = 0;
      int count = this.rows.size();
      // Each fixture takes two lines: names and score, then date and venue. lineStep is one line.
      // The image also holds the separators drawn below, half a line each, counted first.
      int matchHeight = (short)this.largeFont.lineHeight << 1;
      // For example, lineHeight 12 gives matchHeight 24, lineStep 12 and separators of 6.
      int lineStep = matchHeight >> 1;
      int separatorsHeight = 0;
      // This first pass has to start from the same division 1 as the drawing loop, so the image is
      // exactly tall enough for the separators drawn there.
      byte lastDivision = 1;
      for(int index = 0; index < count; ++index) {
         if (lastDivision != ((Match)this.rows.elementAt(index)).division) {
            separatorsHeight += lineStep >> 1;
            lastDivision = ((Match)this.rows.elementAt(index)).division;
         }
      }

      // For example, 6 fixtures with 2 separators at lineHeight 12 need 6*24 + 2*6 = 156 pixels.
      this.rowsImage = Image.createImage(this.tableWidth, count * matchHeight + separatorsHeight);
      Graphics graphics = this.rowsImage.getGraphics();
      // textY is the vertical centre of the current line, because anchors 16 and 18 centre text on
      // y.
      int textY = lineStep >> 1;
      // This starts at 1, so a separator is drawn before the first match whenever that match's
      // division differs from 1.
      byte currentDivision = 1;

      for(int index = 0; index < count; ++index) {
         Match match = (Match)this.rows.elementAt(index);
         // separator line between groups
         if (currentDivision != match.division) {
            graphics.setColor(14211288);
            graphics.fillRect(0, y, this.tableWidth, lineStep >> 1);
            y += lineStep >> 1;
            currentDivision = match.division;
            textY += lineStep >> 1;
         }

         // Stripes follow the fixture index, not the row position after separators.
         graphics.setColor((index & 1) == 0 ? 15987699 : 15132390);
         graphics.fillRect(0, y, this.tableWidth, matchHeight);
         byte[] score;
         byte homeTeam;
         byte awayTeam;
         // With useCompetition, a zero in homeTeams[0] selects the teams at index 1, and otherwise
         // the alt teams are shown.
         if (this.useCompetition) {
            score = match.scores;
            if (match.homeTeams[0] == 0) {
               homeTeam = match.homeTeams[1];
               awayTeam = match.awayTeams[1];
            } else {
               homeTeam = match.altHomeTeam;
               awayTeam = match.altAwayTeam;
            }
         } else {
            score = match.altScores;
            homeTeam = match.homeTeams[1];
            awayTeam = match.awayTeams[1];
         }

         this.smallFont.drawString(graphics, ((Formation)Competition.formations.elementAt(homeTeam)).label, this.columns[8], textY, 16);
         // a drawn knockout match marks the team that went through
         if (match.scores[0] == match.scores[1] && round > 1) {
            // The draw test reads match.scores even when altScores are shown. The star goes beside
            // the home score when scores[2] equals altHomeTeam, giving e.g. "1* -  1".
            if (match.scores[2] == match.altHomeTeam) {
               // The x is the midpoint of columns 8 and 9, and anchor 16 starts the text there
               // rather than centring it.
               this.smallFont.drawString(graphics, new StringBuffer().append(score[0]).append("* -  ").append(score[1]).toString(), this.columns[8] + this.columns[9] >> 1, textY, 16);
            } else {
               this.smallFont.drawString(graphics, new StringBuffer().append(score[0]).append("  - *").append(score[1]).toString(), this.columns[8] + this.columns[9] >> 1, textY, 16);
            }
         } else {
            this.smallFont.drawString(graphics, new StringBuffer().append(score[0]).append("  -  ").append(score[1]).toString(), this.columns[8] + this.columns[9] >> 1, textY, 16);
         }

         // Anchor 18 right aligns the away name at columns[9].
         this.smallFont.drawString(graphics, ((Formation)Competition.formations.elementAt(awayTeam)).label, this.columns[9], textY, 18);
         int numberY = y + lineStep;
         // numberY is the border between the fixture's two lines, so anchor 17 centres the number
         // across both lines in the left margin.
         this.largeFont.drawString(graphics, new StringBuffer().append(match.matchNumber).append("").toString(), this.columns[8] >> 1, numberY, 17);
         int dateY = textY + lineStep;
         String month = new StringBuffer().append(match.month).append("").toString();
         // Zero-pads the month, so 7 becomes "07"; day and hour are left unpadded.
         if (match.month < 10) {
            month = new StringBuffer().append("0").append(month).toString();
         }

         String minute = new StringBuffer().append(match.minute).append("").toString();
         if (match.minute < 10) {
            minute = new StringBuffer().append("0").append(minute).toString();
         }

         this.smallFont.drawString(graphics, new StringBuffer().append(match.day).append("/").append(month).append("  ").append(match.hour).append(":").append(minute).toString(), this.columns[8], dateY, 16);
         this.smallFont.drawString(graphics, Labels.itemNames[match.venue], this.columns[9], dateY, 18);
         // y moves to the fixture's bottom edge, and the 1-pixel rule is drawn on its last pixel
         // row.
         y = numberY + lineStep;
         textY = dateY + lineStep;
         graphics.setColor(14211288);
         graphics.fillRect(0, y - 1, this.tableWidth, 1);
      }

      int contentHeight = this.rowsImage.getHeight();
      // For example, lineHeight 12 and gap 12 make the header 74 pixels and add 74 + 36 = 110.
      if (this.headerImage != null) {
         // The header adds its own height plus three gaps. draw only uses one gap plus one row
         // height after the header, so the scroll limit depends on this allowance.
         contentHeight += this.gap * 3 + this.headerImage.getHeight();
      }

      // minScrollY is negative when the content is taller than the visible area. It is 0 or
      // positive when everything fits, and tick then disables scrolling.
      this.minScrollY = -(contentHeight - (displayHeight - this.topBarHeight - this.bottomBarHeight));
      // For example, content 300 pixels tall in a 320 display with two 20-pixel bars gives
      // minScrollY -20.
      this.scrollY = 0;
   }

   /**
    * Clips to the area between the bars. The header is followed by one row height plus one gap
    * before the fixtures.
    */
   public final void draw(Graphics graphics) {
      super.draw(graphics);
      graphics.setClip(0, this.topBarHeight, displayWidth, this.areaHeight);

      try {
         int y = this.topBarHeight + this.scrollY;
         if (this.headerImage != null) {
            y = this.drawHeader(graphics, y);
            y += this.gap;
         }

         graphics.drawImage(this.rowsImage, this.offsetX, y, 0);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Held key 9 moves the content up and key 8 down, 10 pixels per tick, clamped to minScrollY and
    * 0.
    */
   public final void tick() {
      if (this.minScrollY < 0) {
         if (Engine.instance.isKeyDown(9)) {
            this.scrollY -= 10;
            if (this.scrollY < this.minScrollY) {
               this.scrollY = this.minScrollY;
            }
         } else if (Engine.instance.isKeyDown(8)) {
            this.scrollY += 10;
            if (this.scrollY > 0) {
               this.scrollY = 0;
            }
         }
      }

   }

   /**
    * Returns the y just below the header plus one blank row height.
    */
   private int drawHeader(Graphics graphics, int y) {
      graphics.drawImage(this.headerImage, this.offsetX, y, 0);
      return y + this.headerImage.getHeight() + this.rowHeight;
   }

   /**
    * Keys 10 and 11 cycle the group with wrap between 0 and 7 and rebuild, which resets scrollY;
    * key 14 switches to section 4.
    */
   public final void onKeyPressed(int keyCode) {
      if (keyCode == Engine.instance.keyMap[10]) {
         --this.group;
         if (this.group < 0) {
            this.group = 7;
         }

         this.buildRows(this.round, this.division, this.group);
      } else if (keyCode == Engine.instance.keyMap[11]) {
         ++this.group;
         if (this.group > 7) {
            this.group = 0;
         }

         this.buildRows(this.round, this.division, this.group);
      } else {
         if (keyCode == Engine.instance.keyMap[14]) {
            App.setSection(4);
            return;
         }

      }
   }
}
