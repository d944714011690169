package unnamed;

/**
 * CRC-32 helper backed by a 256-entry table.
 */
public final class Crc32
{
	/** Pre-computed CRC-32 lookup table (1 KiB). */
	private static int[] crcTable = new int[ 256 ];

	static
	{
		// Initialize CRC32 table
		for ( int i = 0; i < 256; ++i )
		{
			int r = i;
			for ( int j = 8; --j >= 0; )
				r = ( (r & 1) != 0 ) ? ( (r >>> 1) ^ 0xEDB88320 ) : ( r >>> 1 );
			crcTable[ i ] = r;
		}
	}

	/** Computes CRC-32 over 'data[offset .. offset+length-1]' using the lookup table. */
	public static final int compute( byte[] data, int offset, int length )
	{
		// The all-ones start value and the final inversion follow standard CRC-32. "123456789"
		// gives 0xCBF43926.
		int crc = 0xFFFFFFFF;

		while ( --length >= 0 )
			crc = crcTable[ ( crc ^ data[ offset++ ] ) & 0xFF ] ^ ( crc >>> 8 );

		return ~crc;
	}
}
