package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *	Base screen. Subclasses derive and implement user-defined initialize and update functions.
 */
public class Screen extends GameScreen
{
	/** True when displayWidth >= displayHeight (computed at enter()). */
	public boolean landscape;
	/** 0xRRGGBB used to clear the screen each frame, or -1 to skip clearing. */
	public int background;
	/** Application-image file name (loaded from /<name>) drawn at imageX/imageY, or null. */
	public String topImageName;
	/** Decoded application image, or null. */
	public Image centerImage;
	/** Image alignment: 0 = centre, 1 = top-centre, 2 = tiled. */
	public byte alignment;
	/** Pixel coordinate of the application image (set during enter()). */
	public int imageX, imageY;
	/** Auto-advance timeout in milliseconds (<= 0 = never). */
	public int timeout;
	/** ID the screen routes to when its timeout elapses. */
	public int nextSectionId;
	/** Timestamp at which the screen started its timeout timer. */
	public long startTime;
	/** Top toolbar height in pixels (0 if no toolbar). */
	public int topBarHeight;
	/** Body width in pixels = screen width. */
	public int areaWidth;
	/** Body height in pixels = screen height - topBarHeight - bottomBarHeight. */
	public int areaHeight;
	/** Top-toolbar image file name; loaded in enter(). */
	public String topBarImageName;
	/** Top-toolbar image (or null). */
	public Image topBar;
	/** Solid bottom-bar fill image, repeated across the width. */
	public Image bottomBar;
	/** Soft-key glyph icon shown in each command area. */
	public Image softKeyIcon;
	/** Bottom-bar height in pixels. */
	public byte bottomBarHeight;
	/** Active command slot for the left soft key (-1 = hidden). */
	public byte leftCommand = -1;
	/** Active command slot for the right soft key (-1 = hidden). */
	public byte rightCommand = -1;
	/** Pixel width of each side command area. */
	public short softKeyWidth;
	/** Bitmap font used to draw the commandLabels strings. */
	public BitmapFont commandFont;
	/** Localised command strings, indexed by command slot. */
	public static String[] commandLabels;
	/** Cached screen width/height in pixels (set at the start of every draw() and in enter()). */
	public static short displayWidth;
	public static short displayHeight;

	/** Computes the screen's body area: width = full canvas, height = canvas height minus the bars. Always returns true. */
	public boolean layout()
	{
		// Uses the raw canvas size, not the cached displayWidth and displayHeight.
		areaWidth = Engine.instance.getWidth();
		areaHeight = Engine.instance.getHeight() - topBarHeight - bottomBarHeight;

		// The timeout is measured from this call, which runs each time the screen becomes current.
		startTime = System.currentTimeMillis();

		return true;
	}

	/** Reads the active language's command-bar labels from /com_<LANG>.txt into commandLabels. */
	public static void loadCommandLabels()
	{
		// Loads "/com_" + the current language code + ".txt".
		commandLabels = App.loadLines(
			"/com_" + App.langs[ App.lang ] + ".txt",
			null,
			0
		);
	}

	/** Allocates the bottom-bar fill, soft-key icons and top-bar image. Sets topBarHeight from the loaded top-bar. Recomputes the orientation flag. */
	public void enter()
	{
		Image img;
		int x, w;

		// Any failure leaves the later images unset, but the screen is still marked entered.
		try
		{
			commandFont = App.font_command;

			img = Engine.loadImage("/command_1");
			// Set here as draw() sets them, since the first screen is entered before any draw().
			displayWidth = (short)Engine.instance.getWidth();
			displayHeight = (short)Engine.instance.getHeight();
			if (displayWidth > 0)
			{
				bottomBarHeight = (byte) img.getHeight();
				bottomBar = Image.createImage(displayWidth, bottomBarHeight);

				Graphics g = bottomBar.getGraphics();
				// command_1 is tiled horizontally across the full width.
				for (x = 0; x < displayWidth; x += img.getWidth())
					g.drawImage(img, x, 0, 0);

				softKeyIcon = Engine.loadImage("/command_0");
				// command_0 is drawn whole at each side but clipped to half its width. The left
				// area shows its left half and the right area shows its right half.
				softKeyWidth = (short) (softKeyIcon.getWidth() >> 1);	// icon width / 2
			}

			// Create top bar image
			if ( topBarImageName != null && topBarImageName.length() > 0 )
				topBar = Image.createImage( "/" + topBarImageName );

			// If top bar image
			topBarHeight = 0;
			if ( topBar != null )
				topBarHeight = topBar.getHeight();

			// If the screen has an application image
			if ( topImageName != null )
			{
				Graphics g;

				// Create application image
				centerImage = Image.createImage( "/" + topImageName );

				// Determine image position(s)
				switch ( alignment )
				{
					// Center
					case 0:
						// For example, a 240x320 canvas and a 200x100 image give (20, 110).
						imageX = ( Engine.instance.getWidth() - centerImage.getWidth() ) >> 1;
						imageY = ( Engine.instance.getHeight() - centerImage.getHeight() ) >> 1;
						break;

					// Top
					case 1:
						imageX = ( Engine.instance.getWidth() - centerImage.getWidth() ) >> 1;
						imageY = 0;
						break;

					// Tile
					case 2:
						// Only tile across on x axis
						int width = Engine.instance.getWidth();
						Image destImg = Image.createImage( width, Engine.instance.getHeight() );
						x = 0;
						w = centerImage.getWidth();
						g = destImg.getGraphics();

						// The do-while draws at least once, even for width 0. Tiling is horizontal
						// only.
						do
						{
							g.drawImage( centerImage, x, 0, 0 );
							x += w;
						} while ( x < width );

						// Use new image as tiled image
						centerImage = destImg;

						// Left-align tiled image
						imageX = 0;
						// The tiled image sits just below the top bar.
						imageY = ( topBar == null ? 0 : topBar.getHeight() );
						break;
				}
			}
		}
		catch ( Exception e )
		{
		}

		// Recompute orientation flag
		landscape = Engine.instance.getWidth() >= Engine.instance.getHeight();

		super.enter();
	}

	public void unload()
	{
		centerImage = null;
		bottomBar = null;
		softKeyIcon = null;
		topBar = null;

		// Request garbage collection
		System.gc();

		super.unload();
	}

	public void draw( Graphics g )
	{
		// Static, so it is shared by every screen. Labels reads it as well.
		displayWidth = (short)Engine.instance.getWidth();
		displayHeight = (short)Engine.instance.getHeight();

		// If a background color is specified
		if ( background != -1 )
		{
			g.setColor( background );
			g.fillRect( 0, 0, displayWidth, displayHeight );
		}

		// Draw application image
		if ( centerImage != null )
			g.drawImage( centerImage, imageX, imageY, 0 );

		// Draw top toolbar if defined
		if ( topBar != null )
			g.drawImage( topBar, 0, 0, 0 );

		// The bar is drawn only when at least one command is visible.
		if ( bottomBar != null && (leftCommand >= 0 || rightCommand >= 0) )
		{
			g.drawImage( bottomBar, 0, displayHeight - bottomBarHeight, 0 );

			if ( leftCommand >= 0 )
			{
				// The clip limits drawing to the left area, so only that part of the icon and
				// label appears.
				g.setClip( 0, 0, softKeyWidth, displayHeight );
				g.drawImage(
					softKeyIcon,
					0,
					displayHeight - bottomBarHeight,
					0
				);
				if ( commandLabels != null )
					commandFont.drawString(
						g,
						commandLabels[ leftCommand ],
						2,
						displayHeight,
						32
					);
			}

			if ( rightCommand >= 0 )
			{
				g.setClip( displayWidth - softKeyWidth, 0, softKeyWidth, displayHeight );
				g.drawImage(
					softKeyIcon,
					displayWidth,
					displayHeight - bottomBarHeight,
					Graphics.TOP | Graphics.RIGHT
				);
				if ( commandLabels != null )
					commandFont.drawString(
						g,
						commandLabels[ rightCommand ],
						displayWidth - 2,
						displayHeight,
						34
					);
			}
		}

		// The clip is reset so that drawing done by subclasses after super.draw() is not limited.
		g.setClip( 0, 0, displayWidth, displayHeight );
	}

	/** Default per-frame handler. Checks the timeout and auto-advances into nextSectionId when elapsed. Subclasses override for screen-specific work. */
	public void tick()
	{
		if ( timeout > 0 )
		{
			if ( System.currentTimeMillis() - startTime > timeout )
				App.setSection( nextSectionId );
		}
	}

	/** Toggles Engine.paused (the engine's paused flag is the inverse of the screen's tracking state). */
	public final void setPaused( boolean isResumed )
	{
		// Hiding calls setPaused(false), which sets paused to true. Showing calls setPaused(true),
		// which clears it.
		Engine.instance.paused = !isResumed;
	}
}
