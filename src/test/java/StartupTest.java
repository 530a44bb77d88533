/*
 * Follows one House through start-up in test-name order, each test depending on the one before. a_
 * meets the first start's language list and picks the second language. b_ answers yes to the music
 * question. c_ checks that this language uses the fallback font. d_ exits from the menu and then
 * restarts: the new start must read the saved language instead of showing the list, and its no
 * answer turns music off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start-up questions, the language's font and the saved language, in the order a player meets them */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {
   private static House house;

   private static String softKey(String side) throws Exception {
      Command c = (Command) Phone.field(house.canvas, side + "Command");
      return c == null ? null : c.getLabel();
   }

   private static void waitForMenu() throws Exception {
      Phone.waitFor(new Phone.Check() {
         public boolean holds() throws Exception {
            return house.mode == -1 && SettingsStore.getScreenId() == 4 && SettingsStore.getScreenMode() == 0;
         }
      });
   }

   @Test
   public void a_firstStartListsTheLanguagesAndChoosingOneLoadsIt() throws Exception {
      house = Phone.start();
      Phone.waitFor(new Phone.Check() {
         public boolean holds() throws Exception {
            return Phone.field(house, "namesLoaded").equals(Boolean.TRUE);
         }
      });
      String[] items = (String[]) Phone.field(DialogUi.class, "items");
      assertEquals("English", items[0]);
      assertEquals("Nederlands", items[1]);
      // The left soft key's label follows the highlighted language even before one is chosen.
      assertEquals("Choose", softKey("left"));
      Phone.press('8');
      assertEquals(1, SettingsStore.selectedIndex);
      assertEquals("Kiezen", softKey("left"));
      Phone.press('2');
      // A second '2' at the top keeps the index at 0.
      Phone.press('2');
      assertEquals(0, SettingsStore.selectedIndex);
      Phone.press('8');
      Phone.press(Phone.LEFT);
      Phone.waitFor(new Phone.Check() {
         public boolean holds() throws Exception {
            return house.mode == 2;
         }
      });
      assertEquals(1, SettingsStore.getSetting(2));
      // String 11 now comes from the chosen language's resources.
      assertEquals("Wil je muziek?", StringResources.getString(11));
   }

   @Test
   public void b_musicQuestionShowsImageAndYesTurnsMusicOn() throws Exception {
      Phone.waitFor(new Phone.Check() {
         public boolean holds() throws Exception {
            return Phone.field(DialogUi.class, "image") != null;
         }
      });
      String[] lines = (String[]) Phone.field(DialogUi.class, "lines");
      assertEquals("Wil je muziek?", lines[0]);
      assertEquals("Ja", softKey("left"));
      assertEquals("Nee", softKey("right"));
      Phone.press(Phone.LEFT);
      waitForMenu();
      assertEquals(0, SettingsStore.getSetting(3));
      assertTrue(((Boolean) Phone.field(house.music, "enabled")).booleanValue());
   }

   @Test
   public void c_theSecondLanguageIsDrawnWithTheFallbackFont() throws Exception {
      assertNull(Phone.field(House.getFont(), "fontImage"));
      assertNotNull(Phone.field(House.getFont(), "fallbackFont"));
   }

   @Test
   public void d_exitSavesTheLanguageAndTheNextStartUsesIt() throws Exception {
      // Five steps down reach Exit, and '5' ends the run loop.
      Phone.press(new int[] { '8', '8', '8', '8', '8', '5' });
      final Thread loop = (Thread) Phone.field(house, "gameThread");
      Phone.waitFor(new Phone.Check() {
         public boolean holds() throws Exception {
            return !loop.isAlive();
         }
      });
      // Changed in memory only, so reading 1 after the restart shows that the language came from
      // the saved record.
      SettingsStore.setSetting(2, 0);
      house = Phone.start();
      Phone.waitFor(new Phone.Check() {
         public boolean holds() throws Exception {
            return Phone.field(house, "musicQuestionShown").equals(Boolean.TRUE);
         }
      });
      // No choose labels means the language list was never built.
      assertNull(house.chooseLabels);
      assertEquals(1, SettingsStore.getSetting(2));
      assertEquals("Nee", softKey("right"));
      Phone.press(Phone.RIGHT);
      waitForMenu();
      // No to music stores 1 in setting 3.
      assertEquals(1, SettingsStore.getSetting(3));
      assertFalse(((Boolean) Phone.field(house.music, "enabled")).booleanValue());
   }
}
