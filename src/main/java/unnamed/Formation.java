/*
 * Mutable record of two strings, byte tables and a kind byte.
 */
package unnamed;

public final class Formation
{
	public String label;		// name
	public String description;
	public byte[][] kits;
	public byte kind;
	public byte[] ratings;
}
