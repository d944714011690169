package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

import unnamed.Competition;
import unnamed.Engine;
import unnamed.MatchScreen;
import unnamed.MenuScreen2;
import unnamed.SoccerPlayer;

/**
 * A match left through the left soft key and resumed, the formation editor reached from it, and the competition saved
 * by quitting and restored by the next start (a second JVM on the same records). The tests run in name order on one
 * MIDlet; its records live in a fresh user.home.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class SuspendTest
{
	private static final int UP = 8, DOWN = 9, RIGHT = 11, FIRE = 12, SOFT = 13, BACK = 14;
	private static File home;

	@BeforeClass
	public static void startOnNoRecords( ) throws Exception
	{
		// A fresh directory under target, so no records from an earlier run are read.
		home = Files.createTempDirectory( new File( "target" ).toPath( ), "home" ).toFile( ).getAbsoluteFile( );
		System.setProperty( "user.home", home.getPath( ) );
		start( );
		assertFalse( App.competition.restored );
		// The first start is counted once.
		assertEquals( 1, Engine.readInt( App.marketing, App.MARKETING_TIMES_PLAYED ) );
		Host.shown( "the language page", ( ) -> Host.section( ) == App.menu && App.menu.state == 1 );
		// Confirms the selected language and waits for the main page.
		pick( 1 );
	}

	@Test
	public void test1TheSoftKeyLeavesTheMatchForTheMenuAndResumeGoesBackToIt( ) throws Exception
	{
		pick( 5 );
		// Fire on page 5 opens the match card, and fire again starts the match.
		Host.key( FIRE );
		Host.waitFor( "the match card", ( ) -> App.menu.state == 3 );
		Host.key( FIRE );
		Host.shown( "the match", ( ) -> Host.section( ) == App.game );
		// fire kicks off and takes the restarts
		Host.waitFor( "a minute played", ( ) ->
		{
			Host.key( FIRE );
			return MatchScreen.minute > 0;
		} );
		// Held 150 ms, the soft key leaves the match for the main page.
		Host.hold( SOFT, 150 );
		Host.shown( "the main page", ( ) -> Host.section( ) == App.menu && App.menu.currentSection == 1 );
		SoccerPlayer[] players = MatchScreen.players;
		SoccerPlayer player = MatchScreen.controlled;
		int minute = MatchScreen.minute, x = player.position.x, y = player.position.y;
		String score = MatchScreen.homeGoals + "-" + MatchScreen.awayGoals;
		// During a match, play leads to page 7, whose first item resumes it.
		pick( 7 );
		pick( -1 );
		Host.shown( "the match", ( ) -> Host.section( ) == App.game );
		// The same array: the match was kept, not set up again.
		assertSame( players, MatchScreen.players );
		assertTrue( MatchScreen.minute >= minute );
		assertEquals( score, MatchScreen.homeGoals + "-" + MatchScreen.awayGoals );
		// the same player, moved by at most the few frames played since the match came back
		assertEquals( x, player.position.x, 8192 );
		assertEquals( y, player.position.y, 8192 );
	}

	@Test
	public void test2TheFormationEditorsPresetAndEditsTakeTheirPlacesInTheMatch( ) throws Exception
	{
		Host.hold( SOFT, 150 );
		Host.shown( "the main page", ( ) -> Host.section( ) == App.menu && App.menu.currentSection == 1 );
		pick( 7 );
		Host.key( DOWN );
		Host.key( FIRE );
		Host.shown( "the editor", ( ) -> Host.section( ) instanceof MenuScreen2 );
		// row 7: the 4-2-4 preset; row 8: edit it, slot 2 one column right and one row up, then slot 3 one row down
		for ( int key : new int[] { UP, FIRE, DOWN, FIRE, RIGHT, UP, FIRE, DOWN, BACK, BACK } )
			Host.key( key );
		Host.shown( "the menu", ( ) -> Host.section( ) == App.menu && App.menu.currentSection == 7 );
		Host.key( UP );
		pick( -1 );
		Host.shown( "the match", ( ) -> Host.section( ) == App.game );
		// 1 is the home side, 2 the away side.
		int side = Competition.userTeam + 1;
		short[] lineup = side == 1 ? MatchScreen.homeLineup : MatchScreen.awayLineup;
		// slot 2: column -6 + 1, row 2 + 1; slot 3: column -2, row 2 - 1
		assertEquals( "[4, -160, 192, 2, 4, -64, 256, 3]", Arrays.toString( Arrays.copyOfRange( lineup, 4, 12 ) ) );
		for ( int k = 1; k < 11; k++ )
		{
			SoccerPlayer p = SoccerPlayer.findByTypeAndGroup( side, k + 1 );
			assertEquals( lineup[ ( k << 2 ) + 1 ] << 8, p.homeX );
			// Abs, since one side's y is mirrored.
			assertEquals( lineup[ ( k << 2 ) + 2 ] << 8, Math.abs( p.homeY ) );
		}
	}

	@Test
	public void test3QuittingSavesTheCompetitionAndTheNextStartGoesOnWithIt( ) throws Exception
	{
		// the match ends 2-0: the menu is back on the main page, not on page 7 with its resume
		MatchScreen.homeGoals = 2;
		MatchScreen.awayGoals = 0;
		App.competition.endMatch( );
		Host.shown( "the menu", ( ) -> Host.section( ) == App.menu && App.menu.state == 1 );
		assertEquals( 1, App.menu.currentSection );
		// Read before quitting, to compare with what the next start restores.
		String saved = state( );
		// Up from Play wraps to Quit.
		Host.key( UP );
		Host.key( FIRE );
		Host.waitFor( "the MIDlet's end", ( ) -> Engine.instance == null );

		// Same user.home and class path, so the second JVM reads the records the first one wrote.
		Process next = new ProcessBuilder( new File( System.getProperty( "java.home" ), "bin/java" ).getPath( ), "-Duser.home=" + home,
				"-cp", System.getProperty( "java.class.path" ), NextStart.class.getName( ) ).redirectErrorStream( true ).start( );
		String line, out = null;
		for ( BufferedReader in = new BufferedReader( new InputStreamReader( next.getInputStream( ) ) ); ( line = in.readLine( ) ) != null; )
			out = line.startsWith( "page " ) ? line : out;
		assertTrue( next.waitFor( 60, TimeUnit.SECONDS ) );
		// Page 6 instead of 5, and the second start counted.
		assertEquals( "page 6, played 2, " + saved, out );
	}

	/** The next start: the language, then play and go on; prints the page play led to and the competition. */
	public static final class NextStart
	{
		public static void main( String[] args ) throws Exception
		{
			try
			{
				next( );
			}
			catch ( Throwable t )
			{
				System.out.println( "page not reached: " + t );
			}
			finally
			{
				// Exits in every case, so waitFor returns; a failure shows only in the printed
				// line.
				System.exit( 0 );
			}
		}

		private static void next( ) throws Exception
		{
			SuspendTest.start( );
			Host.shown( "the language page", ( ) -> Host.section( ) == App.menu && App.menu.state == 1 );
			pick( 1 );
			Host.key( FIRE );
			Host.shown( "the next page", ( ) -> App.menu.currentSection != 1 && App.menu.state == 1 );
			int page = App.menu.currentSection;
			Host.key( FIRE );
			Host.waitFor( "the match card", ( ) -> App.menu.state == 3 );
			System.out.println( "page " + page + ", played " + Engine.readInt( App.marketing, App.MARKETING_TIMES_PLAYED ) + ", " + state( ) );
		}
	}

	/** Starts the MIDlet as Host does, but with the records in files under user.home, as MicroEmulator's window keeps them. */
	private static void start( ) throws Exception
	{
		System.setProperty( "java.awt.headless", "true" );
		// File records outlive the JVM; Host's in-memory stores would not.
		Headless.main( new String[] { "--rms", "file", "--appclassloader", "system", "app.App" } );
		Host.start( );
	}

	/** Confirms the selected item; waits for the page it leads to (-1: the menu left). */
	private static void pick( int page ) throws Exception
	{
		Host.key( FIRE );
		// A negative page waits for any section other than the menu.
		Host.shown( "page " + page, ( ) -> page < 0 ? Host.section( ) != App.menu : App.menu.currentSection == page && App.menu.state == 1 );
	}

	/** The competition's state, every match's teams and results, its next match, and the user id. */
	private static String state( )
	{
		Competition c = App.competition;
		StringBuilder s = new StringBuilder( ).append( Arrays.toString( new byte[] { c.stage, c.round, c.team, c.group, c.phase } ) );
		for ( int i = 0; i < Competition.matches.length; i++ )
			s.append( Competition.matches[ i ].altHomeTeam ).append( ',' ).append( Competition.matches[ i ].altAwayTeam ).append( Arrays.toString( Competition.matches[ i ].scores ) );
		// Needs a current match, which the match card has set by the time this is called.
		return s.append( " next " ).append( c.currentMatch.matchNumber ).append( " user " ).append( Arrays.toString( App.USER_ID_1 ) ).toString( );
	}
}
