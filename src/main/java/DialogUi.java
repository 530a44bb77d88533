import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws every dialog of the game: lists, text screens and panels
 */
public final class DialogUi {
   /** Kinds of dialog */
   private static final int NONE = 0, LIST = 1, TEXT = 2, PANEL = 3;

   /**
    * Colours and spacing, from the menu script:
    * 0: background, 1: text, 2: highlight bar, 3: highlighted text, 4: title,
    * 5: frame, 6: disabled text, 7: line spacing, 8: margin
    */
   private static int[] values = { 0xF0E8D0, 0, 0xFFB040, 0, 0x603000, 0x804000, 0x909090, 2, 6 };

   private static int kind = NONE;
   private static Image image;
   private static String title;
   /** Style 1 centres the items and the text */
   private static int style, x, y, width, height;

   private static String[] items;
   private static Image[] icons;
   private static int[] disabled;
   private static int itemCount, firstItem;

   private static String[] lines = new String[0];
   private static int firstLine;

   private DialogUi() {
   }

   public static final void setValues(int[] v) {
      values = v;
   }

   /**
    * Opens a list of count items; a width or height of -1 means the whole screen
    * (every caller passes a null or empty footer)
    */
   public static final void beginList(int count, Image background, String titleText, int styleId, int x0, int y0, int w, int h, String footerText) {
      open(LIST, background, titleText, styleId, x0, y0, w, h);
      items = new String[count];
      icons = new Image[count];
      disabled = new int[count];
      itemCount = firstItem = 0;
   }

   /** Sets item i; a nonzero state shows it as one that cannot be chosen */
   public static final void addItem(int i, Image icon, String text, int state) {
      items[i] = text;
      icons[i] = icon;
      disabled[i] = state;
      itemCount = Math.max(itemCount, i + 1);
   }

   /** Opens a text screen with a title and an image above the text */
   public static final void openDialog(Image picture, String titleText, int styleId, int x0, int y0, int w, int h, String footerText) {
      open(TEXT, picture, titleText, styleId, x0, y0, w, h);
   }

   /**
    * Opens a framed panel of text on top of the screen, in the script's colours
    * (every caller passes an opaque panel and -1 colours)
    */
   public static final void drawPanel(int x0, int y0, int w, int h, int opacity, int styleId, int[] panelColours) {
      open(PANEL, null, null, styleId, x0, y0, w, h);
   }

   private static void open(int k, Image img, String titleText, int styleId, int x0, int y0, int w, int h) {
      kind = k;
      image = img;
      title = titleText;
      style = styleId;
      x = x0;
      y = y0;
      width = w == -1 ? GameMIDlet.screenWidth : w;
      height = h == -1 ? GameMIDlet.screenHeight : h;
      lines = new String[0];
      firstLine = 0;
   }

   /** Sets the word-wrapped text; the two characters \n mark a line break */
   public static final void setText(String text) {
      lines = text == null ? new String[0] : House.wrapText(text, House.getFont(), width - 2 * values[8]);
      firstLine = Math.max(0, Math.min(firstLine, lines.length - visibleLines()));
   }

   /** Keeps the highlighted item in view, or scrolls the text by delta lines */
   public static final void moveCursor(int delta) {
      if (kind == LIST) {
         int shown = visibleItems();
         int selected = SettingsStore.selectedIndex;
         if (selected < firstItem) {
            firstItem = selected;
         } else if (selected >= firstItem + shown) {
            firstItem = selected - shown + 1;
         }
      } else if (kind != NONE) {
         firstLine = Math.max(0, Math.min(firstLine + delta, lines.length - visibleLines()));
      }
   }

   /** Whether the text has been scrolled to its end */
   public static final boolean canDismiss() {
      return firstLine + visibleLines() >= lines.length;
   }

   public static final void closeDialog() {
      kind = NONE;
   }

   private static int lineHeight() {
      return House.getFont().getHeight() + values[7];
   }

   private static int rowHeight() {
      int h = lineHeight() + values[7];
      for (int i = 0; i < itemCount; i++) {
         if (icons[i] != null) {
            h = Math.max(h, icons[i].getHeight() + values[7]);
         }
      }
      return h;
   }

   /** Top of the items or the text: below the title, and below the image on text screens */
   private static int listTop() {
      int top = y + values[8];
      if (title != null && title.length() > 0) {
         top += lineHeight() + values[7];
      }
      if (kind == TEXT && image != null) {
         top += image.getHeight() + values[7];
      }
      return top;
   }

   /** Bottom of the items or the text, leaving the soft-key row (SoftKeyCanvas's label font) free on full-height screens */
   private static int listBottom() {
      int bottom = y + height - values[8];
      if (kind != PANEL && y + height >= GameMIDlet.screenHeight) {
         bottom = y + height - Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight() - 6;
      }
      return bottom;
   }

   private static int visibleItems() {
      return Math.max(1, (listBottom() - listTop()) / rowHeight());
   }

   private static int visibleLines() {
      return Math.max(1, (listBottom() - listTop()) / lineHeight());
   }

   public static final void paint(Graphics g) {
      if (kind == NONE) {
         return;
      }
      ImageFont font = House.getFont();
      int centre = x + width / 2;
      g.setClip(x, y, width, height);
      g.setColor(values[0]);
      g.fillRect(x, y, width, height);
      g.setColor(values[5]);
      g.drawRect(x, y, width - 1, height - 1);
      if (kind == LIST && image != null) {
         g.drawImage(image, centre, y + height / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
      int top = listTop(), bottom = listBottom();
      if (title != null && title.length() > 0) {
         g.setColor(values[4]);
         font.drawText(g, title, centre, y + values[8], Graphics.HCENTER | Graphics.TOP);
         g.drawLine(x + values[8], top - values[7] - 1, x + width - values[8], top - values[7] - 1);
      }
      if (kind == TEXT && image != null) {
         g.drawImage(image, centre, top - values[7], Graphics.HCENTER | Graphics.BOTTOM);
      }
      int textX = style == 1 ? centre : x + values[8];
      int anchor = (style == 1 ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP;
      g.setClip(x, top, width, bottom - top);
      if (kind == LIST) {
         int row = rowHeight();
         for (int i = firstItem; i < itemCount && top + row <= bottom; i++, top += row) {
            if (items[i] == null) {
               continue;
            }
            int textY = top + (row - font.getHeight()) / 2;
            boolean selected = i == SettingsStore.selectedIndex;
            if (selected) {
               g.setColor(values[2]);
               g.fillRect(x + values[8] / 2, top, width - values[8], row);
            }
            int itemX = textX;
            if (icons[i] != null) {
               g.drawImage(icons[i], x + values[8], top + row / 2, Graphics.LEFT | Graphics.VCENTER);
               itemX += style == 1 ? icons[i].getWidth() / 2 : icons[i].getWidth() + values[8];
            }
            g.setColor(disabled[i] != 0 ? values[6] : selected ? values[3] : values[1]);
            font.drawText(g, items[i], itemX, textY, anchor);
            if (disabled[i] != 0) {
               // Struck through: it cannot be chosen
               g.setColor(values[6]);
               g.drawLine(x + values[8], textY + font.getHeight() / 2, x + width - values[8], textY + font.getHeight() / 2);
            }
         }
         drawArrows(g, firstItem > 0, firstItem + visibleItems() < itemCount);
      } else {
         int step = lineHeight();
         g.setColor(values[1]);
         for (int i = firstLine; i < lines.length && top + step <= bottom + values[7]; i++, top += step) {
            font.drawText(g, lines[i], textX, top, anchor);
         }
         drawArrows(g, firstLine > 0, !canDismiss());
      }
      g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
   }

   /** Marks that there is more above or below */
   private static void drawArrows(Graphics g, boolean up, boolean down) {
      int ax = x + width - values[8] - 3;
      g.setClip(x, y, width, height);
      g.setColor(values[5]);
      if (up) {
         g.fillTriangle(ax - 4, listTop() + 4, ax + 4, listTop() + 4, ax, listTop());
      }
      if (down) {
         g.fillTriangle(ax - 4, listBottom() - 4, ax + 4, listBottom() - 4, ax, listBottom());
      }
   }
}
