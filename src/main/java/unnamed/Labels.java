/*
 * Item browser screen showing one pre-rendered preview card at a time over the base Screen's
 * background and bars. Item data sits in static arrays sized by allocate(), which must be filled
 * before enter(), since enter() renders the selected card at once. Two keys step the selection
 * with wrap-around and rebuild the card.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Item browser screen: shows the preview card of one item at a time.
 */
public final class Labels extends Screen
{
	public static String[] itemNames;
	public static String[] itemDescs;
	public static short[] openedYears;
	public static int[] capacities;
	public int selected;
	public BitmapFont font;
	public static short previewX, previewWidth;
	public Image preview;
	public int previewY;

	public final boolean layout()
	{
		leftCommand = -1;
		rightCommand = 1;

		// The card is 96 % of the width and centred: a 240 px display gives previewWidth 230 and
		// previewX (240 - 230) >> 1 = 5.
		previewWidth = (short) ( displayWidth * 96 / 100 );
		previewX = (short) ( ( displayWidth - previewWidth ) >> 1 );

		return true;
	}

	public final void enter()
	{
		selectItem( selected );

		font = new BitmapFont( "/menu.fnt", 0x3E3E3E, false );

		super.enter();
	}

	public final void unload()
	{
		preview = null;

		font.release();

		super.unload();
	}

	public final void draw( Graphics g )
	{
		super.draw( g );

		int x, y;

		g.setColor( 0 );

		x = previewX;
		// The card sits below the top bar; previewY adds an extra offset, 0 by default.
		y = topBarHeight + previewY;

		g.drawImage( preview, x, y, 0 );
	}

	/**
	 * Renders the name, icon and description block of an item into an image 96 % of the screen width. Returns null on failure.
	 */
    public static Image renderItem( int idx )
      {
        Image img = null;

        try
        {
          // Recomputed here because enter(), which calls this, runs before layout(). It relies on
          // displayWidth from the last Screen.draw() or Screen.enter().
          previewWidth = (short) ( displayWidth * 96 / 100 );
          previewX = (short) ( ( displayWidth - previewWidth ) >> 1 );

          BitmapFont FontMenu = new BitmapFont( "/menu.fnt", 0x3E3E3E, false );
          Image s = Engine.loadImage( "/s" + idx );
          int h = s.getHeight();

          img = Image.createImage( previewWidth, FontMenu.lineHeight * 2 + h );
          Graphics g = img.getGraphics();

          int x = 0, y = 0;

          g.setColor( 0xB5B5B5 );
          g.fillRect( x, y, previewWidth, FontMenu.lineHeight );
          FontMenu.drawString( g, itemNames[ idx ], previewWidth >> 1, y, 1 );
          y += FontMenu.lineHeight;
          FontMenu.release();

          BitmapFont font = new BitmapFont( "/thin.fnt", 0x3E3E3E, false );
          g.setColor( 0x575656 );
          g.fillRect( x, y++, previewWidth, 1 );
          g.setColor( 0xF1F1F1 );
          g.fillRect( x, y, previewWidth, h + font.lineHeight );

          int px = previewWidth * 4 / 100;
          // The icon is inset by 4 % of the card width and lowered by half a thin-font line.
          g.drawImage( s, px, y + ( font.lineHeight >> 1 ), 0 );

          // Text starts after a margin, the icon and a second margin: a 230 px card gives a margin
          // of 9, so a 40 px icon puts text at x 58.
          px += s.getWidth() + px;
          String s1 =
            itemDescs[ idx ] + "\n" +
            App.menu.menuLines[ 40 ] + " " + openedYears[ idx ] + "\n" +
            App.menu.menuLines[ 41 ] + " " + capacities[ idx ];
          String[] lines = StreamUtil.wrapText( s1, font, previewWidth - px );
          int i;

          for ( i = 0; i < lines.length; ++ i )
          {
            font.drawString( g, lines[ i ], px, y, 0 );
            y += font.lineHeight;
          }

          font.release();
        }
        catch ( Exception e )
        {
            // Any failure, such as a missing icon, is logged; the result is null, or a partly
            // drawn card if the failure comes after createImage.
            e.printStackTrace();
        }

        return img;
      }

	public static void allocate( int n )
	{
		itemNames = new String[ n ];
		itemDescs = new String[ n ];
		openedYears = new short[ n ];
		capacities = new int[ n ];
	}

	public final void tick()
	{
	}

	public final void onKeyPressed( int keyCode )
	{
		if ( keyCode == Engine.instance.keyMap[ 10 ] )
		{
			selected--;
			// Wraps from first to last: index 0 with 5 items becomes 4.
			if ( selected < 0 )
				selected = itemNames.length - 1;
			selectItem( selected );
		}
		else if ( keyCode == Engine.instance.keyMap[ 11 ] )
		{
			selected++;
			if ( selected >= itemNames.length )
				selected = 0;
			selectItem( selected );
		}
		else if ( keyCode == Engine.instance.keyMap[ 14 ] )
			App.setSection( 4 );
	}

	private void selectItem( int idx )
	{
        preview = renderItem( idx );
	}
}
