import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CityScreen {

	/** Sky gradient: start red, green, blue, then the
	 *  red, green and blue deltas. */						private static final int skyGradient[] = { 175, 229, 255, -87, -89, 0 } ;
	/** Array with all colors of the top panel. */			private static final int panelColors[] = { -8556946, -1318431, -3351282, -5399421, -11456464, -14475756, -14475756, -11456464, -1318431, -8556946, -15463412 } ;
	/** Array with colors of the pieces (light, dark). */	private static final int tileColors[] = { -12357161, -2024952, -15618292, -2449664, -16044658, -8122095, -16491520, -11520000 } ;
	/** Array with border colors of the cells. */			private static final int borderColors[] = { -12355561, -11506121, -10983088, -10329750 } ;
	/** Array with inner colors of the cells. */			private static final int innerColors[] = { -8864728, -8409274, -8084131, -7693196 } ;
	/** Array with highlight colors of the cells
	 *  (start colors, then end colors). */					private static final int cellColors[] = { -16755552, -6290944, -16738304, -7120384, -12793601, -38586, -13107401, -983296 } ;
	/** Height of the city grid. */							private static final int GRID_HEIGHT = 5 ;
	/** Width of the city grid. */							private static final int GRID_WIDTH = 5 ;
	/** Time in ms before the action is executed. */		private static final int ACTION_DELTA = 500 ;
	/** Time in ms before a piece is placed. */				private static final int PRODUCE_DELTA = 3000 ;
	/** Time it takes to push the cursor to the place. */	private static final int pieceCursorPushDelta = 750 ;
	/** Width of a cell. */									private static final int CELL_WIDTH = 26 ;
	/** Height of a cell. */								private static final int CELL_HEIGHT = 26 ;
	/** Time in ms a changed coin digit blinks. */		private static final int DIGIT_BLINK_DELTA = 300 ;
	/** Scroll time. */										private static final int scrollTimeBetween = 2000 ;
	/** Time that takes the cursor to slide to
	 *  a neighbouring cell. */								private static final int SLIDE_DELTA = 150 ;
	/** Config array: size of an element in grid. */		private static final int GRID_SIZE = 3 ;
	/** Config array: index of piece type in grid. */		private static final int GRID_TYPE = 0 ;
	/** Config array: index of piece cost in grid. */		private static final int GRID_COST = 1 ;
	/** Config array: index of piece direction in grid. */	private static final int GRID_DIRECTION = 2 ;
	/** The grid. */										private static int	grid[] = null ;
	/** Connection levels foreach cell. */					private static int connectionLevels[] ;
	/** Cursor keys pressed. */								private static boolean upPressed, downPressed, leftPressed, rightPressed, okPressed ;
	/** Wall, bar and coin digit images. */					private static Image wallImage, barImage, coinImage ;
	/** Vehicle, piece, explosion, fail and digit images. */private static Image vehicleImage, pieceImages[], explosionImage, failImage, digitImage, scoreImage ;
	/** Warning image. */									private static Image warningImage ;
	/** Special message images. */							private static Image specialImages[] ;
	/** The city screen is finished. */						private static boolean finishedGame ;
	/** Selected menu option. */							private static int currentIndex ;
	/** City mode: 0 menu, 1 placing a piece. */			private static int cityMode ;
	/** Coins of the player. */								private static int coins ;
	/** Level the player has. */							private static int currentLevel ;
	/** Coins needed for each level. */						private static final int levelThresholds[] = { 0, 75, 150, 250, 400, 600, 800, 1000, 1400, 1800, 2200, 3000, 4000, 5000, 6500, 8000, 9500, 11500, 14000, 17000, 19000 } ;
	/** Cursor column and cursor row. */					private static int pieceCursorColumn, pieceCursorRow ;
	/** Type of the piece being placed. */					private static int currentPieceTypeIndex ;
	/** Cost of the piece being placed. */					private static int pieceCost ;
	/** Direction of the piece being placed. */				private static int pieceDirection ;
	/** Sliding in the grid time and offsets. */			private static int slideTimer, slideDX, slideDY ;
	/** Building state. */									private static boolean building ;
	/** Time left until the piece is built. */				private static int buildTimer ;
	/** Font used by the city mode. */						private static ImageFont font ;
	/** Texts for the menu: 0-3 piece descriptions,
	 *  4-7 upgraded piece descriptions,
	 *  8-11 level needed to unlock the piece. */			private static String texts[][] ;
	/** Text when the piece can be placed. */				private static String placeText[] ;
	/** Text when the piece cannot be placed. */			private static String cannotPlaceText[] ;
	/** Text when the cursor is on the vehicle. */			private static String vehicleText[] ;
	/** Text after building a piece. */						private static String resultText[] ;
	/** The levels at which the menu pieces unlock. */		private static final int unlockLevels[] = { 0, 3, 6, 10 } ;
	/** The levels at which the menu pieces upgrade. */		private static final int upgradeLevels[] = { 8, 12, 14, 16 } ;
	/** The highest unlocked menu piece. */					private static int unlockedIndex ;
	/** The highest upgraded menu piece. */					private static int upgradedIndex ;
	/** The levels at which the products change. */			private static final int productLevels[] = { 0, 1, 4, 7, 9, 11, 13, 15, 18, 20 } ;
	/** The current product. */								private static int productIndex ;
	/** Names of the products. */							private static String productNames[] ;
	/** Texts of different level tiers. */					private static String textTier[] ;
	/** Texts of different menu actions. */					private static String actionTexts[] ;
	/** A popup is shown. */								private static boolean popupScrolling ;
	/** Tip shown. */										private static boolean tipShown[] ;
	/** Offset of the animated path lines. */				private static int pathAnimationState ;
	/** Number of coin digits that blink. */				private static int blinkingDigits ;
	/** Timer of the coin blinking. */						private static int blinkTimer ;
	/** Frame of the blinking coin digits. */				private static int blinkFrame ;
	/** The current icon used. */							private static Image currentIcon ;
	/** Blink time of the selected menu option. */			private static int menuBlinkTime ;
	/** The built cell already held a piece. */				private static boolean replacingPiece ;
	/** A cheat is entered. */						 		private static boolean cheatingEnabled = false ;
	/** The cheat code pieces. */					 		private static final char cheatPieces[] = "626428826".toCharArray() ;
	/** Piece of the cheat code used. */			 		private static int cheatPiece ;
	/** Coins still to be added by the animation. */		private static int rewardBonus ;
	/** The coins before adding some. */					private static int coinsBefore ;
	/** Time of the highlight pulse. */						private static int animationTimePassed ;
	/** Every cell holds a piece. */						private static boolean gridFull ;
	/** Highest connection level in the grid. */			private static int maxConnectionLevel ;
	/** The stored data changed. */							private static boolean dataChanged ;
	/** The path index bounds. Starts with columns,
	 * then rows, each contains: lowest
	 * change index, highest change index. */				private static int pathIndexBounds[] ;
	/** Number of lines that can be shown. */				private static int stringLinesShown ;
	/** String text to show. */								private static String shownString[] ;
	/** First shown line of the text. */					private static int firstShownLine ;
	/** Time until the text scrolls. */						private static int textScrollTimer ;
	/** Time until the vehicle has arrived. */				private static int arrivalTimer ;
	/** Time of the cursor movement. */						private static int cursorBobTime ;
	/** Time until the chosen menu action is done. */ 	private static int chooseTimer ;
	/** Used while the screen switches modes. */ 			private static int actionTimer ;

	/**
	 * Initializes the city.
	 */
	public static final void initialize() {
		font = House.getFont() ;
		// This is the number of text lines in the 33-pixel menu area less 2; font height 10 gives
		// 3.
		stringLinesShown = (33 - 2) / font.getHeight() ;
		grid = new int[GRID_WIDTH * GRID_HEIGHT * GRID_SIZE] ;
		connectionLevels = new int[GRID_WIDTH * GRID_HEIGHT] ;
		// The 46 tip flags are:
		tipShown = new boolean[46] ;
		pathIndexBounds = new int[16] ;

		actionTexts = new String[] { StringResources.getString(82), StringResources.getString(83),
				StringResources.getString(84), StringResources.getString(85), StringResources.getString(86),
				StringResources.getString(87), StringResources.getString(88), StringResources.getString(89) } ;
		texts = new String[12][] ;
		int maxWidth = GameMIDlet.screenWidth - 12 ;
		String pieceDescriptions[] = {StringResources.getString(98), StringResources.getString(99),
				StringResources.getString(100), StringResources.getString(101) } ;
		for( int i = 0 ; i < 4 ; i++ ) {
			texts[i] = House.wrapText(pieceDescriptions[i], font, maxWidth) ;
			texts[4 + i] = House.wrapText(StringResources.getFormattedString(61, new String[]{ actionTexts[i], "" + House.pieceValues[i] }), font, maxWidth) ;
			// Locked entries show the coins of their unlock level; entry 1 shows
			// levelThresholds[3] = 250.
			texts[8 + i] = House.wrapText(StringResources.getFormattedString(62, new String[]{ "" + levelThresholds[unlockLevels[i]] }), font, maxWidth) ;
		}
		placeText = House.wrapText(StringResources.getString(64), font, maxWidth ) ;
		cannotPlaceText = House.wrapText(StringResources.getString(65), font, maxWidth ) ;
		vehicleText = House.wrapText(StringResources.getString(63), font, maxWidth ) ;
	}
	
	/**
	 * Sets up the city mode.
	 */
	public static final void start() {
		finishedGame = false ;
		cityMode = 0 ;
		pieceCursorColumn = pieceCursorRow = 2 ;
		coins = 0 ;
		blinkingDigits = 0 ;
		cheatPiece = 0 ;
		// updateLevel never lowers upgradedIndex, so it must start at -1 (nothing upgraded).
		upgradedIndex = -1 ;
		popupScrolling = false ;
		slideTimer = 0 ;
		building = false ;
		blinkTimer = 0 ;
		rewardBonus = 0 ;
		dataChanged = false ;
		chooseTimer = -1 ;
		actionTimer = -1 ;

		// readData adds every stored cost onto coins, so coins must be 0 before it runs. The level
		// and connection data are derived from the loaded grid after that. currentIndex is set
		// after updateLevel because updateLevel can move it.
		readData() ;
		updateLevel() ;
		updateCity() ;

		currentIndex = 0 ;
		
			// A tip!
		if( tipShown[0] == false ) {
			House.showPopup(StringResources.getString(35), null, null ) ;
			tipShown[0] = true ;
			popupScrolling = true ;
		}
	}
	
	/**
	 * Resets the data.
	 */
	public static final void resetData() {
			// Reset data
		for( int i = 0 ; i < grid.length ; i++ ) {
			grid[i] = 0 ;
		}
		for( int i = 0 ; i < tipShown.length ; i++ ) {
			tipShown[i] = false ;
		}
		// Coins are not stored, so the next start rebuilds them as 0 from the cleared grid.
		writeData() ;
	}
	
	/**
	 * Loads the data of the city mode.
	 * @return whether the city mode is loaded. It may load partly.
	 */
	public static final boolean loadResources() {
		House.loadingBar.reset() ;
		wallImage = StringResources.loadImage(21) ;
		barImage = StringResources.loadImage(22) ;
		coinImage = StringResources.loadImage(23) ;
		// Any progress call can end the load with false. Images loaded before that point stay set,
		// and the rest keep their old values.
		if( House.setLoadingProgress(20) == false ) { return false ; }
		
		vehicleImage = StringResources.loadImage(24) ;
		pieceImages = new Image[5] ;
		pieceImages[0] = StringResources.loadImage(25) ;
		if( House.setLoadingProgress(25) == false ) { return false ; }
		pieceImages[1] = StringResources.loadImage(26) ;
		pieceImages[2] = StringResources.loadImage(27) ;
		pieceImages[3] = StringResources.loadImage(28) ;
		if( House.setLoadingProgress(30) == false ) { return false ; }
		pieceImages[4] = StringResources.loadImage(29) ;
		explosionImage = StringResources.loadImage(30) ;
		if( House.setLoadingProgress(40) == false ) { return false ; }
		failImage = StringResources.loadImage(31) ;
		digitImage = StringResources.loadImage(15) ;
		scoreImage = StringResources.loadImage(16) ;
		if( House.setLoadingProgress(50) == false ) { return false ; }
		warningImage = StringResources.loadImage(17) ;

		specialImages = new Image[9] ;
		specialImages[0] = StringResources.loadImage(71) ;
		if( House.setLoadingProgress(60) == false ) { return false ; }
		specialImages[1] = StringResources.loadImage(72) ;
		specialImages[2] = StringResources.loadImage(73) ;
		if( House.setLoadingProgress(70) == false ) { return false ; }
		specialImages[3] = StringResources.loadImage(74) ;
		specialImages[4] = StringResources.loadImage(75) ;
		if( House.setLoadingProgress(80) == false ) { return false ; }
		specialImages[5] = StringResources.loadImage(76) ;
		specialImages[6] = StringResources.loadImage(77) ;
		if( House.setLoadingProgress(90) == false ) { return false ; }
		specialImages[7] = StringResources.loadImage(78) ;
		specialImages[8] = StringResources.loadImage(79) ;
		
		if( House.setLoadingProgress(100) == false ) { return false ; }
		productNames = new String[] { "-", StringResources.getString(70), StringResources.getString(71), StringResources.getString(72), StringResources.getString(73),
				StringResources.getString(74), StringResources.getString(75), StringResources.getString(76), StringResources.getString(77),
				StringResources.getString(78) } ;
		textTier = new String[] { StringResources.getString(46), StringResources.getString(48), StringResources.getString(49) } ;
		return true ;
	}
	
	/**
	 * Places a piece for the player.
	 * @param type the piece type.
	 * @param cost the piece cost.
	 * @param direction the piece direction.
	 */
	public static final void placePiece(int type, int cost, int direction ) {
		finishedGame = false ;
		cityMode = 1 ;
		currentPieceTypeIndex = type ;
		pieceCost = cost ;
		pieceDirection = direction ;
		// Every placement starts on the centre cell (2, 2) with the 700 ms arrival.
		pieceCursorColumn = pieceCursorRow = 2 ;
		arrivalTimer = 700 ;
		cursorBobTime = 0 ;

			// Cheat
		if( cheatingEnabled && cost == 0) {
			randomizePiece() ;
		}
		
			// A tip!
		if( tipShown[3] == false ) {
			House.showPopup(StringResources.getString(38), null, null ) ;
			tipShown[3] = true ;
			popupScrolling = true ;
		}
		if( tipShown[38] == false && currentLevel == 5) {
			House.showPopup(StringResources.getString(45), null, null ) ;
			tipShown[38] = true ;
			popupScrolling = true ;
		}
		
	}

	/**
	 * The piece chosen in the menu.
	 * @return the selected option plus 5 when it is upgraded, else plus 1.
	 */
	public static final int getSelectedPiece() {
		// upgradedIndex is -1 until the first upgrade. Entries up to it return 5 + index, and the
		// rest return 1 + index.
		if( upgradedIndex >= currentIndex ) {
			return 5 + currentIndex ;
		}
		return 1 + currentIndex ;
	}
	
	/**
	 * Handles a key pressed event.
	 */
	public static final void keyPressed( int keyCode, int gameAction ) {
		int key = keyToDirection( keyCode, gameAction ) ;
		
		if( key == 0 ) {
			upPressed = true ;
		} else if( key == 1 ) {
			downPressed = true ;
		} else if( key == 2 ) {
			leftPressed = true ;
		} else if( key == 3 ) {
			rightPressed = true ;
		} else if( key == 5 ) {
			okPressed = true ;
		}
		
			// Cheating
		int number = keyCode - '0' ;
		// cheatPiece advances only for digit keys, because the && stops before the ++. Any other
		// key or a wrong digit restarts the sequence, and that wrong digit is not retried as a new
		// first entry. Once complete, cheating stays on, and updateLevel unlocks and upgrades
		// every menu entry.
		if( number >= 0 && number <= 9 && number == cheatPieces[cheatPiece++] - '0' ) {
			if( cheatPiece == cheatPieces.length ) {
				cheatingEnabled = true ;
				cheatPiece = 0 ;
				updateLevel() ;
			}
		} else {
			cheatPiece = 0 ;
		}
	}
	
	/**
	 * Determines which direction is hit.
	 * @param keyCode the key code.
	 * @param gameAction the game action.
	 * @return 0 up, 1 down, 2 left, 3 right, 5 ok, -1 none.
	 */
	private static int keyToDirection( int keyCode, int gameAction ) {
		int key = -1 ;
		
		// Number keys are tested before game actions, and 4 is never returned.
		if( keyCode == Canvas.KEY_NUM2 ) {
			key = 0 ;
		} else if( keyCode == Canvas.KEY_NUM8 ) {
			key = 1 ;
		} else if( keyCode == Canvas.KEY_NUM4 ) {
			key = 2 ;
		} else if( keyCode == Canvas.KEY_NUM6 ) {
			key = 3 ;
		} else if( keyCode == Canvas.KEY_NUM5 ) {
			key = 5 ;
		} else if( gameAction == Canvas.UP ) {
			key = 0 ;
		} else if( gameAction == Canvas.DOWN ) {
			key = 1 ;
		} else if( gameAction == Canvas.LEFT ) {
			key = 2 ;
		} else if( gameAction == Canvas.RIGHT ) {
			key = 3 ;
		} else if( gameAction == Canvas.FIRE ) {
			key = 5 ;
		}
		return key ;
	}

	/**
	 * Initialize after all keys are possibly released.
	 */
	private static void resetKeys() {
		upPressed = false ;
		downPressed = false ;
		leftPressed = false ;
		rightPressed = false ;
		okPressed = false ;
	}
	
	/**
	 * Determines whether the city screen is finished.
	 * @return the boolean.
	 */
	public static final boolean isFinished() {
		return finishedGame ;
	}
	
	/**
	 * Update the city mode.
	 * @param dt the time that passed
	 * @param ddt the time that passed for the text scrolling.
	 */
	public static final void update( int dt, int ddt ) {
			// Update timers
		if( slideTimer >= 0 ) { slideTimer -= dt ; }
		if( blinkTimer >= 0 ) {
			blinkTimer -= dt ;
			if( blinkingDigits > 0 ) {
				// While digits blink, blinkFrame alternates between 1 and 2 on every update. Every
				// DIGIT_BLINK_DELTA one fewer wheel blinks, the leftmost blinking one stopping
				// first.
				blinkFrame = blinkFrame % 2 + 1 ;
				if( blinkTimer < 0 ) {
					blinkingDigits-- ;
					if( blinkingDigits > 0 ) {
						blinkTimer = DIGIT_BLINK_DELTA ;
					} else {
						// This keeps blinkTimer at 0 or more for about 1.2 s after the wheels
						// stop. During that time paint draws currentIcon and swaps the score
						// digits for it every 200 ms.
						blinkTimer = 1199 ;
					}
				}
			}
		}
		// This advances 1 step per 16 ms and wraps at 71. jumpOffset = 32 * state >> 8 then runs
		// from 0 to 8 (70 * 32 = 2240, >> 8 = 8), one short of the 9-pixel dot spacing, so the
		// dots seem to flow.
		pathAnimationState += dt >> 4 ;
		pathAnimationState %= 71 ;
		if( cityMode == 0 ) { menuBlinkTime += dt ; menuBlinkTime %= 500 ; }
		animationTimePassed += dt ;
		animationTimePassed %= 800 ;
		
			// Handle popups
		if( popupScrolling == false && tipShown[1] == false ) {
			House.showPopup(StringResources.getString(36), null, null ) ;
			tipShown[1] = true ;
			popupScrolling = true ;
		}
		if( popupScrolling == false && tipShown[2] == false ) {
			House.showPopup(StringResources.getString(37), null, null ) ;
			tipShown[2] = true ;
			popupScrolling = true ;
		}
		if( popupScrolling == false && tipShown[5] == false && currentLevel == 1) {
			House.showPopup(StringResources.getFormattedString(40, new String[]{ "" + levelThresholds[currentLevel] }), null, null ) ;
			tipShown[5] = true ;
			popupScrolling = true ;
		}
		// Flags 6 to 23 cover levels 2 to 19; level 20 has its own flag, 43.
		if( popupScrolling == false && tipShown[4 + currentLevel] == false && currentLevel > 1 && currentLevel < 20 ) {
			int messageId ;
			switch( currentLevel ) {
				case 5: messageId = 57 ; break ;
				case 17: messageId = 58 ; break ;
				case 19: messageId = 59 ; break ;
				default: messageId = 42 ; break ;
			}
			House.showPopup(StringResources.getFormattedString(
					messageId, new String[]{ "" + levelThresholds[currentLevel] }), null, null ) ;
			tipShown[4 + currentLevel] = true ;
			popupScrolling = true ;
		}
		if( popupScrolling == false && tipShown[43] == false && currentLevel == 20) {
			House.showPopup(StringResources.getString(51), null, null ) ;
			tipShown[43] = true ;
			popupScrolling = true ;
		}
		if( popupScrolling == false && tipShown[24] == false && productIndex == 1) {
			House.showPopup(StringResources.getString(44), null, specialImages[0] ) ;
			tipShown[24] = true ;
			popupScrolling = true ;
		}
		// Products 2 to 9 use flags 25 to 32 and the picture of the previous product; product 1
		// uses flag 24.
		if( popupScrolling == false && tipShown[23 + productIndex] == false && productIndex > 1) {
			House.showPopup(StringResources.getFormattedString(
					43,
					new String[] { productNames[productIndex - 1], productNames[productIndex] } ), null, specialImages[productIndex - 1] ) ;
			tipShown[23 + productIndex] = true ;
			popupScrolling = true ;
		}
		if( popupScrolling == false && tipShown[33] == false && currentLevel == 2) {
			House.showPopup(StringResources.getString(41), null, null ) ;
			tipShown[33] = true ;
			popupScrolling = true ;
		}
		if( popupScrolling == false && tipShown[33 + unlockedIndex] == false && unlockedIndex > 0 && building == false ) {
			House.showPopup(textTier[unlockedIndex - 1], null, null ) ;
			tipShown[33 + unlockedIndex] = true ;
			popupScrolling = true ;
		}
		if( popupScrolling == false && tipShown[37] == false && tipShown[34] ) {
			House.showPopup(StringResources.getString(47), null, null ) ;
			tipShown[37] = true ;
			popupScrolling = true ;
		}
		if( popupScrolling == false && tipShown[39 + upgradedIndex] == false && upgradedIndex >= 0 && building == false ) {
			House.showPopup(StringResources.getFormattedString(
					50,
					new String[] { actionTexts[4 + upgradedIndex] }), null, null ) ;
			tipShown[39 + upgradedIndex] = true ;
			popupScrolling = true ;
		}
		if( popupScrolling == false && tipShown[44] == false && gridFull ) {
			House.showPopup(StringResources.getFormattedString(
					52,
					new String[] { productNames[productIndex] } ), null, null ) ;
			tipShown[44] = true ;
			popupScrolling = true ;
		}
		if( popupScrolling == false && tipShown[45] == false && tipShown[44] ) {
			House.showPopup(StringResources.getFormattedString(
					53,
					new String[] { "" + levelThresholds[20] }), null, null ) ;
			tipShown[45] = true ;
			popupScrolling = true ;
		}
		
		// After OK in the menu, the screen finishes 500 ms later with the keys cleared.
		if( chooseTimer >= 0 ) {
			chooseTimer -= dt ;
			if( chooseTimer < 0 ) {
				finishedGame = true ;
				resetKeys() ;
			}
		}
		if( cityMode == 1 ) {
			if( arrivalTimer >= 0 ) {
				arrivalTimer -= dt ;
			} else {
				cursorBobTime += dt ;
				cursorBobTime %= 2000 ;
			}
		}
		if( actionTimer >= 0 ) {
			actionTimer -= dt ;
			// actionTimer starts at 1500 after a build. At 750, the middle of the slide, the mode
			// flips to the menu, so the vehicle slides out and the menu slides in.
			if( cityMode == 1 && actionTimer < pieceCursorPushDelta ) {
				cityMode = 0 ;
			}
		}
		// The build clock stops while a popup is open.
		if( building && popupScrolling == false ) {
			buildTimer -= dt ;
			if( pieceCursorColumn >= 0 ) {
				rewardBonus = 0 ;
				if( buildTimer > 0 ) {
					// Counts down from the full coin change to 0 over PRODUCE_DELTA, so coins +
					// rewardBonus glides from coinsBefore to coins. For example, coinsBefore 100,
					// coins 160 and buildTimer 1500 give -30, and 130 is shown. updateLevel uses
					// the same sum, so the level bar and the unlocks move with the animation.
					rewardBonus = (coinsBefore - coins) * buildTimer / PRODUCE_DELTA ;
				}
				updateLevel() ;
			}
			if( buildTimer < 0 ) {
				if( pieceCursorColumn >= 0 ) {
					// The cell was emptied when the build started, so the old piece is gone during
					// the animation. The new type, cost and direction are stored only here, once
					// buildTimer passes 0, and then the grid is saved and the connection levels
					// are rebuilt.
					grid[(pieceCursorRow * GRID_WIDTH + pieceCursorColumn) * GRID_SIZE + GRID_TYPE] = currentPieceTypeIndex ;
					grid[(pieceCursorRow * GRID_WIDTH + pieceCursorColumn) * GRID_SIZE + GRID_COST] = pieceCost ;
					grid[(pieceCursorRow * GRID_WIDTH + pieceCursorColumn) * GRID_SIZE + GRID_DIRECTION] = pieceDirection ;
						
						// Write data
					writeData() ;
						
					dataChanged = true ;
					updateCity() ;
				}
				
				if( tipShown[4] == false ) {
					House.showPopup(StringResources.getString(39), null, null ) ;
					tipShown[4] = true ;
					popupScrolling = true ;
				}
				building = false ;
				// This starts the 1500 ms slide back to the menu.
				actionTimer = 1500 ;
			}
		}

		// Up scrolls back. Down or OK closes the popup only when House.scrollPopup returns true,
		// and the tip flags are saved then.
		if( popupScrolling ) {
			if( upPressed ) {
				House.scrollPopup( -1 ) ;
			} else if( downPressed ) {
				if( House.scrollPopup( 1 ) ) {
					popupScrolling = false ;
					writeData() ;
				}
			} else if( okPressed ) {
				if( House.scrollPopup( 0 ) ) {
					popupScrolling = false ;
					writeData() ;
				}
			}
		} else if( cityMode == 0 ) {
			if( chooseTimer < 0 && actionTimer < 0 ) {
				if( upPressed ) {
					if( currentIndex > 0 ) {
						currentIndex-- ;
					}
				} else if( downPressed ) {
					if( currentIndex < 3 ) {
						currentIndex++ ;
					}
				} else if( okPressed ) {
					// Entry i is offered only when it is unlocked and some cell has connection
					// level i or more, which matches the highlight in paint. Cheating lifts both
					// limits.
					if( (currentIndex <= unlockedIndex && currentIndex <= maxConnectionLevel)
							|| cheatingEnabled ) {
						chooseTimer = ACTION_DELTA ;
					}
				}
			}
		} else {
			if( arrivalTimer < 0 && building == false && actionTimer < 0 ) {
				if( upPressed ) {
					// From the vehicle, up does nothing, and down cannot move because the row is
					// already the bottom one.
					if( pieceCursorColumn >= 0 && pieceCursorRow > 0 ) {
						pieceCursorRow-- ;
						slideDX = 0 ;
						slideDY = CELL_HEIGHT ;
						slideTimer = SLIDE_DELTA ;
					}
				} else if( downPressed ) {
					if( pieceCursorRow < GRID_HEIGHT - 1 ) {
						pieceCursorRow++ ;
						slideDX = 0 ;
						slideDY = -CELL_HEIGHT ;
						slideTimer = SLIDE_DELTA ;
					}
				} else if( leftPressed ) {
					if( pieceCursorColumn > 0 ) {
						pieceCursorColumn-- ;
						slideDX = CELL_WIDTH ;
						slideDY = 0 ;
						slideTimer = SLIDE_DELTA ;
					} else if( pieceCursorColumn == 0 ) {
							// Jump from the grid to the vehicle
						slideDX = 7 + pieceCursorColumn * CELL_WIDTH + CELL_WIDTH ;
						slideDY = 22 + pieceCursorRow * CELL_HEIGHT - 125 ;
						// The slide offsets are the old cell's anchor (gridX + 7 + col × 26, gridY
						// + 22 + row × 26) minus the vehicle anchor (gridX - 26, gridY + 125); row
						// 2 gives 33 and -51. The row is then set to the bottom, so going right
						// lands on row 4, column 0.
						pieceCursorColumn-- ;
						pieceCursorRow = GRID_HEIGHT - 1 ;
						slideTimer = SLIDE_DELTA ;
					}
				} else if( rightPressed ) {
					if( pieceCursorColumn < 0 ) {
							// Jump from the vehicle to the grid
						pieceCursorColumn++ ;
						// This mirrors the left jump; from row 4 it gives slideDX -33 and slideDY
						// -1.
						slideDX = -CELL_WIDTH - (7 + pieceCursorColumn * CELL_WIDTH) ;
						slideDY = 125 - (22 + pieceCursorRow * CELL_HEIGHT) ;
						slideTimer = SLIDE_DELTA ;
					} else if( pieceCursorColumn < GRID_WIDTH - 1 ) {
						pieceCursorColumn++ ;
						slideDX = -CELL_WIDTH ;
						slideDY = 0 ;
						slideTimer = SLIDE_DELTA ;
					}
				} else if( okPressed ) {
					// A piece of type t needs a cell whose connection level is at least t - 1.
					// Type 1 fits anywhere, and type 3 needs neighbours of types 1 and 2. The
					// vehicle always starts the build timer but changes no cell.
					if( pieceCursorColumn < 0 || connectionLevels[pieceCursorRow * GRID_WIDTH + pieceCursorColumn] >= currentPieceTypeIndex - 1
							|| cheatingEnabled ) {
						building = true ;
						buildTimer = PRODUCE_DELTA ;
						
						if( pieceCursorColumn >= 0 ) {
							// Operation score
							coinsBefore = coins ;
							// coins tracks the sum of the costs stored in the grid, which readData
							// rebuilds the same way. Replacing a piece takes off the old cost and
							// adds the new one; old 40 and new 70 give +30. Choosing the vehicle
							// (column -1) leaves coins alone.
							coins -= grid[(pieceCursorRow * GRID_WIDTH + pieceCursorColumn) * GRID_SIZE + GRID_COST] ;
							coins += pieceCost ;
							rewardBonus = coinsBefore - coins ;
							
							currentIcon = scoreImage ;
							
							int maxWidth = GameMIDlet.screenWidth - 12 ;
							String content ;
							if( coins > coinsBefore ) {
								content = StringResources.getFormattedString(66, new String[]{ "" + (coins - coinsBefore) } ) ;
								resultText = House.wrapText(content, font, maxWidth ) ;
							} else if( coins < coinsBefore ) {
								content = StringResources.getFormattedString(68, new String[]{ "" + (coinsBefore - coins) } ) ;
								resultText = House.wrapText(content, font, maxWidth ) ;
								currentIcon = warningImage ;
							} else {
								content = StringResources.getString(67) ;
								resultText = House.wrapText(content, font, maxWidth ) ;
							}

							// Calculate blinking digits and set them on.
							blinkingDigits = 0 ;
							// blinkingDigits counts the low digits that differ. Going from 1995 to
							// 2010 changes the thousands, so 4 digits blink. Five is the most, one
							// per digit wheel.
							if( coins / 10000 != coinsBefore / 10000 ) {
								blinkingDigits = 5 ;
							} else if( coins / 1000 != coinsBefore / 1000 ) {
								blinkingDigits = 4 ;
							} else if( coins / 100 != coinsBefore / 100 ) {
								blinkingDigits = 3 ;
							} else if( coins / 10 != coinsBefore / 10 ) {
								blinkingDigits = 2 ;
							} else if( coins != coinsBefore ) {
								blinkingDigits = 1 ;
							}
							if( blinkingDigits > 0 ) {
								blinkTimer = DIGIT_BLINK_DELTA ;
							}
							
							// Get the piece
							replacingPiece = grid[(pieceCursorRow * GRID_WIDTH + pieceCursorColumn) * GRID_SIZE + GRID_TYPE] != 0 ;
							// Remove the piece
							grid[(pieceCursorRow * GRID_WIDTH + pieceCursorColumn) * GRID_SIZE + GRID_TYPE] = 0 ;
						}
					}
				}
			}
		}

		// The key flags are one-shot, so clearing them here makes one press act once.
		resetKeys() ;

		// Assign text
		String tempText[] = shownString ;
		if( cityMode == 0 ) {
			if( currentIndex <= upgradedIndex ) {
				shownString = texts[4 + currentIndex] ;
			} else if( currentIndex <= unlockedIndex ) {
				shownString = texts[currentIndex] ;
			} else {
				shownString = texts[8 + currentIndex] ;
			}
		} else if( pieceCursorColumn < 0 ) {
			shownString = vehicleText ;
		} else if( building == false && actionTimer < 0 ) {
			if( connectionLevels[pieceCursorRow * GRID_WIDTH + pieceCursorColumn] < currentPieceTypeIndex - 1 ) {
				shownString = cannotPlaceText ;
			} else {
				shownString = placeText ;
			}
		} else {
			shownString = resultText ;
		}
		
			// Handle displaying text
		textScrollTimer -= ddt ;
			// Start displaying from the beginning
		if( shownString.equals( tempText ) == false ) {
			// Arrays compare by identity, so scrolling restarts only when a different array is
			// chosen. resultText is rebuilt on each build, so it always restarts.
			textScrollTimer = scrollTimeBetween ;
			firstShownLine = 0 ;
		}
			// After scrolling a certain time, display the rest.
		if( textScrollTimer < 0 && shownString.length > stringLinesShown ) {
			textScrollTimer = scrollTimeBetween ;
			firstShownLine += stringLinesShown ;
				// Start displaying from the beginning
			if( firstShownLine >= shownString.length ) {
				firstShownLine = 0 ;
			}
		}
	}
	
	/**
	 * Paints the city mode.
	 * @param g the graphics object.
	 * @param clear whether to clear the screen.
	 */
	public static final void paint( Graphics g, boolean clear ) {
			// Sky
		int topY = 30 ;
		int afterBottomY = GameMIDlet.screenHeight - 37 ;
		for( int i = topY ; i <= afterBottomY ; i++ ) {
			// Each row gets start + delta × (i - topY) / range; red runs from 175 at topY to 88 at
			// afterBottomY.
			g.setColor( skyGradient[0] + skyGradient[3] * (i - topY) / (afterBottomY - topY),
					skyGradient[1] + skyGradient[4] * (i - topY) / (afterBottomY - topY),
					skyGradient[2] + skyGradient[5] * (i - topY) / (afterBottomY - topY) ) ;
			g.drawLine( 0, i, GameMIDlet.screenWidth, i ) ;
		}

		// Top panel
		int bottomY = 0 ;
		for( int i = 0 ; i < panelColors.length ; i++ ) {
			g.setColor( panelColors[i] );
			if( i == 2 ) {
				g.fillRect( 3, bottomY, 43, 23 ) ;
			} else if( i == 3 ) {
				g.fillRect( 46, bottomY, GameMIDlet.screenWidth - 6 - 43, 23 ) ;
				bottomY += 23 ;
			} else {
				g.drawLine( 3, bottomY, GameMIDlet.screenWidth - 3, bottomY ) ;
				bottomY++ ;
			}
		}
		
		// Draw progression
		int progress = GameMIDlet.screenWidth - 6 ;
		if( currentLevel < levelThresholds.length - 1 ) {
			int levelCoins = levelThresholds[currentLevel] ;
			int nextLevelCoins = levelThresholds[currentLevel + 1] ;
			// The bar shows the share of the way from this level's threshold to the next. Width
			// 170 at level 1 (75 to 150) with 100 coins gives 25 × 170 / 75 = 56. At the top level
			// the bar is full.
			progress = (coins + rewardBonus - levelCoins) * progress
					/ (nextLevelCoins - levelCoins) ;
		}
		g.setColor( -89856 ) ;
		g.drawLine( 3, 26, 3 + progress, 26 );
		g.setColor( -130816 ) ;
		g.drawLine( 3, 27, 3 + progress, 27 );

		g.setClip( 0, 0, 3, wallImage.getHeight() ) ;
		g.drawImage( wallImage, 0, 0, Graphics.TOP | Graphics.LEFT ) ;
		g.setClip( GameMIDlet.screenWidth - 3, 0, 3, wallImage.getHeight() ) ;
		g.drawImage( wallImage, GameMIDlet.screenWidth - 3 - 3, 0, Graphics.TOP | Graphics.LEFT ) ;

		// Draw level
		int imageXOffset = 0 ;
		int levelColor = -15922164 ;
		if( currentLevel == 0 ) {
			imageXOffset = -32 ;
			levelColor = -4602071 ;
		}
		g.setClip( 5, 7, 11, barImage.getHeight() ) ;
		g.drawImage( barImage, 5 + imageXOffset, 7, Graphics.TOP | Graphics.LEFT ) ;
		g.setClip( 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight ) ;

		g.setColor( -5858534 ) ;
		g.drawLine( 19, 8, 41, 8 ) ;
		g.setColor( levelColor ) ;
		g.fillRect( 19, 9, 23, 9 ) ;
		g.setColor( -1971082 ) ;
		g.drawLine( 19, 18, 41, 18 ) ;
		if( currentLevel > 0 ) {
			drawNumber( g, digitImage, currentLevel + "<20", 41, 10, 5, 4, 1, 0 ) ;
		}

		// Draw money
		g.setClip( 49, 7, 11, barImage.getHeight() ) ;
		g.drawImage( barImage, 38, 7, Graphics.TOP | Graphics.LEFT ) ;
		g.setClip( 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight ) ;

		if( blinkTimer >= 0 ) {
			drawNumber( g, currentIcon, ":", 69, 9, 7, 0, 0, 0 ) ;
		}
		// Draw coin digit wheels
		for( int i = 0 ; i < 6 ; i++ ) {
			int offset ;
			if( i == 5 ) {
				offset = 3 ;
			} else if( 5 - i <= blinkingDigits ) {
				offset = blinkFrame ;
			} else {
				offset = 0 ;
			}
			g.setClip( 70 + i * 11, 4, 11, 20 ) ;
			g.drawImage( coinImage, 70 + (i - offset) * 11, 4, Graphics.TOP | Graphics.LEFT ) ;
		}
		
		// Draw score
		Image completeImage = scoreImage ;
		if( blinkingDigits == 0 && blinkTimer >= 0 && blinkTimer % 400 < 200 ) {
			completeImage = currentIcon ;
		}
		// At least five digits, right-aligned at 123 so they lie over wheels 0 to 4. The rightmost
		// blinkingDigits digits are skipped, so those wheels show their blink frames bare.
		drawNumber( g, completeImage, "" + coins, 123, 9, 7, 11, 5, blinkingDigits ) ;

		// Draw piece info
		int boxBorderColor = -1907998 ;
		int boxFillColor = -15922164 ;
		int barOffset = -22 ;
		int cellType = 0 ;
		// The cell under the cursor is read only when the cursor is on the grid, not on the
		// vehicle.
		if( pieceCursorColumn >= 0 ) {
			cellType = grid[(pieceCursorRow * GRID_WIDTH + pieceCursorColumn) * GRID_SIZE + GRID_TYPE] ;
		}
		if( cityMode == 0 || actionTimer >= 0 ) {
			boxBorderColor = -3686478 ;
			boxFillColor = -5399421 ;
			barOffset -= 21 ;
		}
		int boxX = GameMIDlet.screenWidth - 46 ;
		g.setClip( boxX, 7, 10, barImage.getHeight() ) ;
		g.drawImage( barImage, boxX + barOffset, 7, Graphics.TOP | Graphics.LEFT ) ;
		g.setClip( 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight ) ;
		boxX += 13 ;

		g.setColor( boxBorderColor ) ;
		g.fillRect( boxX, 4, 28, 9 ) ;
		g.setColor( boxFillColor ) ;
		g.fillRect( boxX + 1, 5, 26, 7 ) ;
		if( cellType == 0 ) {
			boxBorderColor = -3686478 ;
			boxFillColor = -5399421 ;
		}
		g.setColor( boxBorderColor ) ;
		g.fillRect( boxX, 14, 28, 9 ) ;
		g.setColor( boxFillColor ) ;
		g.fillRect( boxX + 1, 15, 26, 7 ) ;

		if( cityMode == 1 && actionTimer < 0 ) {
			g.setColor( tileColors[4 + currentPieceTypeIndex - 1] ) ;
			g.fillRect( boxX + 1, 5, 7, 7 ) ;
			g.setColor( tileColors[currentPieceTypeIndex - 1] ) ;
			g.fillRect( boxX + 1, 5, 6, 6 ) ;
			drawNumber( g, digitImage, "" + pieceCost, boxX + 26, 5, 5, 4, 1, 0 ) ;

			if( cellType > 0 ) {
				g.setColor( tileColors[4 + cellType - 1] ) ;
				g.fillRect( boxX + 1, 15, 7, 7 ) ;
				g.setColor( tileColors[cellType - 1] ) ;
				g.fillRect( boxX + 1, 15, 6, 6 ) ;
				
				int lastPieceCost = grid[(pieceCursorRow * GRID_WIDTH + pieceCursorColumn) * GRID_SIZE + GRID_COST] ;
				drawNumber( g, digitImage, "" + lastPieceCost, boxX + 26, 15, 5, 4, 1, 0 ) ;
			}
		}

		// Menu
		int menuY = GameMIDlet.screenHeight - 38 ;
		g.setColor( -15463412 ) ;
		g.drawLine( 3, menuY, GameMIDlet.screenWidth - 3, menuY ) ;
		g.setColor( -8556946 ) ;
		g.drawLine( 3, menuY + 1, GameMIDlet.screenWidth - 3, menuY + 1 ) ;
		g.setColor( -1318431 ) ;
		g.drawLine( 3, menuY + 2, GameMIDlet.screenWidth - 3, menuY + 2 ) ;
		g.setColor( -1 ) ;
		g.fillRect( 3, menuY + 3, GameMIDlet.screenWidth - 6, 33 ) ;
		g.setColor( -1318431 ) ;
		g.drawLine( 3, menuY + 38 - 2, GameMIDlet.screenWidth - 3, menuY + 38 - 2 ) ;
		g.setColor( -8556946 ) ;
		g.drawLine( 3, menuY + 38 - 1, GameMIDlet.screenWidth - 3, menuY + 38 - 1 ) ;
		
		// Draw edges
		g.setClip( 0, menuY, 3, wallImage.getHeight() ) ;
		g.drawImage( wallImage, -6, menuY, Graphics.TOP | Graphics.LEFT ) ;
		g.setClip( GameMIDlet.screenWidth - 3, menuY, 3, wallImage.getHeight() ) ;
		g.drawImage( wallImage, GameMIDlet.screenWidth - 12, menuY, Graphics.TOP | Graphics.LEFT ) ;
		g.setClip( 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight ) ;

		int textY = menuY + 4 ;
		g.setColor( -16777216 ) ;
		for( int i = firstShownLine ; i < firstShownLine + stringLinesShown && i < shownString.length ; i++ ) {
			font.drawText( g, shownString[i], 6, textY, Graphics.TOP | Graphics.LEFT) ;
			textY += font.getHeight() ;
		}
		
		// Slide out when switching modes
		int offsetY = 0 ;
		if( actionTimer >= 0 ) {
			int timeLeft ;
			// offsetY = 750 - |actionTimer - 750|. It rises from 0 to 750 while actionTimer goes
			// from 1500 to 750, then falls back; 1200 gives 300.
			if( (timeLeft = actionTimer - pieceCursorPushDelta ) > 0 ) {
				timeLeft = -timeLeft ;
			}
			offsetY = timeLeft + pieceCursorPushDelta ;
		}
		
		// This centres the 133-pixel grid in the space right of the 28-pixel menu and a 5-pixel
		// gap. Width 176 gives (176 - 166) >> 1 = 5, so gridX is 38; the subtraction binds before
		// >>.
		int gridX = (GameMIDlet.screenWidth - 28 - 5 - 133 >> 1) + 28 + 5 ;
		int gridY = 32 + (GameMIDlet.screenHeight - 32 - 38 - 133 + 1 >> 1) ;

		if( cityMode == 1 ) {
			// Vehicle
			int vehicleOffset = 0 ;
			if( actionTimer >= 0 ) {
				// At offsetY 750 the vehicle stands at x = -2 × its width, out of view on the
				// left.
				vehicleOffset = -(gridX - 31 + (vehicleImage.getWidth() << 1)) * offsetY / pieceCursorPushDelta ;
			}
			g.drawImage( vehicleImage, gridX - 31 + vehicleOffset, gridY + 104, Graphics.TOP | Graphics.LEFT ) ;
		}
		
		g.setColor( -1 ) ;
		g.fillRect( gridX, gridY, 133, 133 ) ;
		g.setColor( -12566464 ) ;
		g.fillRect( gridX + 1, gridY + 1, 131, 131 ) ;
		
		// Draw grid area
		int colorLevelBegin = currentIndex ;
		// cellColors holds 4 start colors and then 4 end colors, and tileColors holds 4 light and
		// then 4 dark ones. currentPieceTypeIndex must therefore be 1 to 4 in placing mode.
		if( cityMode == 1 ) {
			colorLevelBegin = currentPieceTypeIndex - 1 ;
		}
		int red = cellColors[colorLevelBegin] >> 16 & 0xFF ;
		int green = cellColors[colorLevelBegin] >> 8 & 0xFF ;
		int blue = cellColors[colorLevelBegin] & 0xFF ;
		int redEnd = cellColors[colorLevelBegin + 4] >> 16 & 0xFF ;
		int greenEnd = cellColors[colorLevelBegin + 4] >> 8 & 0xFF ;
		int blueEnd = cellColors[colorLevelBegin + 4] & 0xFF ;
		int pulseTime ;
		// pulse = 400 - |t - 400| rises from 0 to 400 and back over the 800 ms cycle. t = 200
		// gives 200, halfway from the start color to the end color.
		if( (pulseTime = animationTimePassed - 400 ) > 0 ) {
			pulseTime = -pulseTime ;
		}
		int pulse = pulseTime + 400 ;
		int highlightColor = (red + (redEnd - red) * pulse / 400) << 16
				| (green + (greenEnd - green) * pulse / 400) << 8
				| (blue + (blueEnd - blue) * pulse / 400) ;

		for( int rows = 0 ; rows < GRID_HEIGHT ; rows++ ) {
			for( int columns = 0 ; columns < GRID_WIDTH ; columns++ ) {
				int outerColor = innerColors[unlockedIndex] ;
				int innerColor = borderColors[unlockedIndex] ;
				// A cell lights up when its level allows the selected piece (level ≥ type - 1). It
				// stays dark while building, sliding, on a locked entry, or before the cursor has
				// arrived.
				if( connectionLevels[rows * GRID_WIDTH + columns] >= colorLevelBegin && building == false
						&& actionTimer < 0 && currentIndex <= unlockedIndex
						&& (arrivalTimer < 0 || cityMode != 1) ) {
					outerColor = highlightColor ;
					innerColor = highlightColor ;
				}
				g.setColor( borderColors[unlockedIndex] ) ;
				g.fillRect( gridX + 4 + columns * CELL_WIDTH, gridY + 4 + rows * CELL_HEIGHT, 21, 21 ) ;
				g.setColor( outerColor ) ;
				g.fillRect( gridX + 4 + 1 + columns * CELL_WIDTH, gridY + 4 + 1 + rows * CELL_HEIGHT, 19, 19 ) ;
				g.setColor( innerColor ) ;
				g.fillRect( gridX + 4 + 2 + columns * CELL_WIDTH, gridY + 4 + 2 + rows * CELL_HEIGHT, 17, 17 ) ;
				g.setColor( innerColors[unlockedIndex] ) ;
				g.fillRect( gridX + 4 + 3 + columns * CELL_WIDTH, gridY + 4 + 3 + rows * CELL_HEIGHT, 15, 15 ) ;
			}
		}
		
		// Draw grid

			// Dotted grey lines
		g.setStrokeStyle( Graphics.DOTTED ) ;
		g.setColor( -7171438 ) ;
		for( int i = 0 ; i < 4 ; i++ ){
			int lineX = gridX + 4 + 21 + 2 + i * CELL_WIDTH ;
			g.drawLine( lineX, gridY + 4 + 1, lineX, gridY + 133 - 4 - 2 ) ;
		}
		for( int i = 0 ; i < 4 ; i++ ){
			int lineY = gridY + 4 + 21 + 2 + i * CELL_HEIGHT ;
			g.drawLine( gridX + 4 + 1, lineY, gridX + 133 - 4 - 2, lineY ) ;
		}
		// Animated lines
		g.setStrokeStyle( Graphics.SOLID ) ;
		g.setColor( -13108 ) ;
		int jumpOffset = 32 * pathAnimationState >> 8 ;
		// Between the columns
		for( int i = 0 ; i < 4 ; i++ ){
			// Bounds hold the first row and one past the last row where both sides of the gap are
			// filled. A value of -1 puts endY above startY (gridY - 28 against gridY - 22), so
			// neither loop draws. The two loops run in opposite directions on either side of the
			// line.
			int startY = gridY + 4 + pathIndexBounds[i * 2 + 0] * CELL_HEIGHT ;
			int endY = gridY + 4 + pathIndexBounds[i * 2 + 1] * CELL_HEIGHT - 5 - 1 ;
			int lineX = gridX + 4 + 21 + 2 + i * CELL_WIDTH ;
			for( int pos = startY + jumpOffset ; pos < endY ; pos += 9 ) {
				g.drawLine( lineX - 1, pos, lineX - 1, pos + 1 );
			}
			for( int pos = endY - jumpOffset ; pos > startY ; pos -= 9 ) {
				g.drawLine( lineX + 1, pos, lineX + 1, pos + 1 );
			}
		}
		// Between the rows
		for( int i = 0 ; i < 4 ; i++ ){
			int startX = gridX + 4 + pathIndexBounds[8 + i * 2 + 0] * CELL_WIDTH ;
			int endX = gridX + 4 + pathIndexBounds[8 + i * 2 + 1] * CELL_WIDTH - 5 - 1 ;
			int lineY = gridY + 4 + 21 + 2 + i * CELL_HEIGHT ;
			for( int pos = startX + jumpOffset ; pos < endX ; pos += 9 ) {
				g.drawLine( pos, lineY + 1, pos + 1, lineY + 1 );
			}
			for( int pos = endX - jumpOffset ; pos > startX ; pos -= 9 ) {
				g.drawLine( pos, lineY - 1, pos + 1, lineY - 1 );
			}
		}
		
		// Pieces
		for( int i = 0 ; i < GRID_WIDTH * GRID_HEIGHT ; i++ ) {
			int pieceType = grid[i * GRID_SIZE + GRID_TYPE] ;
			int direction = grid[i * GRID_SIZE + GRID_DIRECTION] ;
			if( pieceType != 0 ) {
				int cellOffsetX = gridX + 7 + i % GRID_WIDTH * CELL_WIDTH ;
				int cellOffsetY = gridY + 22 + i / GRID_WIDTH * CELL_HEIGHT - pieceImages[pieceType - 1].getHeight() ;
				g.setClip( cellOffsetX, cellOffsetY, pieceImages[pieceType - 1].getWidth() / 4, pieceImages[pieceType - 1].getHeight() ) ;
				// A piece strip holds four frames; the clip shows one width / 4 slice, chosen by
				// the stored direction.
				g.drawImage( pieceImages[pieceType - 1], cellOffsetX - direction * (pieceImages[pieceType - 1].getWidth() / 4), cellOffsetY, Graphics.TOP | Graphics.LEFT ) ;
			}
		}
		g.setClip( 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight ) ;
		
		if( cityMode == 1 && actionTimer < 0 ) {
			int x, y ;
			if( pieceCursorColumn >= 0 ) {
				x = gridX + 7 + pieceCursorColumn * CELL_WIDTH ;
				y = gridY + 22 + pieceCursorRow * CELL_HEIGHT ;
			} else {
				x = gridX - 31 + 5 ;
				y = gridY + 104 + 21 ;
			}
			if( building ) {
				int timeLeft ;
				// In the first 750 ms of a build (buildTimer 3000 down to 2250), the piece drops
				// from the 7-pixel hover offset into the cell.
				if( (timeLeft = buildTimer - 2250 ) > 0 && pieceCursorColumn >= 0 ) {
					x += 7 * timeLeft / 750 ;
					y += -7 * timeLeft / 750 ;
				}

				if( pieceCursorColumn >= 0 ) {
					int frame ;
					if( replacingPiece ) {
						// A replaced piece plays explosion frames 0 to 5 during the drop (timeLeft
						// 749 gives 0, 0 gives 5). A new piece plays frames 2 to 5 while
						// buildTimer runs from 2250 to 1500.
						frame = 5 - 6 * timeLeft / 750 ;
					} else {
						timeLeft = buildTimer - 1500 ;
						frame = 5 - 4 * timeLeft / 750 ;
					}
					if( timeLeft >= 0 && timeLeft < 750 ) {
						g.setClip( x - 8, y - 23, explosionImage.getWidth() / 6, explosionImage.getHeight() ) ;
						g.drawImage( explosionImage, x - 8 - frame * (explosionImage.getWidth() / 6), y - 23, Graphics.TOP | Graphics.LEFT ) ;
					}
				} else if( timeLeft >= 0 && timeLeft < 750 ) {
					// Error
					int frame = 5 - 6 * timeLeft / 750 ;
					// For the vehicle, the fail strip plays frames 0 to 5 in the first 750 ms,
					// using timeLeft from above.
					g.setClip( x - 8, y - 24, failImage.getWidth() / 6, failImage.getHeight() ) ;
					g.drawImage( failImage, x - 8 - frame * (failImage.getWidth() / 6), y - 24, Graphics.TOP | Graphics.LEFT ) ;
				}
			} else {
				x += 7 ;
				y -= 7 ;
				if( arrivalTimer >= 0 ) {
					// The cursor starts 15 pixels right of and above the hover spot and reaches it
					// after 700 ms.
					x += 15 * arrivalTimer / 700 ;
					y += -15 * arrivalTimer / 700 ;
				} else {
					int bobTime ;
					// bob = 1000 - |cursorBobTime - 1000| over a 2000 ms cycle. Dividing by 1001
					// keeps the shift at most 2 pixels.
					if( (bobTime = cursorBobTime - 1000 ) > 0 ) {
						bobTime = -bobTime ;
					}
					int bob = bobTime + 1000 ;
					x += -3 * bob / 1001 ;
					y += 3 * bob / 1001 ;
				}
				// The offset shrinks linearly with slideTimer, so the cursor glides from its old
				// spot over 150 ms.
				if( slideTimer > 0 ) {
					x += slideDX * slideTimer / SLIDE_DELTA ;
					y += slideDY * slideTimer / SLIDE_DELTA ;
				}
				
					// Cursor
				if( arrivalTimer < 0 ) {
					g.setClip( x - 2, y - 27, pieceImages[4].getWidth() / 5, pieceImages[4].getHeight() ) ;
					// pieceImages[4] holds five cursor frames; the grid uses frame 4 and the menu
					// uses frame i.
					g.drawImage( pieceImages[4], x - 2 - (pieceImages[4].getWidth() / 5 << 2), y - 27, Graphics.TOP | Graphics.LEFT ) ;
				}
			}
			if( building == false || pieceCursorColumn >= 0 ) {
				int pieceY = y - pieceImages[currentPieceTypeIndex - 1].getHeight() ;
				g.setClip( x, pieceY, pieceImages[currentPieceTypeIndex - 1].getWidth() / 4, pieceImages[currentPieceTypeIndex - 1].getHeight() ) ;
				g.drawImage( pieceImages[currentPieceTypeIndex - 1], x - pieceDirection * (pieceImages[currentPieceTypeIndex - 1].getWidth() / 4), pieceY, Graphics.TOP | Graphics.LEFT ) ;
			}
			g.setClip( 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight ) ;
		}

		// Menu items
		gridX -= 33 ;
		if( cityMode == 0 ) {
			if( actionTimer >= 0 ) {
				// At offsetY 750 the menu's x is -56, two menu widths left of the screen.
				gridX += -(gridX + 56) * offsetY / pieceCursorPushDelta ; 
			}
			g.setColor( -8556946 ) ;
			g.fillRect( gridX, gridY, 28, 100 ) ;
			g.setColor( -1 ) ;
			g.fillRect( gridX + 1, gridY + 1, 26, 98 ) ;

			for( int i = 0 ; i < 4 ; i++ ) {
				int itemX = gridX + 3 ;
				int itemY = gridY + 3 + i * 24 ;
				g.setColor( -5460820 ) ;
				if( i == currentIndex && menuBlinkTime < 250 ) {
					g.setColor( -89856 ) ;
				}
				g.fillRect( itemX, itemY, 22, 22 ) ;

				if( i <= upgradedIndex ) {
					g.setClip( itemX - 5, itemY + 12, 7, barImage.getHeight() ) ;
					g.drawImage( barImage, itemX - 5 - 22 - 11 - 20, itemY + 12, Graphics.TOP | Graphics.LEFT ) ;
				}
				if( i <= unlockedIndex ) {
					itemX += 3 ;
					itemY += 19 ;
					
					if( i == currentIndex ) {
						// chooseTimer is -1 when idle, so the item sits shifted by 2 pixels. It
						// moves back only in the first 250 ms after OK (chooseTimer 500 to 250).
						if( chooseTimer < 250 ) {
							itemX += 2 ;
							itemY -= 2 ;
						}

							// Cursor
						g.setClip( itemX - 2, itemY - 27, pieceImages[4].getWidth() / 5, pieceImages[4].getHeight() ) ;
						g.drawImage( pieceImages[4], itemX - 2 - i * (pieceImages[4].getWidth() / 5), itemY - 27, Graphics.TOP | Graphics.LEFT ) ;
					}
						// The pieces
					int pieceY = itemY - pieceImages[i].getHeight() ;
					g.setClip( itemX, pieceY, pieceImages[i].getWidth() / 4, pieceImages[i].getHeight() ) ;
					g.drawImage( pieceImages[i], itemX - 3 * (pieceImages[i].getWidth() / 4), pieceY, Graphics.TOP | Graphics.LEFT ) ;
				}
				g.setClip( 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight ) ;
			}
		}

		if( popupScrolling ) {
			House.paintPopup( g ) ;
		}
	}

	/**
	 * Draws a number.
	 * @param g the graphics object.
	 * @param image the digits.
	 * @param number the number.
	 * @param rightX the right X of the number.
	 * @param y the Y.
	 * @param digitWidth the width of a digit.
	 * @param digitSpacing the space between two digits.
	 * @param minimalSize minimal number of digits to draw.
	 * @param skippedDigits number of right digits that are skipped.
	 */
	private static void drawNumber( Graphics g, Image image, String number, int rightX, int y, int digitWidth, int digitSpacing, int minimalSize, int skippedDigits ) {
		char digits[] = number.toCharArray() ;
		// Draw at least the minimal size of digits
		int digitHeight = image.getHeight() ;
		int size = (minimalSize > digits.length) ? minimalSize : digits.length ;

		// i counts places from the right while charIndex walks the string backwards. skippedDigits
		// drops the rightmost places, and places left of the string's start draw 0 as padding up
		// to minimalSize.
		for( int i = skippedDigits, charIndex = digits.length - 1 - skippedDigits ; i < size ; i++, charIndex-- ) {
			int digit = 0 ;
			if( charIndex >= 0 ) {
				// The image is a strip of frames digitWidth wide, picked by the character code
				// minus '0'. So ':' picks frame 10 and '<' frame 12, as the callers use them.
				digit = digits[charIndex] - '0' ;
			}
			// A spacing below the digit width, such as 4 for width 5, makes neighbouring digits
			// overlap; the clip keeps each to one frame.
			g.setClip( rightX - i * digitSpacing - digitWidth, y, digitWidth, digitHeight ) ;
			g.drawImage( image, rightX - i * digitSpacing - digitWidth - digit * digitWidth, y, Graphics.TOP | Graphics.LEFT ) ;
		}
		g.setClip( 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight ) ;
	}

	/**
	 * Updates the level.
	 */
	private static void updateLevel() {
		for( int i = 0 ; i < levelThresholds.length ; i++ ) {
			// currentLevel becomes the highest threshold reached by coins plus the pending bonus;
			// 160 gives level 2. If the sum is below 0 nothing matches and the old level stays.
			if( coins + rewardBonus >= levelThresholds[i] ) {
				currentLevel = i ;
			}
		}
		int previousIndex = unlockedIndex ;
		for( int i = 0 ; i < unlockLevels.length ; i++ ) {
			// unlockLevels[0] is 0, so unlockedIndex is always rewritten with the highest match.
			// upgradedIndex is only ever raised here, which is why start sets it to -1 first.
			if( currentLevel >= unlockLevels[i] || cheatingEnabled ) {
				unlockedIndex = i ;
			}
			if( currentLevel >= upgradeLevels[i] || cheatingEnabled ) {
				upgradedIndex = i ;
			}
		}
		// When a new piece unlocks, the menu selection jumps to it.
		if( previousIndex != unlockedIndex ) {
			currentIndex = unlockedIndex ;
		}
		for( int i = 0 ; i < productLevels.length ; i++ ) {
			if( currentLevel >= productLevels[i] ) {
				productIndex = i ;
			}
		}
	}

	/**
	 * Updates the city.
	 */
	private static void updateCity() {
		int neighbours[] = new int[4] ;
		boolean typesFound[] = new boolean[3] ;
		maxConnectionLevel = 0 ;
		gridFull = true ;

		for( int rows = 0 ; rows < GRID_HEIGHT ; rows++ ) {
			for( int columns = 0 ; columns < GRID_WIDTH ; columns++ ) {
				// Reset
				for( int i = 0 ; i < neighbours.length ; i++ ) {
					neighbours[i] = 0 ;
				}
				for( int i = 0 ; i < typesFound.length ; i++ ) {
					typesFound[i] = false ;
				}
				
				// Look at the neighbouring pieces.
				if( columns - 1 >= 0 ) {
					neighbours[0] = grid[(rows * GRID_WIDTH + columns - 1) * GRID_SIZE + GRID_TYPE] ;
				}
				if( columns + 1 < GRID_WIDTH ) {
					neighbours[1] = grid[(rows * GRID_WIDTH + columns + 1) * GRID_SIZE + GRID_TYPE] ;
				}
				if( rows - 1 >= 0 ) {
					neighbours[2] = grid[((rows - 1) * GRID_WIDTH + columns) * GRID_SIZE + GRID_TYPE] ;
				}
				if( rows + 1 < GRID_HEIGHT ) {
					neighbours[3] = grid[((rows + 1) * GRID_WIDTH + columns) * GRID_SIZE + GRID_TYPE] ;
				}
				
				// Mark the piece types 1 to 3 found
				for( int i = 0 ; i < neighbours.length ; i++ ) {
					// Only neighbour types 1 to 3 count. Empty cells (0), type 4 and the cell's
					// own piece are ignored.
					if( neighbours[i] > 0 && neighbours[i] < 4 ) {
						typesFound[neighbours[i] - 1] = true ;
					}
				}

				int hasLevel = 0 ;
				// Type 1 is the base of every level: type 1 alone gives 1, types 1 and 2 give 2,
				// and all three give 3. Types 2 or 3 with no type-1 neighbour give 0.
				if( typesFound[0] && typesFound[1] && typesFound[2] ) {
					hasLevel = 3 ;
				} else if( typesFound[0] && typesFound[1] ) {
					hasLevel = 2 ;
				} else if( typesFound[0] ) {
					hasLevel = 1 ;
				}
				connectionLevels[rows * GRID_WIDTH + columns] = hasLevel ;

				if( hasLevel > maxConnectionLevel ) {
					maxConnectionLevel = hasLevel ;
				}
				if( grid[(rows * GRID_WIDTH + columns) * GRID_SIZE + GRID_TYPE] == 0 ) {
					gridFull = false ;
				}
			}
		}
		
		// Update the path indices
			// First the columns
		for( int columns = 0 ; columns < GRID_WIDTH - 1 ; columns++ ) {
			// For each gap between columns c and c + 1, rows where both cells hold a piece are
			// looked for. firstChange is the first such row and lastChange one past the last, or
			// both stay -1. Empty rows in between are not checked. Entries 0 to 7 hold column gaps
			// and 8 to 15 hold row gaps, two per gap.
			int firstChange = -1, lastChange = -1 ;
			for( int rows = 0 ; rows < GRID_HEIGHT ; rows++ ) {
				int first = grid[(rows * GRID_WIDTH + columns) * GRID_SIZE + GRID_TYPE] ;
				int last = grid[(rows * GRID_WIDTH + columns + 1) * GRID_SIZE + GRID_TYPE] ;
				if( first > 0 && last > 0 ) {
					if( firstChange < 0 ) { firstChange = rows ; }
					lastChange = rows + 1 ;
				}
			}
			pathIndexBounds[columns * 2  + 0] = firstChange ;
			pathIndexBounds[columns * 2 + 1] = lastChange ;
		}
			// Then the rows
		for( int rows = 0 ; rows < GRID_HEIGHT - 1 ; rows++ ) {
			int firstChange = -1, lastChange = -1 ;
			for( int columns = 0 ; columns < GRID_WIDTH ; columns++ ) {
				int first = grid[(rows * GRID_WIDTH + columns) * GRID_SIZE + GRID_TYPE] ;
				int last = grid[((rows + 1) * GRID_WIDTH + columns) * GRID_SIZE + GRID_TYPE] ;
				if( first > 0 && last > 0 ) {
					if( firstChange < 0 ) { firstChange = columns ; }
					lastChange = columns + 1 ;
				}
			}
			pathIndexBounds[8 + rows * 2 + 0] = firstChange ;
			pathIndexBounds[8 + rows * 2 + 1] = lastChange ;
		}
	}
	
	/**
	 * Determines whether cheating is on.
	 * @return the boolean.
	 */
	public static final boolean isCheatingEnabled() {
		return cheatingEnabled ;
	}

	/**
	 * Sets a random piece.
	 */
	private static void randomizePiece() {
		pieceDirection = House.random( 3 ) ;
		// The cost starts at (type - 1) × 100, so 200 for type 3, plus House.random(type × 100).
		pieceCost = (currentPieceTypeIndex - 1) * 100 + House.random( currentPieceTypeIndex * 100 ) ;
	}
	
	/**
	 * Determines whether the data changed.
	 * @return the boolean.
	 */
	public static final boolean hasDataChanged() {
		// A change is reported once, because reading clears the flag.
		boolean toReturn = dataChanged ;
		dataChanged = false ;
		return toReturn ;
	}

	/**
	 * Gives the coins of the player.
	 * @return the coins.
	 */
	public static final int getCoins() {
		return coins ;
	}
	
	/**
	 * Resets the city data to allow GC to handle.
	 */
	public static final void freeResources() {
			// Garbage collect
		wallImage = null ;
		// Only what loadResources creates is dropped; the font and the wrapped texts from
		// initialize stay.
		barImage = null ;
		coinImage = null ;
		vehicleImage = null ;
		pieceImages = null ;
		explosionImage = null ;
		failImage = null ;
		digitImage = null ;
		scoreImage = null ;
		warningImage = null ;
		specialImages = null ;
		productNames = null ;
		textTier = null ;
		
			// Request gc
		System.gc() ;
	}

	/**
	 * Reads the data.
	 */
	private static void readData() {
		try {
			DataInputStream stream = SettingsStore.openRecord("citymode");
			for( int i = 0 ; i < GRID_HEIGHT * GRID_WIDTH ; i++ ) {
				// Each cell is stored as a type byte, a cost int and a direction byte (25 × 6 =
				// 150 bytes), followed by the 46 tip flags. Coins are not stored; they are rebuilt
				// as the sum of the costs. Type and direction pass through a byte, so they must
				// stay within -128 to 127.
				grid[i * GRID_SIZE + GRID_TYPE] = stream.readByte() ;
				grid[i * GRID_SIZE + GRID_COST] = stream.readInt() ;
				grid[i * GRID_SIZE + GRID_DIRECTION] = stream.readByte() ;
				coins += grid[i * GRID_SIZE + GRID_COST] ;
			}
			for( int i = 0 ; i < tipShown.length ; i++ ) {
				tipShown[i] = stream.readBoolean() ;
			}
			SettingsStore.closeStreams();
		} catch( Exception e ) {
			// Keep the data read so far
		}
	}
	
	/**
	 * Saves the data.
	 */
	private static void writeData() {
		// While cheating is on nothing is saved, so cheated placements and tips stay out of the
		// record.
		if( cheatingEnabled ) { return ; }
		try {
			DataOutputStream stream = SettingsStore.beginWrite("citymode");
			for( int i = 0 ; i < GRID_HEIGHT * GRID_WIDTH ; i++ ) {
				stream.writeByte( grid[i * GRID_SIZE + GRID_TYPE] ) ;
				stream.writeInt( grid[i * GRID_SIZE + GRID_COST] ) ;
				stream.writeByte( grid[i * GRID_SIZE + GRID_DIRECTION] ) ;
			}
			for( int i = 0 ; i < tipShown.length ; i++ ) {
				stream.writeBoolean( tipShown[i] ) ;
			}
			SettingsStore.closeStreams();
		} catch( Exception e ) {
			// Saving is skipped on failure
		}
	}
}
