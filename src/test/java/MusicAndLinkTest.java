/*
 * Checks the menu's song, the More-games link, pausing and resuming, and MusicPlayer's loop rules.
 * toMenu deletes the host's saved state so every start is a first start, picks a language, answers
 * yes to music and waits for the menu's song. It then wraps the emulator bridge in a proxy that
 * records links and the destroy call in host and answers the carrier property from carrier. end
 * destroys the House after each test if its run loop exists. The last three tests drive a
 * MusicPlayer alone through playerUpdate, without any House.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The menu's song, the More-games link, pause and resume, and MusicPlayer's rules */
public class MusicAndLinkTest {
   /**
    * The prefix every More-games link must begin with.
    */
   private static final String LINK = "http://localhost:8000/games?";
   private House h;
   /**
    * Left null unless a test sets it, in which case the proxy reports no carrier.
    */
   private String carrier;
   /** What the host was handed: links, and "destroyed" */
   private final List<String> host = new Vector<String>();

   private Object song(String name) throws Exception {
      return Phone.field(h.music, name);
   }

   private static boolean built() throws Exception {
      return !(Boolean) Phone.field(ScriptScene.class, "needsLoad");
   }

   /** Presses a key and waits for what it does */
   private static void key(int key, Phone.Check done) throws Exception {
      Phone.press(key);
      Phone.waitFor(done);
   }

   private static void delete(File file) {
      // listFiles gives null for a plain file or a missing path, so the recursion stops there.
      File[] inside = file.listFiles();
      if (inside != null) for (File f : inside) delete(f);
      file.delete();
   }

   /** Starts House with no records, chooses language 0 or 1 and yes to music, waits for the menu's song; hooks the host */
   private void toMenu(int language) throws Exception {
      Class.forName("Phone"); // sets the host's home folder
      // The host keeps its record stores under this folder, so deleting it forces the language
      // list and music question.
      delete(new File(System.getProperty("user.home"), ".microemulator"));
      h = Phone.start();
      Phone.waitFor(() -> h.mode == 1 && (Boolean) Phone.field(h, "namesLoaded"));
      // Each '8' moves the language list down one entry, so the argument is the language's index.
      for (int i = 0; i < language; i++) Phone.press('8');
      Phone.press(Phone.LEFT);
      Phone.waitFor(() -> h.mode == 2 && (Boolean) Phone.field(h, "musicQuestionShown"));
      Phone.press(Phone.LEFT);
      // Waiting for the song's player as well as the menu ensures that yes to music has taken
      // effect.
      Phone.waitFor(() -> SettingsStore.getScreenId() == 4 && song("player") != null && built());
      MicroEmulator real = MIDletBridge.getMicroEmulator();
      // Each call is recorded first and then passed on to the real emulator, except the carrier
      // property, which is answered without being forwarded.
      MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { MicroEmulator.class }, (proxy, m, args) -> {
               if (m.getName().equals("platformRequest")) host.add((String) args[0]);
               if (m.getName().equals("notifyDestroyed")) host.add("destroyed");
               if (m.getName().equals("getAppProperty") && "DChoc-Carrier-ID".equals(args[0])) return carrier;
               return m.invoke(real, args);
            }));
   }

   @After
   public void end() throws Exception {
      // The run loop thread only exists while this House is running.
      if (h != null && Phone.field(h, "gameThread") != null) h.destroyApp(true);
   }

   @Test
   public void musicOnPlaysTheMenuSongForever() throws Exception {
      toMenu(0);
      // -1 remaining loops means the song repeats endlessly.
      Phone.waitFor(() -> song("loopsRemaining").equals(-1));
      assertEquals(true, song("enabled"));
      assertEquals(true, song("playing"));
      assertEquals(true, Phone.field(h, "songOn"));
   }

   @Test
   public void musicOptionOffStopsTheSongAndOnStartsIt() throws Exception {
      toMenu(0);
      key('8', () -> SettingsStore.selectedIndex == 1);
      key('8', () -> SettingsStore.selectedIndex == 2);
      key('5', () -> SettingsStore.getScreenId() == 6 && built());
      // Turning music off with '6' releases the player and sets setting 3 to 1.
      key('6', () -> song("player") == null);
      assertEquals(1, SettingsStore.getSetting(3));
      assertEquals(false, song("enabled"));
      assertEquals(false, song("playing"));
      key('6', () -> song("player") != null);
      assertEquals(0, SettingsStore.getSetting(3));
      assertEquals(true, song("enabled"));
      assertEquals(true, song("playing"));
   }

   /** Opens More games, presses OK and waits for the run loop to end */
   private void followMoreGames() throws Exception {
      // Each step waits for the highlight to reach the next index, ending on item 4, More games
      // (screen 8).
      for (int i = 1; i <= 4; i++) {
         int item = i;
         key('8', () -> SettingsStore.selectedIndex == item);
      }
      key('5', () -> SettingsStore.getScreenId() == 8 && built());
      // The thread is read before the link is followed, because the run loop ends afterwards.
      Thread loop = (Thread) Phone.field(h, "gameThread");
      Phone.press(Phone.LEFT);
      Phone.waitFor(() -> !loop.isAlive());
      assertEquals(true, Phone.field(h, "exitRequested"));
   }

   @Test
   public void moreGamesHandsTheLinkWithTokenClicksCarrierAndLanguageThenEnds() throws Exception {
      toMenu(1);
      carrier = "77";
      // The top score, 1234, becomes the link's tok value.
      h.highScoreScreen.submitScore(0, new int[] { 1234 }, null);
      followMoreGames();
      // Language 1 gives lng=nl and carrier 77 gives car=77; the destroy call always comes after
      // the link.
      assertEquals(Arrays.asList(LINK + "tok=1234&clk=0&car=77&lng=nl", "destroyed"), host);
   }

   @Test
   public void moreGamesLinkHasNoCarrierWhenTheJadSetsNone() throws Exception {
      toMenu(0);
      followMoreGames();
      // With no carrier the car parameter is left out, and language 0 gives lng=en.
      assertEquals(LINK + "tok=0&clk=0&lng=en", host.get(0));
   }

   @Test
   public void hideNotifyPausesAndShowNotifyResumesWhereItWas() throws Exception {
      toMenu(0);
      key('8', () -> SettingsStore.selectedIndex == 1);
      key('8', () -> SettingsStore.selectedIndex == 2);
      h.canvas.hideNotify();
      // Pausing stops the loading bar as well as the song.
      assertTrue(House.loadingBar.stopped);
      Thread.sleep(50);
      Object time = Phone.field(h, "totalTime");
      Thread.sleep(250);
      // totalTime stays the same over 250 ms, so the run loop has stopped counting frames.
      assertEquals(time, Phone.field(h, "totalTime"));
      assertEquals(false, Phone.field(h, "songOn"));
      assertEquals(false, song("playing"));
      assertNull(song("player"));
      h.canvas.showNotify();
      Phone.waitFor(() -> song("player") != null);
      // Resuming gives a new song player and keeps the screen and the highlighted item.
      assertEquals(4, SettingsStore.getScreenId());
      assertEquals(2, SettingsStore.selectedIndex);
      // A working '5' shows that input is handled again after resuming.
      key('5', () -> SettingsStore.getScreenId() == 6);
   }

   /** A MusicPlayer playing the song (resource 3) with the given loops */
   private static MusicPlayer playing(int loops) {
      // Resources must be loaded before play can open resource 3 without a House.
      StringResources.initResources();
      MusicPlayer p = new MusicPlayer();
      p.play(3, loops);
      return p;
   }

   @Test
   public void finiteLoopsCountDownAtEachEndOfMediaAndCloseAtZero() throws Exception {
      MusicPlayer p = playing(2);
      // Playing 2 loops leaves 1 remaining, since the current play is not counted.
      assertEquals(1, Phone.field(p, "loopsRemaining"));
      Player player = (Player) Phone.field(p, "player");
      p.playerUpdate(player, PlayerListener.END_OF_MEDIA, null);
      assertEquals(0, Phone.field(p, "loopsRemaining"));
      // At 1 remaining, end of media counts down to 0 and replays with the same player; at 0 the
      // player is closed and becomes null.
      assertSame(player, Phone.field(p, "player"));
      p.playerUpdate(player, PlayerListener.END_OF_MEDIA, null);
      assertNull(Phone.field(p, "player"));
   }

   @Test
   public void endlessLoopsStayEndlessAtEndOfMedia() throws Exception {
      MusicPlayer p = playing(-1);
      Player player = (Player) Phone.field(p, "player");
      p.playerUpdate(player, PlayerListener.END_OF_MEDIA, null);
      assertEquals(-1, Phone.field(p, "loopsRemaining"));
      assertSame(player, Phone.field(p, "player"));
      p.halt();
   }

   @Test
   public void disablingHaltsTheSongAndPlayThenDoesNothing() throws Exception {
      MusicPlayer p = playing(-1);
      // Disabling halts at once, and the later play starts nothing.
      p.setEnabled(false);
      assertNull(Phone.field(p, "player"));
      p.play(3, -1);
      assertEquals(false, Phone.field(p, "playing"));
      assertNull(Phone.field(p, "player"));
   }
}
