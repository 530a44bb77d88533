import org.microemu.app.Headless;

/** Starts House in MicroEmulator's headless host and presses its keys, as a player would */
final class Phone {
   /** Soft keys */
   static final int LEFT = -6, RIGHT = -7;

   /**
    * Lets a waiting condition throw, as reflective reads can.
    */
   interface Check {
      boolean holds() throws Exception;
   }

   private Phone() {
   }

   static {
      // The host keeps its record stores in files under the home folder: a new one for each test class
      try {
         // Gives a unique name under target, which must already exist. Delete then mkdir turns
         // that file into a folder.
         java.io.File home = java.io.File.createTempFile("home", "", new java.io.File("target"));
         home.delete();
         home.mkdir();
         System.setProperty("user.home", home.getPath());
      } catch (java.io.IOException e) {
         throw new RuntimeException(e);
      }
   }

   /** Starts a new House (the record stores stay with the host) and waits for its run loop */
   static House start() throws Exception {
      // getInstance still returns the last House, so waiting only for non-null could return the
      // old one.
      GameMIDlet before = GameMIDlet.getInstance();
      // "--rms file" keeps record stores as files under user.home, so a restarted House reads what
      // the previous one saved.
      Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--propertiesjad", "house.jad", "House" });
      waitFor(new Check() {
         public boolean holds() {
            return GameMIDlet.getInstance() != before && GameMIDlet.getInstance() != null;
         }
      });
      return (House) GameMIDlet.getInstance();
   }

   /** Presses and releases keys through the canvas, waiting for the run loop between them */
   static void press(int[] keys) throws Exception {
      for (int i = 0; i < keys.length; i++) {
         GameMIDlet.getInstance().canvas.keyPressed(keys[i]);
         GameMIDlet.getInstance().canvas.keyReleased(keys[i]);
         // Three frames let the run loop handle each key before the next one.
         frames(3);
      }
   }

   /** Waits (up to two seconds) until the run loop has run the given number of frames */
   static void frames(int count) throws Exception {
      for (int i = 0; i < count; i++) {
         // A change in totalTime marks a frame. Each wait is capped at 200 × 10 ms = 2 s and does
         // not fail on timeout.
         Object time = field(GameMIDlet.getInstance(), "totalTime");
         for (int wait = 0; wait < 200 && time.equals(field(GameMIDlet.getInstance(), "totalTime")); wait++) {
            Thread.sleep(10);
         }
      }
   }

   static void press(int key) throws Exception {
      press(new int[] { key });
   }

   /** Reads a private field of an object, or a static one of a class */
   static Object field(Object owner, String name) throws Exception {
      Class type = owner instanceof Class ? (Class) owner : owner.getClass();
      // A name that no class in the chain declares ends in a NullPointerException once the
      // superclass becomes null.
      while (!hasField(type, name)) {
         type = type.getSuperclass();
      }
      java.lang.reflect.Field f = type.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner instanceof Class ? null : owner);
   }

   private static boolean hasField(Class type, String name) {
      try {
         type.getDeclaredField(name);
         return true;
      } catch (NoSuchFieldException e) {
         return false;
      }
   }

   /** Waits up to five seconds for the check to hold */
   static void waitFor(Check check) throws Exception {
      // 500 × 10 ms = 5 s.
      for (int i = 0; i < 500 && !check.holds(); i++) {
         Thread.sleep(10);
      }
      // One last check, so a condition that turns true in the final sleep still passes.
      if (!check.holds()) {
         throw new AssertionError("timed out");
      }
   }
}
