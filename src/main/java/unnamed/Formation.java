package unnamed;

/**
 * Plain data record with public fields and no behaviour.
 */
public final class Formation
{
	public String label;		// name
	public String description;
	public byte[][] frames;
	public byte kind;
	public byte[] payload;
}
