package app;

import org.microemu.app.Headless;

import unnamed.Engine;
import unnamed.GameScreen;

/**
 * Starts the MIDlet app.App in MicroEmulator (its Headless host, in the test's JVM and class loader) and drives it
 * through the engine's own key handlers. Each test class runs in a JVM of its own (see the pom), so each starts fresh.
 */
public final class Host
{
	public interface Condition { boolean holds( ) throws Exception; }

	/** Starts the MIDlet once and waits for its first section. */
	public static synchronized void start( ) throws Exception
	{
		// Only the first call in a JVM starts the MIDlet; later ones just wait.
		if ( Engine.instance == null )
		{
			System.setProperty( "java.awt.headless", "true" );
			// The system class loader makes the MIDlet's statics the same ones the tests read.
			Headless.main( new String[] { "--appclassloader", "system", "app.App" } );
		}
		waitFor( "the first section", ( ) -> Engine.instance != null && Engine.instance.section != null );
	}

	/** Presses and releases the key that the key map gives the engine's button slot, as a user's tap. */
	public static void key( int slot ) throws Exception
	{
		hold( slot, 80 );
	}

	/** Holds the key of a button slot down for the given time. */
	public static void hold( int slot, long millis ) throws Exception
	{
		int code = Engine.instance.keyMap[ slot ];
		Engine.instance.keyPressed( code );
		Thread.sleep( millis );
		Engine.instance.keyReleased( code );
		// Gives the engine time to act on the release before the next key.
		Thread.sleep( 150 );
	}

	/** Waits for the condition and for the engine to take keys again (its swap of screens done). */
	public static void shown( String what, Condition condition ) throws Exception
	{
		// Private in Engine, so it is read by reflection.
		java.lang.reflect.Field active = Engine.class.getDeclaredField( "sectionActive" );
		active.setAccessible( true );
		waitFor( what, ( ) -> condition.holds( ) && active.getBoolean( Engine.instance ) );
	}

	public static GameScreen section( )
	{
		return Engine.instance.section;
	}

	/** Polls the condition until it holds, for 20 seconds at the most. */
	public static void waitFor( String what, Condition condition ) throws Exception
	{
		long end = System.currentTimeMillis( ) + 20000;
		while ( true )
		{
			try
			{
				if ( condition.holds( ) )
					return;
			}
			catch ( RuntimeException e )
			{
				// not there yet
			}
			// Checked after the poll, so the condition gets one last try at the deadline.
			if ( System.currentTimeMillis( ) > end )
				throw new AssertionError( "timed out waiting for " + what );
			Thread.sleep( 50 );
		}
	}
}
