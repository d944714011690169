package unnamed;

/**
 * Plain data record with public fields and no behaviour.
 */
public final class Frame
{
    public short timeTicks;
    public byte layer;
    public short[] tileIndices;
}
