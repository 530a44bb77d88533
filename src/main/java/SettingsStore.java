import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Contains integers that are used as settings and capable of reading and writing record stores during runtime
 */
public final class SettingsStore {

   /**
    * Actual settings and counter values */
   private static int[] settings = new int[11], counters = new int[12];

   /** Selected item of each menu screen, so that it is highlighted again on return */
   public static int[] screenSelections;
   
   /**
    * List of strings */
   private static String[] stringTable = new String[1];
   
   /**
    * Keys outside 0..10 for settings, 0..11 for counters, and any key but 0 for strings throw
    * ArrayIndexOutOfBoundsException.
    */
   private static int screenId = 0;
   
   public static int selectedIndex = 0;
   
   /**
    * Starts at 5, which selectScreen treats as keeping the current screen, so no screen runs until
    * a mode is set.
    */
   private static int screenMode = 5;
   
   public static boolean running = false;

   /** Takes a setting to store, may be used as counter as well */ 
   public static final void setSetting(int key, int value) {
      settings[key] = value;
   }

   /** Retrieves any setting */
   public static final int getSetting(int key) {
      return settings[key];
   }
   
   /** Takes a counter value to store */
   public static final void setCounter(int key, int value) {
      counters[key] = value;
   }

   /** Retrieves any counter */
   public static final int getCounter(int key) {
      return counters[key];
   }

   /** Stores a string under the given key */
   public static final void setString(int key, String s) {
      stringTable[key] = s;
   }
   
   /** Retrieves any stored string */
   public static final String getString(int key) {
      return stringTable[key];
   }

   /**
    * Sets current screen id
    */
   public static final void setScreenId(int id) {
      screenId = id;
   }

   /**
    * Returns current screen id
    */
   public static final int getScreenId() {
      return screenId;
   }

   /**
    * Sets high-level screen mode
    */
   public static final void setScreenMode(int mode) {
      screenMode = mode;
   }
   
   /** 
    * Retrieves current screen mode (game, menu, etc.) */
   public static final int getScreenMode() {
      return screenMode;
   }

   private static String recordName = null;
   private static ByteArrayOutputStream recordBuffer = null;
   private static DataOutputStream recordWriter = null;
   private static DataInputStream recordReader = null;

   /**
    * Opens an input stream for reading a binary record
    */
   public static final DataInputStream openRecord(String recordName) {
      try {
         // With false, a missing store throws, and the method returns null instead of creating
         // one. Only record id 1 is read.
         RecordStore recordStore = RecordStore.openRecordStore(recordName, false);

         try {
            // The whole record is copied into memory, so the store can be closed at once.
            recordReader = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
         } finally {
            recordStore.closeRecordStore();
         }
      } catch (Exception ex) {
         recordReader = null;
      }
      // The reader is kept in a field so closeStreams can close it; it is null after any failure.
      return recordReader;
   }

   /**
    * Opens an output stream for writing a binary record
    */
   public static final DataOutputStream beginWrite(String recordName) {
      try {

         // Nothing reaches RMS here; closeStreams writes the buffer under this name.
         SettingsStore.recordName = recordName;

         recordBuffer = new ByteArrayOutputStream();
         recordWriter = new DataOutputStream(recordBuffer);
      } catch (Exception ex) {
      }
      return recordWriter;
   }
   
   /**
    * Saves record and closes streams
    */
   public static final void closeStreams() {
      try {
         
         if (recordBuffer != null) {
            // DataOutputStream writes straight into the buffer, so committing before closing the
            // writer loses nothing.
            commitRecord();
         }
         if (recordWriter != null) {
            recordWriter.close();
            recordWriter = null;
         }
         
         if (recordReader != null) {
            recordReader.close();
            recordReader = null;
         }

      } catch (Exception ex) {
      }
   }

   /**
    * Deletes old content of the record store and saves current record
    */
   private static void commitRecord() {
      try {
         byte[] buf = recordBuffer.toByteArray();
         recordBuffer.close();
         recordBuffer = null;
         try {
            // Recreating the store makes the saved data record id 1, which openRecord reads.
            // Deleting a missing store throws, and that is ignored.
            RecordStore.deleteRecordStore(recordName);
         } catch (Exception ex) {

         }
         RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
         try {
            recordStore.addRecord(buf, 0, buf.length);
         } finally {
            recordStore.closeRecordStore();
         }
      } catch (Exception ex) {
      }
   }
}
