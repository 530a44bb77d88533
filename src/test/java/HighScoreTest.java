/*
 * Checks the city's high-score table against one shared House, with tests running in name order.
 * startToMenu boots House and answers any start-up questions. backToTheMenu leaves the high-score
 * screen after each test. The record store "HoF" outlives both tests and restarts: b_ writes the
 * table that c_ and d_ expect, and e_ onward overwrite it through setTable. The helpers reach
 * private fields by reflection: setTable and table write and read the three places of the first
 * table, and shown joins the dialog's lines.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.*;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.*;
import org.junit.runners.MethodSorters;

/** The city's high-score table as House and GameMIDlet show it (a_ to d_, one after another), then its rules */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoreTest {
   /**
    * The dialog text after the place message once the table holds 300, 250 and 200, so c_ only
    * passes after b_ has run.
    */
   private static final String TABLE = " 1.  300 coins 2.  250 coins 3.  200 coins";
   /**
    * Replaced by d_, so every later test works on the restarted House.
    */
   private static House house;

   @BeforeClass
   public static void startToMenu() throws Exception {
      house = Phone.start();
      // A first start raises namesLoaded for the language list, while a later start skips straight
      // to the music question, so either flag ends the wait.
      Phone.waitFor(() -> (Boolean) Phone.field(house, "namesLoaded") || (Boolean) Phone.field(house, "musicQuestionShown"));
      if (house.mode == 1) Phone.press(Phone.LEFT); // the language list of a first start
      Phone.waitFor(() -> (Boolean) Phone.field(house, "musicQuestionShown"));
      // Left soft key answers yes to music.
      Phone.press(Phone.LEFT);
      atMenu();
   }

   @After
   public void backToTheMenu() throws Exception {
      // Screen mode 2 is the high-score screen, as a_ shows, and the right soft key leaves it.
      if (SettingsStore.getScreenMode() == 2) Phone.press(Phone.RIGHT);
      atMenu();
   }

   @Test
   public void a_highScoresInTheMenuShowTheCityTableAndBackReturnsToTheMenu() throws Exception {
      choose(1);
      // prevState reads 2 when the table is opened from the menu; leaveCityWith waits for 4
      // instead.
      Phone.waitFor(() -> SettingsStore.getScreenMode() == 2 && (Integer) Phone.field(house.highScoreScreen, "prevState") == 2);
      assertEquals("City", Phone.field(DialogUi.class, "title"));
      // A store with no record yet gives zero coins at all three places.
      assertEquals("1.  0 coins 2.  0 coins 3.  0 coins", shown());
      Phone.press(Phone.RIGHT);
      atMenu();
   }

   @Test
   public void b_aCityScoreAboveTheThirdTakesItsPlaceAndTheTableIsSaved() throws Exception {
      setTable(300, 200, 100);
      leaveCityWith(250);
      // Message 102 takes the new place, here 2, because 250 lands between 300 and 200.
      assertEquals(StringResources.getFormattedString(102, new String[] { "2" }) + TABLE, shown());
      // The record's layout is the player's UTF name, then a UTF name and an int of coins for each
      // of the three places in order.
      RecordStore rs = RecordStore.openRecordStore("HoF", false);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
      rs.closeRecordStore();
      in.readUTF(); // the player's name, then name and coins of each place
      for (int score : new int[] { 300, 250, 200 }) assertEquals("PLAYER " + score, in.readUTF() + " " + in.readInt());
   }

   @Test
   public void c_aCityScoreBelowTheThirdLeavesTheTable() throws Exception {
      // 150 is below the third place's 200, so the table keeps 300, 250, 200 and message 103 is
      // shown instead.
      leaveCityWith(150);
      assertEquals(StringResources.getFormattedString(103, new String[] { "3" }) + TABLE, shown());
      assertArrayEquals(new int[] { 300, 250, 200 }, table(house.highScoreScreen));
   }

   @Test
   public void d_aNewStartReadsTheTableBack() throws Exception {
      // The host keeps the record stores, so the new House must load the table that b_ saved.
      house.destroyApp(true);
      startToMenu();
      assertArrayEquals(new int[] { 300, 250, 200 }, table(house.highScoreScreen));
   }

   @Test
   public void e_aScoreGoesInAtItsPlaceMovingTheLowerOnesDownUnlessItIsNotAboveTheThird() throws Exception {
      // Against 300, 200, 100, the case 250 returns 2 and gives 300, 250, 200; 200 ties the second
      // place and goes below it, giving 300, 200, 200; 100 ties the third and returns 4, which
      // leaves the table unchanged.
      int[][] cases = { { 350, 1, 350, 300, 200 }, { 250, 2, 300, 250, 200 }, { 150, 3, 300, 200, 150 }, { 200, 3, 300, 200, 200 },
            { 100, 4, 300, 200, 100 }, { 99, 4, 300, 200, 100 } }; // score, place, then the table; a tie goes below
      for (int[] c : cases) {
         setTable(300, 200, 100);
         // Table 0 with a one-value score; the return is the place from 1 to 3, or 4 when the
         // score is not placed.
         assertEquals(c[1], house.highScoreScreen.submitScore(0, new int[] { c[0] }, null));
         assertArrayEquals(Arrays.copyOfRange(c, 2, 5), table(house.highScoreScreen));
      }
   }

   @Test
   public void f_theRecordReadsBackAsWritten() throws Exception {
      setTable(30, 20, 10);
      set(HighScoreScreen.class, house.highScoreScreen, "names", new String[][] { { "A", "B", "C", null } });
      house.highScoreScreen.submitScore(0, new int[] { 25 }, null);
      // A new screen whose start reads the record back, so the check covers the saved data and not
      // memory.
      HighScoreScreen read = new HighScoreScreen();
      read.start(house, house.menuScreen, house.canvas);
      assertArrayEquals(new int[] { 30, 25, 20 }, table(read));
      // The new entry takes the player's name, and B moves down with its score.
      assertArrayEquals(new String[] { "A", "PLAYER", "B" }, Arrays.copyOf(((String[][]) Phone.field(read, "names"))[0], 3));
   }

   @Test
   public void g_theTableTextListsThePlacesWithTheirCoins() throws Exception {
      assertEquals("150 coins", house.getText(0, 0, 150));
      setTable(300, 200, 100);
      set(HighScoreScreen.class, null, "showNewScore", false);
      Method text = HighScoreScreen.class.getDeclaredMethod("buildScoreText");
      text.setAccessible(true);
      // The Java literal holds a backslash and an n between places, not a newline.
      assertEquals("1.  300 coins\\n2.  200 coins\\n3.  100 coins", text.invoke(house.highScoreScreen));
   }

   /** Leaves the city as changed with these coins, and waits for the high scores */
   private static void leaveCityWith(int coins) throws Exception {
      choose(0);
      // A first Play shows the intro scene (screen 2) before the game's mode 1, so either state
      // ends the wait.
      Phone.waitFor(() -> SettingsStore.getScreenMode() == 1 || SettingsStore.getScreenId() == 2 && !(Boolean) Phone.field(ScriptScene.class, "needsLoad"));
      if (SettingsStore.getScreenMode() != 1) Phone.press(Phone.LEFT); // the intro of a first Play
      Phone.waitFor(() -> (Boolean) Phone.field(house, "cityLoaded"));
      Phone.frames(3); // CityScreen.start() has run
      set(CityScreen.class, null, "coins", coins);
      set(CityScreen.class, null, "dataChanged", true);
      Phone.press(Phone.RIGHT);
      // prevState 4 shows that the table was reached from the city rather than from the menu.
      Phone.waitFor(() -> SettingsStore.getScreenMode() == 2 && (Integer) Phone.field(house.highScoreScreen, "prevState") == 4);
   }

   private static void atMenu() throws Exception {
      // Mode -1 with screen 4 built means the menu is up and idle, with no question pending.
      Phone.waitFor(() -> house.mode == -1 && SettingsStore.getScreenMode() == 0 && SettingsStore.getScreenId() == 4
            && !(Boolean) Phone.field(ScriptScene.class, "needsLoad"));
   }

   private static void choose(int item) throws Exception {
      atMenu();
      // '8' moves down and '2' up, at most eight steps, then '5' picks the highlighted item.
      for (int i = 0; i < 8 && SettingsStore.selectedIndex != item; i++) Phone.press(SettingsStore.selectedIndex < item ? '8' : '2');
      Phone.press('5');
   }

   private static String shown() throws Exception { return String.join(" ", (String[]) Phone.field(DialogUi.class, "lines")); }

   private static void setTable(int... places) throws Exception {
      // Each place becomes a new one-value array, and at least three values must be passed.
      for (int i = 0; i < 3; i++) ((int[][][]) Phone.field(house.highScoreScreen, "scores"))[0][i] = new int[] { places[i] };
   }

   private static int[] table(HighScoreScreen screen) throws Exception {
      int[][] t = ((int[][][]) Phone.field(screen, "scores"))[0];
      return new int[] { t[0][0], t[1][0], t[2][0] };
   }

   /**
    * Pass null as the owner for a static field.
    */
   private static void set(Class c, Object owner, String name, Object value) throws Exception {
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      f.set(owner, value);
   }
}
