/*
 * Runs a tile-based glide game on a MIDP full-screen canvas. One background thread in run() waits
 * for the canvas to be shown and loads images and sounds one per pass. It then derives tile
 * geometry from the sprite sheets, shows a splash, and ticks play every 200 ms under the canvas
 * lock, while paint() draws from the same fields. loadLevel parses a map string into grid and into
 * player, enemy and pickup positions; updatePlayer, updateEnemies and checkCollisions then move,
 * score and judge each tick. The key callbacks only set gameAction and keyState, which the loop
 * consumes and then ages through updateKeyState. Score, lives, level and the menu selector live in
 * ScoreForm's static fields, shared with the menu and score screens.
 */
package com.nokia.mid.appl.airg;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One thread drives both the screen and the play loop. state tracks the screen (INIT, LOAD,
 * SPLASH, RESUME, PAUSE), and phase tracks the step within play (TITLE, READY, ANIMATION, REWARD,
 * END, DYING, TRANSITION).
 */
public class GameCanvas extends FullCanvas implements Runnable
{		
	// General game constants
	protected final int width = getWidth();
	/**
	 * Like width, this is read once during construction, and every layout and clip calculation
	 * uses these fixed values.
	 */
	protected final int height = getHeight();
	/**
	 * Only drawBanner sets this font, for the title on the loading screen.
	 */
	protected final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);	
	/**
	 * Each map is 52 chars. The first 49 are a 7x7 grid read row by row, and chars 42 to 48 form
	 * the bottom row of landing tiles. The last three are digits giving the tick at which the
	 * rising goal appears; "000" means never. Maps 1 to 16 and 17 to 35 form two sets, and the
	 * second set is numbered from 1 on screen.
	 */
	protected static final String[] levelMaps = 
	{
		".......}*...*.=-.<...........#...*........TVAAVVH000",
		".......=-.*.....<*.=-.}.*...#..*..#.......TTAAVVH000",
		"........<...=-..}.......**..#............*VATT&TH040",
		".......*#*......*#*......*#*}.....<.......AATTHVV000",
		".......>..*..{..***...**#**...***.....*..<HTAAAVV000",
		".........#....}.*......#..*...*..*....>...VAAV&VH056",
		".......}*..*.*.*..*.*.#..*.#....*......#..HVTTAAA000",
		".........>..#..*......#..*...*..*..>...#.{HVTTAAA000",
		".......}.***.#..........#<....***.....>...&AAHVVA056",
		".......>...#=-...*......*...#..*......*..{THVAVVA000",
		".......}......#*****#.......=->...........AVTHAVV000",
		".......}*..*.*.*>.*.*.#..*.#....*......#..HVT&AAA042",
		".......}............#...<....**#**.......<AVVHAAV000",
		".......#<.}..#*.....*..........#......*...AVVHVVA000",
		".......}..*.....*#*...*#*#*..#*.*#..*{..*<HAA&AAV025",
		".............{>#...=-.*****....>.#........TTVHAAV000",
		".......>#...*{...............*...#<.......AAVHAAV000",
		".......}......*.*.*.#.*.*.*..............<AVVAA&H035",
		"..........#{...*.<.*........>.>#..........AAVHAVV000",
		"........*.*.*{#.<...#.....>.....>.........VAVHAVA000",
		".......*#*#*#**********************}*#*#*#AVA&AVH034",
		".......}..>>..#*****#..>..=-.........***..AVTHAVT000",
		"........***.}..>......*#*........<.....>..HAVVVAV000",
		"........}.......>.....#*#*#...>.........<.TTVAVAH000",
		"......}.*.*.*.#.>.=-#=-...>.....>=-.....<.AVAHTTT000",
		"=-.........#=-.<..>..>....>..#.....=-.<.{.HVTTAAA000",
		".......>>#..#...=-<=-#*...*..{...*.=-..#*.VVAAHTT000",
		"........}.=-**.....**.....#*..>.>.=..<.<=-HTTTTVA000",
		"........=-#..{.>........<*.....<*...>...<.TTAHVAV000",
		"...*...>>.#.<<...*......*......*.{....>...HVTAVAA000",
		"........#...*.}**..*..*.*.*..*..**..*..<*.TVAAVVH000",
		".........#**...*>..*{.*..<*..*...*...***..HTAAAVV000",	
		".......}*...*<.*..*...*#*....*..*...*...*<TTAAVVH000",
		".........***.....*......#......*.<..}***.<VATT&TH040",
		"..........#.....*.*...*...*..*****<}*...*.AATTHVV000"	
	};
	protected Command backCommand;
	protected Command exitCommand;
	
	/**
	 * showMenu uses this list for any gameStatus other than 0 or 1, which includes the 2 that
	 * startLevel sets while a game is running.
	 */
	protected static final String[] menuItemsShort = 
	{ 
		AirGlide.resumeItem, 
		AirGlide.newGameItem, 
		AirGlide.highScoresItem, 
		AirGlide.instructionsItem 
	};
	/**
	 * Used for gameStatus 1; it is the only list with both the resume and the options entries.
	 */
	protected static final String[] menuItemsFull = 
	{ 
		AirGlide.resumeItem, 
		AirGlide.newGameItem, 
		AirGlide.highScoresItem, 
		AirGlide.optionsItem, 
		AirGlide.instructionsItem 
	};
	/**
	 * Used for gameStatus 0, which the end of a game sets; it has no resume entry, so a finished
	 * game cannot be resumed from it.
	 */
	protected static final String[] menuItemsCompact =
	{ 
		AirGlide.newGameItem, 
		AirGlide.highScoresItem, 
		AirGlide.optionsItem, 
		AirGlide.instructionsItem 
	};
	/**
	 * Taken from the midlet in the constructor; every screen switch and alert goes through it.
	 */
	public Display display;	
	/**
	 * At a new game, flags[1] == 0 starts the first map set and any other value starts the second.
	 */
	protected static byte[] flags = new byte[4];
	
	// Game engine state
	protected boolean pendingReset = false;
	/**
	 * Set once by startThread; a non-null value means run() is already looping.
	 */
	private Thread gameThread;	
	private AirGlide midlet;
	/**
	 * Loads the sounds for resource indices 12 to 18 during loading and shows the options screen.
	 */
	private SoundMenu soundPlayer;
	private OptionsList mainMenu;
	private OptionsList pauseMenu;
	private OptionsList endMenu;
	/**
	 * Next resource index to try. loadImage advances it, a value of 19 or more means every
	 * resource has been tried, and drawLoadingBar scales the bar by 18.
	 */
	private int loadProgress;		
	/**
	 * Holds one of INIT, LOAD, SPLASH, RESUME or PAUSE. It is written by the loop, by keyPressed,
	 * by showNotify and hideNotify, and by menu actions.
	 */
	protected int state;
	/**
	 * MIDP game action of the last press. It drops to 0 once the release has been processed.
	 */
	protected int gameAction;
	/**
	 * Holds KEY_NONE, KEY_PRESSED, KEY_RELEASED or KEY_HELD; updatePlayer moves the player only
	 * while it is not KEY_NONE.
	 */
	protected int keyState;
	/**
	 * Set by resetTimer; the 3 s waits of INIT and SPLASH are measured from it.
	 */
	protected long startTime;
	/**
	 * Countdown shared by DYING and REWARD, which both set it to 5. drawSplash also reuses it as a
	 * 0 to 2 cycle.
	 */
	private int frameCounter;
	/**
	 * Slot n holds /Image/(100+n).png; a slot whose load failed stays null.
	 */
	private Image[] images = new Image[12];
	
	// Level geometry and staging constants
	protected int tileWidth;
	/**
	 * These and the geometry fields below are set by computeLayout from the sprite sheet sizes,
	 * and they stay 0 until loading finishes.
	 */
	protected int tileHeight;
	protected int playerOffsetX;
	protected int playerOffsetY;
	protected int spriteWidth;
	protected int spriteHeight;
	protected int spriteInsetX;
	protected int spriteInsetY;
	protected int buttonHeight;
	protected int maxPlayerX;
	/**
	 * Screen position of grid cell (0,0). Player, enemy, pickup and goal coordinates are
	 * board-relative, and boardX and boardY are added only when drawing.
	 */
	protected int boardX;
	protected int boardY;
	protected int flagWidth;
	protected int flagHeight;	
	/**
	 * True in the first map set. It decides whether the shown level is ScoreForm.level itself or
	 * its position within the second set.
	 */
	private boolean useLevelNumbers;
	/**
	 * Holds one of the TITLE to TRANSITION constants; the loop and paint read it only while state
	 * is RESUME.
	 */
	private int phase;
	/**
	 * Counts ticks since the player started the map. It drives the goal release at timeLimit, the
	 * warning at 250 and the kill past 320.
	 */
	private int phaseTimer;
	/**
	 * Number of '#' cells still in grid; the 'H' tile finishes the map only when this is 0.
	 */
	private int remainingTargets;
	/**
	 * Top-left corner of the player in board pixels, clamped to 0 to maxPlayerX horizontally.
	 */
	private int playerX;
	/**
	 * Grows downward; updateEnemies keeps it at 4 or more, and landing snaps it to the rest height
	 * of row 5.
	 */
	private int playerY;
	/**
	 * Horizontal speed in px per tick, kept within -8 to 8 by updatePlayer; loadLevel leaves it
	 * unchanged.
	 */
	private int velocityX;
	/**
	 * -1 faces left and 1 faces right. It picks the sprite column and flips every tick while a
	 * dead player falls.
	 */
	private int playerDir;
	/**
	 * Scratch row recomputed by run, checkCollisions and drawPlayer before each use.
	 */
	private int rowIndex;
	/**
	 * A map may hold at most five '<' or '>' marks, because loadLevel indexes these arrays by
	 * enemyCount without a bound. The same limit of five applies to '=' pickups below.
	 */
	private int[] enemyVelocity = new int[5];
	private int[] enemyX = new int[5];
	private int[] enemyY = new int[5];
	/**
	 * Number of valid entries in the enemy arrays, reset to 0 by loadLevel.
	 */
	private int enemyCount;
	private int[] pickupX = new int[5];
	private int[] pickupY = new int[5];
	/**
	 * Number of '=' pickups that drawPickups shows; nothing during play removes them.
	 */
	private int pickupCount;
	/**
	 * Tick at which the goal starts rising, parsed from map chars 49 to 51; 0 means the goal never
	 * appears.
	 */
	private int timeLimit;
	private int lastLevelSeen;
	/**
	 * Board position of the '&' goal, taken from its map cell; goalY falls by 2 px per tick once
	 * goalActive is set.
	 */
	private int goalX;
	private int goalY;
	private boolean goalActive;
	/**
	 * flagDrawX, beamX and beamY are scratch values written by drawBeam on every paint.
	 */
	private int flagDrawX;
	private int flagFrame;
	private int beamX;
	private int beamY;
	/**
	 * The frame counters cycle 0 to 2 and are advanced by the draw methods, so they step once per
	 * paint rather than once per tick.
	 */
	private int playerFrame;
	private int goalFrame;
	private int switchFrame;
	private int enemyFrame;
	/**
	 * Rows 0 to 5 are the playfield and row 6 is the bottom row. Cells hold the map character's
	 * code, so '*' is 42, 'A' 65, 'H' 72, 'T' 84 and 'V' 86. '-' is stored as 61 like '=', and '.'
	 * and the player and enemy marks become 0.
	 */
	private int[][] grid = new int[7][7];
	/**
	 * True from startLevel until the game ends; it decides whether resume continues play or
	 * reloads the stored level.
	 */
	private boolean levelStarted = false;

	/**
	 * Static accessor for the owning midlet, for classes that hold only the canvas.
	 */
	static AirGlide getMidlet(GameCanvas game) 
	{
		return game.midlet;
	}

	/**
	 * Builds the commands and the three menus; no thread starts here, since startThread does that.
	 */
	public GameCanvas(AirGlide midlet) 
	{		
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		backCommand = new Command(AirGlide.backCommandLabel,Command.BACK,0);
		new Command(AirGlide.okCommandLabel,Command.OK,0);
		exitCommand = new Command(AirGlide.exitCommandLabel,Command.BACK,0);
		this.midlet = midlet;
		display = Display.getDisplay(this.midlet);
		// Created before the menus, because loadImage calls its loadSound during loading.
		soundPlayer = new SoundMenu(this, 1);
		mainMenu = new OptionsList(this, menuItemsCompact);
		pauseMenu = new OptionsList(this, menuItemsFull);
		endMenu = new OptionsList(this, menuItemsShort);		
	}

	/**
	 * The platform calls this when the canvas becomes visible again, for example when an alert
	 * times out back to it.
	 */
	protected void showNotify() 
	{		
		// Returning after a result opens the menu; otherwise a paused game resumes.
		if (pendingReset) 
		{				
			pendingReset = false;
			showMenu();
		} 
		else if (PAUSE == state) 
		{
			state = RESUME;
		}		
	}

	/**
	 * Called when another screen such as an alert or a menu covers the canvas; in PAUSE run() only
	 * sleeps until showNotify restores RESUME.
	 */
	protected void hideNotify() 
	{
		// Hiding the canvas during play pauses the loop.
		if (RESUME == state) 
		{			
			state = PAUSE;
		}
	}

	protected void startThread() 
	{
		// Making the canvas current first lets the isShown() wait at the start of run() finish.
		display.setCurrent(this);
		// The thread is started only once; later calls only bring the canvas forward.
		if (null == gameThread) 
		{
			gameThread = new Thread(this); 
			gameThread.start();			
		}		
	}
	
	protected void exitGame(boolean fromMenu) 
	{		
		// true shows the prompt for 5 s and schedules ExitTask after 400 ms. false only saves
		// records.
		if (fromMenu) 
		{
			showAlert(null, AirGlide.exitText,
					AlertType.INFO, 5000);
			ExitTask task = new ExitTask(this);
			new Timer().schedule(task, 400);		
		} 
		else 
			ScoreForm.saveRecords();
	
	}
	
	/**
	 * Passing this canvas as the next screen returns the display here when the alert times out,
	 * and that triggers showNotify.
	 */
	public void showAlert(String title,String text,AlertType type,int timeout) 
	{
		Alert alert = new Alert(title,text,null,type);		
		alert.setTimeout(timeout);
		display.setCurrent(alert,this);		
	}
	
	/**
	 * Dispatches on the label text of a menu entry or command; null stands for the menu key
	 * pressed during play.
	 */
	protected void handleCommand(String text) 
	{		
		if (null == text) 
			showMenu();		
		else if (text.equals(AirGlide.exitCommandLabel)) 
			exitGame(true);
		else if (text.equals(AirGlide.resumeItem)) 
		{
			// Resumes a running game; otherwise continues from the stored level.
			if (levelStarted) 
			{
				// Only the state changes, so the phase, positions and timer stay as they were when
				// the menu opened.
				state = RESUME;
				repaint();
				display.setCurrent(this);
			} 
			else 
				startLevel(false);
		} 
		else if (text.equals(AirGlide.newGameItem)) 
			startLevel(true);
		else if (text.equals(AirGlide.optionsItem)) 
			soundPlayer.show();
		else if (text.equals(AirGlide.highScoresItem)) 
			new ScoreForm(this).show();
		else if (text.equals(AirGlide.instructionsItem)) 
			new MessageForm(this, AirGlide.instructionsTitle, AirGlide.instructionsText).show();
		else if (text.equals(AirGlide.soundOnText)) { }
		else if (text.equals(AirGlide.optionsItem)) { }
	}

	/**
	 * Setting PAUSE first keeps the tick loop from updating play behind the menu.
	 */
	private void showMenu() 
	{			
		state = PAUSE;
		// gameStatus selects the menu. 0 gives the compact list without the resume entry, 1 the
		// full list, and anything else the short list. startLevel sets 2 and the end of a game
		// sets 0.
		if (ScoreForm.gameStatus == 0) 			
			mainMenu.show();
		else if (ScoreForm.gameStatus == 1) 
			pauseMenu.show();
		else 
			endMenu.show();
		
	}
	   
	/**
	 * Synchronized with the tick block in run, so a key changes phase, level or grid only between
	 * ticks.
	 */
	protected synchronized void keyPressed(int keyCode) 
    {
        if (RESUME == state) 
        {          
            // Key codes -7 and -5 open the menu instead of steering.
            if (keyCode == -7 || keyCode == -5) 
            {
                handleCommand(null);
                return;
            }
            // Recorded for every phase, but updatePlayer reads it only during ANIMATION.
            gameAction = getGameAction(keyCode);
            // During ANIMATION a press only marks keyState, and movement happens on the next tick.
            // Outside ANIMATION and READY, LEFT and RIGHT do nothing, so steering keys cannot skip
            // REWARD or DYING.
            if (GameCanvas.ANIMATION == phase) 
            {
                keyState = KEY_PRESSED;
            } 
            else if (GameCanvas.READY == phase) 
            {
                // In READY, any key starts the level clock.
                phaseTimer = 0;
                phase = GameCanvas.ANIMATION;
            } 
            else
            if (gameAction == LEFT || gameAction == RIGHT) 
            {            	
            } 
            else
            if (phase == GameCanvas.REWARD) 
            {
                // Any other key skips the reward countdown and moves to the next map.
                ScoreForm.level++;
                loadLevel();
            } 
            else
            if (phase == GameCanvas.DYING) 
            {
                // After a death a key skips the wait. The game ends when lives are at or below
                // zero; otherwise the same map reloads.
                if (ScoreForm.lives <= 0) 
                	phase = GameCanvas.TRANSITION;
                else 
                	loadLevel();
                
            }

        } 
        else if (INIT == state) 
            state = LOAD;
        
    }
       
    /**
     * Left empty, so auto-repeat adds no presses; a held key keeps moving the player through
     * KEY_HELD instead.
     */
    protected void keyRepeated(int keyCode) 
    {
    }

    /**
     * A release that arrives before any tick has seen the press becomes KEY_RELEASED, so the next
     * tick still moves once. A release after the press was promoted to held clears the action at
     * once.
     */
    protected void keyReleased(int keyCode) 
    {
        if (KEY_PRESSED == keyState) 
            keyState = KEY_RELEASED;
         else 
        {
            keyState = KEY_NONE;
            gameAction = 0;
        }
    }

    /**
     * Phase values stored in phase. They reuse some numbers of the state constants, but the two
     * fields are only ever compared with their own constants.
     */
    private static final int ANIMATION = 2;
    private static final int DYING = 5;
    private static final int REWARD = 3;
    private static final int TITLE = 0;    
    private static final int READY = 1;    
    private static final int TRANSITION = 6;    
    
    /**
     * Runs once per tick after the updates. A fresh press becomes held, and a pending release is
     * finished by clearing the action.
     */
    protected void updateKeyState() 
    {
        if (KEY_PRESSED == keyState) 
            keyState = KEY_HELD;
         else 
        	if (KEY_RELEASED == keyState) 
        {
            keyState = KEY_NONE;
            gameAction = 0;
        }
    }

    /**
     * Never returns; every branch loops again.
     */
    public void run() 
    {
        // Polls every 100 ms until the canvas is actually visible, so loading starts only after
        // startThread has made it current.
        do 
        {
	        sleep(100);
		
        } 
        while (!isShown());
        loadProgress = 0;
        // Two loads, so images[0] and images[1] exist before INIT paints images[0]. loadImage
        // advances loadProgress itself.
        loadImage(loadProgress);		
        loadImage(loadProgress);
        // The 3 s wait of INIT starts here, after the first two loads.
        state=INIT;
        resetTimer();
        do 
        {
            if (RESUME == state) 
            {
                // keyPressed holds the same lock, so a key and a tick never both move to the next
                // map or reload it.
                synchronized (this) 
                {
                if (GameCanvas.ANIMATION == phase) 
                {
                    // Movement runs before checkCollisions, so hits, pickups and landing are
                    // tested at this tick's new positions.
                    updatePlayer();
                    updateEnemies();
		            repaint();
          	        checkCollisions();
                    // At tick 250 a sound plays and drawBeam starts drawing. Past tick 320 the
                    // player is killed. With the 200 ms sleep per tick, that is at least 50 s and
                    // 64 s.
                    if (phaseTimer == 250) 
                    	SoundMenu.playSound(6);
                    phaseTimer++;
                    // The goal is released once per map. lastLevelSeen stops it reappearing after
                    // a death reloads the same map, and startLevel clears lastLevelSeen.
                    if (timeLimit > 0 && phaseTimer == timeLimit && lastLevelSeen != ScoreForm.level) 
            		{
            			lastLevelSeen = ScoreForm.level;
            			goalActive = true;
            		}
            		
                    if (phaseTimer > 320) 
		                killPlayer();
                } 

                else 
                if (phase == DYING) 
                {
                    // While dying, the player drops 1 + tileHeight/3 px per tick and flips facing
                    // each tick until resting on row 5.
                    rowIndex = (playerY + tileHeight - 2) / tileHeight;
                    if (rowIndex < 6) 
                    {
                        playerY += 1 + tileHeight / 3;
                        playerDir *= -1;
                    } 
                    else 
                    {
                        // Snaps to (rowIndex - 1) * tileHeight + 2, which is 82 for 16 px tiles
                        // and rowIndex 6, the same rest height that checkCollisions uses on
                        // landing.
                        playerY = rowIndex * tileHeight - tileHeight + 2;
                        // Changing the phase stops this branch, so the game-over sound plays only
                        // once.
                        if (ScoreForm.lives <= 0) 
                        {
                            SoundMenu.playSound(3);
                            phase = TRANSITION;
                        }
                        // killPlayer set frameCounter to 5, so the map reloads 5 ticks after
                        // landing.
                        if (--frameCounter <= 0) 
                            loadLevel();
                        
                    }
                    repaint();
                } 
                else 
                if (phase == REWARD) 
                {
                    // Counts down the 5 ticks set on reaching 'H', about 1 s, and then moves to
                    // the next map.
                    if (--frameCounter <= 0) 
                    {
                        ScoreForm.level++;
                        loadLevel();
                    } 
                    else 
                    	repaint();
                } 
                else 
                if (phase == TRANSITION) 
                {
		            // TRANSITION and END each run once. The score is stored, gameStatus 0
		            // selects the compact menu, and the result screen sets state to PAUSE, so this
		            // loop then only sleeps.
		            levelStarted = false;
		            ScoreForm.gameStatus = 0;
		            ScoreForm.insertScore();
		            ScoreForm.saveRecords();
                    showLoseScreen();
                } 
                else if (phase == END) 
                {
		            levelStarted = false;
		            ScoreForm.gameStatus = 0;
		            ScoreForm.insertScore();
		            ScoreForm.saveRecords();
                    showWinScreen();                	
                } 
                else 
                if (phase == READY) 
                	repaint();
                
	            // Runs after every phase's update, not just ANIMATION, so a press made during
	            // READY, REWARD or DYING is also aged and cleared.
	            updateKeyState();
                }
	            // The wait is outside the lock, so key events can be handled during the 200 ms
	            // pause between ticks.
	            sleep(200);
            } 
            else 
            if (SPLASH == state) 
            {
                // SPLASH lasts 3 s from the resetTimer in beginGame and is checked every 500 ms.
                if (elapsedMillis() >= 3000L) 
                	showMenu();
                sleep(500);
            } 
            else 
            if (INIT == state) 
            {
                // INIT loads one resource per pass without sleeping. It moves to LOAD after 3 s,
                // or sooner on a key press.
                repaint();
                loadImage(loadProgress);
                if (elapsedMillis() >= 3000L) state = LOAD;
            } 
            else 
            if (LOAD == state) 
            {
                // Layout is computed only after every resource index up to 18 has been tried,
                // since computeLayout reads images 6, 7, 9 and 10.
                if (true == loadImage(loadProgress)) 
                {
                    // This branch runs once, because beginGame moves state away from LOAD. Records
                    // are therefore read after all resources, and the layout only after the sheets
                    // exist.
                    ScoreForm.loadRecords();
                    computeLayout();
                    beginGame();
                } 
                else 
                	repaint();
                
            } 
            else 
            	sleep(1000);
            
        } 
        while (true);
    }

    private static final int END = 4;
    
    /**
     * Chooses what to draw first by state and then, during play, by phase.
     */
    protected void paint(Graphics graphics) 
    {
        if (RESUME == state) 
        {
            if (GameCanvas.ANIMATION == phase) 
		        drawGame(graphics);
     	    else if (TITLE == phase) 
            {	  
	            fillBackground(graphics,0xffffff);
	    	    // The first paint after loadLevel leaves TITLE for READY. Until then keys do
	    	    // nothing, so play cannot start before this paint.
	    	    phase = READY;
            } 
            else
            if (phase != END && phase != TRANSITION) 
                drawGame(graphics);
            else    
                fillBackground(graphics,0xffffff);
            
        } 
        else 
        	if (SPLASH == state) 
                drawSplash(graphics);
           else 
        	   if (INIT == state) 
        	   {            
        		   // Nothing is drawn until images[0] has loaded, so if that load failed INIT
        		   // paints nothing.
        		   if (null != images[0]) 
                    {
    		            fillBackground(graphics,0);
                        graphics.drawImage(images[0],width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
                    }
        		   } 
            else 
            	if (LOAD == state) 
                    drawLoadingBar(graphics);                
             
    }
    
    protected void resetTimer() 
    {
        startTime = System.currentTimeMillis();
    }

    protected long elapsedMillis() 
    {
        return System.currentTimeMillis() - startTime;
    }

    /**
     * Interruptions and any other exceptions are swallowed, so the wait can end early without
     * notice.
     */
    private void sleep(int ms) 
    {
        try 
        {
            Thread.sleep(ms);
        } catch (Exception e) 
        {
        }
    }

    /**
     * Resets the clip to the full screen first, because earlier sprite draws leave it clipped to a
     * single frame.
     */
    protected void fillBackground(Graphics g, int color) 
    {
        g.setClip(0, 0, width, height);
		g.setColor(color);  
		g.fillRect(0, 0, width, height); 
    }   
    
    /**
     * Clips to one frame, then shifts the sheet so its (clipX, clipY) corner lands at (x, y).
     */
    private void drawSprite(Graphics g, int x, int y, Image img,int clipX, int clipY, int width, int height) 
    {
        g.setClip(x, y, width, height);
		g.drawImage(img,x - clipX, y - clipY, Graphics.LEFT | Graphics.TOP); 
    }

	/**
	 * Draws a box whose bottom edge is at y and that is height px tall. color2, color3 and color4
	 * are filled at insets 4, 2 and 3 to give a bevelled border, and msg is written 10 px in and 7
	 * px below the top.
	 */
	private void drawBanner(Graphics g, int y, int height, String msg,int color, int color2, int color3, int color4, int color5) 
	{
		g.setClip(0, 0, width, this.height);
		g.setColor(color);
		g.fillRect(0, y - height, width, height);
		g.setColor(color2); 
		g.fillRect(4, y - height + 4, width - 5, height - 5);
		g.setColor(color3);
		g.fillRect(2, y - height + 2, width - 5, height - 5);
		g.setColor(color4);
		g.fillRect(3, y - height + 3, width - 7, height - 7); 
		g.setColor(color5);
		g.setFont(font);	
		g.drawString(msg, 10, y - height + 7, Graphics.LEFT | Graphics.TOP);
	}

    /**
     * Switches to SPLASH with a fresh 3 s timer. Any sound still playing is stopped before the
     * intro sound starts.
     */
    protected void beginGame() 
    {
        SoundMenu.stopSound();
        SoundMenu.playSound(5);
        state = SPLASH;
        resetTimer();
        repaint();
        display.setCurrent(this);    
    }
      
    /**
     * Screen states. None of them is 0, so state is 0 only before run() sets INIT, and paint then
     * draws nothing.
     */
    private static final int INIT = 1;
    private static final int LOAD = 2;
    private static final int SPLASH = 3;
    private static final int RESUME = 4;
    private static final int PAUSE = 5;
    /**
     * The key states cycle PRESSED to HELD to NONE, or PRESSED to RELEASED to NONE, through
     * keyReleased and updateKeyState.
     */
    private static final int KEY_NONE = 0;
    private static final int KEY_PRESSED = 1;
    private static final int KEY_RELEASED = 2;
    private static final int KEY_HELD = 3;
    
    /**
     * frameCounter cycles 0 to 2 here; REWARD and DYING set it again before they count it down.
     */
    private void drawSplash(Graphics g) 
    {         
        frameCounter = (frameCounter + 1) % 3;
  		fillBackground(g,0x8CDAFC);
		g.setColor(0xFF0000); 
		g.drawImage(images[5],width / 2,height / 2,Graphics.VCENTER | Graphics.HCENTER);                        
    }
    
    private void drawLoadingBar(Graphics g) 
    {            
        int width2 = width - 30;
        // For example, a 128 px screen gives width2 = 98, and at progress 9 the bar is 9 * 98 / 18
        // = 49 px. It is clamped once progress passes 18.
        int width3 = loadProgress * width2 / 18;
        if (width3 > width2) 
        	width3 = width2;
        // The banner fills the bottom 45 px with the menu title, and the bar sits inside it 18 px
        // above the bottom edge.
        drawBanner(g, height, 45, AirGlide.menuTitle,0xffffff,0xC0C0C0,0x000000,0xFFFFFF,0x404040);
		g.setColor(0x404040); 
            g.fillRect((width - width2) / 2 - 1, height - 18, width2 + 2,11);
            g.setColor(0xffffff); 
            g.fillRect((width - width2) / 2, height - 17, width2, 9);
            g.setColor(0xC0C0C0); 
            g.fillRect((width - width2) / 2, height - 17, width3, 9);

    }
    
    /**
     * Indices 0 to 11 load "/Image/100.png" to "/Image/111.png" into the matching slot, and a
     * failed load leaves the slot null. Indices 12 to 18 load sounds 0 to 6. From 19 on it returns
     * true without advancing. Below 19, progress advances even on failure.
     */
    private boolean loadImage(int index) 
    {        
        if (index < 12) 
        {
            try 
            {
                images[index] = Image.createImage("/Image/" + (index + 100) + ".png");
           } 
           catch (Exception e) 
           {
            // Do Nothing
            }
        } 
        else if (index >= 19) 
			return true;
		else 
			soundPlayer.loadSound(index - 12);
        // Reached after every attempt below 19, whether it succeeded or not, so progress stops at
        // 19 once the early return is hit.
        loadProgress++;		
        return false;
    }

    
    /**
     * images[6] is a 7x3 sheet whose columns are sprites and rows are frames. images[9] holds
     * three frames side by side; images[7] and images[10] hold three stacked. For a 112x48 sheet,
     * tiles are 16x16. A 128x128 screen with 16 px buttons then gives boardX = (128 - 112) / 2 = 8
     * and boardY = 128 - 96 - 16 = 16.
     */
    protected void computeLayout() 
    {        
        // Needs images 6, 7, 9 and 10; if any of those slots is null, run() ends here with an
        // exception.
        tileWidth = images[6].getWidth() / 7;
        tileHeight = images[6].getHeight() / 3;
        // Block sprites can be smaller than a tile, so spriteInsetX and spriteInsetY centre them
        // in their cell.
        spriteWidth = images[9].getWidth() / 3;
        spriteHeight = images[9].getHeight();
        // Bottom-row tiles have their own height, a third of images[7], because its three frames
        // are stacked.
        buttonHeight = images[7].getHeight() / 3;
        // Keeps the player inside the seventh column, for example 6 * 16 + 1 = 97.
        maxPlayerX = tileWidth * 6 + 1;
        boardX = (width - 7 * tileWidth) / 2;
        // Leaves room for six playfield rows plus the bottom row. A boardY of 0 turns on the
        // top-of-screen kill in checkCollisions.
        boardY = height - 6 * tileHeight - buttonHeight;
        spriteInsetX = (tileWidth - spriteWidth) / 2;
        spriteInsetY = (tileHeight - spriteHeight) / 2;
        // Offset from the corner to the player's centre, 7 for 16 px tiles. It is used to find the
        // cell under the player and to centre hit tests.
        playerOffsetX = tileWidth / 2 - 1;
        playerOffsetY = tileHeight / 2 - 1;
        flagWidth = images[10].getWidth();
        flagHeight = images[10].getHeight() / 3; 
    }

    
    /**
     * With reset, a new game begins. The score of a game still going (gameStatus not 0; an ended
     * game's is in the table already) is inserted before score is cleared, lives start at 5, and
     * flags[1] picks the set. Without reset, play continues from the stored level (at
     * least 1), and the set is inferred from it.
     */
    private void startLevel(boolean reset) 
    {
        // Cleared so that the new session can release each map's goal again.
        lastLevelSeen = 0;
        levelStarted = true;
        if (reset) 
        {        	
        	if (ScoreForm.gameStatus != 0) 
        		ScoreForm.insertScore();
        	// Cleared and reset only on a new game; score and lives otherwise carry over between
        	// maps and after deaths.
        	useLevelNumbers = 0 == flags[1];
            ScoreForm.score = 0;
            ScoreForm.lives = 5;
            if (true == useLevelNumbers) 
            	ScoreForm.level = 1;
            else 
                ScoreForm.level = levelMaps.length / 2;            
        } 
        else 
        {
            if (ScoreForm.level < 1) 
            	ScoreForm.level = 1;            
            // Levels below 35 / 2 = 17 count as the first set; level 17 and above count as the
            // second.
            useLevelNumbers = ScoreForm.level < levelMaps.length / 2;
        }
        // A value of 2 makes showMenu show the short list if play is interrupted.
        ScoreForm.gameStatus = 2;
		loadLevel();
        state = RESUME;
    }

    /**
     * ScoreForm.level must lie in 1 to levelMaps.length. Counters are cleared before the scan, and
     * if a map holds several player or '&' marks the last one wins.
     */
    private void loadLevel() 
    {
        phaseTimer = 0;
        enemyCount = 0;
        pickupCount = 0;
        remainingTargets = 0;
        goalActive = false;
        int index;
	    char obj = '"';
        for (int i=0; i < 7; i++) 
        {
            for (int j=0; j < 7; j++) 
            {
                index = i * 7 + j;
                // level is 1-based, hence the -1; the 7x7 scan covers chars 0 to 48, and the timer
                // digits are read separately below.
                obj = levelMaps[(ScoreForm.level - 1)].charAt(index);
                // Cleared first, so only the branches that store a code leave a value. Chars that
                // match no branch, such as '*', 'A', 'V', 'H' and 'T', keep their character code.
                grid[i][j] = 0;
                if (obj == '}') 
                {
                    // Player and enemy starts become pixel positions, and their cells stay 0, so
                    // they neither block enemies nor score.
                    playerX = j * tileWidth;
                    playerY = i * tileHeight;
                    playerDir = 1;
                } 
                else if (obj == '{') 
                {
                    playerX = j * tileWidth;
                    playerY = i * tileHeight;
                    playerDir = -1;
                } 
                else if (obj == '>') 
                {
                    // '>' walks right at 2 px per tick and '<' walks left; each one takes the next
                    // free slot.
                    enemyX[enemyCount] = j * tileWidth;
                    enemyY[enemyCount] = i * tileHeight;
                    enemyVelocity[enemyCount] = 2;
                    enemyCount++;
                } 
                else if (obj == '<') 
                {
                    enemyX[enemyCount] = j * tileWidth;
                    enemyY[enemyCount] = i * tileHeight;
                    enemyVelocity[enemyCount] = -2;
                    enemyCount++;
                } 
                else if (obj == '.') 
                	grid[i][j] = 0;
                    else 
                    if (obj == '=') 
                {
                    // '=' both blocks enemies through code 61 and is drawn as a pickup image,
                    // whereas '-' only blocks.
                    grid[i][j] = 61;
                    pickupX[pickupCount] = j * tileWidth;
                    pickupY[pickupCount] = i * tileHeight;
                    pickupCount++;
                } 
                else if (obj == '-') 
                	grid[i][j] = 61;
                else 
                	if (obj == '#') 
                {
                    // Each '#' adds to remainingTargets, so the bottom 'H' finishes the map only
                    // after all of them are taken.
                    remainingTargets++;
                    grid[i][j] = 35;
                } 
                else if (obj == '&') 
                {
                    // The '&' cell becomes the goal's start position; goalActive stays false until
                    // phaseTimer reaches timeLimit.
                    grid[i][j] = 38;
                    goalX = j * tileWidth;
                    goalY = i * tileHeight;
                    goalActive = false;
                } 
                else 
                	grid[i][j] = obj;  
            }
        }
        // For example, "056" gives 0 * 100 + 5 * 10 + 6 = 56.
        timeLimit = (levelMaps[ScoreForm.level - 1].charAt(49) - '0') * 100 + (levelMaps[ScoreForm.level - 1].charAt(50) - '0') * 10 + (levelMaps[ScoreForm.level - 1].charAt(51) - '0');
        // Every load, including a reload after a death, ends in TITLE with the level alert, so
        // each attempt starts from READY.
        showLevelResult();
    }

    private void drawGame(Graphics g) 
    {		
		// Each later call draws over the earlier ones, so enemies, the player and the beam appear
		// above the tiles. The final clip reset leaves the Graphics unclipped.
		fillBackground(g,0x8CDAFC);
		drawPickups(g);
		drawBlocks(g);
		drawGoal(g);
		drawBottomRow(g);
		drawEnemies(g);
		drawPlayer(g);
		drawBeam(g);	
		g.setClip(0, 0, width, height); 		
    }
    
    /**
     * Speed changes by 2 per tick up to 8 either way, and reversing brakes first. At -8, a RIGHT
     * tick gives -6 and still moves left. With no key, speed halves (8, 4, 2, 1, 0; -1 / 2 is 0)
     * but position does not change.
     */
    private void updatePlayer() 
    {
        if (keyState != KEY_NONE) 
        {
            switch (gameAction) 
            {
                case LEFT: 
                {
                   // -6 is the last value that can still decrease, so speed settles at -8.
                   if (velocityX >= -6) 
                       velocityX -= 2;
                   // The player moves by the new speed even while braking from the other
                   // direction.
                   playerX += velocityX;
                   playerDir = -1;
                   if (playerX < 0) 
                	   playerX = 0;
               }
               break;

               case RIGHT: 
               {
                   if (velocityX <= 6) 
                	   velocityX += 2;
                   playerX += velocityX;
                   playerDir = 1;
                   if (playerX > maxPlayerX) 
                	   playerX = maxPlayerX;
               }
               break;
            }
        } 
        else if (velocityX != 0) 
        	 velocityX /= 2;
        
    }

    /**
     * The guard gives one decrement per death, even when several enemies touch in one tick or the
     * timer also runs out.
     */
    private void killPlayer() 
    {
        if (phase != DYING) 
        {
            phase = DYING;
            ScoreForm.lives--;
            SoundMenu.playSound(2);
            // The countdown only starts once run()'s DYING branch sees the player resting on row
            // 5.
            frameCounter = 5;
        }
    }
    
    /**
     * Uses strict comparison, so an x distance of 14 with a limit of 14 is no hit.
     */
    private boolean collides(int x1, int y1, int x2, int y2, int collideX, int collideY) 
    {
        int offsetX = Math.abs(x1 - x2);
        int offsetY = Math.abs(y1 - y2);
        if (offsetX < collideX && offsetY < collideY) 
        	return true; 
        return false;
    }
    
    /**
     * Enemies walk 2 px per tick. Left walkers probe the cell at x + 6, and right walkers probe
     * the cell at x + 17, capped at column 6. On a reversal the enemy moves back twice the step, a
     * net step the other way.
     */
    private void updateEnemies() 
    {
        for (int i=0; i < enemyCount; i++) 
        {
            if (enemyVelocity[i] < 0) 
            {
                // With 16 px tiles, an enemy at x 34 probes column (34 + 6) / 16 = 2 in its own
                // row.
                int tempX = (enemyX[i] + 6) / tileWidth;
                int tempY = enemyY[i] / tileHeight;
                enemyX[i] += enemyVelocity[i];
                // Turns below x 5 at the left edge of the board.
                if (enemyX[i] < 5) 
                {
                    enemyVelocity[i] = -enemyVelocity[i];
                    enemyX[i] += enemyVelocity[i] * 2;
                } 
                else if (grid[tempY][tempX] == 61) 
                {
                    enemyVelocity[i] = -enemyVelocity[i];
                    enemyX[i] += enemyVelocity[i] * 2;
                }
            } 
            else 
            {
                // With 16 px tiles, an enemy at x 80 probes (80 + 17) / 16 = 6.
                int tempX2 = (enemyX[i] + 17) / tileWidth;
                int tempY2 = enemyY[i] / tileHeight;
                if (tempX2 > 6) 
                	tempX2 = 6;
                enemyX[i] += enemyVelocity[i];
                // Turns on reaching the left edge of column 6, so an enemy never enters the last
                // column.
                if (enemyX[i] >= 6 * tileWidth) 
                {
                    enemyVelocity[i] = -enemyVelocity[i];
                    enemyX[i] += enemyVelocity[i] * 2;
                } 
                else if (grid[tempY2][tempX2] == 61) 
                {
                    enemyVelocity[i] = -enemyVelocity[i];
                    enemyX[i] += enemyVelocity[i] * 2;
                }
            }
        }     
        // Player bounds are clamped here, after updatePlayer and before checkCollisions. The goal
        // rises 2 px per tick.
        if (playerY < 4) 
        	playerY = 4;
        if (playerX < 0) 
        	playerX = 0;
        if (playerX > maxPlayerX) 
        	playerX = maxPlayerX;
        if (goalActive) 
        	goalY -= 2;
    }

    

    private void checkCollisions() 
    {
        // This is the cell under the player's centre, which stays within rows 0 to 5 because
        // landing snaps playerY to row 5.
        int tempX = (playerX + playerOffsetX) / tileWidth;
        int tempY = (playerY + playerOffsetY) / tileHeight;
        // Collecting a '#' clears its cell, so each target scores once. For 16 px tiles the
        // player's corner must be within 13 px across and 11 px down of the cell's corner.
        if ((grid[tempY][tempX] == 35 && collides(playerX, playerY, tempX * tileWidth, tempY * tileHeight, tileWidth -2, tileHeight - 4))) 
        {
            SoundMenu.playSound(4);
            grid[tempY][tempX] = 0;
            remainingTargets--;
            ScoreForm.score += 5;
        }
        // Reads grid after the '#' check has run; '*' also scores 5 but does not count toward
        // remainingTargets.
        if ((grid[tempY][tempX] == 42 && collides(playerX, playerY, tempX * tileWidth,tempY * tileHeight, tileWidth - 2, tileHeight - 4))) 
        {
            grid[tempY][tempX] = 0;
            ScoreForm.score += 5;
        }
        // The bottom tile in the player's column sets vertical motion. 'A' lifts by diffX, 'V'
        // pushes down by 1 + diffX, and anything else falls 1 px. For example, with 16 px tiles
        // and playerX 35, diffX = |3 - 7| / 2 = 2.
        int diffX = Math.abs(playerX % tileWidth - playerOffsetX) / 2;
        if (grid[6][tempX] == 65) 
        	playerY -= diffX;
        else 
            if (grid[6][tempX] == 86) 
            	playerY += 1 + diffX;
        else 
        	playerY++;
        // Stops the player from rising above screen y 0.
        if (playerY + boardY < 0) 
        	playerY = -boardY;
        for (int i=0; i < enemyCount; i++) 
        {
            // Adding the same offset to both positions leaves their distance unchanged. Both
            // limits come from tileWidth, so for 16 px tiles a hit needs 13 px across and 11 px
            // down.
            if (collides(playerX + playerOffsetX,playerY + playerOffsetY,enemyX[i] + playerOffsetX,enemyY[i] + playerOffsetY,tileWidth - 2,tileWidth - 4)) 
                killPlayer();        
        }
        // Taking the rising goal gives an extra life and removes it; lastLevelSeen then keeps it
        // from coming back on this map.
        if (goalActive && collides(playerX + playerOffsetX,playerY + playerOffsetY,goalX + playerOffsetX,goalY + playerOffsetY,tileWidth,tileWidth)) 
        {
            SoundMenu.playSound(0);
            ScoreForm.lives++;
            goalActive = false;
        }
        // Applies only when the board reaches the screen top: after tick 250, being within 9 px of
        // the top kills the player.
        if (boardY == 0 && phaseTimer > 250 && playerY < 9) 
            killPlayer();
        
        // Touching row 6 ends the map only on 'H' with every '#' collected. Any other tile, or 'H'
        // with targets left, kills the player. Maps 16 and 35 close their set with END instead of
        // REWARD.
        rowIndex = (playerY + tileHeight - 2) / tileHeight;
        if (rowIndex == 6) 
        {
            // Holds the player at row 5 plus 2 px while the landing is judged, which is 82 for 16
            // px tiles.
            playerY = (rowIndex - 1) * tileHeight + 2;
            if (grid[6][tempX] == 72) 
            {
                if (remainingTargets == 0) 
                {
                    if (ScoreForm.level != levelMaps.length && ScoreForm.level != levelMaps.length / 2 - 1) 
                    {
                        phase = REWARD;
                        // run() then counts these 5 ticks down, or a key skips them.
                        frameCounter = 5;
                    } 
                    else 
                    	phase = END;
                    SoundMenu.playSound(1);
                    ScoreForm.score += 50;
                } 
                else 
                	killPlayer();
            } 
            else 
            	killPlayer();
        }
    }
    
    /**
     * Columns of images[7] are 'A' 0, 'V' 1, 'H' 2, '&' 3 and 'T' 4, with 'T' fixed at frame 0.
     * 'H' with targets left uses images[8]. Frames advance only during ANIMATION.
     */
    private void drawBottomRow(Graphics g) 
    {	
        if (phase == GameCanvas.ANIMATION) 
            switchFrame = (switchFrame + 1) % 3;
        
		for (int i=0;i<7;i++) 
		{
	        g.setClip(boardX + i * tileWidth, boardY + 6 * tileHeight - 1, tileWidth, buttonHeight);
	        if (grid[6][i] == 38) 
                drawSprite(g,boardX + i * tileWidth,boardY + 6 * tileHeight - 1, images[7],tileWidth * 3,buttonHeight * switchFrame,tileWidth, buttonHeight);
            else if (grid[6][i] == 86) 
                drawSprite(g,boardX + i * tileWidth,boardY + 6 * tileHeight - 1, images[7],tileWidth * 1,buttonHeight * switchFrame,tileWidth, buttonHeight);
            else if (grid[6][i] == 65) 
                drawSprite(g,boardX + i * tileWidth,boardY + 6 * tileHeight - 1, images[7],tileWidth * 0,buttonHeight * switchFrame,tileWidth, buttonHeight);
            else if (grid[6][i] == 84) 
                drawSprite(g,boardX + i * tileWidth,boardY + 6 * tileHeight - 1, images[7],tileWidth * 4,0,tileWidth, buttonHeight);
            else if (grid[6][i] == 72) 
            {
                if (remainingTargets == 0) 
        	      drawSprite(g,boardX + i * tileWidth,boardY + 6 * tileHeight - 1, images[7],tileWidth * 2,buttonHeight * switchFrame,tileWidth, buttonHeight);
                else 
			      g.drawImage(images[8],boardX + i * tileWidth, boardY + 6 * tileHeight - 1, Graphics.LEFT | Graphics.TOP);
            }                
            g.setClip(0, 0, width, height);
            g.setColor(0x773300);
            // The line under the bottom row is redrawn for each column, at the same position every
            // time.
            g.drawLine(0,boardY + 6 * tileHeight - 1 + buttonHeight,width,boardY + 6 * tileHeight - 1 + buttonHeight); 		   
		}		
	}    
    
    
    /**
     * Columns 0 and 1 face left and right. While dying, columns 6 and 5 are used once the player
     * rests on the bottom row, and the frame advances only from 0, then holds.
     */
    private void drawPlayer(Graphics g) {
        if (phase == DYING || phase == TRANSITION) 
        {
           // playerFrame moves up to 1 and then holds; if it was already 2 it stays at 2.
           if (playerFrame < 1) 
            	   playerFrame = (playerFrame + 1) % 3;
            // Unlike run(), this adds a full tileHeight: at y 82 with 16 px tiles, (82 + 16) / 16
            // = 6, so the resting sprite is chosen.
            rowIndex = (playerY + tileHeight) / tileHeight;
            if (rowIndex == 6) 
            {
                switch (playerDir) 
                {
                   case -1:
                        drawSprite(g,boardX + playerX,boardY + playerY,images[6],tileWidth * 6,tileHeight * playerFrame,tileWidth, tileHeight);
                        break;
                    case 1:
                        drawSprite(g,boardX + playerX,boardY + playerY,images[6],tileWidth * 5,tileHeight * playerFrame,tileWidth, tileHeight);
                        break;
                    default:
                }
            } 
            else 
            {
                switch (playerDir) 
                {
                    case -1:
                        drawSprite(g,boardX + playerX,boardY + playerY,images[6],tileWidth * 0,tileHeight * playerFrame,tileWidth, tileHeight);
                        break;
                    case 1:
                        drawSprite(g, boardX + playerX,boardY + playerY, images[6], tileWidth * 1,tileHeight * playerFrame,tileWidth, tileHeight);
                        break;
                    default:
                }
            }
        } 
        else 
        {
            playerFrame = (playerFrame + 1) % 3;
            switch (playerDir) 
            {
                case -1:
                    drawSprite(g,boardX + playerX,boardY + playerY,images[6],tileWidth * 0,tileHeight * playerFrame,tileWidth, tileHeight);
                    break;
                case 1:
                    drawSprite(g,boardX + playerX,boardY + playerY,images[6],tileWidth * 1,tileHeight * playerFrame,tileWidth, tileHeight);
                    break;
                default:
            }
        }              
    }
    
    private void drawEnemies(Graphics g) {
        // Enemies keep animating while the player dies and stand still in other phases.
        if (phase == ANIMATION || phase == DYING || phase == TRANSITION) 
            enemyFrame = (enemyFrame + 1) % 3;        
         for (int i=0; i < enemyCount; i++) 
         {
            if (enemyVelocity[i] < 0) 
            	drawSprite(g, boardX + enemyX[i],boardY + enemyY[i],images[6],tileWidth * 2,tileHeight * enemyFrame,tileWidth, tileHeight);
            else
            if (enemyVelocity[i] > 0) 
            	drawSprite(g,boardX + enemyX[i],boardY + enemyY[i],images[6],tileWidth * 3,tileHeight * enemyFrame,tileWidth, tileHeight);
         }        
    }
    
    private void drawBlocks(Graphics g) {
    	for (int i=0; i < 7; i++) 
        {
            for (int j=0; j < 7; j++) 
            {
                // '#' uses frame 1 of images[9] and '*' uses frame 0; the clip cuts out one
                // spriteWidth-wide frame.
                if (grid[i][j] == 35) 
                {
                    g.setClip(boardX + j * tileWidth + spriteInsetX, boardY + i * tileHeight + spriteInsetY, spriteWidth, spriteHeight);
                    g.drawImage(images[9],boardX + j * tileWidth + spriteInsetX -1 * spriteWidth, boardY + i * tileHeight + spriteInsetY, Graphics.LEFT | Graphics.TOP);
                } 
                else if (grid[i][j] == 42) 
                {
                    g.setClip(boardX + j * tileWidth + spriteInsetX, boardY + i * tileHeight + spriteInsetY, spriteWidth, spriteHeight);
                    g.drawImage(images[9],boardX + j * tileWidth + spriteInsetX - 0 * spriteWidth,boardY + i * tileHeight + spriteInsetY, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }
    
    private void drawPickups(Graphics g) 
    {
        // Drawn first, right after fillBackground has reset the clip, so each images[11] is drawn
        // unclipped.
        for (int i=0; i < pickupCount; i++) 
            g.drawImage(images[11], boardX + pickupX[i], boardY + pickupY[i], Graphics.LEFT | Graphics.TOP);
        
    }

    /**
     * Uses column 4 of images[6] and is skipped once the goal rises above the screen top.
     */
    private void drawGoal(Graphics g) 
    {
        // Advances on every paint, even while the goal is inactive.
        goalFrame = (goalFrame + 1) % 3;
        if (goalActive) 
        {
            if (goalY < 0) 
            	return;            
            // When fewer than tileHeight px remain between goalY and the screen height, the clip
            // height shrinks to height - goalY.
            if (height - goalY < tileHeight) 
            	g.setClip(boardX + goalX, boardY + goalY, tileWidth,height - goalY);
            else 
            	g.setClip(boardX + goalX, boardY + goalY, tileWidth,tileHeight);
            // Shifting the sheet left by four tile widths and up by the frame picks one sprite
            // from images[6].
            g.drawImage(images[6], boardX + goalX - tileWidth * 4,boardY + goalY - tileHeight * goalFrame, Graphics.LEFT | Graphics.TOP);
        }
    }
    
    private void drawBeam(Graphics g) 
    {
        // After tick 250 the flag follows the player along the top. After 320, a four-line beam is
        // drawn down to the button row.
        if (phaseTimer > 250) 
        {
            beamX = playerX + 4;
            flagFrame = (flagFrame + 1) % 3;
            // The flag frames are stacked, so the image moves up by flagHeight for each frame
            // while the clip stays on the top strip.
            g.setClip(beamX, 0, flagWidth, flagHeight);
            g.drawImage(images[10], beamX, 0 - flagHeight * flagFrame, Graphics.LEFT | Graphics.TOP);
            if (phaseTimer > 320) 
            {
                flagDrawX = beamX + flagWidth / 2;
                beamY = 0 + flagHeight + 1;
                g.setClip(0, 0, width, height);
                g.setColor(0xFFFF00); 
                // The beam runs from just below the flag down to height - buttonHeight.
                g.drawLine(flagDrawX, beamY, flagDrawX, height - buttonHeight);
                g.drawLine(flagDrawX + 1, beamY, flagDrawX + 1,height - buttonHeight);
                g.setColor(0xFF0000);                 
                g.drawLine(flagDrawX - 1, beamY, flagDrawX - 1,height - buttonHeight);
                g.drawLine(flagDrawX + 2, beamY, flagDrawX + 2,height - buttonHeight);                
            }
        }
    }
    
    /**
     * TITLE blocks keys until the next paint. The alert shows the level, the clamped lives and the
     * score for 3 s.
     */
    private void showLevelResult() 
    {
        phase = TITLE;
        repaint();
        // In the second set, map 17 is shown as level 1. Negative lives are shown as 0.
        int level = useLevelNumbers ? ScoreForm.level : ScoreForm.level - levelMaps.length / 2 + 1;
        int lives = ScoreForm.lives < 0 ? 0 : ScoreForm.lives;
        showAlert(null,
           AirGlide.levelText + ": " + level + "\n" + AirGlide.livesText + ": " + lives +
           "\n" + AirGlide.scoreText +": " +ScoreForm.score,AlertType.INFO, 3000);
    }

    /**
     * Reached through END, after the last map of either set is cleared.
     */
    private void showWinScreen() 
    {
        repaint();
        // pendingReset makes showNotify open the menu when the alert returns to this canvas.
        pendingReset = true;
        // PAUSE keeps run() from entering the END branch again while the alert is up.
        state = PAUSE;
        int level = useLevelNumbers ? ScoreForm.level : ScoreForm.level - levelMaps.length / 2 + 1;
        showAlert(null,AirGlide.wonText + "\n" + AirGlide.levelText + ": " + level + 
        "\n" + AirGlide.scoreText + ": " + ScoreForm.score, AlertType.INFO, 3000);
    }

    /**
     * Follows the same flow as showWinScreen with the lost text; it is reached through TRANSITION
     * once lives run out.
     */
    private void showLoseScreen()
    {
        repaint();
        pendingReset = true;
        state = PAUSE;
        int level = useLevelNumbers ? ScoreForm.level : ScoreForm.level - levelMaps.length / 2 + 1;
        showAlert(null,AirGlide.lostText + "\n" + AirGlide.levelText + ": " + level + 
              "\n" + AirGlide.scoreText + ": " + ScoreForm.score,AlertType.INFO, 3000);
    }
}
