import java.io.*;
import java.nio.file.*;
import java.util.List;
import java.util.zip.*;

/**
 * Writes the binary resources into src/main/resources: game.dat, key map, sine table, field map,
 * placeholder art (plain fills), fonts, sprites, animations, palettes and MIDI files.
 * Run by hand from the repository root: java tools/GenResources.java
 * The team names come from src/main/resources/teams_en.txt (written by hand, like every text file).
 */
public class GenResources {
	static final String DIR = "src/main/resources/";
	static ByteArrayOutputStream buf;
	static DataOutputStream out;

	static void begin() { buf = new ByteArrayOutputStream(); out = new DataOutputStream(buf); }

	static byte[] end() { byte[] b = buf.toByteArray(); begin(); return b; }

	static void save(String name, byte[] data) throws IOException { Files.write(Paths.get(DIR + name), data); }

	static void save(String name) throws IOException { save(name, end()); }

	static void b(int... v) throws IOException { for (int x : v) out.writeByte(x); }

	static void s(int... v) throws IOException { for (int x : v) out.writeShort(x); }

	static void i(int v) throws IOException { out.writeInt(v); }

	static void rgb(int c) throws IOException { b(c >> 16, c >> 8, c); }

	/**
	 * The length is the char count. Each char is written as its low 8 bits only, so only chars
	 * 0..255 survive.
	 */
	static void str(String t) throws IOException { s(t.length()); for (char c : t.toCharArray()) b(c); }

	/** zlib stream of h rows, each a filter byte 0 and w 8-bit palette indices, all = idx. */
	static byte[] pixels(int w, int h, int idx) {
		// Each row is one filter byte plus w pixels. The filter byte stays 0 from array creation.
		// An 8x14 image is 126 raw bytes.
		byte[] raw = new byte[(w + 1) * h];
		for (int y = 0; y < h; y++) java.util.Arrays.fill(raw, y * (w + 1) + 1, (y + 1) * (w + 1), (byte) idx);
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		// DeflaterOutputStream writes the zlib framing that PNG IDAT requires. Closing it finishes
		// the stream before the bytes are read.
		try (DeflaterOutputStream d = new DeflaterOutputStream(z, new Deflater(9))) { d.write(raw); } catch (IOException e) { throw new UncheckedIOException(e); }
		return z.toByteArray();
	}

	static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		// The CRC covers the type and the data but not the length, as PNG defines.
		crc.update(type.getBytes());
		crc.update(data);
		d.writeInt(data.length);
		d.writeBytes(type);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	/** Indexed PNG w x h, every pixel palette index idx; PLTE is the chunk right after IHDR. */
	static byte[] png(int w, int h, int idx, int... pal) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bo);
		d.writeLong(0x89504E470D0A1A0AL);
		// Only the low 16 bits of w and h are written. The IHDR declares 8-bit depth, colour type
		// 3 (indexed) and no interlace.
		chunk(d, "IHDR", new byte[] { 0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 3, 0, 0, 0 });
		byte[] p = new byte[pal.length * 3];
		for (int k = 0; k < pal.length; k++) { p[3 * k] = (byte) (pal[k] >> 16); p[3 * k + 1] = (byte) (pal[k] >> 8); p[3 * k + 2] = (byte) pal[k]; }
		chunk(d, "PLTE", p);
		chunk(d, "IDAT", pixels(w, h, idx));
		chunk(d, "IEND", new byte[0]);
		return bo.toByteArray();
	}

	static void image(String name, int w, int h, int color) throws IOException { save(name + ".png", png(w, h, 0, color)); }

	/** Raw image for Sprite.loadImageWithPalette: s16 w, s16 h, s32 len, zlib rows. */
	static void raw(String name, int w, int h, int idx) throws IOException {
		byte[] z = pixels(w, h, idx);
		s(w, h); i(z.length); out.write(z);
		save(name);
	}

	/** .pal: s16 transparent index, u8 colour count, RGB. */
	static void pal(String name, int transparent, int... colors) throws IOException {
		s(transparent); b(colors.length); for (int c : colors) rgb(c);
		save(name);
	}

	/** .spr with one palette (index 0 transparent) and own-image frames {w, h, anchorX, anchorY, index}; ids = positions. */
	static void sprite(String name, int[] colors, int[]... frames) throws IOException {
		b(4, 1); s(frames.length); b(0);
		b(colors.length - 1); for (int c : colors) rgb(c); s(0);
		for (int f = 0; f < frames.length; f++) {
			int[] fr = frames[f];
			byte[] z = pixels(fr[0], fr[1], fr[4]);
			s(f, fr[2], fr[3], -1); b(0); s(fr[0], fr[1]); i(z.length); out.write(z); b(0, 0);
		}
		save(name);
	}

	/**
	 * .ani: for each action A, 5 direction sequences A..A+4, each one looping point on sprite frame 0,
	 * flagged ready (4) and contact (8); idle (action 1, which the ball takes too) is ready only.
	 */
	static void animation(String name, int lastAction) throws IOException {
		s((lastAction / 10 + 1) * 5);
		// The header count matches this loop only when lastAction % 10 != 0. 141 gives actions 1,
		// 11, ..., 141, which is 15 actions and 75 sequences.
		for (int a = 1; a <= lastAction; a += 10)
			for (int dir = 0; dir < 5; dir++) { s(a + dir); b(0); s(1); s(0, 0, 0); b(2, a == 1 ? 4 : 0x0C); }
		save(name);
	}

	/** Box font: chars 32..126 and 161..255, each its own box of index-1 ink in an all-ink atlas. */
	static void font(String name, int height, int space, int[] widths, int ink) throws IOException {
		// Each cell is the widest box plus 1. For menu.fnt that is a 7-pixel cell, a 112x144
		// atlas, 16 cells across and 12 rows for 190 glyphs.
		int cell = widths[3] + 1, count = 95 + 95;
		byte[] atlas = png(16 * cell, (count + 15) / 16 * height, 1, 0, ink);
		b(1, 2); rgb(0); rgb(ink); b(0); i(atlas.length); out.write(atlas);
		// end() also resets the buffer, so the font block can be written again below, prefixed by
		// its own length.
		byte[] block = end();
		b(2, 0); i(block.length); out.write(block);
		b(space, 1); s(count); b(0, 0);
		for (int g = 0; g < count; g++) {
			// Glyphs 0..94 are chars 32..126, and glyphs 95..189 are chars 161..255.
			char c = (char) (g < 95 ? 32 + g : 161 + g - 95);
			int cls = ".,:;'!|`il\u00a1\u00a6".indexOf(c) >= 0 ? 0 : "()[]{}Ijtfr1-\"\u00cc\u00cd\u00ce\u00cf\u00ec\u00ed\u00ee\u00ef".indexOf(c) >= 0 ? 1
					: "MWmw@%#&\u00c6\u00e6".indexOf(c) >= 0 ? 3 : 2;
			// Letters with no ascender start a third of the way down, so their box is shorter by
			// that amount. With height 12 the top is 4 and the box is 8 high.
			int top = "acegmnopqrsuvwxyz".indexOf(c) >= 0 ? height / 3 : 0;
			// writeByte keeps only the low 8 bits, so every cell x and y must stay below 256. For
			// menu.fnt they reach at most 105 and 132.
			b(c, 0, g % 16 * cell, g / 16 * height, widths[cls], height - top, top);
		}
		save(name);
	}

	/** Empty one-track SMF (only the end-of-track event). */
	static void midi(String name) throws IOException {
		i(0x4D546864); i(6); s(0, 1, 96);
		i(0x4D54726B); i(4); b(0, 0xFF, 0x2F, 0);
		save(name);
	}

	// 16 kit colours
	static final int[] KIT = { 0xD32F2F, 0x1565C0, 0xFFFFFF, 0xFDD835, 0x2E7D32, 0xEF6C00, 0x212121, 0x4FC3F7,
			0x880E4F, 0x1A237E, 0x6A1B9A, 0x9CCC65, 0x9E9E9E, 0xC0A000, 0xF48FB1, 0x00897B };

	static final String[] VENUES = {
			"Harbour Park", "Portavel", "Redcliff Arena", "Redmoor", "Stonebridge Ground", "Ashvale",
			"Lakeside Stadium", "Lakemere", "Old Mill Field", "Millhaven", "Crown Meadow", "Kingsholt",
			"Riverside Bowl", "Tallon Bay", "Northgate Stadium", "Graymoor" };

	public static void main(String[] args) throws IOException {
		begin();

		// keymap.bin: keypad 2/8/4/6/5, unused x3, Up/Down/Left/Right/Select, soft keys, keypad 1/3/7/9
		b('2', '8', '4', '6', '5', 0, 0, 0, -1, -2, -3, -4, -5, -6, -7, '1', '3', '7', '9');
		save("keymap.bin");

		// st: 450 x s16, round(256 * sin(i degrees))
		for (int a = 0; a < 450; a++) s((int) Math.round(256 * Math.sin(Math.toRadians(a))));
		// Entries 90..449 equal round(256 * cos) of 0..359 degrees; entry 90 is 256.
		save("st");

		// campo.map: 17 x 22 tiles, all tile 0
		b(17, 22); out.write(new byte[17 * 22]);
		save("campo.map");

		midi("silbato.mid");
		midi("kick.mid");
		midi("menu.mid");

		// plain-fill pictures
		image("command_0", 100, 14, 0x404040);
		image("command_1", 8, 14, 0x202020);
		image("head", 240, 20, 0x0D47A1);
		image("patron", 240, 300, 0x2E7D32);
		image("title", 128, 64, 0xF9A825);
		image("gol", 96, 32, 0xFFD600);
		image("podio", 120, 60, 0x795548);
		image("lost", 48, 48, 0x9E9E9E);
		image("copa", 48, 48, 0xFFC107);
		image("skills", 40, 40, 0xE0E0E0);
		image("publi", 136, 22, 0x1565C0);
		image("tiles_campo", 32, 32, 0x388E3C);
		for (int v = 0; v < 8; v++) image("s" + v, 48, 36, KIT[v * 2 + 1]);

		// fonts: widths of narrow, semi-narrow, normal and wide glyph boxes
		font("menu.fnt", 12, 3, new int[] { 2, 3, 5, 6 }, 0xFFFFFF);
		font("thin.fnt", 8, 2, new int[] { 1, 2, 4, 5 }, 0xFFFFFF);
		font("fuente_micro.fnt", 6, 2, new int[] { 1, 2, 3, 4 }, 0xFFFFFF);
		font("num.fnt", 12, 3, new int[] { 3, 4, 6, 7 }, 0xFFFFFF);

		// sprites: {w, h, anchorX, anchorY, palette index}
		int[] dot = { 8, 8, 4, 4, 2 }, shadow = { 8, 4, 4, 2, 3 }, banner = { 80, 16, 40, 0, 2 }, ball = { 4, 4, 2, 2, 1 };
		int[] goalLine = { 48, 8, 24, 4, 1 }, goalPost = { 16, 8, 8, 4, 1 }, flag = { 2, 10, 1, 10, 2 };
		sprite("juego.spr", new int[] { 0, 0xFFFFFF, 0xFFEB3B, 0x1B5E20 },
				dot, dot, dot, dot, shadow, shadow, shadow, shadow, dot, dot, dot, dot, dot,
				goalLine, goalPost, goalPost, goalPost, goalLine, dot, banner, banner, banner, banner,
				new int[] { 4, 4, 2, 4, 2 }, dot, flag, dot, ball, ball, ball);
		// This palette has only indices 0 and 1, so these frames use index 1 where dot uses 2.
		sprite("flechas.spr", new int[] { 0, 0xFFEB3B }, dot1(), dot1(), dot1(), dot1(), dot1(), dot1(), dot1(), dot1());
		pal("flechas_a.pal", 0, 0, 0x808080);
		int[] mark = { 6, 6, 3, 3, 2 };
		sprite("system.spr", new int[] { 0, 0x388E3C, 0xFFFFFF, 0xFFEB3B, 0xD32F2F },
				new int[] { 40, 135, 39, 67, 1 }, mark, mark, new int[] { 6, 6, 3, 3, 3 }, new int[] { 6, 6, 3, 3, 4 });
		sprite("jugador.spr", new int[] { 0, 0xD32F2F }, new int[] { 8, 14, 4, 13, 1 });
		sprite("portero.spr", new int[] { 0, 0xC0C000 }, new int[] { 8, 14, 4, 13, 1 });
		animation("jugador.ani", 141);
		animation("portero.ani", 131);
		raw("uniformes.bin", 24, 24, 1);
		raw("medal.bin", 24, 24, 1);
		pal("m2.pal", 0, 0, 0xC0C0C0);
		pal("m3.pal", 0, 0, 0xCD7F32);

		// gameData writes through the shared buffer, which is empty after the last save.
		save("game.dat", gameData());
	}

	static int[] dot1() { return new int[] { 8, 8, 4, 4, 1 }; }

	// menu pages {first item, last item, left command, right command}
	static final int[][] PAGES = { { 0, 5, 0, -1 }, { 6, 13, 0, 2 }, { 14, 16, 0, 1 }, { 17, 19, 0, 1 },
			{ 20, 22, 0, 1 }, { 23, 25, 0, 1 }, { 26, 29, 0, 1 }, { 30, 32, 0, 1 } };

	// menu items "action" or "action:value|text", global index order (labels: menu_<lang>.txt line = index)
	static final String ITEMS = "1 1 1 1 1 1"                 // 0-5 languages (App.langs order)
			+ " 4 5:2 0:2 0:1 0:3 5:3 5:4 0:-1"                  // 6-13 play, new cup, teams, groups, venues, options, info, quit
			+ " 8 7 2"                                          // 14-16 play the cup (standardMode), watch the cup (alternateMode), back
			+ " 10:time 10:sound 2"                             // 17-19 match time, sound, back
			+ " 6:help 6:credits 2"                             // 20-22 text pages, back
			+ " 15 16 14"                                       // 23-25 page 5: next match, groups, main menu
			+ " 15 16 8 14"                                     // 26-29 page 6: continue, groups, new cup, main menu
			+ " 12 13 14";                                      // 30-32 page 7: resume, formation, main menu

	static byte[] gameData() throws IOException {
		int bg = 0x2E7D32;
		b(5);
		b(0); i(0x1B5E20); i(2500); s(4); str("title.png"); b(0); str("");
		b(2); i(bg); str("patron.png"); b(2); str("head.png");
		b(3); i(bg); b(1); str("patron.png"); b(2); str("head.png");
		b(4); i(bg); str("patron.png"); b(2); str("head.png");
		b(1); i(bg);
		s(PAGES.length);
		for (int[] p : PAGES) { s(p[0], p[1]); b(p[2], p[3]); }
		// The split takes single spaces only; a doubled space would give an empty item and
		// parseInt would throw. There are 33 items, 0..32, matching the last page.
		String[] items = ITEMS.split(" ");
		s(items.length);
		for (String it : items) {
			String[] a = it.split(":");
			int action = Integer.parseInt(a[0]);
			b(action);
			// The payload depends on the action: 0 takes an s16 (so -1 is kept), 5 takes a byte,
			// and 6 and 10 take a string.
			if (action == 0) s(Integer.parseInt(a[1]));
			else if (action == 5) b(Integer.parseInt(a[1]));
			else if (action == 6 || action == 10) str(a[1]);
		}
		str("patron.png"); b(2); str("head.png");

		// venues (Labels): name, town, s16 year opened, s32 capacity
		b(8);
		// Capacity reaches 70500 for v = 7, which is why it is an s32. The year runs from 1921 to
		// 1998.
		for (int v = 0; v < 8; v++) { str(VENUES[2 * v]); str(VENUES[2 * v + 1]); s(1921 + v * 11); i(18000 + v * 7500); }

		// 32 teams, group-major: 20-byte ASCII name rows, then 8 groups of 4 formations
		List<String> names = Files.readAllLines(Paths.get(DIR + "teams_en.txt"));
		b(32);
		// A name longer than 20 bytes makes arraycopy throw. A shorter name is padded with zero
		// bytes.
		for (int t = 0; t < 32; t++) { byte[] row = new byte[20]; byte[] n = names.get(t).getBytes("ISO-8859-1"); System.arraycopy(n, 0, row, 0, n.length); out.write(row); }
		b(8);
		for (int g = 0; g < 8; g++) {
			b(4);
			for (int k = 0; k < 4; k++) {
				int t = g * 4 + k;
				str(names.get(t)); b(t);
				// Each rating is 45..89, plus 10 for the first team of a group, capped at 99. For
				// t=0 and r=0 this gives 55.
				for (int r = 0; r < 4; r++) b(Math.min(99, 45 + (t * 37 + r * 29 + t * r * 13) % 45 + (k == 0 ? 10 : 0)));
				int home = KIT[t % 16], away = KIT[(t * 5 + 3) % 16];
				if (away == home) away = KIT[(t + 8) % 16];
				// Each team gets two kits: the first with its own shirt and the other colour as
				// shorts, the second with the two swapped.
				kit(home, away); kit(away, home);
			}
		}

		// 64 matches: 48 group matches (matchday-major, groups A..H), then the knockout rounds
		s(64);
		// Across the three matchdays these six pairs play every pairing in a group exactly once.
		// There are 48 group, 8, 4, 2, 1 and 1 later matches, 64 in all.
		int[][] pairs = { { 0, 1 }, { 2, 3 }, { 0, 2 }, { 3, 1 }, { 3, 0 }, { 1, 2 } };
		int n = 1;
		for (int d = 0; d < 3; d++)
			for (int g = 0; g < 8; g++)
				for (int m = 0; m < 2; m++) {
					// The slot runs 0..3, odd groups taking 2 and 3, so the kick-offs are 13:00,
					// 15:30, 18:00 and 20:30.
					int slot = (g & 1) * 2 + m;
					match(n++, 1, d + 1, g, 0, g * 4 + pairs[d * 2 + m][0], 0, g * 4 + pairs[d * 2 + m][1],
							5 + d * 5 + g / 2, 6, 13 + slot * 5 / 2, slot % 2 * 30, (g + m * 4 + d * 3) % 8);
				}
		int[] r16 = { 0, 1, 2, 3, 4, 5, 6, 7, 1, 0, 3, 2, 5, 4, 7, 6 };
		for (int k = 0; k < 8; k++) match(n++, 2, 1, 0, 1, r16[2 * k], 2, r16[2 * k + 1], 21 + k / 2, 6, k % 2 == 0 ? 16 : 20, k % 2 * 30, k);
		// Kind 3 refers to match numbers. Matches 57..60 take 49..56 in the pairs 49/50, 53/54,
		// 51/52 and 55/56.
		int[] qf = { 49, 50, 53, 54, 51, 52, 55, 56 };
		for (int k = 0; k < 4; k++) match(n++, 3, 1, 0, 3, qf[2 * k], 3, qf[2 * k + 1], 27 + k / 2, 6, k % 2 == 0 ? 16 : 20, k % 2 * 30, k * 2);
		match(n++, 4, 1, 0, 3, 57, 3, 58, 1, 7, 20, 30, 1);
		match(n++, 4, 1, 0, 3, 59, 3, 60, 2, 7, 20, 30, 3);
		match(n++, 5, 1, 0, 4, 61, 4, 62, 5, 7, 20, 30, 5);
		// n is not incremented here, so this is match 64, drawn from the same two matches as 63.
		match(n, 6, 1, 0, 3, 61, 3, 62, 6, 7, 20, 30, 0);
		return end();
	}

	/** 3 skipped bytes, then a 14-colour kit palette: 0 transparent, 1 shirt, 2 shorts, 3 socks, 4 skin, 5 hair, rest greys. */
	static void kit(int shirt, int shorts) throws IOException {
		b(0, 0, 0);
		for (int c : new int[] { 0, shirt, shorts, shirt, 0xE0B090, 0x301808, 0x000000, 0x202020, 0x404040, 0x606060,
				0x808080, 0xA0A0A0, 0xC0C0C0, 0xE0E0E0 }) rgb(c);
	}

	static void match(int number, int flag, int group, int state, int homeKind, int home, int awayKind, int away,
			int day, int month, int hour, int minute, int venue) throws IOException {
		s(number); b(flag, group, state, homeKind, home, awayKind, away, day, month, hour, minute, venue);
	}
}
