/*
 * Loads a bitmap font from a resource stream and draws text by cutting glyphs out of one atlas
 * image. The constructor reads a header and builds the atlas by patching palette bytes into an
 * embedded PNG. It then reads six-byte glyph records into glyphData and maps each character code
 * to its record offset in charIndex. The width and drawing methods look a code up in charIndex and
 * read size and atlas position from glyphData. Each glyph is drawn by clipping the Graphics to the
 * glyph rectangle and drawing the whole atlas shifted underneath it. After release the tables are
 * null, so no other method can be called.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
   /**
    * The one image every glyph is cut from; it is also the first entry of pages.
    */
   public Image atlas;
   /**
    * Grows by one through addPage, which the constructor calls once with the atlas.
    */
   public Image[] pages;
   /**
    * Advance used for code 32 in place of a glyph record, with no letterSpacing added.
    */
   public byte spaceWidth;
   /**
    * Added after each glyph's width when advancing; stringWidth leaves it off after the last
    * character.
    */
   public byte letterSpacing;
   // six bytes per glyph; see the constructor for the layout
   public byte[] glyphData;
   /**
    * Maps a character code to the byte offset of its record in glyphData. It has 256 entries, or
    * 512 when extended glyphs exist, and codes 256-511 stand for chars with a high byte. Entries
    * never assigned stay 0, so such codes resolve to the record at offset 0.
    */
   public short[] charIndex;
   /**
    * The largest top offset plus height over all plain glyphs; e.g. top 2 and height 10 give 12.
    * Vertical anchoring and GroupTable row sizes use it.
    */
   public int lineHeight;
   /**
    * Set by createPageImage from the first byte of the image block.
    */
   public byte paletteCount;

   /**
    * Uses variant 0 with palette patching.
    */
   public BitmapFont(String path) {
      this(path, 0, true);
   }

   /**
    * With usePalette, variant picks a palette and is clamped to the last one. Without it, variant
    * is written into the PNG as a 24-bit colour value.
    */
   public BitmapFont(String path, int variant, boolean usePalette) {
      this(Engine.instance.openResourceStream(path), variant, usePalette);
   }

   /**
    * Any exception ends loading with the fields as far as they got, and the stream is still closed
    * in finally. A first byte other than 2 returns at once, leaving every field unset.
    */
   private BitmapFont(InputStream stream, int variant, boolean usePalette) {
      try {
         DataInputStream in = new DataInputStream(stream);
         if (2 != in.readByte()) {
            return;
         }

         // This byte is read and discarded.
         in.readByte();
         // A length-prefixed block holding palettes plus PNG, parsed separately by
         // createPageImage.
         byte[] imageData = new byte[in.readInt()];
         in.readFully(imageData);
         this.atlas = createPageImage(new ByteArrayInputStream(imageData), variant, usePalette);
         this.addPage(this.atlas);
         this.spaceWidth = in.readByte();
         this.letterSpacing = in.readByte();
         short glyphCount = in.readShort();
         byte extended = in.readByte();
         byte extendedCount = in.readByte();
         // The last extendedCount records are extended. For example, glyphCount 100 and
         // extendedCount 10 make records 90 to 99 map to codes 256 and up.
         int firstExtended = extended > 0 ? glyphCount - extendedCount : glyphCount;
         this.glyphData = new byte[(glyphCount + 2) * 6];
         // The 512-entry index is needed only when both extended bytes are positive, since only
         // then can a code reach 256 or more.
         if (extended > 0 && extendedCount > 0) {
            this.charIndex = new short[512];
         } else {
            this.charIndex = new short[256];
         }

         this.lineHeight = 0;

         // plain glyph: [0] 0, [1] atlas x, [2] atlas y, [3] top offset, [4] height, [5] width
         // composite glyph: [0] 1, [1] base char, [2] accent char, [3] and [4] accent offset
         for(int glyph = 0; glyph < glyphCount; ++glyph) {
            int offset = glyph * 6;
            // The mask makes the code 0-255 instead of a negative byte.
            int code = in.readByte() & 255;
            if (glyph >= firstExtended) {
               // In the extended range, code 199 is stored at slot 31 instead of 455.
               if (code == 199) {
                  code = 31;
               } else {
                  code += 256;
               }
            }

            // The kind byte: 0 for a plain glyph, anything else is read as composite.
            this.glyphData[offset + 0] = in.readByte();
            if (this.glyphData[offset + 0] == 0) {
               this.glyphData[offset + 1] = in.readByte();
               this.glyphData[offset + 2] = in.readByte();
               // The file order is width, height, top offset, which is the reverse of the record
               // slots 5, 4, 3.
               this.glyphData[offset + 5] = in.readByte();
               this.glyphData[offset + 4] = in.readByte();
               this.glyphData[offset + 3] = in.readByte();
               if (this.glyphData[offset + 3] + this.glyphData[offset + 4] > this.lineHeight) {
                  this.lineHeight = this.glyphData[offset + 3] + this.glyphData[offset + 4];
               }
            } else {
               this.glyphData[offset + 1] = in.readByte();
               this.glyphData[offset + 2] = in.readByte();
               this.glyphData[offset + 3] = in.readByte();
               this.glyphData[offset + 4] = in.readByte();
            }

            // A code that appears twice keeps the later record.
            this.charIndex[code] = (short)offset;
         }

         // composite glyphs take the width of their base glyph
         for(int glyph = 0; glyph < glyphCount; ++glyph) {
            // This must run after the first loop so every base code is already in charIndex.
            // Copying the base width lets charWidth and stringWidth measure a composite like its
            // base.
            int offset = glyph * 6;
            int base;
            // The base is taken from the low byte only, so it is looked up among codes 0-255.
            if (this.glyphData[offset + 0] == 1 && (base = this.glyphData[offset + 1] & 255) >= 0 && base <= this.charIndex.length) {
               this.glyphData[offset + 5] = this.glyphData[this.charIndex[base] + 5];
            }
         }

         in.close();
         // Suggests a collection to free the temporary image byte arrays.
         System.gc();
      } catch (Exception e) {
      } finally {
         try {
            stream.close();
         } catch (Exception e) {
         }
      }

   }

   /**
    * Appends by copying into an array one longer. When pages is null, count is 1 and the loop
    * copies nothing.
    */
   private void addPage(Image image) {
      int count = this.pages == null ? 1 : this.pages.length + 1;
      Image[] newPages = new Image[count];

      for(int index = count - 2; index >= 0; --index) {
         newPages[index] = this.pages[index];
      }

      newPages[count - 1] = image;
      this.pages = newPages;
   }

   /**
    * Returns null if anything fails. The stream holds palette count, colour count, paletteCount
    * palettes of colorCount*3 bytes, one skipped byte, then the PNG length and bytes.
    */
   private Image createPageImage(InputStream stream, int variant, boolean usePalette) {
      Image image = null;

      try {
         DataInputStream in = new DataInputStream(stream);
         this.paletteCount = in.readByte();
         // Clamps to the last palette; e.g. paletteCount 3 with variant 5 uses palette 2.
         if (variant >= this.paletteCount && usePalette) {
            variant = this.paletteCount - 1;
         }

         byte colorCount = in.readByte();
         int paletteSize = colorCount * 3;
         byte[] palettes = new byte[paletteSize * this.paletteCount];

         for(int index = 0; index < palettes.length; ++index) {
            palettes[index] = in.readByte();
         }

         in.readByte();
         int pngLength = in.readInt();
         byte[] png = new byte[pngLength];
         // Reads the PNG from the underlying stream. DataInputStream keeps no buffer, so the
         // position matches what in has consumed.
         Engine.readFully(stream, png, 0, pngLength);
         if (usePalette) {
            // Offset 33 lies just past the 8-byte PNG signature and the 25-byte header chunk. So
            // the next chunk has its length at 33, its type at 37 and its data at 41, and the
            // chosen palette is copied over that data.
            int target = 41;
            int source = variant * paletteSize;

            for(int index = 0; index < paletteSize; ++index) {
               png[target++] = palettes[source++];
            }
         } else {
            // Without a palette, bytes 44-46, the second RGB entry of that chunk, get variant's
            // low 24 bits; e.g. 0xFF8000 becomes FF, 80, 00.
            png[44] = (byte)(variant >> 16);
            png[45] = (byte)(variant >> 8);
            png[46] = (byte)variant;
         }

         // PNG stores a CRC-32 of each chunk's type and data right after the data. Because bytes
         // were changed, it is recomputed over chunkLength + 4 bytes from 37 and written at 41 +
         // chunkLength.
         int chunkLength = Engine.readInt(png, 33);
         int checksum = Crc32.compute(png, 37, chunkLength + 4);
         Engine.writeInt(checksum, png, 41 + chunkLength);
         image = Image.createImage(png, 0, pngLength);
         in.close();
      } catch (Exception e) {
      }

      return image;
   }

   public final int charWidth(char c) {
      return (c & '\uff00') != 0 ? (c == ' ' ? this.spaceWidth : this.glyphData[this.charIndex[(c & 255) + 256] + 5] + this.letterSpacing) : (c == ' ' ? this.spaceWidth : this.glyphData[this.charIndex[c & 255] + 5] + this.letterSpacing);
   }

   private static int unsignedCharAt(String s, int index) {
      int code;
      if ((code = s.charAt(index)) > 128 && (code & '\uff00') != 0) {
         code = (code & 255) + 256;
      }

      return code;
   }

   /**
    * Sums the advances, leaving letterSpacing off the last character. For widths 5 and 6 with
    * spacing 1 the result is 5 + 1 + 6 = 12, which is one less than drawString returns for the
    * same text.
    */
   public final int stringWidth(String s) {
      int width = 0;
      int index = 0;

      for(int remaining = s.length(); remaining != 0; --remaining) {
         int code;
         if ((code = unsignedCharAt(s, index++)) == 32) {
            width += this.spaceWidth;
         } else {
            short offset = this.charIndex[code];
            width += remaining > 1 ? this.glyphData[offset + 5] + this.letterSpacing : this.glyphData[offset + 5];
         }
      }

      return width;
   }

   public final void drawChar(Graphics graphics, char c, int x, int y, int anchor) {
      // The low nibble moves x by half the width per unit, and the high nibble moves y by half a
      // line. So 16 is left aligned, 17 centred and 18 right aligned, each vertically centred at
      // y; e.g. width 40 with anchor 18 gives x -= 40.
      if ((anchor & 15) != 0) {
         x -= (this.charWidth(c) >> 1) * (anchor & 15);
      }

      if ((anchor & 240) != 0) {
         y -= (this.lineHeight >> 1) * (anchor >> 4 & 15);
      }

      // Like charWidth, a char with a high byte set is looked up in the extended half.
      short offset = this.charIndex[(c & '\uff00') != 0 ? (c & 255) + 256 : c];
      // Saves the clip, because the glyph is drawn by narrowing the clip to its rectangle, and the
      // clip is restored afterwards.
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.clipRect(x, y + this.glyphData[offset + 3], this.glyphData[offset + 5], this.glyphData[offset + 4]);
      // Shifts the atlas so that atlas pixel (x, y) of the record lands at the pen position plus
      // the top offset. The masks read the atlas coordinates as 0-255.
      graphics.drawImage(this.atlas, x - (this.glyphData[offset + 1] & 255), y + this.glyphData[offset + 3] - (this.glyphData[offset + 2] & 255), 0);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Returns the pen advance, which includes letterSpacing after the last glyph.
    */
   public final int drawString(Graphics graphics, String s, int x, int y, int anchor) {
      if ((anchor & 15) != 0) {
         x -= (this.stringWidth(s) >> 1) * (anchor & 15);
      }

      if ((anchor & 240) != 0) {
         y -= (this.lineHeight >> 1) * (anchor >> 4 & 15);
      }

      // The saved clip is reinstated before every glyph, since clipRect only intersects with the
      // current clip. Without that, each glyph would be limited to the previous glyph's rectangle.
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int startX = x;
      int index = 0;

      for(int remaining = s.length(); remaining != 0; --remaining) {
         int code;
         switch(code = unsignedCharAt(s, index)) {
         case 32:
            x += this.spaceWidth;
            break;
         default:
            short glyph = this.charIndex[code];
            if (this.glyphData[glyph + 0] == 0) {
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               graphics.clipRect(x, y + this.glyphData[glyph + 3], this.glyphData[glyph + 5], this.glyphData[glyph + 4]);
               graphics.drawImage(this.atlas, x - (this.glyphData[glyph + 1] & 255), y + this.glyphData[glyph + 3] - (this.glyphData[glyph + 2] & 255), 0);
               x += this.glyphData[glyph + 5] + this.letterSpacing;
            } else {
               // A composite draws its base glyph, then its accent at the record's x and y offset
               // from the pen. An accent code of 0 means none, and both base and accent are looked
               // up among codes 0-255.
               short base = this.charIndex[this.glyphData[glyph + 1] & 255];
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               graphics.clipRect(x, y + this.glyphData[base + 3], this.glyphData[base + 5], this.glyphData[base + 4]);
               graphics.drawImage(this.atlas, x - (this.glyphData[base + 1] & 255), y + this.glyphData[base + 3] - (this.glyphData[base + 2] & 255), 0);
               if (this.glyphData[glyph + 2] != 0) {
                  short accent = this.charIndex[this.glyphData[glyph + 2] & 255];
                  int accentX = x + this.glyphData[glyph + 3];
                  int accentY = y + this.glyphData[glyph + 4];
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  graphics.clipRect(accentX, accentY + this.glyphData[accent + 3], this.glyphData[accent + 5], this.glyphData[accent + 4]);
                  graphics.drawImage(this.atlas, accentX - (this.glyphData[accent + 1] & 255), accentY + this.glyphData[accent + 3] - (this.glyphData[accent + 2] & 255), 0);
               }

               // A composite advances by its base glyph's width.
               x += this.glyphData[base + 5] + this.letterSpacing;
            }
         }

         ++index;
      }

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      return x - startX;
   }

   /**
    * Drops the images and tables. After this the font is no longer usable and must be rebuilt to
    * draw again.
    */
   public final void release() {
      if (this.pages != null) {
         for(int index = this.pages.length - 1; index >= 0; --index) {
            this.pages[index] = null;
         }

         this.pages = null;
      }

      this.atlas = null;
      this.charIndex = null;
      this.glyphData = null;
      System.gc();
   }
}
