import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Handles the code behind the high scores screen.
 * 
 */

public final class HighScoreScreen implements GameScreen
{
	/**
	 * Rows are levels and places; the fourth place is only room for insertScore to push an entry
	 * down, and it is never saved, loaded or shown.
	 */
	private String names[][] = null;
	private int scores[][][] = null;

					
	private String playerName;
					
	
	/** New score */
	private int newScore[];
	/** Level */
	private int level;
	/** Position of new score */
	private int position;

	private GameMIDlet midlet;
    private ScriptScene navigator;
	
	/** Screen the navigator returns to after a pending action: the main menu */
	private int returnScreen = 4;
	/** Current state */
	private int state;
	/** Next state */
	private int nextState;
	/** Previous state */
	private int prevState;
	private boolean back;
	private Command[] commands;
	/** Pending action */
	private int pendingAction = 0;
	/** Softkey labels */
    private static SoftKeyCanvas softKeys;


	//shows if new highscore is to be shown in the dialogbox
	private static boolean showNewScore = false;
	private static int[][] levels;
	/** Command used */
    private static Command firstCommand;
    /** Command used */
    private static Command secondCommand;


	/**
	 * Initializes the high score screen.
	 * 
	 * @param Midlet Midlet
	 * @param Navigator Game navigator
	 * @param Labels Softkey labels
	 */
	public final void start(GameMIDlet Midlet, ScriptScene Navigator, SoftKeyCanvas Labels) 
    {
		softKeys = Labels;
		this.midlet = Midlet;	
		this.navigator = Navigator;

		/* Create high score table */
		levels = midlet.getTables();
		this.names = new String[levels.length][4];
		// Entry 0 of a level row is its title string id and the rest are column ids, so a row
		// {title, a, b} gives two values per score; at least one value is always kept.
		int arraySize = levels[0].length-1;
		if (arraySize==0) {arraySize=1;}
		newScore = new int[arraySize];
		scores = new int[levels.length][4][arraySize];
		/* Initialize; a high score record, or what can be read of it, replaces this */
		playerName="PLAYER";
		for (int j=0;j<scores.length;j++)
			for (int k=0;k<scores[j].length;k++)
			{
				names[j][k] = "PLAYER";
				for (int l=0;l<scores[j][k].length;l++) {scores[j][k][l]=0;}
			}
		try {
			/* Check for high scores */
			DataInputStream dis;
			// A null stream means no record exists yet, so the defaults set above become the first
			// record.
			if ((dis=SettingsStore.openRecord("HoF"))==null)
			{
				SettingsStore.closeStreams();
				
				/* If there's no high score, save */
				saveScores();
				return;
			}
			else
			{
				// This stream was only a probe; it is closed before loadScores opens its own.
				dis.close();
				SettingsStore.closeStreams();
			}
	
			/* If high score has been recorded, load it */
			loadScores();
		}
		catch(Exception e)
		{
			return;
		}
	}


	/** Saves high scores */
	private void saveScores()
	{
		try 
		{	
			// Record layout is the player name, then for each level places 1 to 3 as a name
			// followed by its values; loadScores reads in the same order. Failures are swallowed.
			DataOutputStream dos = SettingsStore.beginWrite("HoF");
			dos.writeUTF(playerName);
			for (int level = 0; level < levels.length; level++)
			{
				for (int place=0; place<3; place++)
				{
					dos.writeUTF(names[level][place]);
					for (int n = 0; n < scores[level][place].length; n++) {dos.writeInt(scores[level][place][n]);}
				}
			}
			dos.close();
			SettingsStore.closeStreams();
			return;
		}
 		catch(Exception e) 
 		{
 			return; 
 		}
	}


	/**
	 * Submit a score.
	 *
	 * @param n Level id
	 * @param Score Score
	 * @param id Not used
	 * @return position of the submitted score
	 */
	public final int submitScore(int n, int Score[], String id) 
    {
		showNewScore = true;
		// 4 means unplaced; insertScore takes one off for each entry the new score passes.
		position = 4;
		for (int i=0; i<Score.length; i++)
			newScore[i] = Score[i];
		level=n;

 		// Only the first value ranks, and it must strictly beat third place to enter.
 		if (newScore[0]>scores[n][2][0]) 
 		{
 			insertScore(newScore, "PLAYER");
 			state = 4;
 		}
 		else
 		{
 			state = 4;
 		}

		return position;
	}

	/** Refresh UI */
	private void refresh() 
    {
		if (commands != null)
        {
			for (int i = 0; i < commands.length; i++)
				softKeys.clearSoftKey(commands[i]); 
			commands = null;
		}
		// States: 5 level list, 6 name entry, 2 score table, 4 table after a submission; -1 and -2
		// queue a navigation for enter().
		if (state == 5) 
        { 	/* Level select dialog */
			
			//skip dialog and just show the only level's highscores if only one listed
			if (levels.length != 1) 
			{
				int n = levels.length;
				DialogUi.beginList(n, null, StringResources.getString(107), 0, 0, 0, -1, -1, null);
				for(int i = 0; i < n; i++) 
				{
					DialogUi.addItem(i, null, StringResources.getString(levels[i][0]), 0);
				}
				nextState = -2;
				
				firstCommand = new Command(StringResources.getString(4), Command.OK, 1);
				secondCommand = new Command(StringResources.getString(7), Command.BACK, 1);
				commands = new Command[] {firstCommand, secondCommand};
				navigator.open(0, n, commands);
			}
			else
			{
				// With a single level the list is skipped and its table opened at once.
				level = 0;
				state = 2;
				refresh();
			}
		}
		else if (state == 6)
		{
			DialogUi.openDialog(null, StringResources.getString(109), 0, 0, 0, -1, -1, null);
			SettingsStore.setString(0, playerName); 
			firstCommand = new Command(StringResources.getString(5), Command.OK, 1);
			commands = new Command[] {firstCommand};
			navigator.open(3, 0, commands);
		}
		else if (state == 2)
		{
			nextState = -2;
			DialogUi.openDialog(null, StringResources.getString(levels[level][0]), 0, 0, 0, -1, -1, "");
			DialogUi.setText(buildScoreText());

			secondCommand = new Command(StringResources.getString(7), Command.BACK, 1);
			commands = new Command[] {secondCommand};
			navigator.open(1, 1, commands);
		}
		else if (state == 4) //new high score
		{
			nextState = -2;
			DialogUi.openDialog(null, StringResources.getString(levels[level][0]), 0, 0, 0, -1, -1, "");
			DialogUi.setText(buildScoreText());
			
			firstCommand = new Command(StringResources.getString(7), Command.BACK, 1);
			commands = new Command[] {firstCommand};
			navigator.open(1, 1, commands);
		}
		// Back from a table returns to the level list only when there is more than one level to
		// pick.
		if (state==2) 
        {
			if (levels.length != 1) 
			{
				nextState=5;
			} 
			else 
			{
				nextState=-2;
			}
		}
		if (state == -2)
		{
			pendingAction = 2;
		}

		if(state == -1)
		{
			pendingAction = 1;
		}
		

		// onKey, handleCommand and restoreState act on this, because update resets state to 0
		// right after refresh.
		prevState = state;
	}

	/** Applies the result of the previous state */
	private void restoreState() 
    {
		int selected = SettingsStore.selectedIndex;
		switch(prevState)
		{
			case 5: 
				level=selected; 
				state=2; 
				
				break;
			case 6:
				state = 4;
				playerName = SettingsStore.getString(0); 
				insertScore(newScore, playerName);
				break;
		}
	}


	/** Loads the high scores */
	private void loadScores() 
    {
		try 
		{
			DataInputStream dis = SettingsStore.openRecord("HoF");
			playerName = dis.readUTF();
			for (int level = 0; level < levels.length; level++)
			{
				for (int place=0; place<3; place++)
				{
					names[level][place] = dis.readUTF();
					for (int n = 0; n < scores[level][place].length; n++) {scores[level][place][n] = dis.readInt();}
				}
			}
			dis.close();
			SettingsStore.closeStreams();
		} 
		catch(Exception e) {return;}
	}

					

	/**
	 * Construct highscore text.
	 * @return StringBuffer blob of all the texts to be displayed 
	 */
	private String buildScoreText()
	{
		StringBuffer b = new StringBuffer();

		// Only submitScore sets the flag; position 4 means the score missed the top three.
		if (position<=3 && showNewScore) {
			
			// "\\n" is a backslash and an n, not a newline character; the dialog text is built
			// with this sequence.
			b.append(StringResources.getFormattedString(102, new String[] { position + "" }) + "\\n");
		}
		else if (showNewScore) {
			b.append(StringResources.getFormattedString(103, new String[] { 3 + "" }) + "\\n");
		}

		//first show the headline
		if(levels[level].length>2)
		{
			b.append("  ");
			for(int t=1;t<levels[level].length;t++)
			{
				b.append(StringResources.getString(levels[level][t])+"  ");
			}
			b.append("\\n");
		}

		//go through list of highscores and build a table from them
		for(int i=0;i<3;i++)
		{
			b.append((i+1)+".");
			for(int k=0;k<scores[level][i].length;k++)
			{
				b.append("  "+midlet.getText(level, k, scores[level][i][k]));
			}
			if (i<2){b.append("\\n");} //add new line unless on the last iteration of the loop
		}
		
		// The rank message appears only in the first table built after a submission.
		showNewScore = false; //reset the new score flag
		return b.toString();
	}

	private void insertScore(int Score[],String Name) {
		int copy[] = new int[Score.length];
		// The stored row is a copy because newScore is overwritten by the next submission.
		for(int i = 0; i < Score.length; i++) copy[i] = Score[i];

		//shift lower scores down and insert the new one in its place
		check: {
			
			boolean setScore = false;
			// Example: places 50, 30, 20 and a new 40. Slots 2 and 1 are pushed down, 40 lands in
			// slot 1 and position ends at 2. A tie goes below the existing entry.
			for (int i=2;i>=0;i--)
			{

				

				//insert score
				if(Score[0]>scores[level][i][0] && !setScore)
				{
					// Rows move by reference, but the slot left behind is always overwritten with
					// the copy, so no two places share an array afterwards.
					scores[level][i+1] = scores[level][i];
					names[level][i+1] = names[level][i];
					position--;

					if (i==0)
					{
						scores[level][i] = copy;
						names[level][i] = Name;
						setScore=true;

					}
				}
				
				if (Score[0]<=scores[level][i][0] && !setScore)
				{
					scores[level][i+1] = copy;
					names[level][i+1] = Name;
					setScore=true;
					break check;
				}

			}
		}

		saveScores();
	}




	public final void enter() 
	{
		// A queued navigation runs once on entry and is then cleared.
		if (pendingAction != 0) 
		{
			navigator.setTarget(2, returnScreen);
			navigator.navigate(pendingAction);
			pendingAction=0;
		}
	}

	
	/**
	 * Switches to the level selection if setting 10 has been set to 1.
	 */
	public final void exit()
	{
		// Setting 10 requests the level list; it is cleared so the request is acted on once.
		if (SettingsStore.getSetting(10) == 1) 
		{ 
			showNewScore = false;
			state = 5;
			SettingsStore.setSetting(10, 0);		
		}
	}

	/**
	 * Allows the UI to update itself every frame.
	 * @param frameDeltaMs Time of the frame
	 * @param totalTimeMs Time since the screen was entered
	 */		
	public final void update(int frameDeltaMs, int totalTimeMs) 
    {
		// A nonzero state asks for a new dialog; it is built once, then state is cleared.
		if (state != 0) 
        { //when UI is on it's way out
			refresh();
			state = 0;
		}

		// A selection is applied on the frame after the key or command, and that frame skips the
		// navigator.
		if (back)
		{ //apply the result of the previous state
			restoreState();
			back = false;
			return;
		}

		navigator.update(frameDeltaMs, totalTimeMs);
	}

	/**
	 * Draw the current state of the UI.
	 * @param g Graphics context for drawing
	 * @param clear We should clear
	 */
	public final void paint(Graphics g, boolean clear) 
    {
		DialogUi.paint(g);
	}

	/**
	 * Allows the UI to update itself on a key press
	 * @param keyCode Code of the key
	 * @param gameAction Game action of the key
	 */
	public final void onKey(int keyCode, int gameAction) 
    {	
		// In the level list, 5 or fire picks the highlighted level. In name entry every key goes
		// to the navigator so it can be typed. Elsewhere these keys do nothing.
		if ((keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) && prevState != 6)
        {
			if(prevState == 5) back = true;
		} 
        else 
        {
			navigator.onKey(keyCode, gameAction);
		}
	}

	/** Handle commands */
	public final void handleCommand(Command c) 
    {
		switch(c.getCommandType()) 
        {
			case Command.BACK:
			case Command.CANCEL:
				// During name entry, back and cancel go to the navigator instead of changing
				// state.
				if (prevState == 6) 
                { //special deal for getting the playername
					navigator.handleCommand(c);
					return;
				}else{
					state = nextState;
				}
				
				break;
            case Command.OK:
                // Applied by restoreState on the next update.
                back = true;
            	return;
		}
	}

	/** Token for the More-games link: the best kept city score */
	public final int getToken()
	{
		return scores[0][0][0];
	}

	/** Get title */
	public final String getTitle()
    {
		return null;
	}
}
