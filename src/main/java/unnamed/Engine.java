package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas and main loop for a J2ME (MIDP) title. Owns the
 * runnable loop thread, the double-buffer, the keypad-to-button state
 * table and the hooks every game needs to draw, tick, swap scenes and
 * manage audio.
 */
public final class Engine
		extends Canvas
		implements Runnable
{
	/** Process-wide instance, set while the game is running. */
	public static Engine instance;

	public Thread	thread;
	private boolean	destroyOnExit,
					quit;
	public boolean paused;
	public boolean visible;
	/** Internal button index -> keypad keyCode (loaded from /keymap.bin). */
	public short[]		keyMap;
	/** Bitmask of currently-held control buttons. */
	public short keyState;
	/** Target frame time in milliseconds (loop paces itself to this). */
	public long frameTime;

	/** The scene currently being drawn, ticked and fed input. */
	public GameScreen section;
	private GameScreen nextSection;
	private boolean		sectionLoaded,
						sectionActive;
	/** True when the platform already back-buffers for us. */
	private boolean doubleBuffered;
	/** Off-screen frame buffer + graphics used when not double-buffered. */
	private Image backBuffer;
	private Graphics backGraphics;
	public MIDlet midlet;

	/** Constructs the engine on a fresh MIDlet: flips fullscreen on, probes the platform's double-buffering capability and loads keymap.bin to establish the keypad -> button mapping. */
	private Engine( MIDlet m )
	{
		midlet = m;

		// Initialize members
		destroyOnExit = true;
		quit = false;
		paused = false;
		visible = true;
		keyState = 0;
		// Integer division gives 66 ms per frame, about 15 frames per second.
		frameTime = 1000 / 15;

		// Switch to fullscreen mode (if available)
		setFullScreenMode( true );
		// Checked once after switching to fullscreen. When false, paint() draws through an
		// off-screen image.
		doubleBuffered = isDoubleBuffered();

		// Read keyMap
		keyMap = new short[ 19 ];
		byte[] data = readResource( "/keymap.bin" );
		if ( data != null )
		{
			switch ( data.length )
			{
				// One byte per key
				case 19:
					// Each byte is sign-extended, so 0xFE becomes -2.
					for ( int i = 0; i < keyMap.length; ++i )
						keyMap[ i ] = data[ i ];
					break;

				// Two bytes per key
				case 38:
					// In this form each value is a high byte followed by a low byte.
					for ( int i = 0, j = 0; i < keyMap.length; ++i, j += 2 )
						keyMap[ i ] = (short) ( ( data[ j ] << 8 ) | ( data[ j + 1 ] & 0xFF ) );
					break;
			}
		}

		sectionActive = false;
	}

	/** Creates the Engine for the given MIDlet, installs it as the current Display, starts the loop thread and returns the instance. */
	public static Engine launch( MIDlet midlet )
	{
		// The instance is assigned before the thread starts, so run() and the key callbacks can
		// rely on it.
		instance = new Engine( midlet );

		Display.getDisplay( midlet ).setCurrent( instance );
		instance.thread = new Thread( instance );
		instance.thread.start();

		return instance;
	}

	/** Returns the screen width in pixels (raw, un-scaled Canvas dimension). */
	private int getScreenWidth() {
		return super.getWidth();
	}
	
	/** Returns the screen height in pixels (raw, un-scaled Canvas dimension). */
	private int getScreenHeight() {
		return super.getHeight();
	}

	/** Render callback. Forwards the active scene's draw() to a back-buffer when the platform is not already double-buffering. */
	public final void paint( Graphics g )
	{
		// This is false while a scene swap is in progress, so draw() never runs on a scene that is
		// only partly entered.
		if ( !sectionActive )
			return;

		if ( visible && section != null )
		{
			if ( doubleBuffered )
			{
				section.draw( g );
			}
			else if ( backBuffer != null )
			{
				section.draw( backGraphics );
				g.drawImage( backBuffer, 0, 0, 0 );
			}
			else
			{
				// The buffer is built once, on the first paint, at the canvas size at that moment.
				backBuffer = Image.createImage( getScreenWidth(), getScreenHeight() );
				backGraphics = backBuffer.getGraphics();
				section.draw( backGraphics );
				g.drawImage( backBuffer, 0, 0, 0 );
			}
		}
	}

	/** Main loop body. Per iteration: calls tick(), paints the active scene, throttles to frameTime, and swaps scenes if a new one was staged. Quits gracefully when quit is set. */
	public final void run()
	{
		while ( !quit )
		{
			if ( visible )
			{
				// The measured time covers both tick and paint. The loop sleeps only for the
				// remainder, so a slow frame adds no extra delay.
				long time = System.currentTimeMillis();

				if ( paused )
				{
				}
				else if ( section != null && sectionActive )
					section.tick();

				repaint();
				// This call blocks until paint() finishes, so drawing never overlaps tick() and is
				// included in the frame time.
				serviceRepaints();

				time = System.currentTimeMillis() - time;
				if ( time < frameTime )
				{
					try { Thread.sleep( frameTime - time ); }
					catch ( InterruptedException e ) { }
				}
			}
			else
			{
				// While hidden the loop keeps polling, so it still sees scene swaps and quit
				// requests.
				try { Thread.sleep( 1 ); }
				catch ( InterruptedException e ) { }
			}

			// Scenes are swapped only here, between frames, on the loop thread.
			if ( section != nextSection )
			{
				sectionActive = false;

				if ( section != null )
				{
					section.pause();
					// A scene that was already entered when it became current stays loaded when it
					// is left.
					if ( !sectionLoaded )
						section.unload();
				}

				section = nextSection;

				if ( section != null )
				{
					// Records whether the incoming scene was entered before. That flag decides
					// whether it is unloaded when it leaves.
					sectionLoaded = section.entered;

					if ( !section.entered )
						section.enter();

					if ( section.layout() )
					{
						if ( !visible )
							section.setPaused( false );
					}
				}

				// Painting and key forwarding to the new scene resume from here.
				sectionActive = true;
			}
		}

		if ( !quit )
			return;

		// Reset state
		paused = false;
		quit = false;

		// Cleanup
		if ( destroyOnExit )
			midlet.notifyDestroyed();

		// Dispose of instance
		instance = null;
	}

	/** Asks the engine to exit cleanly. Optionally notifies the MIDlet to destroy itself. */
	public final synchronized void requestQuit( boolean midletDestroy )
	{
		// If the loop is mid-iteration, staging null makes it pause, and possibly unload, the
		// current scene before it sees quit.
		setScreen( null );

		destroyOnExit = midletDestroy;
		quit = true;
	}

	/** Stages the next scene; takes effect at the end of the current loop cycle. */
	public final synchronized void setScreen( GameScreen section )
	{
		// Cleared immediately so paint and key events stop reaching the outgoing scene before the
		// swap. The current scene staged again is not swapped, so it stays active.
		sectionActive = section == this.section;
		nextSection = section;
	}

	/** Key-down handler: maps the platform keyCode (via keyMap) to the matching bit in keyState, accepts both single-button keys (0..14) and combined keys (15..18) that set two direction bits at once, then notifies the active scene. */
	public final void keyPressed( int keyCode )
	{
		boolean valid = false;

		// The scan runs from index 14 down, so if a keyCode appears in several slots the highest
		// index wins. The combined slots are checked only when no single slot matches.
		for ( int i = 14; i >= 0; --i )
		{
			if ( keyCode == keyMap[ i ] )
			{
				keyState |= ( 1 << i );
				valid = true;
				break;
			}
		}

		if ( !valid )
		{
			// Slot 15 sets bits 0 and 2, slot 16 sets bits 0 and 3, slot 17 sets bits 1 and 2,
			// slot 18 sets bits 1 and 3.
			if ( keyCode == keyMap[ 15 ] )
			{
				keyState |= ( 1 << 0 );
				keyState |= ( 1 << 2 );
			}
			else if ( keyCode == keyMap[ 16 ] )
			{
				keyState |= ( 1 << 0 );
				keyState |= ( 1 << 3 );
			}
			else if ( keyCode == keyMap[ 17 ] )
			{
				keyState |= ( 1 << 1 );
				keyState |= ( 1 << 2 );
			}
			else if ( keyCode == keyMap[ 18 ] )
			{
				keyState |= ( 1 << 1 );
				keyState |= ( 1 << 3 );
			}
		}

		// keyState is updated even when hidden or between scenes; only forwarding is gated here.
		// The scene receives the raw platform keyCode.
		if ( !visible || !sectionActive || section == null )
			return;

		section.onKeyPressed( keyCode );
	}

	/** Key-up handler: clears the matching bit in keyState and notifies the active scene. Mirror of keyPressed. */
	public final void keyReleased( int keyCode )
	{
		boolean valid = false;

		for ( int i = 14; i >= 0; --i )
		{
			if ( keyCode == keyMap[ i ] )
			{
				keyState &= ~( 1 << i );
				valid = true;
				break;
			}
		}

		if ( !valid )
		{
			if ( keyCode == keyMap[ 15 ] )
			{
				// Releasing a combined key clears both of its bits, even if a single key for one
				// of them is still held.
				keyState &= ~( 1 << 0 );
				keyState &= ~( 1 << 2 );
			}
			else if ( keyCode == keyMap[ 16 ] )
			{
				keyState &= ~( 1 << 0 );
				keyState &= ~( 1 << 3 );
			}
			else if ( keyCode == keyMap[ 17 ] )
			{
				keyState &= ~( 1 << 1 );
				keyState &= ~( 1 << 2 );
			}
			else if ( keyCode == keyMap[ 18 ] )
			{
				keyState &= ~( 1 << 1 );
				keyState &= ~( 1 << 3 );
			}
		}

		if ( !visible || !sectionActive || section == null )
			return;

		section.onKeyReleased( keyCode );
	}

	/** Key auto-repeat handler. No-op in this engine. */
	public final void keyRepeated( int keyCode )
	{
	}

	/** Convenience helper: read the bitmask state to know whether a control button is currently held. */
	public final boolean isKeyDown( int button )
	{
		// The argument is a button index from 0 to 14, not a platform keyCode. For example,
		// isKeyDown(2) tests mask 0x0004.
		if ( ( keyState & ( 1 << button ) ) != 0 )
			return true;
		else
			return false;
	}

	/** Called when the app is hidden (task switch, call interruption): pauses the loop and notifies the active scene via setPaused(false). */
	public final void hideNotify()
	{
		visible = false;
		paused = true;

		if ( !sectionActive || section == null )
			return;

		// Screen.setPaused(false) sets Engine.paused to true, so after hiding the loop stays
		// paused.
		section.setPaused( false );
	}

	/** Called when the app is shown again: unpauses the loop and notifies the active scene via setPaused(true), or just clears the paused flag if no scene is loaded. */
	public final void showNotify()
	{
		visible = true;

		if ( !sectionActive || section == null )
		{
			// With no active scene, clearing the pause is done here. Otherwise it is left to the
			// scene, since Screen.setPaused(true) clears it.
			paused = false;
			return;
		}

		section.setPaused( true );
	}

	/** Resolves a resource path and a MIME type into a player instance, returned as Object so callers do not depend on javax.microedition.media. Returns null on failure. */
	public final Object createPlayer( String path, String type )
	{
		Player player = null;
		try {
			InputStream is = getClass().getResourceAsStream( path );
			if ( is != null ) {
				player = Manager.createPlayer( is, type );
			}
		}
		catch ( Exception e ) { }
		// The result is null both when the resource is missing and when the player cannot be
		// created.
		return player;
	}

	/** Stops and closes a player created by createPlayer (no-op for null). */
	public final void closePlayer( Object player )
	{
		if ( player != null )
		{
			// The player is stopped and deallocated before it is closed.
			stopPlayer( player );
			((Player)player).close();
		}
	}

	/** Starts a player with the given loop count. Pre-fetches the media buffer; no-op if already running. */
	public static void startPlayer( Object player, int loopcount )
	{
		if ( player == null )
			return;

		Player jp = (Player)player;

		// A player that is already started is left as is, so its loop count stays unchanged. In
		// MMAPI, a count of -1 loops indefinitely.
		if ( jp.getState() != Player.STARTED )
		{
			try {
				jp.setLoopCount( loopcount );
				jp.prefetch();
				jp.start();
			}
			catch ( Exception e ) { }
		}
	}

	/** Stops and deallocates a running player. */
	public static void stopPlayer( Object player )
	{
		if ( player != null )
		{
			try {
				((Player)player).stop();
				((Player)player).deallocate();
			}
			catch ( Exception e ) { }
		}
	}

	public final void startPlayerLooped( Object player, int loopcount, int volumePercent ) { startPlayer( player, loopcount ); }

	// ---- Utility methods ---------------------------------------------------

	/** Big-endian int encoder: writes value into bytes[offset..offset+3]. */
	public static void writeInt( int value, byte[] bytes, int offset )
	{
		// For example, 0x01020304 is stored as {1, 2, 3, 4}.
		bytes[ offset ] = (byte)( value >>> 24 );
		bytes[ offset + 1 ] = (byte)( value >>> 16 );
		bytes[ offset + 2 ] = (byte)( value >>> 8 );
		bytes[ offset + 3 ] = (byte)value;
	}

	/** Big-endian int decoder: reads 4 bytes from offset and returns the int. */
	public static int readInt( byte[] bytes, int offset )
	{
		// Masking with 0xFF stops sign extension, so {0xFF, 0, 0, 1} reads back as 0xFF000001.
		return ( ( bytes[ offset ] & 0xFF ) << 24 ) | ( ( bytes[ offset + 1 ] & 0xFF ) << 16 ) | ( ( bytes[ offset + 2 ] & 0xFF ) << 8 ) | ( bytes[ offset + 3 ] & 0xFF );
	}

	/** Reads every record of the named RecordStore into a fresh byte[][]. Returns null on failure. */
	public static byte[][] loadRecords( String storeName )
	{
		byte[][] result = null;

		try
		{
			// The store is not created here. A missing store throws, and the method returns null.
			RecordStore store = RecordStore.openRecordStore( storeName, false );
			result = new byte[ store.getNumRecords() ][];
			for ( int i = 0; i < result.length; ++ i )
				result[ i ] = store.getRecord( i + 1 );
			store.closeRecordStore();
		}
		catch ( Exception e ) { }

		return result;
	}

	/** Writes the given byte[][] into the named RecordStore, overwriting records 1..N. */
	public static void saveRecords( String storeName, byte[][] data )
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore( storeName, true );
			for ( int i = 0; i < data.length; ++ i )
			{
				// New records get the next ID chosen by the store. Records past data.length are
				// left as they are.
				if ( store.getNumRecords() < i + 1 )
					store.addRecord( data[ i ], 0, data[ i ].length );
				else
					store.setRecord( i + 1, data[ i ], 0, data[ i ].length );
			}
			store.closeRecordStore();
		}
		catch ( Exception e ) { }
	}

	/** Opens a DataInputStream on a resource path, or null if not found. */
	public final DataInputStream openResourceStream( String path )
	{
		InputStream is = null;
		DataInputStream result = null;

		is = getClass().getResourceAsStream( path );
		if ( is != null )
			result = new DataInputStream( is );

		return result;
	}

	/** Repeatedly reads until 'length' bytes have been filled. Used when an InputStream's read() may return short reads. Throws EOFException when the stream ends first. */
	public final static void readFully( InputStream stream, byte[] data, int dataOffset, int length )
		throws IOException
	{
		while ( length > 0 )
		{
			int num = stream.read( data, dataOffset, length );
			if ( num < 0 )
				throw new EOFException();

			dataOffset += num;
			length -= num;
		}
	}

	/** Reads an entire resource into a byte array by streaming chunks until EOF, then closes the stream. Returns null if the resource is missing. */
	private byte[] readResource( String path )
	{
		byte[] data = null;
		InputStream is = null;

		is = getClass().getResourceAsStream( path );

		if ( is != null )
		{
			try
			{
				byte[] buffer = new byte[ 1024 ];
				int num;

				// The resource is read in 1 KiB chunks and the array grows on each read. For
				// example, 2500 bytes are read as 1024 + 1024 + 452. Reading stops after the first
				// read shorter than the buffer.
				while ( ( num = is.read( buffer ) ) != -1 )
				{
					byte[] tmp = new byte[ ( data != null ? data.length : 0 ) + num ];

					if ( data != null )
						System.arraycopy( data, 0, tmp, 0, data.length );

					System.arraycopy( buffer, 0, tmp, ( data != null ? data.length : 0 ), num );
					data = tmp;

					if ( num < buffer.length )
						break;
				}

				// On an IOException, the bytes read so far are returned.
				is.close();
			}
			catch ( IOException e )
			{
			}
		}

		return data;
	}

	/** Loads a .png file as an Image. Returns null if missing or corrupt. */
	public static Image loadImage( String path )
	{
		Image img = null;

		// The path must be non-empty. For example, "title" becomes "/title.png".
		if ( path.charAt( 0 ) != '/' )
			path = '/' + path;

		path += ".png";

		try
		{
			img = Image.createImage( path );
		}
		catch ( Exception e )
		{
		}

		return img;
	}
}
