package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Animation
{
    public Frame[] frames;

    /**
     * The format is a short frame count, then per frame a short id, a byte loopPoint and a
     * short point count. Each point is a short tile, a short x, a short y and two bytes. A missing
     * resource returns this with frames unchanged.
     */
    public final Animation load( String resource, Sprite remap ) throws IOException
    {
        InputStream inputStream = getClass().getResourceAsStream( resource );
        
        if ( inputStream != null )
        {
            DataInputStream dataInputStream = new DataInputStream( inputStream );
            short frameCounter = dataInputStream.readShort();
            frames = new Frame[ frameCounter ];
            
            for ( int counter = 0; counter < frameCounter; counter++ )
            {
                Frame frame = new Frame();
                frame.id = dataInputStream.readShort();
                frame.loopPoint = dataInputStream.readByte();
                short pointCount = dataInputStream.readShort();
                
                if ( pointCount > 0 )
                {
                    short previousX = 0;
                    short previousY = 0;
                    
                    // Each point takes four shorts: tile, dx, dy and flags. A count of zero or
                    // less leaves points null.
                    frame.points = new short[ pointCount << 2 ];
                    
                    for ( int auxiliarCounter = 0, auxiliarCounter2 = 0; auxiliarCounter < pointCount; auxiliarCounter++, auxiliarCounter2 += 4 )
                    {
                        frame.points[ auxiliarCounter2 ] = dataInputStream.readShort();
                        
                        if ( remap != null )
                        {
                            frame.points[ auxiliarCounter2 ] = ( short ) remap.findFrameIndex( frame.points[ auxiliarCounter2 ] );
                        }
                        
                        short currentX = dataInputStream.readShort();
                        short currentY = dataInputStream.readShort();
                        // Positions are deltas from the previous point, and the first is taken
                        // from (0,0). Points (10,5) and (14,5) store (10,5) and (4,0).
                        frame.points[ auxiliarCounter2 + 1 ] = ( short ) ( currentX - previousX );
                        frame.points[ auxiliarCounter2 + 2 ] = ( short ) ( currentY - previousY );
                        previousX = currentX;
                        previousY = currentY;
                        byte auxiliarByte = dataInputStream.readByte();
                        byte auxiliarByte2 = dataInputStream.readByte();
                        // The low byte comes first, so bytes 0x34 and 0x12 give 0x1234.
                        frame.points[ auxiliarCounter2 + 3 ] = ( short ) ( ( auxiliarByte & 0xFF ) | ( ( auxiliarByte2 << 8 ) & 0xFF00 ) );
                    }
                }
                
                frames[ counter ] = frame;
            }
            
            dataInputStream.close();
        }
        return this;
    }

    public final void unload()
    {
        // Calling this again after unloading does nothing.
        if ( frames != null )
        {
            for ( int counter = frames.length - 1; counter >= 0; counter-- )
            {
                frames[ counter ].points = null;
                frames[ counter ] = null;
            }
            
            frames = null;
        }
    }

    /**
     * Binary search on id, so frames must be sorted ascending by it. Returns -1 when
     * absent, and throws NullPointerException before load or after unload.
     */
    public final int frameIndex( int id )
    {
        int low = 0;

        int high = frames.length - 1;
        
        while ( low <= high )
        {
            int mid = ( low + high ) >> 1;
            
            if ( frames[ mid ].id == id )
            {
                return mid;
            }
            
            if ( id > frames[ mid ].id )
            {
                low = mid + 1;
            }
            else
            {
                high = mid - 1;
            }
        }
        
        return -1;
    }
}
