package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Plain data record with public fields and no behaviour.
 */
public final class SpriteFrame
{
	public Image tileset;
	public short mapWidth, mapHeight;
	public short tileWidth, tileHeight;
	public short tileCount;
	public short scrollX, scrollY;
	public short tiles[][];
}
