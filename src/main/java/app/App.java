/*
 * Startup code for the MIDlet. On first start it reads or creates a user id, bumps a play counter
 * and launches the Engine. It then parses /game.dat into an indexed list of screens, label tables,
 * team names, formations and matches, restores saved progress and shows the start screen.
 * setSection moves between screens by their index in sections and, on the end index, saves
 * progress and asks the engine to quit. saveRMS and loadRMS share a two-record layout keyed by
 * match number, so both need Competition.matches to have been filled by load first. Static helpers
 * cover fonts, clamping, random numbers, text wrapping, tile slicing and looped music.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MatchScreen;
import unnamed.Engine;
import unnamed.GameScreen;
import unnamed.Labels;
import unnamed.Screen;
import unnamed.Formation;
import unnamed.StreamUtil;
import unnamed.OptionSection;
import unnamed.IntroSection;
import unnamed.MenuScreen;
import unnamed.GroupTable;
import unnamed.BitmapFont;
import unnamed.Match;
import unnamed.Competition;

public class App extends MIDlet
{
	/**
	 * Seeded from the clock and shared by both getRandom overloads.
	 */
	public static Random rand = new Random( System.currentTimeMillis( ) );

	/**
	 * When false, playMusic returns before creating any player.
	 */
	public static boolean bSound = true;
	
	public static App instance;
	public static Competition competition;
	public static MatchScreen game;
	public static MenuScreen menu;
	/**
	 * Screens in the order /game.dat lists them, so a section id passed to setSection is its
	 * position in the file.
	 */
	public static Vector sections;
	/**
	 * load sets these to 0 and -1, so setSection quits only when given -1.
	 */
	public static int startSection, endSection;
	public static byte lang = - 1;

	public App( )
	{
        instance = this;
	}
		
	/**
	 * Returns early when the requested type is already loaded, unless forceReload is set. The big
	 * and small fonts are released on every reload. With releaseMenuFont true and forceReload
	 * false, the command font is kept untouched; otherwise the menu and table types build a new
	 * one. FONTS_GAME creates no fonts.
	 */
	public static void loadFonts( int type, boolean releaseMenuFont, boolean forceReload )
	{
		if ( !forceReload && font_type == type )
			return;

		if ( font_big != null )
			font_big.release( );
		
		if ( font_small != null )
			font_small.release( );
			
		if ( !releaseMenuFont && !forceReload && font_command != null )
			font_command.release( );
		
		switch ( type )
		{
			case FONTS_MENU:
				font_big = new BitmapFont( "/menu.fnt", 0xff0000, false );

				if ( !releaseMenuFont || forceReload )
					font_command = new BitmapFont( "/menu.fnt", 0xffffff, false );

				font_small = null;
				break;

			case FONTS_TABLES:
				font_big = new BitmapFont( "/menu.fnt", 0x314E7E, false );
				
				if ( !releaseMenuFont || forceReload )
					font_command = new BitmapFont( "/menu.fnt", 0xffffff, false );

				font_small = new BitmapFont( "/thin.fnt", 0x3E3E3E, false );
				break;
				
			case FONTS_GAME:
				break;
		}
		
		// Recorded only after the switch, so the early return above sees the type actually built.
		font_type = ( byte )type;
	}

	public static int sgn ( int aValue )
	{ return ( aValue < 0 ) ? -1 : ( ( aValue > 0 ) ? 1 : 0 ); }
	
	/**
	 * Accepts bounds in either order: when min > max the roles swap, so limit(12, 10, 5) returns
	 * 10 and limit(3, 10, 5) returns 5.
	 */
	public static int limit( int value, int min, int max )
	{
		if ( min <= max )
		{
			if ( value < min )
				return min;
			else if ( value > max )
				return max;
				
			return value;
		}
		
		if ( value < max )
			return max;
		else if ( value > min )
			return min;
		
		return value;
	}
	
	public static int toValue( int origin, int target, int increment )
	{
		// Moves origin one increment toward target without overshooting: toValue(8, 10, 3) gives
		// 10, not 11, and toValue(8, 2, 3) gives 5. The stepping assumes a positive increment.
		return ( origin == target )? origin : ( origin < target )? ( ( ( origin += increment ) > target )? target : origin ) : ( ( ( ( origin -= increment ) < target )? target : origin ) );
	}
	/**
	 * Clearing the sign bit makes the value non-negative before the modulo, so the result lies in
	 * 0 to aMaxLimit-1; a zero limit throws ArithmeticException.
	 */
	public static int getRandom( int aMaxLimit )
	{ return ( App.rand.nextInt( ) & 0x7FFFFFFF ) % aMaxLimit; }
		
	/**
	 * Inclusive at both ends: getRandom(3, 5) takes the value modulo 3 and adds 3, giving 3, 4 or
	 * 5.
	 */
	public static int getRandom( int aMinLimit, int aMaxLimit )
	{ return aMinLimit + ( App.rand.nextInt( ) & 0x7FFFFFFF ) % ( aMaxLimit - aMinLimit + 1 ); }

	/**
	 * Nulls each slot so its element can be collected while the array itself stays referenced; a
	 * null array is ignored.
	 */
	public static final void freeObjectArray( Object[ ] anObjectArray )
	{
		if ( anObjectArray != null )
			for ( int i = anObjectArray.length - 1; i >= 0; -- i )
				anObjectArray[ i ] = null;
	}
	
	/** GLOBAL VARS */
	
	public static final byte 
	
		GAME_ID = 1,
		CHANNEL_ID = 1;
	
	public static final int FPS = 16;
	
	public static final String[] langs =
	{
		"en",
		"es",
		"de",
		"it",
		"fr",
		"pt",
	};
	
	public static BitmapFont
	
		font_big,
		font_command,
		font_small;
	
	public static final byte 
	
		FONTS_MENU = 0,
		FONTS_TABLES = 1,
		FONTS_GAME = 2;

    public static byte font_type;
	
	public static boolean bHidePause;
	
	public static byte[] USER_ID_1, USER_ID_2;
	/**
	 * Position handed to addMarketing, so the play count is the int stored at the start of the
	 * marketing record.
	 */
	public static byte MARKETING_TIMES_PLAYED = 0;
	public static byte[] marketing;

	/** END OF GLOBAL VARS */
	
	public static void addMarketing( int num, int value )
	{
		// Reads the int at position num of the single 4-byte "MARKETING" record, adds value, then
		// saves the record and caches it in marketing. A missing, empty or wrongly sized store is
		// replaced by a zeroed record, so the count restarts from zero.
		byte[][] buffer;
		if ( ( ( buffer = Engine.loadRecords( "MARKETING" ) ) == null ) || ( buffer.length == 0 ) || ( buffer[ 0 ].length != 4 ) )
			buffer = new byte[ 1 ][ 4 ];

		int x = Engine.readInt( buffer[ 0 ], num );
		x += value;		
		Engine.writeInt( x, buffer[ 0 ], num );
		Engine.saveRecords( "MARKETING", buffer );
		marketing = buffer[ 0 ];
	}

	/**
	 * Returns the 8-byte id kept in store "USER" + id. On first run the id is built from the
	 * current time, low byte first: a time of 0x0102 gives 02 01 00 00 00 00 00 00. The id is
	 * saved back on every call, and any exception yields null.
	 */
	public static byte[] checkUser( int id )
	{
		try
		{
			byte[][] buffer;
			String storeID = "USER" + id;
			
			if ( ( buffer = Engine.loadRecords( storeID ) ) == null )
				buffer = new byte[ 1 ][];

			if ( ( buffer[ 0 ] == null ) || ( buffer[ 0 ].length != 8 ) )
			{
				buffer[ 0 ] = new byte[ 8 ];

				long x = System.currentTimeMillis( );
				for ( int i = 0; i < 8; ++i )
				{
					buffer[ 0 ][ i ] = ( byte )( x & 0xff );
					x >>= 8;
				}
			}

			Engine.saveRecords( storeID, buffer );
			return buffer[ 0 ];
		}
		catch ( Exception e )
		{
			return null;
		}
	}

	public static String[] loadLines( String filename, BitmapFont font, int max_w )
	{ return loadLines( Engine.instance.getClass( ).getResourceAsStream( filename ), font, max_w ); }

	public static String[] loadLines( byte[] data, BitmapFont font, int max_w )
	{ return loadLines( new ByteArrayInputStream( data ), font, max_w ); }
	
	/**
	 * Splits text into lines that fit within max_w pixels of font; a max_w of 0 splits only at CR
	 * or LF. A null stream, or an IOException other than end of input, returns null.
	 */
	public static String[] loadLines( InputStream stream, BitmapFont font, int max_w )
	{
		int 
			i = 0, 
			slen = 512, 
			cw = 0, 
			last_space = 0, 
			utf8 = 0;
		
		// Holds only the line being built; after a wrap, the unfinished word is shifted back to
		// the start of this buffer.
		char[] buffer = new char[ slen ];
		
		Vector p = new Vector( );
		String[] lines = null;
		
		if ( stream != null )
		{
			char c = ' ';
			DataInputStream ds = new DataInputStream( stream );
			
			try
			{
				// The first byte picks the encoding: 0xFE means two-byte chars (one more byte is
				// skipped, then readChar is used); any other value is itself the first single-byte
				// char. An empty stream leaves c as a space, so the result is one line holding "
				// ".
				int d = ds.readByte( ) & 0xFF;
				
				if ( d == 0xFE )
				{
					// 0xFE marker: text stored as two-byte chars
					
					utf8 = 1;
					
					ds.readByte( );
					c = ds.readChar( );
				}
				else
					c = ( char )d;
			}
			catch ( Exception err ) { }
			
			
			try
			{
				for ( ;; )
				{
					buffer[ i ] = c;
					
					// last_space marks the latest break char, where a wrap can cut the line.
					if ( c == ' ' || c == '\n' || c == '\r' )
						last_space = i;
					
					boolean readNext = true;
					
					int w = ( max_w != 0 )? font.charWidth( c ) : 0;
					
					// With no break seen, a last_space of 0 becomes i, cutting hard before the
					// current char. The break char itself is never copied into the emitted line. A
					// CR LF pair emits an extra empty string, because the LF ends a line that has
					// no chars.
					if ( c == '\r' || c == '\n' || ( cw + w ) > max_w )
					{
						if ( last_space == 0 )
							last_space = i;
						
						p.addElement( new String( buffer, 0, last_space ) );

						// start new line
						
						if ( max_w == 0 || last_space >= i )
						{
							i = 0;
							cw = 0;
						}
						else
						{
							cw = 0;
							last_space++;
							
							int t = 0;
							for ( ; last_space < i; last_space++, t++ )
							{
								buffer[ t ] = buffer[ last_space ];
								cw += font.charWidth( buffer[ t ] );
							}
							
							i = t;
						}
						
						last_space = 0;
						
						// a char that forced the wrap is processed again on the new line
						readNext = c == '\n' || c == '\r';
					}
					else
					{
						i++;
						cw += w;
					}
					
					if ( readNext )
						c = utf8 == 1 ? ds.readChar( ) : ( char )((ds.readByte()&0xFF));
				}
			}
			catch ( EOFException e )
			{
				// End of input flushes the partial line; this is the only path that builds the
				// result array.
				p.addElement( new String( buffer, 0, i ) );
				
				lines = new String[ p.size( ) ];
				p.copyInto( lines );
			}
			catch ( IOException err ) { }
			
			try
			{
				ds.close( );
			}
			catch ( IOException err1 ) { }
		}
		
		p.removeAllElements( );
		return lines;
	}
	
	/**
	 * Cuts the image into tiles row by row, left to right. A 64x32 image with 16x16 tiles gives 8
	 * tiles, with indices 0 to 3 along the top row. Any exception returns null or a partly filled
	 * array.
	 */
	public static Image[] loadTiles( String path, String compName, int tileWidth, int tileHeight )
	{
		Image[] tiles = null;
		
		try
		{
			// load image
			Image m = Image.createImage( path );

			// create tiles
			tiles = new Image[ ( m.getWidth( ) / tileWidth ) * ( m.getHeight( ) / tileHeight ) ];

			// slice image
			for ( int i = 0, y = 0; y < m.getHeight( ); y += tileHeight )
				for ( int x = 0; x < m.getWidth( ); x += tileWidth, ++i )
				{
					tiles[ i ] = Image.createImage( tileWidth, tileHeight );
					tiles[ i ].getGraphics( ).drawImage( m, -x, -y, 0 );
				}
		}
		catch ( Exception e )
		{ }
		
		System.gc( );
		return tiles;
	}
	
	/**
	 * The reads follow the data file byte for byte, so any change must match /game.dat: sections,
	 * labels, team names, formations, then matches. An exception ends parsing silently and keeps
	 * whatever was built so far.
	 */
	public void load( )
	{
		try
		{
			sections = new Vector( );
			
			DataInputStream ds = new DataInputStream( Engine.instance.openResourceStream( "/game.dat" ) );
			
			App.startSection = 0;
			App.endSection = -1;
			
			// kept across entries: an unknown kind reuses the previous section
			Screen s = null;
			
			// menu action values carry over between actions
			short value = -1;
			String text = null;
			
			// The section count is a signed byte, so at most 127 sections are read.
			for ( int i = ds.readByte( ); i > 0; i-- )
			{
				int kind = ds.readByte( );
				int background = ds.readInt( );
				
				// If the first kind is unknown, s is still null, and the exception this causes at
				// s.background ends the whole load.
				switch ( kind )
				{
					case 0:
						s = new Screen( );
						s.timeout = ds.readInt( );
						s.nextSectionId = ds.readShort( );
						break;
						
					case 1:
					{
						MenuScreen ms = new MenuScreen( );
						s = ms;
						// menu ends up referring to the last menu section in the file.
						menu = ms;
						
						short first, last;
						byte cmdLeft, cmdRight;
						
						// Section table: a short count, then per entry the first and last item
						// shorts and the left and right command bytes.
						short items = ds.readShort( );
						ms.initSections( items );
						
						for ( int item = 0; item < items; ++item )
						{
							first = ds.readShort( );
							last = ds.readShort( );
							cmdLeft = ds.readByte( );
							cmdRight = ds.readByte( );
							ms.defineSection( item, first, last, cmdLeft, cmdRight );
						}
						
						items = ds.readShort( );
						ms.initItems( items );
						
						byte action;
						
						for ( int item = 0; item < items; ++item )
						{
							action = ds.readByte( );
							
							switch ( action )
							{
								case 0:
									value = ds.readShort( );
									break;								
								case 5:
									// Kinds 0 and 5 both set value, from a short or a byte; other
									// actions keep the last value and text read.
									value = ds.readByte( );
									break;
								case 6:
								case 10:
									text = StreamUtil.readString( ds, true );
									break;
							}
							
							// Every item receives the latest value and text read, even when its
							// own action carried no payload.
							ms.defineItem ( item, action, value, text );
						}
						break;
					}
						
					case 2:
						s = new GroupTable( );
						break;
						
					case 3:
						OptionSection os = new OptionSection( );
						s = os;
						os.hasSkills = ds.readByte( ) == 1;
						break;
						
					case 4:
						s = new Labels( );
						break;
						
					case 5:
						s = new IntroSection( );
						break;
				}
				
				// Fields common to all kinds follow the kind-specific ones.
				s.background = background;
				
				// section data
				s.topImageName = StreamUtil.readString( ds, true );
				s.alignment = ds.readByte( );
				s.topBarImageName = StreamUtil.readString( ds, true );
				
				sections.addElement( s );
			}
			
			// read() returns the count unsigned (0 to 255), unlike the readByte counts elsewhere.
			int labels = ds.read( );
			
			Labels.allocate( labels );
			
			for ( int i = 0; i < labels; ++i )
			{
				// Each label entry holds a name, a description, a short year and an int capacity.
				Labels.itemNames[ i ] = StreamUtil.readString( ds, true );
				Labels.itemDescs[ i ] = StreamUtil.readString( ds, true );
				Labels.openedYears[ i ] = ds.readShort( );
				Labels.capacities[ i ] = ds.readInt( );
			}
			
			// team names
			Competition.teamNames = new byte[ ds.readByte( ) ][ 20 ];
			
			for ( int i = 0; i < Competition.teamNames.length; ++i )
				ds.readFully( Competition.teamNames[ i ] );
			
			// Competition formations
			Formation formation;
			
			byte tactics;
			
			// Every group appends its formations to the shared Competition.formations, so
			// formation indexes run on from one group to the next.
			for ( int m = ds.readByte( ); m > 0; --m )
			{
				tactics = ds.readByte( );
				
				// allocate positions and tactics
				for ( int f = 0; f < tactics; ++f )
				{
					formation = new Formation( );
					formation.label = StreamUtil.readString( ds, true );
					Competition.formations.addElement( formation );
					
					formation.kind = ds.readByte( );
					
					formation.ratings = new byte[ 4 ];
					ds.readFully( formation.ratings );
					
					// Each kit block is 42 bytes (21 << 1) and is preceded by a three-byte
					// separator.
					formation.kits = new byte[ 2 ][ 21 << 1 ];
					
					ds.skipBytes( 3 ); // separator 00 00 00
					ds.readFully( formation.kits[ 0 ] );
					
					ds.skipBytes( 3 ); // separator 00 00 00
					ds.readFully( formation.kits[ 1 ] );
				}
			}
			
			// Competition data
			Match match;
			
			// Each match takes 14 bytes: a short number, round, division and group bytes, two home
			// bytes, two away bytes, then day, month, hour, minute and venue.
			short matchCount = ds.readShort( );
			Competition.allocateMatches( matchCount );
			
			for ( int i = 0; i < matchCount; ++i )
			{
				match = new Match( );
				
				match.matchNumber = ds.readShort( );
				match.round = ds.readByte( );
				match.division = ds.readByte( );
				match.group = ds.readByte( );
				
				match.homeTeams = new byte[ 2 ];
				ds.readFully( match.homeTeams );
				
				match.awayTeams = new byte[ 2 ];
				ds.readFully( match.awayTeams );
				
				match.day = ds.readByte( );
				match.month = ds.readByte( );
				match.hour = ds.readByte( );
				match.minute = ds.readByte( );
				match.venue = ds.readByte( );
				
				Competition.matches[ i ] = match;
			}

			ds.close( );
		}
		catch ( Exception e )
		{ }
	}
	
	public static void setSection( int id )
	{
		if ( id == App.endSection )
		{
			saveRMS( );
			Engine.instance.requestQuit( true );
		}
		else
			Engine.instance.setScreen( ( GameScreen ) sections.elementAt( id ) );
	}
	
	/**
	 * Record 0 holds 8 bytes per match: the number high byte first, the extra home and away bytes,
	 * and the four altScores. Record 1 holds five competition bytes, then 8 bytes per match: the
	 * number, the alt teams and the four scores. Match 300 is written as 0x01, 0x2C. Matches are
	 * written last to first; loadRMS looks each one up by number, so the order does not matter.
	 */
	public static void saveRMS( )
	{
		byte[][] buffer = new byte[ 2 ][];
		buffer[ 0 ] = new byte[ Competition.matches.length * 8 ];
		buffer[ 1 ] = new byte[ Competition.matches.length * 8 + 5 ];
		
		int p0 = 0, p1 = 0;
		
		// competition state
		buffer[ 1 ][ p1++ ] = competition.stage;
		buffer[ 1 ][ p1++ ] = competition.round;
		buffer[ 1 ][ p1++ ] = competition.team;
		buffer[ 1 ][ p1++ ] = competition.group;
		buffer[ 1 ][ p1++ ] = competition.phase;
		
		// match data, 8 bytes per match in each record
		for ( int i = Competition.matches.length - 1; i >= 0; --i )
		{
			Match match = Competition.matches[ i ];
			
			buffer[ 0 ][ p0++ ] = ( byte )( ( match.matchNumber & 0xff00 ) >> 8 );
			buffer[ 0 ][ p0++ ] = ( byte )( match.matchNumber & 0xff );
			buffer[ 0 ][ p0++ ] = match.extraHome;
			buffer[ 0 ][ p0++ ] = match.extraAway;
			buffer[ 0 ][ p0++ ] = match.altScores[ 0 ];
			buffer[ 0 ][ p0++ ] = match.altScores[ 1 ];
			buffer[ 0 ][ p0++ ] = match.altScores[ 2 ];
			buffer[ 0 ][ p0++ ] = match.altScores[ 3 ];
			
			buffer[ 1 ][ p1++ ] = ( byte )( ( match.matchNumber & 0xff00 ) >> 8 );
			buffer[ 1 ][ p1++ ] = ( byte )( match.matchNumber & 0xff );
			buffer[ 1 ][ p1++ ] = match.altHomeTeam;
			buffer[ 1 ][ p1++ ] = match.altAwayTeam;
			buffer[ 1 ][ p1++ ] = match.scores[ 0 ];
			buffer[ 1 ][ p1++ ] = match.scores[ 1 ];
			buffer[ 1 ][ p1++ ] = match.scores[ 2 ];
			buffer[ 1 ][ p1++ ] = match.scores[ 3 ];
		}
		
		Engine.saveRecords( "SR2010", buffer );
	}
	
	public static void loadRMS( )
	{
		// A record set without exactly two records is ignored. Each record is read for exactly
		// matches.length entries, so it must have been saved with the same match count. The low
		// byte is masked before the OR: 0x01, 0x2C gives 256 | 44 = 300.
		byte[][] buffer = Engine.loadRecords( "SR2010" );
		int length = Competition.matches.length;
		
		if ( buffer != null && buffer.length == 2 )
		{
			if ( buffer[ 0 ] != null )
			{
				int p = 0;
				int n = 0;
				
				do
				{
					Match match = Competition.getMatch( buffer[ 0 ][ p++ ] << 8 | ( buffer[ 0 ][ p++ ] & 0xFF ) );
					match.extraHome = buffer[ 0 ][ p++ ];
					match.extraAway = buffer[ 0 ][ p++ ];
					match.altScores[ 0 ] = buffer[ 0 ][ p++ ];
					match.altScores[ 1 ] = buffer[ 0 ][ p++ ];
					match.altScores[ 2 ] = buffer[ 0 ][ p++ ];
					match.altScores[ 3 ] = buffer[ 0 ][ p++ ];
				}
				while ( ++n < length );
			}
			
			if ( buffer[ 1 ] != null )
			{
				int p = 0;
				
				// competition state
				competition.stage = buffer[ 1 ][ p++ ];
				competition.round = buffer[ 1 ][ p++ ];
				competition.team = buffer[ 1 ][ p++ ];
				competition.group = buffer[ 1 ][ p++ ];
				competition.phase = buffer[ 1 ][ p++ ];
				
				int n = 0;
				
				do
				{
					Match match = Competition.getMatch( buffer[ 1 ][ p++ ] << 8 | ( buffer[ 1 ][ p++ ] & 0xFF ) );
					match.altHomeTeam = buffer[ 1 ][ p++ ];
					match.altAwayTeam = buffer[ 1 ][ p++ ];
					match.scores[ 0 ] = buffer[ 1 ][ p++ ];
					match.scores[ 1 ] = buffer[ 1 ][ p++ ];
					match.scores[ 2 ] = buffer[ 1 ][ p++ ];
					match.scores[ 3 ] = buffer[ 1 ][ p++ ];
				}
				while ( ++n < length );
				
				// Set only when the state record was present.
				competition.restored = true;
				// a competition not yet over (stage 0 once the user's last match is played) goes on
				competition.inProgress = competition.stage != 0;
			}
		}
	}
	
	/** MIDLET METHODS */

	public void startApp( ) throws MIDletStateChangeException
	{
		try
		{
			// The guard keeps a restart after pause from running setup again. competition and game
			// must exist before load and loadRMS fill them, and loadRMS needs the matches that
			// load allocates.
			if ( Engine.instance == null )
			{
				USER_ID_1 = App.checkUser( 1 );
				addMarketing( MARKETING_TIMES_PLAYED, 1 );
				
				Engine.launch( this );
				// A frame time of 62 ms.
				Engine.instance.frameTime = 62L;
			
				competition = new Competition( );
				App.game = new MatchScreen( );
				
				// load game data 
				load( );
				loadRMS( );
					
				setSection( App.startSection );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace( );
		}
	}

	public void pauseApp( ) { }

	public void destroyApp( boolean bool ) throws MIDletStateChangeException
	{
		// Music is stopped before the engine is asked to quit.
		stopMusic( );
		Engine.instance.requestQuit( false );
		
		try
		{
			// requestQuit(false) lets the engine thread end. join waits for it so shutdown finishes
			// before the MIDlet is destroyed.
			if ( Engine.instance.thread.isAlive( ) )
				Engine.instance.thread.join( );
		}
		catch ( Exception e )
		{ }
	}

	/** SOUND EFFECT AND MUSIC */
	
	// features
	public final static boolean 
		HAS_SOUND = true,
		HAS_SFX = false;
	
	public final static String 
		MUSIC_MAIN = "menu";

	// objects
	public static Object 
		music = null;
	
	// name
	private static String 
		musicName = null;
	
	// music
	public static boolean 
		musicPresent = false;

	/**
	 * Does nothing when sound is off or the named track is already set. Otherwise it stops the
	 * current player, creates one for "/<name>.mid" and starts it looped num times. musicPresent
	 * records whether the player was created.
	 */
	public static final void playMusic( String name, int num )
	{
		if ( !HAS_SOUND || !bSound )
			return;
		
		if ( name.equals( musicName ) )
			return;
		
		stopMusic( );
		
		if ( music == null )
			music = Engine.instance.createPlayer( "/" + ( musicName = name ) + ".mid", "audio/midi" );
		
		Engine.instance.startPlayerLooped( music, -1, num );
		musicPresent = music != null;
	}
	
	public static final void stopMusic( )
	{
		if ( music != null )
		{
			// Clearing the name lets a later playMusic start the same track again.
			musicName = null;
			Engine.stopPlayer( music );
			Engine.instance.closePlayer( music );
			music = null;
			System.gc( );
		}
	}
}
