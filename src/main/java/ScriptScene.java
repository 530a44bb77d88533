/*
 * Runs menus and dialogs from the binary script resource "m": the constructor reads its header and
 * opens screen 4, and loadScreen seeks to one screen's record and either follows a setting-based
 * branch, records a screen mode for enter to apply, or marks the screen for building. update,
 * called each frame, builds a marked screen and then consumes the scroll, page, select and back
 * requests that onKey and handleCommand only record. Selected items run their action bits through
 * runActions; a text entry mode adds multi-tap input saved into SettingsStore strings.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScriptScene
implements GameScreen
{
	private int clickCount;

	private static int[] values;
	public final int[] getValues() {
		return values;
	}

	/**
	 * One row of eight ints per visible item: [0] setting or counter id, [1] target screen, [2]
	 * action bits, [3] option count, [4] first label, [5] preset byte count, [6] first preset
	 * index, [7] counter value.
	 */
	private static int[][] itemTable;
	/**
	 * Item label with each option appended, stored back to back per item.
	 */
	private static String[] labels;
	/**
	 * Preset setting id and value pairs for menu items, or key listener ids for other screens.
	 */
	private static int[] itemIndexes;
	private static int itemCount;
	private static int primaryScreen;
	private static int secondaryScreen;
	/**
	 * Screen kind from the script: 0 menu, 1 captioned dialog, 2 message panel, 3 text entry;
	 * loadScreen can also leave 4 to 7 here.
	 */
	private static int mode;

	private static DataInputStream dataStream;
	private static boolean needsLoad;
	private static boolean selectPending;
	private static boolean backPending;
	/** Selects next or previous index in menu list. */
	private static int scrollDelta;
	private static int pageDelta;
	private static SoftKeyCanvas host;
	private static Command[] commands;
	/**
	 * Characters cycled by each digit key in multi-tap entry, one string per digit.
	 */
	private static String[] keyChars = new String[10];
	private static boolean needsRefresh;
	private static int pendingMode;
	private StringBuffer input;
	private int lastDigit = -1;
	private int charIndex;
	private int inputTimer;
	private boolean inputClosed = true;
	private int inputSlot;
	private int inputMode;
	private Command inputCommand;


	public ScriptScene(SoftKeyCanvas host) {
		try {
			this.host = host;
			dataStream = new DataInputStream(getClass().getResourceAsStream("m"));
			values = new int[9];

			// Header: a screen count byte, a 2-byte entry per screen used by loadScreen, nine
			// ints, a block skipped by its 16-bit length, then ten strings stored as a length byte
			// and one byte per char.
			int screenCount = readNumber(2);
			readNumber(-screenCount*2);
			for(int i = 0; i < 9; ++i)
				values[i] = readNumber(4);
			int totalBytes = readNumber(3);
			readNumber(-totalBytes);
			for(int i = 0; i < 10; ++i) {
				StringBuffer sb = new StringBuffer();
				int length = readNumber(2);
				for(int j = 0; j < length; ++j)
					sb.append((char) readNumber(2));
				keyChars[i] = sb.toString();
			}
			dataStream.close();
			dataStream = null;
			SettingsStore.screenSelections = new int[screenCount];
			loadScreen(4);
		} catch(Exception e) {
			return;
		}
	}


	/**
	 * Opens a screen from outside the script; in text entry mode (3) itemCount is reused as the
	 * input mode and slot 0 supplies the saved text.
	 */
	public final void open(int screenType, int itemCount, Command[] commands) {
		this.mode = screenType;
		this.itemCount = itemCount;
		SettingsStore.selectedIndex = 0;
		if(mode == 3) {
			inputCommand = new Command(StringResources.getString(113), Command.CANCEL, 1);
			inputMode = itemCount;
			inputSlot = 0;
			String savedText = SettingsStore.getString(0);

			input = new StringBuffer();
			if(savedText != null)
				input.append(savedText);
			DialogUi.setText(input.toString() + "_");
		}
		this.commands = commands;
		if(commands != null)
			bindCommands();
	}


	public final void loadScreen(int screenId) {
		// Screen 9 is never read; it runs the web-launch action instead.
		if(screenId == 9) {
			runActions(2);
			return;
		}

		closeScript();
		dataStream = new DataInputStream(getClass().getResourceAsStream("m"));
		// Skips the count byte and earlier entries: screen 4 skips 1 + 3*2 = 7 bytes, landing on
		// its own 16-bit entry, a distance to its record.
		readNumber(-(screenId * 2 - 1));
		int scriptLength = readNumber(3);
		readNumber(-scriptLength);
		mode = readNumber(2);
		// Mode 7 branches: after one ignored byte it reads a setting id, skips as many bytes as
		// that setting's value and loads the screen id found there, so value 2 picks the third
		// byte.
		if(mode == 7) {
			readNumber(2);
			int settingId = readNumber(2);
			int value = SettingsStore.getSetting(settingId);
			readNumber(-value);
			loadScreen(readNumber(2));
		} else {
			primaryScreen = readNumber(2);
			secondaryScreen = readNumber(2);
			// Modes 4 to 6 only switch the SettingsStore screen mode through enter; any other mode
			// is built by update.
			switch(mode) {
				case 4:
					pendingMode = 1;
					break;
				case 5:
					pendingMode = 2;
					break;
				case 6:
					pendingMode = 3;
					break;
				default:
					pendingMode = 0;
					needsLoad = true;
			}
			if(SettingsStore.getScreenMode() != pendingMode)
				needsRefresh = true;
			SettingsStore.setScreenId(screenId);
		}
		if(commands != null)
			for(int i = 0; i < commands.length; ++i)
				if(commands[i] != null)
					host.clearSoftKey(commands[i]);
		commands = null;	//	to remove previous screen's softkeys
		inputCommand = null;
	}


	private void buildScreen() {
		int size = readNumber(2);
		int titleId = readNumber(3);

		itemTable = new int[1][8];
		// Mode 2 only draws a panel with the title text and returns without commands or a
		// selection restore.
		if(mode == 2) {
			DialogUi.drawPanel(20, 20, GameMIDlet.screenWidth - 40, GameMIDlet.screenHeight - 40, 0xFF, size, new int[] { -1, -1, -1 });
			DialogUi.setText(StringResources.getString(titleId));
			return;
		}

		Image background = StringResources.loadImage(readNumber(4));
		String title = StringResources.getString(titleId);
		if(readNumber(1) != 0)
			title = null;

		commands = new Command[readNumber(2)];

		for(int i = 0; i < commands.length; ++i) {
			int id = readNumber(3);
			int type = readNumber(2);
			commands[i] = new Command(StringResources.getString(id), type, 1);
		}

		if(mode == 0) {
			itemCount = 0;
			if(SettingsStore.getScreenId() == 23) {	//	Language select.
				String[] locales = StringResources.getLocales();
				DialogUi.beginList(locales.length, background, StringResources.getString(titleId), size, 0, 0, -1, -1, null);
				for (int i = 0; i < locales.length; i++) {
					DialogUi.addItem(i, null, locales[i], 0);
					++itemCount;
				}
				SettingsStore.selectedIndex = SettingsStore.screenSelections[SettingsStore.getScreenId() - 1] = SettingsStore.getSetting(2);
				DialogUi.moveCursor(0);
			} else {
				int n = readNumber(2);
				DialogUi.beginList(n, background, title, size, 0, 0, -1, -1, null);

				// Row i holds the i-th visible item, so hidden items leave no gap and itemCount
				// ends as the visible count.
				itemTable = new int[n][8];
				labels = new String[readNumber(2)];
				itemIndexes = new int[readNumber(2)];
				int labelCounter = 0;
				int indexCounter = 0;
				for(int i = 0; i < n; ++i) {
					int counterId = readNumber(2);
					int counterValue = readNumber(2);
					// A nonzero script value means the item shows its live counter; a counter
					// value of 1 hides it.
					if(counterValue != 0)
						counterValue = SettingsStore.getCounter(counterId);

					itemTable[itemCount][7] = counterValue;
					if(counterValue != 1) {
						itemTable[itemCount][0] = counterId;
						String text = StringResources.getString(readNumber(3));
						Image icon = StringResources.loadImage(readNumber(4));

						itemTable[itemCount][1] = readNumber(2);
						itemTable[itemCount][2] = readNumber(2);

						//	Options.
						int options = readNumber(2);
						itemTable[itemCount][3] = options;
						itemTable[itemCount][4] = labelCounter;
						// With options, the item's setting id replaces the counter id and the
						// label shown matches the setting's current value: labelCounter 3 and
						// setting 1 pick labels[4].
						if(options > 0) {
							itemTable[itemCount][0] = readNumber(2);
							int selected = labelCounter + SettingsStore.getSetting(itemTable[itemCount][0]);
							for(int o = 0; o < options; ++o)
								labels[labelCounter++] = text + " [" + StringResources.getString(readNumber(3)) + "]";//%s [%s]
							text = labels[selected];
						}

						// setCount counts bytes, read later as id and value pairs.
						int setCount = readNumber(2);
						itemTable[itemCount][5] = setCount;
						itemTable[itemCount][6] = indexCounter;
						if(setCount > 0)
							for(int p = 0; p < setCount; p++) {
								itemIndexes[indexCounter++] = readNumber(2);
							}

						DialogUi.addItem(itemCount, icon, text, counterValue);
						++itemCount;
					} else {
						//	Skip the hidden item's text, icon, targets, options and presets.
						readNumber(-8);
						int options = readNumber(2);
						// Skips one setting id byte plus two bytes per option label when there are
						// options: 3 options skip 1 + 6 = 7 bytes, none skip 0.
						int optionBytes = Math.min(options, 1) + 2 * options;
						readNumber(-optionBytes);
						int presetBytes = readNumber(2);
						readNumber(-presetBytes);
					}
				}
			}
		} else {
			String caption = null;
			if(mode == 3) {
				inputCommand = new Command(StringResources.getString(113), Command.CANCEL, 1);
				inputSlot = readNumber(2);
				inputMode = readNumber(2);
				String savedText = SettingsStore.getString(inputSlot);

				input = new StringBuffer();
				if(savedText != null)
					input.append(savedText);
				caption = input.toString();
				inputClosed = false;
			} else if(mode == 1)
				caption = StringResources.getString(readNumber(3));

			// Non-menu screens keep one row: row 0 targets primaryScreen and runs the script's
			// action bits on select.
			itemTable[0][7] = 0;
			itemTable[0][1] = primaryScreen;
			itemTable[0][2] = readNumber(2);
			int keyListeners = readNumber(2);
			itemTable[0][5] = keyListeners;
			itemIndexes = new int[keyListeners * 2];
			for(int i = 0; i < keyListeners; ++i) {
				itemIndexes[i] = readNumber(2);
			}

			DialogUi.openDialog(background, title, size, 0, 0, -1, -1, null);
			DialogUi.setText(caption);
		}

		closeScript();
		SettingsStore.selectedIndex = SettingsStore.screenSelections[SettingsStore.getScreenId() - 1];
		bindCommands();
		DialogUi.moveCursor(0);
	}


	/**
	 * In text entry with text present, BACK soft keys are left off and the delete command takes
	 * their place; onKey and editInput call this again when the text reaches one or zero
	 * characters, so the swap follows the length.
	 */
	private void bindCommands() {
		if(inputCommand != null)
			host.clearSoftKey(inputCommand);
		for(int i = 0; i < commands.length; ++i) {
			host.clearSoftKey(commands[i]);
			if(mode == 3 && input.length() != 0 && commands[i].getCommandType() == Command.BACK)	//	do nothing
				continue;
			host.setSoftKey(commands[i], null);
		}
		if(mode == 3 && input.length() != 0)
			host.setSoftKey(inputCommand, null);
	}


	/**
	 * Walks bits 7 down to 0, running each set one and subtracting it: 1 chooseIndex, 2 openWeb, 4
	 * changeSetting, 32 setPresets, so 5 runs changeSetting then chooseIndex; other bits are only
	 * cleared.
	 */
	private void runActions(int actionBits) {
		for(int b = 7; b >= 0; --b) {
			int value = 1;
			for(int i = 0; i < b; ++i)
				value <<= 1;
			if(actionBits >= value) {
				switch(b) {
					case 0:	//	chooseIndex
						int targetIndex = itemTable[SettingsStore.selectedIndex][1];

						if(SettingsStore.getScreenId() == 4 && targetIndex == 8)
							clickCount = 0;

						// The target screen opens at its first item.
						SettingsStore.screenSelections[targetIndex - 1] = 0;
						loadScreen(targetIndex);
						break;
					case 1:	//	openWeb
						GameMIDlet midlet;
						if(SettingsStore.getScreenId() == 8) {
							String uri = (midlet = GameMIDlet.getInstance()).getAppProperty("DChoc-MoreGames-URL");
							if(uri != null) {
								// Unless the URL ends in '?', parameters are joined with '&'.
								if(uri.charAt(uri.length() - 1) != '?')
									uri += "&";
								if(midlet.highScoreScreen != null)
									uri += "tok=" + midlet.highScoreScreen.getToken();
								uri += "&clk=" + clickCount;
								String id = midlet.getAppProperty("DChoc-Carrier-ID");
								if(id != null)
									uri += "&car=" + id;
								uri += "&lng=" + StringResources.getLocaleCodes()[SettingsStore.getSetting(2)];

								//	Stops the game.
								midlet.canvas.setActive(false);

								try {
									midlet.platformRequest(uri);
								} catch(Exception e) {}
							}
						}
						// Whether or not a page was launched, enter next switches to screen mode
						// 4.
						pendingMode = 4;
						needsRefresh = true;
						break;
					case 2:	//	changeSetting
						//	For current setting, apply value.
						int option = (SettingsStore.getSetting(itemTable[SettingsStore.selectedIndex][0]) + pageDelta) % itemTable[SettingsStore.selectedIndex][3];
						// Java's % keeps the sign, so stepping left from option 0 gives -1, which
						// wraps to the last option; right from the last gives 0.
						if(option < 0)
							option = itemTable[SettingsStore.selectedIndex][3] - 1;
						SettingsStore.setSetting(itemTable[SettingsStore.selectedIndex][0], option);
						DialogUi.addItem(SettingsStore.selectedIndex, null, labels[itemTable[SettingsStore.selectedIndex][4] + option], 0);
						DialogUi.moveCursor(0);
						break;
					case 5:	//	setPresets
						int setCount = itemTable[SettingsStore.selectedIndex][5];
						int indexCounter = itemTable[SettingsStore.selectedIndex][6];
						// itemIndexes[start + p] is a setting id and the next entry its value.
						for(int p = 0; p < setCount; p += 2)
							SettingsStore.setSetting(itemIndexes[indexCounter + p], itemIndexes[indexCounter + p + 1]);
						break;
				}
				actionBits -= value;
			}
		}
	}


	/**
	 * Target 1 loads primaryScreen and 2 secondaryScreen after resetting the screen mode to 0;
	 * other values only reset it.
	 */
	public final void navigate(int target) {
		SettingsStore.setScreenMode(0);
		switch(target) {
			case 1: loadScreen(primaryScreen); return;
			case 2: loadScreen(secondaryScreen);
		}
	}

	public final void setTarget(int targetId, int screenId) {
		switch(targetId) {
			case 1: primaryScreen = screenId; return;
		}
		secondaryScreen = screenId;
	}


	/**
	 * Applies a screen mode chosen by loadScreen or runActions, closing the dialog first.
	 */
	public final void enter() {
		if(needsRefresh) {
			DialogUi.closeDialog();
			SettingsStore.setScreenMode(pendingMode);
			needsRefresh = false;
		}
	}

	public final void exit() {
	}


	public final void update(int frameTime, int totalTime) {
		inputTimer -= frameTime;
		inputTimer = Math.max(0, inputTimer);
		// When the countdown runs out the pending multi-tap character is committed: lastDigit is
		// cleared so the next digit appends, and input mode 0 shows a trailing '_' cursor.
		if(inputTimer == 0 && !inputClosed && mode == 3 && input.length() < 20) {
			lastDigit = -1;
			if(inputMode == 0)
				DialogUi.setText(input.toString() + "_");
			else
				DialogUi.setText(input.toString());
			DialogUi.moveCursor(0);
			inputClosed = true;
		}

		// A newly loaded screen is built first, and requests recorded before it was built are
		// dropped.
		if(needsLoad) {
			buildScreen();
			needsLoad = false;
			scrollDelta = pageDelta = 0;
			selectPending = false;
		}

		if(scrollDelta != 0) {
			if(mode == 0) {	//	Menu
				if(SettingsStore.selectedIndex + scrollDelta >= 0 && SettingsStore.selectedIndex + scrollDelta < itemCount) {
					SettingsStore.selectedIndex += scrollDelta;
					DialogUi.moveCursor(scrollDelta);
					//	Remember scroll.
					SettingsStore.screenSelections[SettingsStore.getScreenId() - 1] = SettingsStore.selectedIndex;
				}
			} else if(mode == 2 && scrollDelta == 1 && DialogUi.canDismiss()) {
				// Scrolling down in a message panel that can be dismissed leaves for
				// secondaryScreen.
				DialogUi.closeDialog();
				loadScreen(secondaryScreen);
			} else
				DialogUi.moveCursor(scrollDelta);
			scrollDelta = 0;
		}

		if(pageDelta != 0) {
			// Left or right changes an option only on a visible menu item whose action bits are
			// exactly 4.
			if(mode == 0 && SettingsStore.selectedIndex < itemTable.length
			 && itemTable[SettingsStore.selectedIndex][2] == 4
			 && itemTable[SettingsStore.selectedIndex][7] == 0)	{
				runActions(4);
			}
			pageDelta = 0;
		}

		if(selectPending) {
			selectPending = false;
			if(mode == 2) {	//	Dialog
				DialogUi.closeDialog();
				loadScreen(secondaryScreen);
			} else if(SettingsStore.getScreenId() == 23) {	//	Language.
				SettingsStore.setSetting(2, SettingsStore.selectedIndex);
				DialogUi.closeDialog();
				//	Go back.
				loadScreen(primaryScreen);
			} else if(itemTable[SettingsStore.selectedIndex][7] == 0) {
				// Only items with counter value 0 react; action bits exactly 4 step the option
				// forward by one, since changeSetting adds pageDelta.
				if(itemTable[SettingsStore.selectedIndex][2] == 4)
				{
					pageDelta = 1;
					runActions(itemTable[SettingsStore.selectedIndex][2]);
					pageDelta = 0;
				} else
					runActions(itemTable[SettingsStore.selectedIndex][2]);
			}
		}

		if(backPending) {
			loadScreen(secondaryScreen);
			backPending = false;
		}
	}


	public final void paint(Graphics g, boolean clear) {
		DialogUi.paint(g);
	}

	public final void onKey(int keyCode, int gameAction) {
		if(mode == 3) {
			if(keyCode >= '0' && keyCode <= '9') {
				int n = keyCode - '0';
				if(inputMode == 1)
					editInput((char)('0' + n));
				else {
					// Repeating a digit before the countdown ends replaces the last character with
					// the next one for that key; with three characters the fourth press wraps to
					// the first.
					if(n == lastDigit) {
						charIndex = (charIndex + 1) % keyChars[n].length();
						input.setCharAt(input.length() - 1, keyChars[n].charAt(charIndex));
						SettingsStore.setString(inputSlot, input.toString());
					} else {
						charIndex = 0;
						editInput(keyChars[n].charAt(charIndex));
					}
				}
				// The first character swaps the BACK soft key for delete.
				if(input.length() == 1)
					bindCommands();
				lastDigit = n;
				inputTimer = 1200;
				DialogUi.setText(input.toString());
				DialogUi.moveCursor(0);
			} else if(keyCode == '#' || keyCode == '8' || gameAction == Canvas.DOWN)
			{
				// '#' or DOWN commits the pending character at once, so the same digit can then
				// add a new one.
				inputTimer = 0;
				lastDigit = -1;
			}
			inputClosed = false;
			if(keyCode == -8 && mode == 3 && input.length() != 0)
			{
				editInput((char) 0);
			}
		} else {
			// Digits 2, 8, 5, 4, 6 act as up, down, select, left, right; other digits, '#' and '*'
			// are ignored, and the rest fall back to game actions.
			if(keyCode == '2') {
				scrollDelta = -1;
			} else if(keyCode == '8') {
				scrollDelta = 1;
			} else if(keyCode == '5') {
				selectPending = true;
			} else if(keyCode == '4') {
				pageDelta = -1;
			} else if(keyCode == '6') {
				pageDelta = 1;
			} else if((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR)
				return;
			else {
				if(gameAction == Canvas.UP) {
					scrollDelta = -1;
				} else if(gameAction == Canvas.DOWN) {
					scrollDelta = 1;
				} else if(gameAction == Canvas.FIRE) {
					selectPending = true;
				} else if(gameAction == Canvas.LEFT) {
					pageDelta = -1;
				} else if(gameAction == Canvas.RIGHT) {
					pageDelta = 1;
				}
			}
		}
	}


	public final void handleCommand(Command c) {
		switch(c.getCommandType()) {
			case Command.BACK:
				// BACK is honoured only in menu, captioned dialog and text entry modes.
				if(!(mode == 0 || mode == 1 || mode == 3))
					break;
				backPending = true;
				break;
			case Command.CANCEL:
				if(mode == 3 && input.length() != 0)
					editInput((char) 0);
				break;
			case Command.OK:
				selectPending = true;
				break;
			case Command.EXIT:
				runActions(2);
				break;
		}
	}


	/**
	 * Char 0 deletes the last character; otherwise it appends up to 20 characters and then
	 * overwrites the last one. Each change is saved to the input slot at once.
	 */
	private void editInput(char newInput)
	{
		if(newInput == 0)
		{
			input.deleteCharAt(input.length() - 1);
			inputClosed = false;

			if(input.length() == 0)	//	no chars
				bindCommands();
		} else if(input.length() < 20)
			input.append(newInput);
		else
			input.setCharAt(input.length() - 1, newInput);
		SettingsStore.setString(inputSlot, input.toString());
	}


	/** Closes the script stream, if one is open. */
	private static void closeScript()
	{
		if(dataStream != null)
			try {
				dataStream.close();
			} catch(Exception e) {}
		dataStream = null;
	}


	/** Reads a number from the script data: type 1 a byte, 2 an unsigned byte, 3 a short, 4 an int; a negative type skips that many bytes. */
	private static int readNumber(int type)
	{
		int result = 0;
		try {
			switch (type) {
				case 1:
					result = dataStream.readByte();
					break;
				case 2:
					result = dataStream.readUnsignedByte();
					break;
				case 3:
					result = dataStream.readShort();
					break;
				case 4:
					result = dataStream.readInt();
					break;
				default:
					dataStream.skipBytes(-type);
			}
		} catch(Exception e) {}
		return result;
	}
}
