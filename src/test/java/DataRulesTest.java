/*
 * Checks StringResources against the source text files and the raw pack r0, whose first 91
 * big-endian ints are offsets: -1 marks an unused entry, entry 90 holds r0's length, and a
 * resource runs from its offset to the next used one. Strings and resources are read forwards,
 * every other one and backwards, so results must not depend on the order of reads. English is set
 * and the index read before each test.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** String tables, locales and the resource pack, read through StringResources */
public class DataRulesTest {
   private final byte[] r0 = read("src/main/resources/r0");
   private final int[] index = new int[91];

   private static byte[] read(String path) {
      try {
         return Files.readAllBytes(Paths.get(path));
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   @Before
   public void englishAndIndex() throws Exception {
      // Setting 2 picks the language, 0 being the first of en and nl.
      SettingsStore.setSetting(2, 0);
      StringResources.initResources();
      DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(r0));
      // readInt reads each offset big-endian, as the pack stores them.
      for (int e = 0; e < 91; e++) index[e] = in.readInt();
   }

   @Test
   public void stringsOfTheSettingsLanguageMatchTheSourceInAndOutOfOrder() throws Exception {
      String[] sources = { "en", "nl" };
      for (int language = 0; language < 2; language++) {
         List<String> lines = Files.readAllLines(Paths.get("tools/strings/" + sources[language] + ".txt"), StandardCharsets.UTF_8);
         SettingsStore.setSetting(2, language);
         StringResources.initResources();
         for (int step : new int[] { 1, 2, -1 }) // in order (next, then skipping one), then backwards
            for (int k = step > 0 ? 0 : 114; k >= 0 && k < 115; k += step)
               assertEquals("string " + k + " step " + step, lines.get(k), StringResources.getString(k));
      }
   }

   @Test
   public void oneParameterFillsPercentU() {
      assertEquals("1234 coins", StringResources.getFormattedString(26, new String[] { "1234" }));
   }

   @Test
   public void severalParametersFillTheirNumberedPlaces() {
      // The text places the second parameter first, so each place must carry its number rather
      // than follow the order given.
      assertEquals("New product: Shoe instead of Bread!", StringResources.getFormattedString(43, new String[] { "Bread", "Shoe" }));
   }

   @Test
   public void localesListNamesAndCodesAndMatchTheDeviceLocale() {
      assertEquals(Arrays.asList("English", "Nederlands"), Arrays.asList(StringResources.getLocales()));
      assertEquals(Arrays.asList("en", "nl"), Arrays.asList(StringResources.getLocaleCodes()));
      try {
         // Only the language part must match: nl-BE finds nl at index 1.
         System.setProperty("microedition.locale", "nl-BE");
         assertEquals(1, StringResources.findLocaleIndex());
         System.setProperty("microedition.locale", "de-DE");
         assertEquals(-1, StringResources.findLocaleIndex());
         System.clearProperty("microedition.locale");
         assertEquals(-1, StringResources.findLocaleIndex());
      } finally {
         // Cleared in any case, so later tests see no device locale.
         System.clearProperty("microedition.locale");
      }
   }

   /** Offset of the next used entry after e, or entry 90 (r0's length) */
   private int end(int e) {
      while (index[++e] < 0 && e < 90);
      return index[e];
   }

   @Test
   public void resourceSizeRunsPastUnusedEntriesAndTheLastToEntry90() {
      assertEquals(r0.length, index[90]);
      assertEquals(-1, index[4]); // the song (3) is followed by unused entries 4-14
      assertEquals(index[15] - index[3], StringResources.resourceSize(3));
      assertEquals(-1, index[89]); // 79 is the last resource
      assertEquals(r0.length - index[79], StringResources.resourceSize(79));
   }

   @Test
   public void readResourceGivesTheSameBytesInAndOutOfOrder() {
      int[] used = new int[90];
      int n = 0;
      // Collects the used entries so steps of 2 and -1 skip unused ones.
      for (int e = 0; e < 90; e++) if (index[e] >= 0) used[n++] = e;
      for (int step : new int[] { 1, 2, -1 })
         for (int i = step > 0 ? 0 : n - 1; i >= 0 && i < n; i += step) {
            int e = used[i];
            assertArrayEquals("resource " + e + " step " + step, Arrays.copyOfRange(r0, index[e], end(e)), StringResources.readResource(e));
         }
   }

   @Test
   public void loadImageMakesThePngOfItsSize() throws Exception {
      House h = Phone.start(); // sets up MicroEmulator's device, which images need
      // Mode 1 shows the device is up; the app is then stopped, leaving it for loadImage.
      Phone.waitFor(() -> h.mode == 1);
      h.destroyApp(true);
      Image question = StringResources.loadImage(0);
      assertEquals(48, question.getWidth());
      assertEquals(48, question.getHeight());
      int[] pixels = new int[48 * 48];
      question.getRGB(pixels, 0, 48, 0, 0, 48, 48);
      // The same bytes decoded by ImageIO, whose ARGB pixels must match loadImage's.
      java.awt.image.BufferedImage png = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(r0, index[0], index[1] - index[0]));
      assertArrayEquals(png.getRGB(0, 0, 48, 48, null, 0, 48), pixels);
   }
}
