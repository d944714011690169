package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The MIDlet's start: the timed title screen, then the language page; and the text files' splitting into lines. */
public class StartTest
{
	@Test
	public void theTitleScreenLeadsOnToTheLanguagePage( ) throws Exception
	{
		Host.start( );
		assertSame( App.sections.elementAt( App.startSection ), Host.section( ) );

		Host.waitFor( "the menu", ( ) -> Host.section( ) == App.menu && App.menu.state == 1 );
		assertEquals( 0, App.menu.currentSection );
		assertEquals( -1, App.lang );
		// the page's labels are the language names of /langs.txt, one an item, in App.langs order
		String[] names = App.loadLines( "/langs.txt", null, 0 );
		assertEquals( App.langs.length, App.menu.itemBounds[ 0 ][ 2 ] - App.menu.itemBounds[ 0 ][ 1 ] + 1 );
		assertEquals( names[ 5 ], App.menu.labels[ App.menu.itemBounds[ 0 ][ 1 ] + 5 ] );
	}

	@Test
	public void textsSplitIntoLinesAtEveryLineBreak( )
	{
		assertArrayEquals( new String[] { "one", "two", "", "\u00e9t\u00e9" }, App.loadLines( "one\ntwo\r\n\u00e9t\u00e9".getBytes( java.nio.charset.StandardCharsets.ISO_8859_1 ), null, 0 ) );
		// after the 0xFE marker and one skipped byte, every char takes two bytes
		assertArrayEquals( new String[] { "a\u0101", "b" }, App.loadLines( new byte[] { ( byte )0xFE, ( byte )0xFF, 0, 'a', 1, 1, 0, '\n', 0, 'b' }, null, 0 ) );
		assertNull( App.loadLines( ( java.io.InputStream )null, null, 0 ) );
	}
}
