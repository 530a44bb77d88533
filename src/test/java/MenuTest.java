/*
 * Checks the script-driven menu on one House: moving the highlight, changing options with '4' and
 * '6', scrolling help text, multi-tap name entry, the language list, Play and hidden items.
 * toTheMenu picks the highlighted language and answers no to music, so the menu starts with music
 * off. The tests run in no fixed order, so backToTheMenu returns to screen 4 and resets the
 * highlight before each one. Fields are read by reflection from ScriptScene, for the item table
 * and build flag, and from DialogUi, for items, lines and scrolling.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menu run from the script: moving, options, text screens, text input, the language list */
public class MenuTest {
   private static House house;

   @BeforeClass
   public static void toTheMenu() throws Exception {
      house = Phone.start();
      Phone.waitFor(new Phone.Check() {
         public boolean holds() throws Exception {
            return Phone.field(house, "namesLoaded").equals(Boolean.TRUE);
         }
      });
      // Left soft key chooses the highlighted language on a first start.
      Phone.press(Phone.LEFT);
      Phone.waitFor(new Phone.Check() {
         public boolean holds() throws Exception {
            // The music question is the dialog that carries an image.
            return Phone.field(DialogUi.class, "image") != null;
         }
      });
      // Right soft key answers no to music, which the options test relies on when it reads "Music
      // [Off]".
      Phone.press(Phone.RIGHT);
      onScreen(4);
   }

   @After
   public void backToTheMenu() throws Exception {
      // Up to three right soft-key presses climb back from nested screens such as the name entry
      // under the options.
      for (int i = 0; i < 3 && SettingsStore.getScreenId() != 4; i++) {
         Phone.press(Phone.RIGHT);
      }
      onScreen(4);
      // Six presses of '2' move to the first item, since moving up stops at index 0.
      Phone.press(new int[] { '2', '2', '2', '2', '2', '2' });
   }

   private static void onScreen(final int screen) throws Exception {
      Phone.waitFor(new Phone.Check() {
         public boolean holds() {
            // needsLoad stays true until the scene for the new screen is built, so checking the id
            // alone could return too early.
            return SettingsStore.getScreenId() == screen && !((Boolean) field("needsLoad")).booleanValue();
         }
      });
   }

   private static Object field(String name) {
      try {
         // Only itemTable and needsLoad are looked up on ScriptScene; every other name goes to
         // DialogUi.
         return Phone.field(name.equals("itemTable") || name.equals("needsLoad") ? (Object) ScriptScene.class : DialogUi.class, name);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   private static String item(int i) {
      return ((String[]) field("items"))[i];
   }

   private static String rightSoftKey() throws Exception {
      // The canvas keeps its right soft-key command, which may be null.
      Command c = (Command) Phone.field(house.canvas, "rightCommand");
      return c == null ? null : c.getLabel();
   }

   @Test
   public void keysMoveTheHighlightAndOptionsChangeTheirValueBothWays() throws Exception {
      Phone.press('8');
      assertEquals(1, SettingsStore.selectedIndex);
      Phone.press('2');
      assertEquals(0, SettingsStore.selectedIndex);
      Phone.press('2');
      assertEquals(0, SettingsStore.selectedIndex);
      // Item 2 opens the options screen (6), and the left soft key selects just as '5' does.
      Phone.press(new int[] { '8', '8', Phone.LEFT });
      onScreen(6);
      assertEquals("Music [Off]", item(0));
      Phone.press('6');
      // Setting 3 reads 0 when music is on and 1 when it is off.
      assertEquals(0, SettingsStore.getSetting(3));
      assertEquals("Music [On]", item(0));
      Phone.press('6');
      assertEquals("Music [Off]", item(0));
      // '4' steps the other way, so each key undoes the other.
      Phone.press('4');
      assertEquals("Music [On]", item(0));
      Phone.press('4');
      assertEquals(1, SettingsStore.getSetting(3));
      assertEquals("Music [Off]", item(0));
      assertEquals("Back", rightSoftKey());
      Phone.press(Phone.RIGHT);
      onScreen(4);
   }

   @Test
   public void helpTextScrollsToItsEnd() throws Exception {
      Phone.press(new int[] { '8', '8', '8', '5' });
      onScreen(7);
      assertEquals(0, ((Integer) field("firstLine")).intValue());
      // The help text can only be dismissed once it has scrolled to its last line.
      assertFalse(DialogUi.canDismiss());
      Phone.press('8');
      assertEquals(1, ((Integer) field("firstLine")).intValue());
      for (int i = 0; i < 20; i++) {
         Phone.press('8');
      }
      assertTrue(DialogUi.canDismiss());
      Phone.press('2');
      // Scrolling back up one line makes it impossible to dismiss again.
      assertFalse(DialogUi.canDismiss());
   }

   @Test
   public void playerNameTakesMultiTapLettersAndClearDeletesOne() throws Exception {
      // The options screen is opened first, then its item 2 opens the name entry (screen 10).
      Phone.press(new int[] { '8', '8', '5', '8', '8', '5' });
      onScreen(10);
      assertEquals("Back", rightSoftKey());
      // Two quick taps on '2' give B, the second letter under that key.
      Phone.press(new int[] { '2', '2' });
      assertEquals("B", SettingsStore.getString(0));
      // The right soft key reads Clear while there is text and Back when it is empty.
      assertEquals("Clear", rightSoftKey());
      // Five taps in a row cycle back round to A.
      Phone.press(new int[] { '2', '2', '2' });
      assertEquals("A", SettingsStore.getString(0));
      // The pause lets the tapped letter settle, so '3' starts a second letter instead of
      // replacing the first.
      Thread.sleep(1300);
      Phone.press('3');
      assertEquals("AD", SettingsStore.getString(0));
      Phone.press(Phone.RIGHT);
      assertEquals("A", SettingsStore.getString(0));
      Phone.press(Phone.RIGHT);
      assertEquals("", SettingsStore.getString(0));
      assertEquals("Back", rightSoftKey());
   }

   @Test
   public void languageListStoresTheLanguage() throws Exception {
      // Options, then item 1, opens the language list (screen 23).
      Phone.press(new int[] { '8', '8', '5', '8', '5' });
      onScreen(23);
      assertEquals("Nederlands", item(1));
      Phone.press(new int[] { '8', '5' });
      onScreen(6);
      assertEquals(1, SettingsStore.getSetting(2));
      // Puts English back so the other tests read English labels.
      SettingsStore.setSetting(2, 0);
   }

   @Test
   public void playBranchesToTheIntroOnceAndItsPresetGoesOnToTheGame() throws Exception {
      // The first Play goes to the intro (screen 2).
      Phone.press('5');
      onScreen(2);
      Phone.press(Phone.LEFT);
      Phone.waitFor(new Phone.Check() {
         public boolean holds() {
            return SettingsStore.getScreenMode() == 1;
         }
      });
      // Setting 5 becomes 1 once the intro is passed, so the second Play goes straight to screen
      // 3.
      assertEquals(1, SettingsStore.getSetting(5));
      Phone.frames(5);
      Phone.press(Phone.RIGHT);
      onScreen(4);
      Phone.press('5');
      Phone.waitFor(new Phone.Check() {
         public boolean holds() {
            return SettingsStore.getScreenMode() == 1;
         }
      });
      assertEquals(3, SettingsStore.getScreenId());
      Phone.frames(5);
      Phone.press(Phone.RIGHT);
   }

   @Test
   public void hiddenItemsAreSkippedAndTheItemsAfterThemKeepTheirTargets() throws Exception {
      // Counters 6 and 2 set to 1 hide one item on the options screen and one on the menu.
      SettingsStore.setCounter(6, 1);
      SettingsStore.setCounter(2, 1);
      Phone.press(new int[] { '8', '8', '5' });
      onScreen(6);
      assertEquals(3, ((Integer) field("itemCount")).intValue());
      assertEquals("Player name", item(1));
      // Player name moves up to index 1 but keeps 10, the target of the name entry.
      assertEquals(10, ((int[][]) field("itemTable"))[1][1]);
      Phone.press(Phone.RIGHT);
      onScreen(4);
      assertEquals(5, ((Integer) field("itemCount")).intValue());
      assertEquals("Exit", item(4));
      // Exit at index 4 still targets 9 after the hidden item above it.
      assertEquals(9, ((int[][]) field("itemTable"))[4][1]);
      SettingsStore.setCounter(6, 0);
      SettingsStore.setCounter(2, 0);
      Phone.press(new int[] { '2', '2', '8', '8', '5', Phone.RIGHT });
   }
}
