/*
 * Loads sprite sheets and standalone images from resources, turning each image's palette and pixel
 * data into an in-memory indexed-colour PNG that the platform decodes. loadSpriteData parses the
 * sheet header, its palettes and each frame record, keeps the frames inside an optional id range,
 * and then links frames that reference another frame's image. load and loadSprite read an external
 * palette file and pass it on to the same path. createPng writes the chunks into pngBuffer, the
 * scratch state it shares with writeChunk and computeCrc. drawFrame draws a frame's region around
 * its anchor, optionally mirrored.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	/**
	 * Maps a transform index to the value passed to drawRegion; drawFrame uses only indexes 0 to
	 * 3, where bit 0 mirrors horizontally and bit 1 vertically.
	 */
	public static final int[] FLIP_TABLE = { 0, 2, 1, 3, 6, 4, 7, 5,
			3, 1, 2, 0, 5, 7, 4, 6 };

	private static int[] CRC_TABLE = new int[256];

	public SpriteFrame[] frames;

	/**
	 * Next free byte in pngBuffer while a PNG is being assembled.
	 */
	private int writePos;

	/**
	 * Scratch space for PNG assembly; kept for the whole of loadSpriteData, and otherwise created
	 * and dropped per image.
	 */
	private byte[] pngBuffer;

	// CRC-32 lookup table for PNG chunks
	static {
		for (int n = 0; n < 256; n++) {
			int c = n;
			int bit = 8;
			while (--bit >= 0) {
				if ((c & 1) != 0) {
					c = 0xedb88320 ^ c >>> 1;
				} else {
					c >>>= 1;
				}
			}
			CRC_TABLE[n] = c;
		}
	}

	private final int computeCrc(int offset, int length) {
		// Standard CRC-32: start with all bits set, pass each byte through the table, and invert
		// the result at the end.
		int crc = -1;
		while (--length >= 0) {
			crc = CRC_TABLE[(crc ^ pngBuffer[offset++]) & 0xff] ^ crc >>> 8;
		}
		return ~crc;
	}

	/**
	 * Writes big-endian, as PNG requires.
	 */
	private final void writeInt(int pos, int value) {
		pngBuffer[pos] = (byte) (value >>> 24);
		pngBuffer[pos + 1] = (byte) (value >>> 16);
		pngBuffer[pos + 2] = (byte) (value >>> 8);
		pngBuffer[pos + 3] = (byte) value;
	}

	/**
	 * Expects the chunk data to be already at writePos + 8; writes the length and tag before it
	 * and the CRC, which covers tag and data, after it. A 13-byte IHDR advances writePos by 25.
	 */
	private void writeChunk(String tag, int length) {
		writeInt(writePos, length);
		System.arraycopy(tag.getBytes(), 0, pngBuffer, writePos + 4, 4);
		writeInt(writePos + length + 8, computeCrc(writePos + 4, length + 4));
		writePos += length + 12;
	}

	// Assembles an indexed-colour PNG in memory from raw image data and a palette
	private Image createPng(int width, int height, byte[] palette, int transparentIndex, DataInputStream in, int dataSize) {
		Image img = null;
		boolean tempBuffer = false;

		// Without a buffer from loadSpriteData, a temporary one is used and released at the end.
		if (pngBuffer == null) {
			pngBuffer = new byte[10240];
			writePos = 0;
			tempBuffer = true;
		}
		writeInt(0, -1991225785);
		writeInt(4, 218765834);

		writePos = 8;

		// IHDR fields: 8-bit depth, colour type 3 (indexed), and zero compression, filter and
		// interlace methods.
		writeInt(writePos + 8, width);
		writeInt(writePos + 12, height);
		pngBuffer[writePos + 16] = 8;
		pngBuffer[writePos + 17] = 3;
		pngBuffer[writePos + 18] = 0;
		pngBuffer[writePos + 19] = 0;
		pngBuffer[writePos + 20] = 0;
		writeChunk("IHDR", 13);

		System.arraycopy(palette, 0, pngBuffer, writePos + 8, palette.length);
		writeChunk("PLTE", palette.length);

		if (transparentIndex != -1) {

			int j;

			// Entries before the transparent index are fully opaque and the entry at it is fully
			// transparent; with index 2 the chunk holds 255, 255, 0.
			for (j = 0; j < transparentIndex; j++) {
				pngBuffer[writePos + 8 + j] = -1;
			}

			pngBuffer[writePos + 8 + j] = 0;

			writeChunk("tRNS", transparentIndex + 1);

		}

		// The 24 bytes are the IDAT and IEND chunk overheads of 12 each; only the bytes written so
		// far are copied.
		if (writePos + dataSize + 24 > pngBuffer.length) {
			byte[] old = pngBuffer;
			pngBuffer = new byte[writePos + dataSize + 24];
			System.arraycopy(old, 0, pngBuffer, 0, writePos);
			System.gc();
		}

		try {
			// The data bytes go straight into the IDAT payload, so the resource must hold them
			// already in PNG's compressed form.
			Engine.readFully(in, pngBuffer, writePos + 8, dataSize);
		} catch (IOException e) {
		}

		writeChunk("IDAT", dataSize);

		writeChunk("IEND", 0);

		// writePos now equals the total PNG length.
		img = Image.createImage(pngBuffer, 0, writePos);

		if (tempBuffer) {
			pngBuffer = null;
			System.gc();
		}
		return img;
	}

	/**
	 * Palette file: the transparent index as a short, the colour count as a byte where 0 means
	 * 256, then three bytes per colour. Returns null when the palette resource is missing.
	 */
	public final Image load(String fileName, String filePalette) throws IOException {
		if (filePalette.charAt(0) != '/') {
			filePalette = new StringBuffer().append('/').append(filePalette).toString();
		}
		InputStream is;
		if ((is = getClass().getResourceAsStream(filePalette)) != null) {
			DataInputStream in = new DataInputStream(is);

			short transparentIndex = in.readShort();
			int numColors;
			if ((numColors = in.read()) == 0) {
				numColors = 256;
			}
			byte[] palette = new byte[numColors * 3];

			Engine.readFully(in, palette, 0, palette.length);

			in.close();

			return loadImageWithPalette(fileName, palette, transparentIndex);
		}
		return null;
	}

	public final Image loadImageWithPalette(String fileName, byte[] palette, int transparentIndex) throws IOException {
		Image img = null;
		if (fileName.charAt(0) != '/') {
			fileName = new StringBuffer().append('/').append(fileName).toString();
		}
		InputStream is;
		if ((is = getClass().getResourceAsStream(fileName)) != null) {
			DataInputStream in = new DataInputStream(is);
			// Arguments are evaluated left to right, so the stream is read as width, height, then
			// data length before the data itself.
			img = createPng(in.readShort(), in.readShort(), palette, transparentIndex, in, in.readInt());
			in.close();
		}
		return img;
	}

	public final Sprite load(String fileName) throws IOException {
		return loadSprite(fileName, null, -1, -1);
	}

	public final Sprite loadSprite(String fileName, String filePalette, int startFrame, int endFrame) throws IOException {
		byte[] paletteData;
		int transparentIndex;

		paletteData = null;

		transparentIndex = -1;

		// With no palette file, the null palette and -1 make loadSpriteData use the sheet's
		// embedded palettes.
		if (filePalette != null) {
			if (filePalette.charAt(0) != '/') {
				filePalette = new StringBuffer().append('/').append(filePalette).toString();
			}
			InputStream is;
			if ((is = getClass().getResourceAsStream(filePalette)) != null) {
				DataInputStream in = new DataInputStream(is);

				transparentIndex = in.readShort();
				int numColors;
				if ((numColors = in.read()) == 0) {
					numColors = 256;
				}
				paletteData = new byte[numColors * 3];

				Engine.readFully(in, paletteData, 0, paletteData.length);

				in.close();
			}
		}
		loadSpriteData(fileName, paletteData, transparentIndex, startFrame, endFrame);

		return this;
	}

	/**
	 * Only frames whose id lies in startFrame..endFrame inclusive are kept; -1 keeps
	 * all.
	 */
	public final Sprite loadSpriteData(String fileName, byte[] palette, int transparentIndexDefault, int startFrame, int endFrame)
			throws IOException {
		short[] frameIndices = null;

		// The buffer lives for the whole load so that every frame's PNG reuses it; it is released
		// at the end.
		writePos = 0;

		pngBuffer = new byte[10240];

		InputStream is;
		if ((is = getClass().getResourceAsStream(fileName)) != null) {

			DataInputStream in = new DataInputStream(is);

			int headerSize = in.readByte();

			int paletteCount = in.readByte();

			int frameCount = in.readShort();

			byte layerCount = in.readByte();

			int bytesRead = 4;

			// A fifth header byte is read and discarded, and anything beyond is skipped.
			if (headerSize > 4) {
				in.readByte();
				bytesRead++;
			}

			if (headerSize > bytesRead) {
				in.skipBytes(headerSize - bytesRead);
			}

			frames = new SpriteFrame[frameCount];

			frameIndices = new short[frameCount];

			byte[][] paletteData;

			short[] paletteTransparent;

			if (palette == null) {

				paletteData = new byte[paletteCount][];
				paletteTransparent = new short[paletteCount];

				for (int i = 0; i < paletteCount; i++) {

					// Each palette's first byte is its colour count minus one, so 0 means one
					// colour and 255 means 256.
					paletteData[i] = new byte[((in.readByte() & 0xff) + 1) * 3];

					Engine.readFully(in, paletteData[i], 0, paletteData[i].length);

					paletteTransparent[i] = in.readShort();
				}
			} else {
				for (int i = 0; i < paletteCount; i++) {
					// An external palette replaces the embedded ones: each is skipped as its
					// colours plus the two-byte transparent index, and every frame uses slot 0.
					in.skipBytes(((in.readByte() & 0xff) + 1) * 3 + 2);
				}
				paletteData = new byte[1][];
				paletteTransparent = new short[1];
				paletteData[0] = palette;
				paletteTransparent[0] = (short) transparentIndexDefault;
			}
			// frameIdx counts only kept frames, so frames and frameIndices stay aligned; a
			// rejected frame's reference is overwritten by the next one read.
			int frameIdx = 0;
			for (int i = 0; i < frameCount; i++) {

				SpriteFrame frame = new SpriteFrame();

				frame.id = in.readShort();

				frame.anchorX = in.readShort();

				frame.anchorY = in.readShort();

				// The reference is a frame id, not an array position; -1 means the frame carries
				// its own image.
				frameIndices[frameIdx] = in.readShort();

				byte imageIndex = in.readByte();

				if (palette != null) {
					imageIndex = 0;
				}
				boolean acceptedRange = startFrame == -1 || !(frame.id < startFrame || frame.id > endFrame);

				// frames with a reference index share the image of another frame
				boolean isDynamic = frameIndices[frameIdx] != -1;

				if (!isDynamic) {

					frame.srcY = 0;
					frame.srcX = 0;

					frame.width = in.readShort();

					frame.height = in.readShort();

					// A zero width or height has no image data in the stream.
					if (frame.width != 0 && frame.height != 0) {

						int pngLen = in.readInt();

						if (acceptedRange) {
							frame.image = createPng(frame.width, frame.height, paletteData[imageIndex], paletteTransparent[imageIndex], in,
									pngLen);
						} else {
							in.skipBytes(pngLen);
						}
					} else {
						frame.image = null;
					}
				} else {

					// A referencing frame draws the region srcX, srcY, width, height of the image
					// it points to.
					frame.srcX = in.readShort();

					frame.srcY = in.readShort();

					frame.width = in.readShort();

					frame.height = in.readShort();
				}

				if (acceptedRange) {
					for (int t = 0; t < layerCount; t++) {

						byte tileCount;

						// Each tile is four shorts; layers without tiles stay null, and tiles is
						// created only once some layer has tiles.
						if ((tileCount = in.readByte()) > 0) {

							if (frame.tiles == null) {
								frame.tiles = new short[layerCount][];
							}

							short[] tiles = new short[tileCount << 2];

							int j = tileCount;

							int k = 0;

							while (j > 0) {

								tiles[k] = in.readShort();

								tiles[k + 1] = in.readShort();

								tiles[k + 2] = in.readShort();

								tiles[k + 3] = in.readShort();

								j--;
								k += 4;
							}
							frame.tiles[t] = tiles;
						}
					}
				} else {
					for (int layer = 0; layer < layerCount; layer++) {
						// Skipped tiles take 8 bytes each.
						in.skipBytes(in.readByte() << 3);
					}
				}

				// One byte is ignored, then a block whose length is given by the next byte.
				in.readByte();

				in.skipBytes(in.readByte());

				if (acceptedRange) {

					frames[frameIdx++] = frame;
				}
			}

			// With a range, the array is trimmed to the kept frames; without one, every frame was
			// kept.
			if (startFrame != -1) {

				SpriteFrame[] temp = new SpriteFrame[frameIdx];
				System.arraycopy(frames, 0, temp, 0, frameIdx);

				frames = temp;
			}

			// References are resolved only after all frames load, since a frame may point to a
			// later one. A frame whose referenced frame is left out by the range gets no image.
			for (int f = frames.length - 1; f >= 0; f--) {
				if (frames[f] != null && frameIndices[f] != -1 && findFrameIndex(frameIndices[f]) != -1) {

					SpriteFrame dependency = frames[findFrameIndex(frameIndices[f])];

					frames[f].image = dependency.image;
				}
			}

			// The palette arrays are no longer needed once every PNG has been created.
			for (int npl = 0; npl < paletteData.length; npl++) {
				paletteData[npl] = null;
			}

			in.close();
		}

		pngBuffer = null;
		System.gc();

		return this;
	}

	public final void unload() {
		if (frames != null) {

			for (int i = frames.length - 1; i >= 0; i--) {
				frames[i].image = null;
				if (frames[i].tiles != null) {
					for (int j = frames[i].tiles.length - 1; j >= 0; j--) {
						frames[i].tiles[j] = null;
					}
					frames[i].tiles = null;
				}
			}
			frames = null;
		}
	}

	/**
	 * Binary search by id, so frames must be in ascending id order; returns -1 when the id is
	 * absent. With ids 3, 7, 9, id 7 is found at the first probe, position 1.
	 */
	public final int findFrameIndex(int id) {

		int left = 0;
		int right = frames.length - 1;
		while (left <= right) {

			int mid = left + right >> 1;

			if (frames[mid].id == id) {
				return mid;
			} else if (id > frames[mid].id) {
				left = mid + 1;
			} else {
				right = mid - 1;
			}
		}
		return -1;
	}

	public static void drawImageFlipped(Graphics g, Image img, int anchorX, int anchorY, int transform) {
		// Transform 0 draws the whole image directly, without drawRegion.
		if (transform == 0) {
			g.drawImage(img, anchorX, anchorY, 0);
		} else {
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), FLIP_TABLE[transform], anchorX, anchorY, 0);
		}
	}

	public final void drawFrame(Graphics g, int frameIndex, int x, int y, int transform) {
		// Out-of-range frame indexes, and frames without an image (zero size, or referring to a
		// frame the range left out), draw nothing.
		if (frameIndex < 0 || frameIndex >= frames.length || frames[frameIndex].image == null) {
			return;
		}
		SpriteFrame frame = frames[frameIndex];

		int adjustedX;

		// The anchor (anchorX, anchorY) is mirrored with the image. With width 20 and anchor
		// x 5, the left edge is at x - 5 normally and x - 14 when flipped.
		if ((transform & 1) == 0) {
			adjustedX = x - frame.anchorX;
		} else {
			adjustedX = x - (frame.width - frame.anchorX - 1);
		}

		int adjustedY;

		if ((transform & 2) == 0) {
			adjustedY = y - frame.anchorY;
		} else {
			adjustedY = y - (frame.height - frame.anchorY - 1);
		}

		// Only the two mirror bits are used, so indexes above 3 draw like their low two bits.
		g.drawRegion(frame.image, frame.srcX, frame.srcY, frame.width, frame.height, FLIP_TABLE[transform & 3], adjustedX,
				adjustedY, 0);
	}

}
