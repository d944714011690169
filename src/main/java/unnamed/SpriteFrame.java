/*
 * Mutable record pairing an Image with size, anchor, source offsets and tiles.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SpriteFrame
{
	public Image image;
	public short id, width;
	public short height, anchorX;
	public short anchorY;
	public short srcX, srcY;
	public short tiles[][];
}
