/*
 * Mutable record of an id, a loop-point byte and short points.
 */
package unnamed;

public final class Frame
{
    public short id;
    public byte loopPoint;
    public short[] points;
}
