package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class StreamUtil
{
	/**
	 * Reads a length-prefixed ASCII string from the stream.
	 * With useShorts the length is always a 16-bit value; otherwise a
	 * length byte of 0 gives a null string and a length byte of 255 means
	 * a 16-bit length follows.
	 */
	public static String readString( DataInputStream dis, boolean useShorts )
	{
		String s;

		try
		{
			int i;
			int size = 0;

			if ( useShorts )
				size = dis.readShort();
			else
			{
				// A length byte of 5 means five chars follow, so the one-byte form covers lengths
				// 1..254.
				size = dis.readByte() & 0xFF;

				if ( size == 0 )
					return null;

				if ( size == 255 )
					size = dis.readShort();
			}

			char[] c = new char[ size ];

			for ( i = 0; i < size; ++ i )
				c[ i ] = (char) ( ( dis.readByte() ) & 0xFF );

			s = new String( c );
		}
		catch ( Exception e ) { s = null; }

		return s;
	}

    /**
     * Wraps the given string using the given font and line-width, and returns the wrapped string as an array of lines. Returns {@code null} in case of error.
     *
     * @param s the string to wrap
     * @param f the font to use
     * @param width the maximum width of each line
     * @return the wrapped string array
     */
    public static String[] wrapText( String s, BitmapFont f, int width )
    {
        String[] result = null;

        if ( s == null )
            return null;

        // Only the low byte of each char is kept.
        byte[] bytes = new byte[ s.length() ];

        for ( int i = s.length() - 1; i >= 0; --i )
            bytes[ i ] = (byte) s.charAt( i );

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream( bytes );
            result = wrapStream( bais, f, width );
            bais.close();
        }
        catch ( IOException e ) { }

        return result;
    }

	/**
	 * Wraps a byte-coded paragraph into lines that fit the given pixel width using the supplied font. Newlines in the source are honored.
	 */
	private static String[] wrapStream( InputStream in, BitmapFont f, int width )
		throws IOException
	{
		String[] r = null;

		// Call error checking
		if ( in != null && f != null && width > 0 )
		{
			// Vector holds wrapped paragraphs
			Vector v = new Vector();

			// Loop-related
			char[] buffer = new char[ in.available() ]; // Buffer to hold temp string, as long as the whole text
			short bufferSize = 0; // Current size of buffer string
			short lastWhiteSpace = 0; // Last found whitespace in buffer string
			int b = in.read();
			short tmpWidth = 0;

			// Loop from string-in
			while ( b != -1 )
			{
				// Add new characters
				char c = (char) ( b & 0xFF );

				buffer[ bufferSize ] = c;
				tmpWidth += f.charWidth( c );

				if ( c == ' ' )
				{
					// Leading spaces on a line are dropped.
					if ( bufferSize == 0 )
					{
						tmpWidth = 0;
						b = in.read();
						continue;
					}

					// A value of 0 means "no space seen". This works because a space at index 0 is
					// never stored.
					lastWhiteSpace = bufferSize;
				}

				if ( tmpWidth > width )
				{
					// String is too long. Gotta wrap here.
					// A line break keeps the whole line, which fit before it.
					if ( lastWhiteSpace == 0 || c == '\n' )
					{
						v.addElement( new String( buffer, 0, bufferSize ) );
						// The increment below turns this into bufferSize, so only the overflowing
						// char carries over to the next line.
						lastWhiteSpace = (short)( bufferSize - 1 );
					}
					else
						v.addElement( new String( buffer, 0, lastWhiteSpace ) );

					// Re-calculate buffer size to hold un-processed string
					if ( c == ' ' || c == '\n' )
					{
						// Wrap at 'word' boundary
						bufferSize = 0; // Nuke temporary
						lastWhiteSpace = 0;
						tmpWidth = 0;
					}
					else // Re-calculate buffer size
					{
						// The text after the last space, including the current char, moves to the
						// front. For example, "ab cd" overflowing on 'd' emits "ab" and keeps "cd"
						// with bufferSize 2.
						++ lastWhiteSpace;
						tmpWidth = 0;
						for ( int i = 0, j = lastWhiteSpace; i <= bufferSize - lastWhiteSpace; ++ i, ++ j )
						{
							buffer[ i ] = buffer[ j ];
							tmpWidth += f.charWidth( buffer[ i ] );
						}
						bufferSize -= lastWhiteSpace - 1;
						lastWhiteSpace = 0;
					}
				}
				else
				{
					// Every newline ends a line, so "\n\n" produces empty lines.
					if ( c == '\n' )
					{
						tmpWidth = 0; // Reset tmp width
						lastWhiteSpace = 0; // Nuke tmp whitespace
						v.addElement( new String( buffer, 0, bufferSize ) );
						bufferSize = 0;
					}
					else
						bufferSize++;
				}

				b = in.read(); // Get next character
			}

			// Add residual buffer to vector
			if ( bufferSize != 0 || v.size() == 0 )
				v.addElement( new String( buffer, 0, bufferSize ) );

			// Put contents of vector into String[]
			r = new String[ v.size() ];
			v.copyInto( r );
		}

		return r;
	}

	/**
	 * Split a string into an array of Strings at each occurrence of the
	 * separator. The separator is a single character.
	 */
	public static String[] split( String src, char sep )
	{
		Vector v = new Vector();

		int i = 0, j = 0;
		char c = 0;

		while ( j < src.length() )
		{
			c = src.charAt( j );
			++ j;

			if ( c == sep )
			{
				// Adjacent separators give empty fields: "a,,b" gives {"a", "", "b"}. A trailing
				// separator adds nothing, so "a," gives {"a"}.
				if ( j > i )
					v.addElement( src.substring( i, j - 1 ) );

				i = j;
			}
		}

		if ( c != sep )
			v.addElement( src.substring( i, j ) );

		String[] result = new String[ v.size() ];

		v.copyInto( result );

		return result;
	}
}
