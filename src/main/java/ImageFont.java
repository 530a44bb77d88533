import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Font class using an image instead of a typeface, for allowing custom fonts
 */
public final class ImageFont {
    /**
     * Maps characters to subimages
     */
    private int[] charMap;
    /**
     * Sheet to find glyphs
     */
    private Image fontImage;
    /**
     * x-coordinates of glyphs in the sheet
     */
    private int[] charSheetX;
    /**
     * Vertical offsets of glyphs when drawn
     */
    private int[] charOffsetY;
    /**
     * y-coordinates of glyphs in the sheet
     */
    private int[] charSheetY;
    /**
     * Advance widths
     */
    private int[] charAdvance;
    /**
     * Heights
     */
    private int[] charHeight;
    /**
     * Ranges:
     * 0: first ascii
     * 1: last ascii
     * 2: offset of first ascii
     * 3: first of extended
     * 4: last of extended
     * 5: offset of extended
     * 6: space between characters
     * 7: linespacing
     */
    private int[] metrics;
    /**
     * Font to use with drawString if there is no image font
     */
    private Font fallbackFont;

    /**
     * Constructs the font from a glyph sheet and its metrics stream
     */
    public ImageFont(Image fontImage, DataInputStream din, Font defaultFont) {
         // The image font is used only for these languages
         String [] locales = StringResources.getLocales();
         // Setting 2 is the index into the locale list. For any locale not listed here, the image
         // is dropped and every method falls back to the system font, leaving the glyph arrays
         // null.
         if( !(locales[SettingsStore.getSetting(2)]).startsWith("English") && 
               !(locales[SettingsStore.getSetting(2)]).startsWith("Deutsch") &&
               !(locales[SettingsStore.getSetting(2)]).startsWith("Français") &&
               !(locales[SettingsStore.getSetting(2)]).startsWith("Italiano") &&
               !(locales[SettingsStore.getSetting(2)]).startsWith("Español") &&
               !(locales[SettingsStore.getSetting(2)]).startsWith("Português")) {
            fontImage = null;
         }
         
         if (fontImage == null) {
            fallbackFont = defaultFont;

            return;
         }
         
         this.fontImage = fontImage;
         
         // Stream layout is a map count, map bytes, eight metric bytes, a glyph count, then five
         // fields per glyph. A truncated stream is swallowed, leaving later arrays null or partly
         // filled.
         try {
		int i, n;
         
            n = din.readUnsignedByte();
            
            charMap = new int[n];
            for (i = 0; i < n; ++i) {
               charMap[i] = din.readUnsignedByte();
            }

            metrics = new int[8];
            
            for (i = 0; i < 8; ++i) {
               metrics[i] = din.readUnsignedByte();
            }

            n = din.readUnsignedByte();

            charSheetX = new int[n];
            charOffsetY = new int[n];
            charSheetY = new int[n];
            charAdvance = new int[n];
            charHeight = new int[n];
            
            for (i = 0; i < n; ++i) {
               // Offset y is a signed byte; sheet y is a signed short, allowing sheets up to 32767
               // pixels tall.
               charOffsetY[i] = din.readByte();
               charSheetX[i] = din.readUnsignedByte();
               charSheetY[i] = din.readShort();
               charAdvance[i] = din.readUnsignedByte();
               charHeight[i] = din.readUnsignedByte();
            }
         } catch (Exception ex) {
         }
   }

   /**
    * Finds the index of the given character or the first available replacement
    */
   private final int charIndex(int ch) {
      // Basic latin printables
      if (ch >= metrics[0] && ch <= metrics[1]) {
         // With a range starting at 32 and offset 32, '!' (33) maps to charMap index 1.
         return ch - metrics[2];
      } else // Other extended characters
      if (ch >= metrics[3] && ch <= metrics[4]) {
         return ch - metrics[5];
      } else // Trademark sign uses the last glyph
       if (ch == 0x2122) {
            // This is an index into charMap, not into the glyph arrays; callers always go through
            // charMap.
            return charMap.length - 1;
         } else {
            // Index 0 also supplies the space advance in drawText.
            return 0; // Common replacement symbol for missing characters
         }   
      }

   /**
    * Calculates width of a string in pixels
    */
   public final int stringWidth(String s) {
      if (fontImage == null) {
         return fallbackFont.stringWidth(s);
      }
      int i = 0,
              n = s.length();
      
      while (n-- != 0) {
         // Each character adds its advance; the spacing metric is added once per character,
         // including after the last one.
         i += charAdvance[charMap[charIndex(s.charAt(n))]];
      }
      
      return i + (s.length() * metrics[6]);
   }

   /**
    * Calculates height of lines in pixels
    */
   public final int getHeight() {
      if (fontImage == null) {
         return fallbackFont.getHeight();
      }
      return metrics[7];
   }

   /**
    * Draws a string at given location
    */
   public final void drawText(Graphics g, String text, int x, int y, int anchor) {
      if (fontImage == null) {
         g.setFont(fallbackFont);
         
         
         g.drawString(text, x, y, anchor);
         
         
         return;
      }

      // Handle text alignment
      if ((anchor & Graphics.HCENTER) != 0) {
         // Alignment uses stringWidth, so the trailing spacing is included in the measured width.
         x -= stringWidth(text) >> 1;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= stringWidth(text);
      }
      
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= metrics[7] >> 1;
      } else if ((anchor & Graphics.BOTTOM) != 0) {
         y -= metrics[7];
      }
      
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      
      for (int i = 0; i < text.length(); i++) {
         char c;
         
         if ((c = text.charAt(i)) == ' ') {
            // Spaces draw nothing and advance by the width of charMap[0].
            x += charAdvance[charMap[0]] + metrics[6];
            
            continue;
         }
         
         // Before drawing, set clip
         int id = charMap[charIndex(c)];
         int w = charAdvance[id];
         int ay = charOffsetY[id],
                 x2 = x + w,
                 h = charHeight[id],
                 sx = charSheetX[id];
         int sy = charSheetY[id];
         
         // The clip narrows to the glyph's cell, bounded by the caller's clip.
         g.setClip(
                 Math.min(clipX + clipWidth, x),
                 Math.min(clipY + clipHeight, y + ay),
                 Math.max(0, Math.min(clipX + clipWidth, x2) - x),
                 Math.max(0, Math.min(clipY + clipHeight, y + h) - y)
                 );
         
         // Draw the whole sheet shifted so that the glyph lands in the clip
         
         g.drawImage(fontImage, x - sx, y - sy + ay, Graphics.LEFT | Graphics.TOP);
         
         x += w + metrics[6];
      }
      
      // Restores the caller's clip, since every glyph replaced it.
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }
}
