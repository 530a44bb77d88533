/*
 * Drives the game from start-up through the menu into the city with the Phone harness, pressing
 * keys and reading CityScreen's private fields by reflection to check tips, building, scores,
 * saving and the reset option; tests h_ to l_ instead set those fields and call private methods
 * directly to check the rules alone. Tests run in name order and share state: one House started in
 * startToMenu, and the grid, coins and "citymode" record left by each test, so the cell b_ builds
 * is what c_, d_ and e_ check.
 */
import static org.junit.Assert.*;

import java.lang.reflect.*;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.*;
import org.junit.runners.MethodSorters;

/** The city as House runs it for a player (a_ to g_, one after another), then CityScreen's rules */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CityTest {
   /**
    * Owner of the fields and methods that set and call reach by reflection; both pass null as the
    * instance, so those members must be static.
    */
   private static final Class C = CityScreen.class;
   /**
    * Replaced whenever startToMenu runs again, in e_ and in rules.
    */
   private static House house;

   @BeforeClass
   public static void startToMenu() throws Exception {
      house = Phone.start();
      Phone.waitFor(() -> (Boolean) f(house, "namesLoaded") || (Boolean) f(house, "musicQuestionShown"));
      if (house.mode == 1) Phone.press(Phone.LEFT); // the language list of a first start
      Phone.waitFor(() -> (Boolean) f(house, "musicQuestionShown"));
      // The left soft key answers the music question, after which the menu's screen 4 must come
      // up.
      Phone.press(Phone.LEFT);
      atScreen(4);
   }

   @Test
   public void a_playShowsTheCityWithItsFirstTipAnd5ClosesTheTipsOneAfterAnother() throws Exception {
      play();
      // Tips 35, 36 and 37 must come one after another, each replacing the last once 5 closes it.
      for (int tip = 35; tip < 38; tip++) {
         String text = StringResources.getString(tip);
         // shown() joins the wrapped lines with spaces, which gives back the string as long as it
         // has single spaces and no line break.
         Phone.waitFor(() -> is("popupScrolling") && shown().equals(text));
         key('5', () -> !is("popupScrolling") || !shown().equals(text));
      }
      // Ten more frames with no popup show that no fourth tip follows.
      Phone.frames(10);
      assertFalse(is("popupScrolling"));
   }

   @Test
   public void b_aChosenBuildingIsPlacedAndBuiltOnTheCellChosen() throws Exception {
      // The first type offered is index 1 at a cost of 20.
      key('5', () -> n("cityMode") == 1);
      assertArrayEquals(new int[] { 1, 20 }, new int[] { n("currentPieceTypeIndex"), n("pieceCost") });
      closePopups();
      Phone.waitFor(() -> n("arrivalTimer") < 0);
      key('6', () -> n("pieceCursorColumn") == 3);
      key('5', () -> is("building"));
      // Coins read 20 as soon as building starts.
      assertEquals(20, CityScreen.getCoins());
      Phone.waitFor(() -> !is("building"));
      assertArrayEquals(new int[] { 1, 20 }, Arrays.copyOfRange(grid(), 39, 41)); // cell 13: row 2, column 3
      closePopups();
      Phone.waitFor(() -> n("cityMode") == 0 && n("actionTimer") < 0);
   }

   @Test
   public void c_theVehicleThrowsTheBuildingAway() throws Exception {
      // Kept to show that the grid ends exactly as before.
      int[] before = grid().clone();
      key('5', () -> n("cityMode") == 1);
      Phone.waitFor(() -> n("arrivalTimer") < 0);
      // Left three times moves the cursor from column 3 to 2, 1, 0 and then -1, outside the grid.
      for (int column = 1; column >= -1; column--) {
         int c = column;
         key('4', () -> n("pieceCursorColumn") == c);
      }
      key('5', () -> is("building"));
      Phone.waitFor(() -> !is("building"));
      Phone.waitFor(() -> n("cityMode") == 0 && n("actionTimer") < 0);
      // The coins b_ left are unchanged, since nothing stays built.
      assertEquals(20, CityScreen.getCoins());
      assertArrayEquals(before, grid());
   }

   @Test
   public void d_backGoesToTheHighScoresWithTheCoinsOnlyWhenTheCityChanged() throws Exception {
      Phone.press(Phone.RIGHT);
      // The high score screen must have been entered from screen 4.
      Phone.waitFor(() -> SettingsStore.getScreenMode() == 2 && (Integer) f(house.highScoreScreen, "prevState") == 4);
      // The city's 20 coins are the first entry of table 0.
      assertEquals(20, ((int[][][]) f(house.highScoreScreen, "scores"))[0][0][0]);
      Phone.press(Phone.RIGHT);
      atScreen(4);
      // Playing and leaving with no change goes straight back to screen 4, without the high
      // scores.
      play();
      Phone.press(Phone.RIGHT);
      atScreen(4);
   }

   @Test
   public void e_aNewStartReadsTheBuiltCellBack() throws Exception {
      // A new start reads the city again from the record store, so e_ shows that the cell b_ built
      // was saved.
      house.destroyApp(true);
      startToMenu();
      play();
      assertArrayEquals(new int[] { 1, 20 }, Arrays.copyOfRange(grid(), 39, 41));
      assertEquals(20, CityScreen.getCoins());
      Phone.press(Phone.RIGHT);
      atScreen(4);
   }

   @Test
   public void f_resetCityInOptionsEmptiesTheGridAndTheTipsAndSavesThem() throws Exception {
      // Item 2 of the menu, then item 3 of screen 6, then Yes on screen 11 resets the city.
      choose(4, 2);
      choose(6, 3);
      choose(11, 0); // Yes
      Phone.waitFor(() -> SettingsStore.getScreenId() == 13);
      assertArrayEquals(new int[75], grid());
      assertArrayEquals(new boolean[46], (boolean[]) f(C, "tipShown"));
      // All zero bytes of length 25*6+46 = 196, which lines up with the 25 cells and the 46 tip
      // flags.
      assertArrayEquals(new byte[25 * 6 + 46], record());
      // 5 leaves the confirmation screen 13, back to screen 6.
      Phone.press('5');
      atScreen(6);
      Phone.press(Phone.RIGHT);
      atScreen(4);
   }

   @Test
   public void g_theCheatCodeUnlocksEveryTypeAndTheCityIsNoLongerSaved() throws Exception {
      play();
      closePopups();
      // Saved before the cheat so the record can be compared after the unlock tips close.
      byte[] saved = record();
      Phone.press(new int[] { '6', '2', '6', '4', '2', '8', '8', '2', '6' });
      assertTrue(CityScreen.isCheatingEnabled());
      assertEquals(3, n("unlockedIndex"));
      closePopups(); // the unlock tips: closing one saves the city
      assertTrue(((boolean[]) f(C, "tipShown"))[36]);
      // Although closing a tip writes the city, the record is unchanged while cheating is on.
      assertArrayEquals(saved, record());
      Phone.press(Phone.RIGHT);
      atScreen(4);
   }

   @Test
   public void h_theConnectionLevelCountsTypes1To3AroundACell() throws Exception {
      int[][] cases = { { 1 }, { 1, 2 }, { 1, 2, 3 }, { 4, 4, 4, 4 }, { 2, 3 } };
      int[] levels = { 1, 2, 3, 0, 0 };
      for (int i = 0; i < cases.length; i++) {
         rules();
         // Cells 11, 13, 7 and 17 are left, right, above and below cell 12 in a grid five wide;
         // the first int of each cell is its type.
         for (int k = 0; k < cases[i].length; k++) grid()[new int[] { 11, 13, 7, 17 }[k] * 3] = cases[i][k];
         call("updateCity");
         // A 4 adds nothing, and 2 and 3 without a 1 give 0.
         assertEquals("case " + i, levels[i], ((int[]) f(C, "connectionLevels"))[12]);
      }
   }

   @Test
   public void i_aTypeNeedsAConnectionLevelOfAtLeastTypeMinusOne() throws Exception {
      rules();
      grid()[11 * 3] = 1;
      grid()[13 * 3] = 2; // cell 12 is at level 2, cell 4 at 0
      // Type 3 needs level 2 and gets it; type 4 would need 3.
      assertTrue(builds(3, 12));
      assertFalse(builds(4, 12));
      // Cell 4 has no neighbours built, so only type 1, needing 0, may go there.
      assertTrue(builds(1, 4));
      assertFalse(builds(2, 4));
   }

   @Test
   public void j_buildingOverABuildingSwapsTheirValuesAndTheLevelFollows() throws Exception {
      rules();
      int[] g = grid();
      g[33] = g[36] = 1;
      g[34] = g[37] = 20; // cells 11 and 12: a house worth 20
      set("coins", 40);
      set("pieceCost", 100);
      assertTrue(builds(2, 12));
      // 40 coins, minus the 20 of the house replaced, plus the new cost of 100, gives 120.
      assertEquals(40 - 20 + 100, CityScreen.getCoins());
      // One update of 3001 ms ends the building.
      CityScreen.update(3001, 3001);
      assertArrayEquals(new int[] { 2, 100 }, Arrays.copyOfRange(g, 36, 38));
      // 120 coins lies between the thresholds of 75 and 249, which k_ shows give levels 1 and 2.
      assertEquals(1, n("currentLevel"));
   }

   @Test
   public void k_levelsFollowTheCoinThresholdsAndUnlockTypesAtLevels3_6_10() throws Exception {
      rules();
      // Each pair sits on either side of a threshold: coins, then the expected level and unlocked
      // index.
      int[][] cases = { { 74, 0, 0 }, { 75, 1, 0 }, { 249, 2, 0 }, { 250, 3, 1 }, { 799, 5, 1 }, { 800, 6, 2 }, { 2199, 9, 2 },
            { 2200, 10, 3 } };
      for (int[] c : cases) {
         set("coins", c[0]);
         call("updateLevel");
         assertArrayEquals("coins " + c[0], new int[] { c[1], c[2] }, new int[] { n("currentLevel"), n("unlockedIndex") });
      }
   }

   @Test
   public void l_theCityRecordReadsBackAsWritten() throws Exception {
      rules();
      int[] g = grid();
      boolean[] tips = (boolean[]) f(C, "tipShown");
      // Costs are i*7 and the others i%5, so every value differs and a wrong offset on reading
      // would show.
      for (int i = 0; i < g.length; i++) g[i] = i % 3 == 1 ? i * 7 : i % 5; // type, cost, direction of each cell
      int coins = 0;
      // start() gives coins as the sum of every cell's cost, 7 for cell 0 plus 28 for cell 1 and
      // so on.
      for (int i = 1; i < g.length; i += 3) coins += g[i];
      // Tip 0 is left as it was; from 1 on every even tip is marked shown.
      for (int i = 1; i < tips.length; i++) tips[i] = i % 2 == 0;
      int[] written = g.clone();
      boolean[] tipsWritten = tips.clone();
      call("writeData");
      Arrays.fill(g, 0);
      // Flipped so start() must read the tips back rather than keep them.
      Arrays.fill(tips, 1, tips.length, true);
      CityScreen.start();
      assertArrayEquals(written, g);
      assertArrayEquals(tipsWritten, tips);
      assertEquals(coins, CityScreen.getCoins());
   }

   private static void play() throws Exception {
      choose(4, 0);
      // The city's own mode ends the wait, as does a loaded intro screen 2, which left skips.
      Phone.waitFor(() -> SettingsStore.getScreenMode() == 1 || SettingsStore.getScreenId() == 2 && !(Boolean) f(ScriptScene.class, "needsLoad"));
      if (SettingsStore.getScreenMode() != 1) Phone.press(Phone.LEFT); // the intro of a first Play
      Phone.waitFor(() -> SettingsStore.getScreenMode() == 1 && (Boolean) f(house, "cityLoaded"));
      Phone.frames(3); // CityScreen.start() has run
   }

   private static void atScreen(int id) throws Exception {
      // Also waits for the script scene to finish loading, so key presses reach the screen shown.
      Phone.waitFor(() -> house.mode == -1 && SettingsStore.getScreenMode() == 0 && SettingsStore.getScreenId() == id
            && !(Boolean) f(ScriptScene.class, "needsLoad"));
   }

   private static void choose(int screen, int item) throws Exception {
      atScreen(screen);
      // 8 moves down and 2 up, at most eight presses; 5 then chooses whatever is selected.
      for (int i = 0; i < 8 && SettingsStore.selectedIndex != item; i++) Phone.press(SettingsStore.selectedIndex < item ? '8' : '2');
      Phone.press('5');
   }

   /** Presses a key in the city until it takes effect: a key pressed as a frame ends is dropped */
   private static void key(int k, Phone.Check done) throws Exception {
      // About three seconds of checks 10 ms apart, pressing again at checks 0, 100 and 200.
      for (int i = 0; i < 300 && !done.holds(); i++, Thread.sleep(10)) {
         if (i % 100 == 0) Phone.press(k);
      }
      assertTrue("key " + (char) k, done.holds());
   }

   private static void closePopups() throws Exception {
      // Every five frames, while a popup is still scrolling, 5 is pressed until it closes or its
      // text changes.
      for (Phone.frames(5); is("popupScrolling"); Phone.frames(5)) {
         String text = shown();
         key('5', () -> !is("popupScrolling") || !shown().equals(text));
      }
   }

   /** The city idle behind the menu (a new start if a test left it elsewhere), no cheat, every tip shown, an empty grid */
   private static void rules() throws Exception {
      // Another screen or mode means a test left the game elsewhere, so the app is started again
      // to the menu.
      if (SettingsStore.getScreenId() != 4 || SettingsStore.getScreenMode() != 0) {
         house.destroyApp(true);
         startToMenu();
      }
      set("cheatingEnabled", false);
      set("rewardBonus", 0);
      Arrays.fill((boolean[]) f(C, "tipShown"), true);
      Arrays.fill(grid(), 0);
   }

   /** Whether 5 starts building the type on the cell */
   private static boolean builds(int type, int cell) throws Exception {
      // Run first so the connection levels match the grid the test set.
      call("updateCity");
      Object[] state = { "cityMode", 1, "currentPieceTypeIndex", type, "pieceCursorRow", cell / 5, "pieceCursorColumn", cell % 5,
            "arrivalTimer", -1, "actionTimer", -1, "building", false };
      for (int i = 0; i < state.length; i += 2) set((String) state[i], state[i + 1]);
      CityScreen.keyPressed('5', 0);
      // One update of 1 ms lets the key take effect; building is then true only if the type was
      // allowed.
      CityScreen.update(1, 1);
      return is("building");
   }

   private static String shown() throws Exception { return String.join(" ", (String[]) f(DialogUi.class, "lines")); }

   private static int[] grid() throws Exception { return (int[]) f(C, "grid"); }

   private static int n(String name) throws Exception { return (Integer) f(C, name); }

   private static boolean is(String name) throws Exception { return (Boolean) f(C, name); }

   private static Object f(Object owner, String name) throws Exception { return Phone.field(owner, name); }

   /**
    * Record 1 of the "citymode" store, the city as saved.
    */
   private static byte[] record() throws Exception {
      RecordStore rs = RecordStore.openRecordStore("citymode", false);
      byte[] b = rs.getRecord(1);
      rs.closeRecordStore();
      return b;
   }

   private static void set(String name, Object value) throws Exception {
      Field f = C.getDeclaredField(name);
      f.setAccessible(true);
      // Field.set unboxes the value for primitive fields.
      f.set(null, value);
   }

   private static void call(String method) throws Exception {
      Method m = C.getDeclaredMethod(method);
      m.setAccessible(true);
      m.invoke(null);
   }
}
