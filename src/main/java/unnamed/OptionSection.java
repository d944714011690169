/*
 * Lets the player browse an 8-column by 4-row grid of formations from Competition.formations,
 * showing uniform images and, when hasSkills is set, a diamond built from the formation's ratings.
 * layout clears any confirmation and computes the geometry that draw and layoutArrows read. In
 * skills mode it needs skillsImage from enter, because computeTriangle reads its height. Every key
 * press moves the selection with wraparound and then reloads images through loadUniform. Fire
 * fixes one cell on the left, and from then on browsing only replaces the right image and the
 * second diamond.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionSection extends Screen
{

    public int rowWidth;
    public int cellWidth;
    public int startX;
    public int labelY;
    public int leftArrowX;
    public int rightArrowX;
    public int arrowY;
    public int panelHeight;
    public Image titleImage;
    /**
     * Cursor cell, column 0..7 and row 0..3, mapped to formation index row + col * 4, so column 2
     * row 1 is index 9.
     */
    public int selectedCol;
    public int selectedRow;
    /**
     * -1 in confirmedCol means nothing is confirmed, and every mode branch tests that.
     */
    public int confirmedCol;
    public int confirmedRow;
    public boolean hasSkills;
    public Image leftUniformImage;
    public Image rightUniformImage;
    public Image skillsImage;
    public int arrowCenterY;
    /**
     * Two diamonds: [0] for the left or confirmed formation and [1] for the browsed one after
     * confirmation. Each holds pixel extents up, right, down and left from the center.
     */
    public short[][] triangleCoords;
    public BitmapFont font;

    public final void enter()
    {
        super.enter();
        
        font = App.font_big;
        
        if ( hasSkills )
        {
            // Only drawArrow and computeTriangle read skillsImage, and both run only in skills
            // mode.
            skillsImage = Engine.loadImage( "/skills" );
        }
    }

    public final void unload()
    {
        super.unload();
        skillsImage = null;
        titleImage = null;
        leftUniformImage = null;
        rightUniformImage = null;
        System.gc();
    }

    // Layout based on the current confirmedCol/hasSkills — call when either changes.
    private void layoutArrows()
    {
        if ( !hasSkills )
        {
            // The images sit at a quarter and three quarters of the width; 240 pixels gives 60 and
            // 180.
            leftArrowX = displayWidth >> 2;
        }
        else if ( confirmedCol != -1 )
        {
            // Once confirmed, the left image is centered at 60% of its own width, which leaves the
            // middle for the diamond; a 50-pixel image gives 30.
            leftArrowX = leftUniformImage.getWidth() * 6 / 10;
            arrowY = arrowCenterY - ( panelHeight >> 1 );
        }
        else
        {
            leftArrowX = displayWidth >> 2;
        }

        // Mirrors the left position, and both are horizontal centers for draw's anchor 17.
        rightArrowX = displayWidth - leftArrowX;
    }

    public final boolean layout()
    {
        // Clearing the confirmation sends loadUniform below into its unconfirmed branch, which
        // fills the left image and triangleCoords[0].
        confirmedRow = -1;
        confirmedCol = -1;

        rightCommand = 1;

        // Eight equal cells over 98% of the width: 240 pixels gives 235 / 8 = 29, a 232-pixel row
        // and startX 4.
        cellWidth = ( displayWidth * 98 / 100 ) / 8;
        rowWidth = ( cellWidth * 8 );
        startX = ( displayWidth - rowWidth ) >> 1;
        titleImage = Competition.createTitleImage( rowWidth );

        triangleCoords = new short[ 2 ][ 4 ];
        loadUniform( selectedCol, selectedRow );

        labelY = topBarHeight;
        // The space between the title and the bottom bar. With bars of 20, a 40-pixel title and
        // height 320, this is 320 - 20 - 60 = 240, and arrowCenterY becomes (60 + 300) / 2 = 180.
        panelHeight = displayHeight - bottomBarHeight - ( labelY + titleImage.getHeight() );
        arrowCenterY = ( labelY + titleImage.getHeight() + ( displayHeight - bottomBarHeight ) ) >> 1;

        layoutArrows();

        return super.layout();
    }

    public final void draw( Graphics g )
    {
        super.draw( g );
        
        int y = topBarHeight;

        // Grid rows start one row height below the top bar in landscape and two in portrait.
        int offset = landscape ? Competition.rowHeight : ( Competition.rowHeight << 1 );

        g.drawImage( titleImage, startX, y, 0 );

        // The label is centered at mid-width with its bottom on the title's lower edge, since
        // anchor 33 is HCENTER | BOTTOM.
        font.drawString( g, ( ( Formation ) Competition.formations.elementAt( selectedRow + ( selectedCol * 4 ) ) ).label
                            , displayWidth >> 1, y + titleImage.getHeight(), 33 );

        if ( confirmedCol != -1 )
        {
            // The confirmed cell is outlined first, so the black selection drawn next stays on top
            // when both fall on one cell.
            g.setColor( 0x00054588 );
            
            // Rows are rowHeight + 3 apart, and each frame starts 2 pixels above its row. The
            // second rectangle is inset one pixel, which makes the border 2 pixels wide.
            y = topBarHeight + offset + ( ( Competition.rowHeight + 3 ) * confirmedRow ) - 2;

            g.drawRect( startX + ( cellWidth * confirmedCol )
                        , y++, cellWidth - 1, Competition.rowHeight + 3 );

            g.drawRect( startX + ( cellWidth * confirmedCol ) + 1
                        , y, cellWidth - 3, Competition.rowHeight + 1 );
        }

        g.setColor( 0 );
        
        y = topBarHeight + offset + ( ( Competition.rowHeight + 3 ) * selectedRow ) - 2;

        g.drawRect( startX + ( cellWidth * selectedCol ), y++, cellWidth - 1
                    , Competition.rowHeight + 3 );

        g.drawRect( startX + ( cellWidth * selectedCol ) + 1, y, cellWidth - 3
                    , Competition.rowHeight + 1 );

        y = titleImage.getHeight();

        if ( hasSkills )
        {
            if ( confirmedCol != -1 )
            {
                // leftUniformImage and rightUniformImage are vertically centered at arrowCenterY
                int imgY = arrowCenterY - ( leftUniformImage.getHeight() >> 1 );

                // Anchor 17 is HCENTER | TOP, so leftArrowX and rightArrowX are image centers.
                g.drawImage( leftUniformImage, leftArrowX, imgY, 17 );
                g.drawImage( rightUniformImage, rightArrowX, imgY, 17 );
                // The diamond goes between the two uniforms at mid-width.
                drawArrow( g, displayWidth >> 1, arrowCenterY );
            }
            else
            {
                // single uniform centered at arrowCenterY
                int imgY = arrowCenterY - ( leftUniformImage.getHeight() >> 1 );

                g.drawImage( leftUniformImage, leftArrowX, imgY, 17 );
                // With no confirmation, the diamond takes the right uniform's place.
                drawArrow( g, rightArrowX, arrowCenterY );
            }
        }
        else
        {
            int imgY = arrowCenterY - ( leftUniformImage.getHeight() >> 1 );

            g.drawImage( leftUniformImage, leftArrowX, imgY, 17 );
            g.drawImage( rightUniformImage, rightArrowX, imgY, 17 );
        }
    }

    private void drawArrow( Graphics g, int centerX, int centerY )
    {
        // Red fill color for the diamond drawn over skillsImage, which is centered on the given
        // point.
        g.drawImage( skillsImage, centerX, centerY - ( skillsImage.getHeight() >> 1 ), 17 );
        g.setColor( 0xd20000 );

        // triangleCoords[1] holds the browsed formation and [0] the confirmed one. Each diamond is
        // drawn as a right and a left triangle, so unequal left and right extents still close the
        // shape.
        if ( confirmedCol != -1 )
        {
            // two filled triangles for the second shape, then the outline of the first shape
            g.fillTriangle( centerX - 1, centerY - triangleCoords[ 1 ][ 0 ]
                            , centerX - 1 + triangleCoords[ 1 ][ 1 ]
                            , centerY, centerX, centerY + triangleCoords[ 1 ][ 2 ] );

            g.fillTriangle( centerX, centerY - triangleCoords[ 1 ][ 0 ]
                            , centerX, centerY + triangleCoords[ 1 ][ 2 ]
                            , centerX - 1 - triangleCoords[ 1 ][ 3 ], centerY );

            g.setColor( 0 );

            // Each edge is drawn twice, one pixel apart, which makes a 2-pixel outline.
            int minorX = centerX + 1;
            int leftX = centerX - triangleCoords[ 0 ][ 3 ];
            int rightX = centerX + triangleCoords[ 0 ][ 1 ];
            int topY = centerY - triangleCoords[ 0 ][ 0 ];
            int bottomY = centerY + triangleCoords[ 0 ][ 2 ];

            g.drawLine( centerX, topY, rightX, centerY );
            g.drawLine( centerX, topY + 1, rightX, centerY + 1 );
            g.drawLine( rightX, centerY, centerX, bottomY );
            g.drawLine( rightX, centerY - 1, centerX, bottomY - 1 );
            g.drawLine( minorX, bottomY, leftX, centerY );
            g.drawLine( minorX, bottomY - 1, leftX, centerY - 1 );
            g.drawLine( leftX, centerY, minorX, topY );
            g.drawLine( leftX, centerY + 1, minorX, topY + 1 );
        }
        else
        {
            // only the first shape, filled
            g.fillTriangle( centerX - 1, centerY - triangleCoords[ 0 ][ 0 ]
                            , centerX - 1 + triangleCoords[ 0 ][ 1 ], centerY
                            , centerX - 1, centerY + triangleCoords[ 0 ][ 2 ] );

            // The left half runs from the top and bottom points to the left point.
            g.fillTriangle( centerX - 1, centerY - triangleCoords[ 0 ][ 0 ]
                            , centerX - 1, centerY + triangleCoords[ 0 ][ 2 ]
                            , centerX - 1 - triangleCoords[ 0 ][ 3 ], centerY );
        }
    }

    public final void onKeyPressed( int keyCode )
    {
        // back key
        if ( keyCode == Engine.instance.keyMap[ 14 ] )
        {
            // Back switches App to section 4; loadUniform at the end still runs.
            App.setSection( 4 );
        }
        // up arrow
        else if ( keyCode == Engine.instance.keyMap[ 8 ] )
        {
            // Rows wrap within 0..3 and columns within 0..7, matching four formations per column
            // in the index.
            if ( --selectedRow < 0 )
            {
                selectedRow = 3;
            }
        }
        // down arrow
        else if ( keyCode == Engine.instance.keyMap[ 9 ] )
        {
            if ( ++selectedRow == 4 )
            {
                selectedRow = 0;
            }
        }
        // right arrow pressed
        else if ( keyCode == Engine.instance.keyMap[ 11 ] )
        {
            if ( ++selectedCol == 8 )
            {
                selectedCol = 0;
            }
        }
        // left arrow pressed
        else if ( keyCode == Engine.instance.keyMap[ 10 ] )
        {
            if ( --selectedCol < 0 )
            {
                selectedCol = 7;
            }
        }
        // fire button pressed, confirms the selection
        else if ( keyCode == Engine.instance.keyMap[ 12 ] )
        {
            // Fire has an effect only with skills; without them the key just reloads the same cell
            // below.
            if ( hasSkills )
            {
                App.competition.selectUniform( selectedCol, selectedRow );
                // The left side is loaded for this cell as when nothing is confirmed, so it
                // shows the new choice and not an earlier confirmed one.
                confirmedCol = -1;
                loadUniform( selectedCol, selectedRow );
                confirmedCol = selectedCol;
                confirmedRow = selectedRow;
                // This reads the width of the leftUniformImage just loaded for this cell.
                layoutArrows();
            }
        }
        
        // This runs after every key, unhandled ones included. Once a cell is confirmed it changes
        // only rightUniformImage and triangleCoords[1], so right after fire both sides show the
        // same cell.
        loadUniform( selectedCol, selectedRow );
    }

    private void loadUniform( int col, int row )
    {
        // Column-major index with four rows per column, so col 7 row 3 gives 31, the last grid
        // cell.
        int index = row + ( col * 4 );

        // The empty catch leaves the earlier images and triangle values in place on any exception.
        try
        {
            // Without skills, both sides get kits 0 and 1 of one formation. With a confirmation,
            // only the right side and diamond [1] change; otherwise only the left side and diamond
            // [0].
            if ( !hasSkills )
            {
                leftUniformImage = new Sprite().loadImageWithPalette( "/uniformes.bin", ( ( Formation ) Competition.formations
                                                                                            .elementAt( index ) ).kits[ 0 ]
                                                                      , 0 );

                rightUniformImage = new Sprite().loadImageWithPalette( "/uniformes.bin",( ( Formation ) Competition.formations
                                                                                              .elementAt( index ) ).kits[ 1 ]
                                                                       , 0 );
            }
            else if ( confirmedCol != -1 )
            {
                // The kit index comes from App.competition.frameIndexFor for this formation, not a
                // fixed 0 or 1.
                rightUniformImage = new Sprite().loadImageWithPalette( "/uniformes.bin"
                                                                        , ( ( Formation ) Competition.formations
                                                                            .elementAt( index ) ).kits[ App.competition.frameIndexFor( index ) ]
                                                                        , 0 );

                computeTriangle( ( ( Formation ) Competition.formations.elementAt( index ) ).ratings, triangleCoords[ 1 ] );
            }
            else
            {
                leftUniformImage = new Sprite().loadImageWithPalette( "/uniformes.bin"
                                                 , ( ( Formation ) Competition.formations.elementAt( index ) ).kits[ 0 ]
                                                 , 0 );

                computeTriangle( ( ( Formation ) Competition.formations.elementAt( index ) ).ratings, triangleCoords[ 0 ] );
            }
        }
        catch ( Exception e )
        {
        }
    }

    // Converte o payload em medidas dos triângulos, proporcionais à altura de skillsImage.
    private void computeTriangle( byte[] payload, short[] out )
    {
        // Ratings 0 and 1 give the up and down extents, and 2 and 3 give right and left. Up and
        // right scale by 30 and down and left by 28, per 2000 of the image height. Rating 50 with
        // a 40-pixel image gives 50 * 40 * 30 / 2000 - 1 = 29 up.
        out[ 0 ] = ( short ) (payload[0] * skillsImage.getHeight() * 30 / 2000 - 1);
        out[ 1 ] = ( short ) (payload[2] * skillsImage.getHeight() * 30 / 2000);
        out[ 2 ] = ( short ) (payload[1] * skillsImage.getHeight() * 28 / 2000 - 1);
        out[ 3 ] = ( short ) (payload[3] * skillsImage.getHeight() * 28 / 2000);
    }
}
