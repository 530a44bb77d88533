import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Handles low-level resource and localized string access.
 * 
 */
public final class StringResources {
	
	private static StringResources instance;
	private static int[] resourceIndex;
	private static int[] localizedIndex;

	/**
	 * Byte position of resourceStream in its file, or -2 when the stream cannot be reused.
	 */
	private static int resourceOffset = -2;
	private static DataInputStream resourceStream;
	private static String resourceName;

	
	/**
	 * Index of the string stringStream is positioned at, or -2 when the next read must reopen.
	 */
	private static int nextStringIndex = -2;
	private static DataInputStream stringStream;

	
	private static String[] localeNames;
	private static String[] localeCodes;
	private static int currentLocale = 0;
			   
	/**
	 * Local Constructor creates, prevents others from instantiating.
	 */
	private StringResources()
	{
		//do nothing
	}

	
	/**
	 * Reads in resource offset indices for binary resource files, then loads the locale selected in the settings.
	 */
	public static final void initResources() 
	{
		if (instance == null) {instance = new StringResources();}
		try {
			resourceName = "r0";
			Class sourceClass = instance.getClass();
			InputStream i = sourceClass.getResourceAsStream(resourceName);
			resourceStream = new DataInputStream(i);
			//read in resource index
			resourceIndex = new int[91];
			for (int n=0;n<resourceIndex.length; n++) 
			{
				resourceIndex[n] = resourceStream.readInt();
			}
			resourceOffset = resourceIndex.length*4;
			nextStringIndex = -2;
			localizedIndex = new int[115];
			int index = SettingsStore.getSetting(2);
			loadLocale(index);
			
		}
		catch (Exception e) {} 
	}

	
	/**
	 * Read in a binary resource given its index.
	 *
	 * @param Index of resource to read
	 * @return array of bytes in the requested resource
	 */
	public static final byte[] readResource(int index) 
	{
		if (index == -1) {return null;}
		byte[] returnValue = null;
		try {
			if (index != -1) 
			{
				// Bit 31 marks a standalone file named by the slot, bits 16 to 30 pick the file
				// "r" plus that number, and the low 15 bits are the slot. 0x00020005 is slot 5 of
				// "r2".
				int res = (index&0x7FFFFFFF)>>16; 
				DataInputStream dis;
				// Reuse needs the same packed file and a target at or past the current position,
				// since the stream only skips forward. At 500 with a resource at 620, 120 bytes
				// are skipped.
				if (resourceOffset!=-2 && (resourceIndex[(index&0x7FFF)]>=resourceOffset) && resourceName.equals("r"+res) && (index&0x80000000)==0) {
					//continue reading from the resource file that is already open
					//at this point it's reasonable to assume that resource headers/files are not altered while the game runs
					resourceStream.skipBytes(resourceIndex[(index&0x7FFF)]-resourceOffset);
					dis = resourceStream;
				} 
				else 
				{
					if (resourceStream != null) 
					{
						resourceStream.close();
						resourceStream = null;
					}
					resourceName = "r"+res;
					dis = openResource(index);
				}
				returnValue = new byte[resourceSize(index)];
				dis.readFully(returnValue);
				// A packed file stays open at its new position; a standalone one is closed.
				if ((index&0x80000000)==0) 
				{
					resourceOffset = resourceIndex[(index&0x7FFF)] + returnValue.length;
					resourceStream = dis;
				} 
				else 
				{
					resourceOffset = -2;
					dis.close();
				}
			}
		} 
		catch (Exception e) {}
		// Exceptions are swallowed, so this may be null or a partly filled array.
		return returnValue;
	}

	
	/**
	 * Open a stream to a particular binary resource.
	 * 
	 * @param Index of the requested resource
	 * @return Stream for resource
	 */	
	public static final DataInputStream openResource(int index) 
	{
		DataInputStream dis = null;
		if (index != -1) 
		{
			try 
			{
				Class sourceClass = instance.getClass();
				if ((index&0x80000000)!=0) 
				{
					dis = new DataInputStream(sourceClass.getResourceAsStream(""+(index&0x7FFF)));
				} 
				else 
				{
					dis = new DataInputStream(sourceClass.getResourceAsStream("r"+((index&0x7FFFFFFF)>>16)));
					dis.skipBytes(resourceIndex[(index&0x7FFF)]);
				}
			} 
			catch (Exception e) {}
		}
		// The returned stream belongs to the caller, not resourceStream, so the tracked position
		// no longer holds.
		resourceOffset = -2;
		return dis;
	}

	
	/**
	 * Create an image object from a resource.
	 * @param Index of the requested image
	 * @return image
	 */
	public static final Image loadImage(int index) 
	{
		if (index == -1) {return null;}
		try 
		{
			Image returnValue = null;
			if (index != -1) 
			{
				byte[] data = readResource(index);
				returnValue = Image.createImage(data,0,data.length);
			}
			return returnValue;
		} 
		catch(Exception e) {return null;}
	}

	/**
	 * Get the size in bytes of a binary resource.
	 *
	 * @param index of the requested resource
	 * @return the size of the resource
	 */
	public static final int resourceSize(int index) 
	{
		if (index == -1) {return 0;}
		int returnValue=0;
		if (index != -1) 
		{
			if ((index&0x80000000)==0) 
			{
				int startIndex = (index&0x7FFF)+1;
				// Negative entries belong to standalone resources and hold no offset, so they are
				// passed over to find the next packed one.
				while (resourceIndex[startIndex]<0) {startIndex++;}
				if (startIndex<90 && resourceIndex[startIndex]>resourceIndex[(index&0x7FFF)]) 
				{
					// Offsets 364 and 1000 give 636 bytes.
					returnValue = resourceIndex[startIndex]-resourceIndex[(index&0x7FFF)];
				} 
				else 
				{
					// The entry at 90 plus the file number holds the end offset, used for the last
					// resource in a file.
					returnValue = resourceIndex[90+((index&0x7FFFFFFF)>>16)] - resourceIndex[(index&0x7FFF)];
				}
			} 
			else 
			{
				// Standalone entries store their size negated.
				returnValue = -resourceIndex[(index&0x7FFF)];
			}
		}
		return returnValue;
	}

	/**
	 * Close any open resource streams.
	 */	
	public static final void closeStreams() 
	{
		try 
		{
			if (resourceStream != null) 
			{
				// Cursors are reset together with the close, so the next read reopens.
				resourceOffset = -2;
				resourceStream.close();
				resourceStream = null;
			}
			if (stringStream != null) 
			{
				nextStringIndex = -2;
				stringStream.close();
				stringStream = null;
			}
		} 
		catch (Exception e) {}
	}

	/**
	 * Close the open string stream, before another is opened.
	 */
	private static void closeStringStream() throws IOException
	{
		if (stringStream != null) 
		{
			stringStream.close();
			stringStream = null;
		}
	}


	
	/**
	 * Get a string array containing the various locale names.
	 * 
     * @return full locale names
	 */ 
	public static final String[] getLocales() 
	{
		if (localeNames == null) 
		{
			//must gather locale info from the localized stringfiles
			//that is why it is not loaded initially
			Vector Names = new Vector();
			Vector Codes = new Vector();
			try {
				int count=0;
				InputStream i;
				closeStringStream();
				//while there are more locale indices, keep looping.
				while ((i=(instance.getClass()).getResourceAsStream("l"+count))!= null) 
				{
					stringStream = new DataInputStream(i);
					Codes.addElement(stringStream.readUTF());
					Names.addElement(stringStream.readUTF());
					stringStream.close();
					stringStream = null;
					count++;
				}
			}
			catch (IOException e) {} 
				
			localeNames = new String[Names.size()];
			for (int n=0;n<localeNames.length; n++) 
			{
				localeNames[n] = (String)Names.elementAt(n);
			}
			localeCodes = new String[Codes.size()];
			for (int n=0;n<localeCodes.length; n++) 
			{
				// Only the two-letter language part is kept.
				localeCodes[n] = ((String)Codes.elementAt(n)).substring(0,2);
			}
			// stringStream was replaced, so sequential reading cannot continue.
			nextStringIndex = -2;
		}
		return localeNames;
	}
	
	/**
     * Get the locale index that best suits the current environment.
     * 
     * @return Index of the matching locale
	 */
	public static final int findLocaleIndex() 
	{
		int result=-1;
		try {
			int i = 0;
			InputStream ins;
			//get the current default locale
			String locale = System.getProperty("microedition.locale");
			//if that's not null, try to match it to the locale files
			if (locale != null) 
			{
				closeStringStream();
				while ((ins=(instance.getClass()).getResourceAsStream("l"+i))!= null) 
				{
					stringStream = new DataInputStream(ins);
					String Code = stringStream.readUTF();
					stringStream.close();
					stringStream = null;
					// Only the language part is compared; the result stays -1 when the property is
					// absent or no file matches.
					if (Code.substring(0,2).equals(locale.substring(0,2))) 
					{
						result=i;
						break;
					}
					i++;
				}
			}
			nextStringIndex = -2;
		} 
		catch(Exception e) {}
		return result;
	}

	
	/**
	 * Load a locale stringfile into memory.
	 * 
	 * @param i Index of the string file to load
	 */
	public static final void loadLocale(int i) 
	{
		try 
		{
			InputStream ins;
			// A missing file returns before the current stream is closed, so the current locale
			// stays in effect.
			if ((ins = (instance.getClass()).getResourceAsStream("l"+i))==null) {return;}
			closeStringStream();
			stringStream = new DataInputStream(ins);
			
			// Skips the locale code read by getLocales, taken here as 7 bytes with its length
			// prefix, then the name.
			stringStream.skipBytes(7);

			stringStream.readUTF();
			
			//read in string index into array
			for (int n=0;n<localizedIndex.length; n++) 
			{
				// Offsets count from the file start, as getFormattedString skips them on a freshly
				// opened stream.
				localizedIndex[n] = stringStream.readInt();
			}
			nextStringIndex = -2;		
			currentLocale = i;
		}catch (Exception e) {}
	}	
	
	/**
     * Convenience function for replacing a string with another in the target.
     * 
     * @param target The string to look in
     * @param replace The string to find
     * @param withthis The string to replace with
     * @return A string the replaces target without modifying the original
	 */
	private static String replace(String target, String replace, String withthis)
	{
		// Only the first occurrence is replaced.
		int startIndex = target.indexOf(replace);
		if (startIndex >= 0)
		{
			return target.substring(0,startIndex)+withthis+target.substring(startIndex+replace.length());
		}
		else
		{
			return target; //nothing to replace was found
		}
	}
			
	/**
     * Read in a string without replacing parameters
     * 
     * @param Index Index of the locale to search
     * @return The requested string
	 */
	public static final synchronized String getString(int Index) 
	{
		return getFormattedString(Index, null);
	}
		
	/**
	 * Read in a string, replacing the parameters with the specified strings.
	 * 
	 * @param Index Index of the locale to search
	 * @param params Parameters to replace
	 * @return the finished string with params inserted
	 */
	public static final synchronized String getFormattedString(int Index, String params[]) {
		if (Index == -1) {return null;}
		String returnValue = null;
		try 
		{       
			if (Index != -1) 
			{
				//this if statement speeds up reading two strings after each other
				if (nextStringIndex!=-2 && Index>=nextStringIndex) 
				{
					stringStream.skipBytes(localizedIndex[Index]-localizedIndex[nextStringIndex]);
				} 
				else 
				{
					closeStringStream();
					
					stringStream = new DataInputStream(instance.getClass().getResourceAsStream("l"+currentLocale));
					stringStream.skipBytes(localizedIndex[Index]);
				}
				
				returnValue = stringStream.readUTF();
				// 114 is the last of the 115 entries, so after it the next read reopens.
				if (Index<114) {nextStringIndex=(Index+1);} else {nextStringIndex=-2;}
				
				if (params != null)
				{
					//a single parameter replaces %U
					if (params.length == 1) 
					{
						returnValue = replace(returnValue, "%U", params[0]);
					}
					else
					{
						//we have a regular %nU string, so handle it accordingly
						for (int i = 0; i < params.length; i++)
						{
							returnValue = replace(returnValue, "%" + i + "U", params[i]);
						}
					}
				}
			}
			return returnValue;
		}
		catch (Exception e) 
		{
			return returnValue;
		}
	}


	/**
	 * Retrieve the locale codes available.
	 * 
	 * @return the localeCodes
	 */
	public static final String[] getLocaleCodes() 
	{
		if (localeCodes==null) {getLocales();}
		return localeCodes;
	}
}
