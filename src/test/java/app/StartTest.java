package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.BitmapFont;
import unnamed.Engine;
import unnamed.StreamUtil;

/**
 * The MIDlet's start: the timed title screen, then the language page; the text files' splitting into lines; and the
 * engine's stream reads, text wrapping and font drawing.
 */
public class StartTest
{
	@Test
	public void theTitleScreenLeadsOnToTheLanguagePage( ) throws Exception
	{
		Host.start( );
		// The first section shown is the title screen.
		assertSame( App.sections.elementAt( App.startSection ), Host.section( ) );

		Host.waitFor( "the menu", ( ) -> Host.section( ) == App.menu && App.menu.state == 1 );
		assertEquals( 0, App.menu.currentSection );
		assertEquals( -1, App.lang );
		// the page's labels are the language names of /langs.txt, one an item, in App.langs order
		String[] names = App.loadLines( "/langs.txt", null, 0 );
		// itemBounds[0][1] and [2] are the first and last item, inclusive.
		assertEquals( App.langs.length, App.menu.itemBounds[ 0 ][ 2 ] - App.menu.itemBounds[ 0 ][ 1 ] + 1 );
		assertEquals( names[ 5 ], App.menu.labels[ App.menu.itemBounds[ 0 ][ 1 ] + 5 ] );
	}

	@Test
	public void textsSplitIntoLinesAtEveryLineBreak( )
	{
		// \r and \n each end a line, so \r\n leaves an empty one between.
		assertArrayEquals( new String[] { "one", "two", "", "\u00e9t\u00e9" }, App.loadLines( "one\ntwo\r\n\u00e9t\u00e9".getBytes( java.nio.charset.StandardCharsets.ISO_8859_1 ), null, 0 ) );
		// after the 0xFE marker and one skipped byte, every char takes two bytes
		assertArrayEquals( new String[] { "a\u0101", "b" }, App.loadLines( new byte[] { ( byte )0xFE, ( byte )0xFF, 0, 'a', 1, 1, 0, '\n', 0, 'b' }, null, 0 ) );
		assertNull( App.loadLines( ( java.io.InputStream )null, null, 0 ) );
	}

	@Test( timeout = 10000, expected = EOFException.class )
	public void aStreamEndingBeforeTheLengthReadEndsTheRead( ) throws Exception
	{
		// Two bytes where four are asked for.
		Engine.readFully( new ByteArrayInputStream( new byte[ 2 ] ), new byte[ 4 ], 0, 4 );
	}

	@Test
	public void theMenuFontWrapsLongLinesAndDrawsAnExtendedChar( ) throws Exception
	{
		Host.start( );
		BitmapFont font = new BitmapFont( "/menu.fnt", 0, false );
		// 300 dots of 3 px each fit in 900 px: one line
		String dots = new String( new char[ 300 ] ).replace( '\0', '.' );
		assertArrayEquals( new String[] { dots }, StreamUtil.wrapText( dots, font, 900 ) );
		// a line break past the width still ends the line after its last word
		assertArrayEquals( new String[] { "ab cd", "e" }, StreamUtil.wrapText( "ab cd\ne", font, font.stringWidth( "ab cd" ) + 1 ) );

		// as a font with extended glyphs maps the Cyrillic Zhe (U+0416) to 256 + 0x16, here to the glyph of 'W'
		short[] index = new short[ 512 ];
		System.arraycopy( font.charIndex, 0, index, 0, 256 );
		index[ 0x116 ] = index[ 'W' ];
		font.charIndex = index;
		// One 8 x 12 picture for each of the two chars.
		int[][] rgb = new int[ 2 ][ 8 * 12 ];
		for ( int i = 0; i < 2; i++ )
		{
			Image image = Image.createImage( 8, 12 );
			font.drawChar( image.getGraphics( ), "W\u0416".charAt( i ), 0, 0, 0 );
			image.getRGB( rgb[ i ], 0, 8, 0, 0, 8, 12 );
		}
		assertArrayEquals( rgb[ 0 ], rgb[ 1 ] );
	}
}
