import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupTest {
   @Test
   public void firstStart() throws Exception {
      House h = Phone.start();
      Thread.sleep(500);
      System.out.println("mode " + h.mode + " sel " + SettingsStore.selectedIndex + " w " + GameMIDlet.screenWidth);
      Phone.press('8');
      System.out.println("mode " + h.mode + " sel " + SettingsStore.selectedIndex);
      Phone.press(Phone.LEFT);
      Thread.sleep(300);
      System.out.println("mode " + h.mode + " setting2 " + SettingsStore.getSetting(2) + " " + StringResources.getString(11));
      Phone.press(Phone.LEFT);
      Thread.sleep(300);
      System.out.println("mode " + h.mode + " screen " + SettingsStore.getScreenId());
      Phone.press(new int[] {'8','8','8','8','8','5'});
      Thread.sleep(500);
      System.out.println("after exit rec " + (SettingsStore.openRecord("settings") != null));
      SettingsStore.closeStreams();
      House h2 = Phone.start();
      Thread.sleep(500);
      System.out.println("second mode " + h2.mode + " screen " + SettingsStore.getScreenId() + " rec " + (SettingsStore.openRecord("settings") != null));
   }
}
