/*
 * Scrolls and renders a tile-mapped playing field. loadLevel reads the map grid and the tiles, and
 * sets two per-level SoccerPlayer parameters. setViewSize allocates two off-screen images of the
 * view size. centerOn clamps the view centre to the map, derives the offsets other code uses to
 * convert world coordinates, then redraws the whole view into the back image and swaps it to the
 * front. paint copies the front image to the screen and overlays a scrolling banner strip near the
 * top edge of the map; loadLevel and setViewSize must both run before centerOn.
 */
package unnamed;

import app.App;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Camera {

	/**
	 * Holds two values per level, read as the pair at level*2: level 1 gives 204 for
	 * maxSpeedFactor and 192 for ballDamping.
	 */
	private static final int[] tileParams = { 230, 179, 204, 192, 192, 153 };

	public Image[] tiles;

	public int mapCols, mapRows;

	public int worldWidth, worldHeight;

	/**
	 * Tile indices in row-major order, one byte per cell; a map's columns times rows must fit in
	 * these 374 bytes.
	 */
	public byte[] mapData = new byte[374];

	public int viewWidth, viewHeight;

	public int halfViewWidth, halfViewHeight;

	public int cameraX, cameraY;

	public int centerX, centerY;

	public int offsetX, offsetY;

	/**
	 * tileOffsetX/Y and maxDrawX/Y bound the visible area in world coordinates; paint uses them to
	 * place and limit the banner.
	 */
	public int tileOffsetX, tileOffsetY;

	public int maxDrawX, maxDrawY;

	/**
	 * drawOffsetX/Y turn map-pixel coordinates into view pixels, and drawX/Y do the same for world
	 * coordinates, which sit 272 and 352 pixels from the map's top-left corner.
	 */
	public int drawOffsetX, drawOffsetY;

	public int drawX, drawY;

	private Image frontBuffer, backBuffer;

	private Graphics frontGraphics, backGraphics;

	public static Image bannerImage;

	public static byte bannerTick, bannerY, bannerTargetY;

	/**
	 * Fixed wall geometry shared by every Camera: two groups of seven walls at opposite ends along
	 * the second coordinate, then one large plane.
	 */
	public static final Wall[] walls = {

			new Wall(Wall.TYPE_Y_PLANE, -12032, -76544, 0, 23808, 0, 6912, 25),

			new Wall(Wall.TYPE_X_PLANE, -12032, -76544, 0, 0, 2816, 6912, 25),

			new Wall(Wall.TYPE_X_PLANE, 11776, -76544, 0, 0, 2816, 6912, 25),

			new Wall(Wall.TYPE_Z_PLANE, -12032, -76544, 6912, 23808, 2816, 0, 25),

			new Wall(Wall.TYPE_Z_BAR, -12032, -73728, 0, 512, 512, 6912, 153),

			new Wall(Wall.TYPE_Z_BAR, 11776, -73728, 0, 512, 512, 6912, 153),

			new Wall(Wall.TYPE_X_BAR, -12032, -73728, 6912, 23808, 512, 512, 153),

			new Wall(Wall.TYPE_Y_PLANE, -12032, 76544, 0, 23808, 0, 6912, 25),

			new Wall(Wall.TYPE_X_PLANE, -12032, 73728, 0, 0, 2816, 6912, 25),

			new Wall(Wall.TYPE_X_PLANE, 11776, 73728, 0, 0, 2816, 6912, 25),

			new Wall(Wall.TYPE_Z_PLANE, -12032, 73728, 6912, 23808, 2816, 0, 25),

			new Wall(Wall.TYPE_Z_BAR, -12032, 73728, 0, 512, 512, 6912, 153),

			new Wall(Wall.TYPE_Z_BAR, 11776, 73728, 0, 512, 512, 6912, 153),

			new Wall(Wall.TYPE_X_BAR, -12032, 73728, 6912, 23808, 512, 512, 153),

			new Wall(Wall.TYPE_Y_PLANE, -128000, -80640, 0, 256000, 0, 256000, 51) };

	public final boolean loadLevel(int level) {
		final String mapPath = "/campo.map";

		final String tilePath = new StringBuffer().append("/tiles.p").append(level).toString();

		SoccerPlayer.maxSpeedFactor = tileParams[level << 1];

		SoccerPlayer.ballDamping = tileParams[(level << 1) + 1];

		try {
			InputStream stream;

			// Without the map resource the level is not loaded and false is returned.
			if ((stream = getClass().getResourceAsStream(mapPath)) == null) {
				return false;
			} else {

				// The first two bytes are the grid size in tiles; tiles are 32 pixels square, so
				// 12 columns make a 384-pixel-wide world.
				worldWidth = (mapCols = stream.read()) * 32;

				worldHeight = (mapRows = stream.read()) * 32;

				Engine.readFully(stream, mapData, 0, mapCols * mapRows);

				stream.close();

				tiles = App.loadTiles("/tiles_campo.png", tilePath, 32, 32);

				// The banner restarts from its first strip with a fresh 80-frame wait.
				bannerTargetY = 0;

				bannerY = 0;

				bannerTick = 0;

				bannerImage = Image.createImage("/publi.png");
			}
		} catch (Exception e) {
		}

		return true;
	}

	public final void release() {
		for (int i = 0; i < tiles.length; i++) {
			tiles[i] = null;
		}
		tiles = null;
		bannerImage = null;
	}

	public final void setViewSize(int width, int height) {
		// Buffers are rebuilt only when the size changes; the old pair is dropped and collected
		// before the new pair is allocated.
		if (width != viewWidth || height != viewHeight) {

			viewWidth = width;

			halfViewWidth = width >> 1;

			viewHeight = height;

			halfViewHeight = height >> 1;

			frontGraphics = null;

			backGraphics = null;

			backBuffer = null;

			frontBuffer = null;

			System.gc();

			frontGraphics = (frontBuffer = Image.createImage(width, height)).getGraphics();

			backGraphics = (backBuffer = Image.createImage(width, height)).getGraphics();
		}
	}

	/**
	 * Converts a world x to a view x, using drawX from the last centerOn.
	 */
	public final int toScreenX(int x) {
		return drawX + x;
	}

	public final int toScreenY(int y) {
		return drawY + y;
	}

	/**
	 * Draws only the tiles that overlap the clip rectangle, which is given in view pixels.
	 */
	private final void drawTiles(Graphics g, int clipX, int clipY, int clipW, int clipH) {
		if (clipW == 0 || clipH == 0) {
			return;
		} else {

			g.setClip(clipX, clipY, clipW, clipH);

			// The view's left edge in map pixels is centerX - halfViewWidth; adding clipX and
			// shifting right by 5 gives the tile column, since tiles are 32 wide.
			int startCol = centerX - halfViewWidth + clipX >> 5;

			int startRow = centerY - halfViewHeight + clipY >> 5;

			int endCol = centerX - halfViewWidth + clipX + clipW - 1 >> 5;

			int endRow = centerY - halfViewHeight + clipY + clipH - 1 >> 5;

			int cols = endCol - startCol + 1;

			int rows = endRow - startRow + 1;

			// After each row, idx jumps over the columns not drawn: with 17 map columns and 6
			// drawn, skip is 11.
			int skip = mapCols - cols;

			int startX = drawOffsetX + (startCol << 5);

			int idx = startRow * mapCols + startCol;

			int y = drawOffsetY + (startRow << 5);

			for (int r = rows; r != 0; r--) {

				int x = startX;

				for (int c = cols; c != 0; c--) {

					g.drawImage(tiles[mapData[idx++]], x, y, 0);

					x += 32;
				}
				idx += skip;

				y += 32;
			}
			return;
		}
	}

	public final void centerOn(int worldX, int worldY, boolean instant) {

		int centerXClamped;

		// The world point is shifted into map pixels and clamped so the view stays inside the map:
		// with halfViewWidth 88, worldX -272 gives 0, which is clamped up to 88.
		this.centerX = centerXClamped = App.limit(272 + worldX, halfViewWidth, worldWidth - halfViewWidth - 1);

		int centerYClamped;

		this.centerY = centerYClamped = App.limit(352 + worldY, halfViewHeight, worldHeight - halfViewHeight - 1);

		tileOffsetX = centerXClamped - halfViewWidth - 272;

		maxDrawX = tileOffsetX + viewWidth - 1;

		tileOffsetY = centerYClamped - halfViewHeight - 352;

		maxDrawY = tileOffsetY + viewHeight - 1;

		// drawOffsetX is the negated map pixel at the view's left edge; drawX adds 272 to it so
		// that world x 0 lands at its map position.
		drawOffsetX = halfViewWidth - centerXClamped;
		drawX = 272 + drawOffsetX;

		drawOffsetY = halfViewHeight - centerYClamped;
		drawY = 352 + drawOffsetY;

		// The whole view is redrawn on each call, so the swap below always shows a complete frame.
		drawTiles(backGraphics, 0, 0, viewWidth, viewHeight);

		// swap the freshly drawn back buffer to the front
		Image imgTemp = frontBuffer;
		frontBuffer = backBuffer;
		backBuffer = imgTemp;

		Graphics grTemp = frontGraphics;
		frontGraphics = backGraphics;
		backGraphics = grTemp;

		cameraX = centerXClamped;
		cameraY = centerYClamped;
		offsetX = centerXClamped - 272;
		offsetY = centerYClamped - 352;
	}

	public final void paint(Graphics g, int posX, int posY) {

		g.drawImage(frontBuffer, posX, posY, 0);

		// The banner row is drawn only while the visible area reaches above world y -303.
		if (tileOffsetY < -303) {

			// Rounds the left edge down to a multiple of the 136-pixel banner spacing; division
			// truncates toward zero, so negatives step one further: -50 gives 0, then -1, then
			// -136.
			int bannerStartX = tileOffsetX / 136;

			if (tileOffsetX < 0) {
				bannerStartX--;
			}
			bannerStartX *= 136;

			int bannerRowY = drawY - 325;

			// Clips to a 22-pixel band so only one strip of the banner image shows.
			g.setClip(0, bannerRowY, viewWidth, 22);
			for (; bannerStartX <= maxDrawX; bannerStartX += 136) {

				g.drawImage(bannerImage, drawX + bannerStartX, bannerRowY - bannerY, 0);

				// While scrolling into the last strip, the top of the image is drawn again below
				// it so the band wraps without a gap.
				if (bannerTargetY == bannerImage.getHeight()) {
					g.drawImage(bannerImage, drawX + bannerStartX, bannerRowY + (bannerImage.getHeight() - bannerY), 0);
				}

			}
		}

		// scroll the advertising banner one pixel per frame until the next 22-pixel slot
		if (bannerY != bannerTargetY) {

			// Reaching the image height wraps both positions to 0: with a 66-pixel image the
			// targets run 22, 44, 66, then back to 0.
			if (++bannerY >= bannerImage.getHeight()) {

				bannerTargetY = 0;

				bannerY = 0;
			}
		} else if (++bannerTick == 80) {

			bannerTargetY += 22;

			bannerTick = 0;
		}
	}

}
