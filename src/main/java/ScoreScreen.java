/*
 * Runs the game's front end as a screen state machine that runFrame steps once per frame, plus a
 * growing popup dialog drawn by updatePopup, three player profiles with per-sport best scores and
 * six sport records kept in one record-store record, and MIDI music playback. runFrame dispatches
 * on the screen number. show* methods set up a screen through beginScreen, a header, menuItems and
 * cursor, and update* methods read keys each frame, often through handleMenuInput, and move on to
 * the next screen. startPopup must be called before addPopupItem, and it keeps in previousState
 * the Engine state the popup returns to. All fields are static, so cursor, menuItems, menuWidth
 * and itemDirty belong to whichever screen or popup set them last, and init must run first to set
 * graphics, fonts, line spacing and the loaded profiles.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ScoreScreen
{
	public static Font titleFont;
	private static String title;
	
	public static int previousScreen;
	private static short sequenceStep;
	/**
	 * Loading sequences indexed by sportIndex; screen 50 loads one entry of the chosen sequence
	 * per frame before Engine.startGame is called.
	 */
	private static short[][] sequences = {Engine.firstSportSteps, Engine.secondSportSteps, Engine.thirdSportSteps,
		Engine.fourthSportSteps, Engine.fifthSportSteps, Engine.sixthSportSteps};
	public static long idleStart;
	public static final LanguageResources textTable = new LanguageResources();
	
	// MIDI resource names
	private static String[] tuneNames =
	{
		"title_tune_major", 
	};
	/**
	 * Number of player slots in use: slot 0 holds the title tune, loadMusic appends other tunes at
	 * this index, and releaseMusic frees slots from 1 upward and resets it to 1.
	 */
	public static int playerCount = 1;
	private static boolean soundOn;
	public static long screenStart;
	
	/**
	 * Default record scores for each sport.
	 */
	private static final int[] defaultScores = {18000,20000,58,1500,12000,950};
	/**
	 * Parallel to defaultScores: entry i is the record holder loadDefaults copies for sport i, at
	 * most 8 characters to fit recordNames.
	 */
	private static final String[] defaultNames = {"CARLETON", "AILEEN", "BEAR", 
		"BOBSHEEP", "SANDRA.H", "MAC"};
	
	/** Text rows per page, and colours for the ranked rows */
	private static int rowsPerPage;
	/**
	 * Row colours indexed by tier in showRankings; tier 3 is the colour for zero scores and for
	 * every row once the tier has been clamped at 3.
	 */
	private static final int[] rowColors = {0xffd000, 0xc0c0c0, 0xf07050, 
		0xffffff};
	
	/** Popup menu details */
	public static byte popupType;
	/**
	 * Popup lines in display order; popupSelectable[i] flags the ones the cursor can land on, so a
	 * popup holds at most 16 items.
	 */
	private static Vector popupItems = new Vector();
	private static boolean[] popupSelectable = new boolean[16];
	private static int selectableCount;
	public static int popupMaxWidth;
	public static int popupTargetHeight;
	public static int popupWidth;
	public static int popupCurHeight;
	public static int previousState;
	/**
	 * Set once a width growth step of the popup drops under one pixel; updatePopup ignores keys
	 * until then.
	 */
	private static boolean popupReady;
	
	/** Misc variables carried between screens */
	public static byte profileMode;
	public static int sportIndex;
	public static int screen;
	/**
	 * Current item of the active menu, or, after startPopup resets it, the index among only the
	 * selectable popup items.
	 */
	private static int cursor;
	/**
	 * Cursor kept before a popup or text screen so the menu can be reopened on the same item.
	 */
	private static int savedCursor;
	public static int highlightColor;

	/** Whether a menu item needs to be redrawn */
	private static boolean[] itemDirty = new boolean[16];

	/** Menu items used by the common menu scrolling code */
	private static String[] menuItems;
	private static int menuWidth;
	private static int lineHeight;

	/** Name entry parameters */
	private static long nextKeyTime;
	private static int keyRepeatDelay;
	/**
	 * Alphabet cycled during name entry; letterIndex points into it, and the language menu swaps
	 * in a longer one for language 4.
	 */
	private static String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static int profileCount;
	private static int profileIndex;
	private static int selectedCount;
	private static int nameCursor;
	private static int letterIndex;
	
	/** Default font and graphics object */
	public static Font font;
	public static int lineSpacing;
	private static Graphics graphics;
	
	/** Profile data */
	private static char[][] profileNames = new char[3][8];
	/**
	 * Best score per profile slot (3) and per sport (6); only the low 24 bits are saved. Names in
	 * profileNames end at the first zero char, and a slot is empty when its first char is zero.
	 */
	private static int[][] profileScores = new int[3][6];
	private static byte[] profileLevels = new byte[3];
	private static int[] recordScores = new int[6];
	private static char[][] recordNames = new char[6][8];
	/**
	 * Profiles playing this session; turn order, ranking and findFirstSelected all walk this
	 * array.
	 */
	private static boolean[] profileSelected = new boolean[3];
	/**
	 * Score per profile for the sport just played, or copies of totalPoints while the overall
	 * standings are built.
	 */
	private static int[] rankScores = new int[3];
	private static short[] totalPoints = new short[3];
	private static boolean[] sportPicked = new boolean[6];
	/**
	 * Points by tier: 5, 3 and 1 for tiers 0 to 2, and 0 for tier 3.
	 */
	private static short[] pointTable = {5,3,1,0};
	/**
	 * Profile shown on the summary screen, 0 to 2, or 3 for the sport records page.
	 */
	private static short selectedProfile;
	
	/** Variables for text scrolling -- credits and help screens */
	private static Vector lines;
	private static int pageIndex;
	private static int pageCount;
	private static int scrollOffset;
	
	/**
	 * Level-icon strip position in 16.16 fixed point, eased toward its target each frame by
	 * updateNameEntry.
	 */
	private static int slideX;
	private static int transitionX;
	private static boolean introSkippable;
	
	/**
	 * Index into players of the tune playing now, or -1 when none is.
	 */
	private static int currentTrack = -1;
	private static Player[] players = new Player[1];
	/**
	 * trackIds[slot] is the tune id loaded into players[slot]; playMusic scans it to find the slot
	 * for an id.
	 */
	private static int[] trackIds = new int[1];
	/**
	 * Frames left before pauseMenus runs; while it is positive runFrame does nothing else.
	 */
	public static int pauseTicks = 0;
	
	/**
	 * Initialize all of the data for the game profiles and from the record file.
	 * @param g Graphics Object that the screen will be drawn on
	 */
	public static final void init(Graphics g)
	{
		// Zero means no idle timer is running; runFrame restarts the title music 3000 ms after it
		// is set.
		idleStart = 0;
		graphics = g;
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Line spacing for text
		lineSpacing = font.getHeight() + 1;
		// Menu rows are one pixel taller than text lines, so stacked shadow bars do not touch.
		lineHeight = lineSpacing + 1;
		graphics.setFont(font);
		// Text pages use the 204-pixel height less two lines: with a 14-pixel font, lineSpacing is
		// 15 and 204 / 15 - 2 gives 11 rows.
		rowsPerPage = (204 / lineSpacing) - 2;
		// Initialize fonts
		titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		titleFont.getHeight();
		// Load profiles from record store
		loadProfiles();
		// Reset the selected games for each profile to false.
		for (int i=0;i<3;i++)
		{
			profileSelected[i] = false;
		}
		// Reset the picked sports to false.
		for (int i=0;i<6;i++)
		{
			sportPicked[i] = false;
		}
		// Prepare the logo screen
		startIntro(true);
	}
	
	public static final void runFrame(Graphics g)
	{
		// graphics is refreshed every frame because all screen methods draw through the static
		// field.
		graphics = g;
		Engine.resetClip();
		// 3000 ms after idleStart was set, the title tune restarts, but only on menu screens
		// (below 50); the timer is then cleared either way.
		if (idleStart != 0 && Engine.frameTime - idleStart > 3000)
		{
			if (screen < 50)
			{
				ScoreScreen.playMusic(0);
			}
			idleStart = 0;
		}
		// A pending pause counts down once per frame; on reaching zero the pause screen is painted
		// and the frame ends with no screen handling or soft-key labels.
		if (pauseTicks > 0)
		{
			pauseTicks--;
			if (pauseTicks == 0)
			{
				ScoreScreen.pauseMenus();
				return;
			}
		}
		else
		{
			// Screens below 50 are menus and result screens; 50 and up are loading, intro, splash
			// and language screens that draw themselves.
			switch (screen)
			{
				
				case 1:
					// On the main menu key code 256 opens options on their first item instead of
					// making a choice.
					if (Engine.isKeyPressed(256))
					{
						ScoreScreen.showOptions(0);
						break;
					}
					if (ScoreScreen.handleMenuInput())
					{
						switch (ScoreScreen.cursor)
						{
							case 0:
								// Choices 0 to 2 set profileMode 0 to 2 and pick players first.
								// Choice 3 goes to the sport menu with profileMode 3, in which
								// recordScore and showNextPlayer do nothing.
								ScoreScreen.profileMode = 0;
								ScoreScreen.showProfileList();
								break;
							case 1:
								ScoreScreen.profileMode = 1;
								ScoreScreen.showProfileList();
								break;
							case 2:
								ScoreScreen.profileMode = 2;
								ScoreScreen.showProfileList();
								break;
							case 3:
								ScoreScreen.profileMode = 3;
								ScoreScreen.showSportMenu();
								break;
							case 4: // View records
								ScoreScreen.selectedProfile = 3;
								showSportSummary();
								break;
						}
					}
					break;
				case 2:
					ScoreScreen.updateSportMenu();
					break;
				case 3: // Sport results
					advanceSport();
					break;
				case 5: // Profile selection
					ScoreScreen.updateProfileList();
					break;
				case 6: // Name entry
					ScoreScreen.updateNameEntry();
					break;
				case 7: // Profile deletion
					ScoreScreen.updateSelectProfile();
					break;
				case 8: // Show all high scores
					ScoreScreen.updateSummaryCursor();
					break;
				case 9:	// Rankings
					updateStandings();
					break;
				case 10: // help text
					updateTextScroll();
					break;
				case 11: // Options
					// Key code 256 on options opens the quit popup, remembering the cursor so
					// cancelling returns to the same item.
					if (Engine.isKeyPressed(256))
					{
						ScoreScreen.savedCursor = ScoreScreen.cursor;
						ScoreScreen.showQuitConfirm();
						break;
					}
					if (ScoreScreen.handleMenuInput())
					{
						switch (ScoreScreen.cursor)
						{
							case 0:
								ScoreScreen.showMainMenu(0);
								break;
							case 1:
								ScoreScreen.showInstructionsMenu(0);
								break;
							case 2:
								ScoreScreen.showAbout();
								break;
							case 3: // Sound (on/off)
								ScoreScreen.soundOn = !ScoreScreen.soundOn;
								if (ScoreScreen.soundOn)
								{
									ScoreScreen.menuItems[3] = LanguageResources.strings[100];
									ScoreScreen.playMusic(0);
								}
								else
								{
									ScoreScreen.menuItems[3] = LanguageResources.strings[101];
									ScoreScreen.stopMusic();
								}
								// The sound flag is byte 1 of the saved record, so the toggle is
								// written at once; itemDirty[3] makes the changed label redraw.
								ScoreScreen.saveProfiles();
								ScoreScreen.itemDirty[3] = true;
								break;
							case 4:
								ScoreScreen.savedCursor = ScoreScreen.cursor;
								ScoreScreen.showQuitConfirm();
								break;
						}
					}
					break;
				case 12:
					if (Engine.isKeyPressed(256))
					{
						ScoreScreen.showOptions(1);
						break;
					}
					if (ScoreScreen.handleMenuInput())
					{
						// The chosen item is saved so updateTextScroll can reopen this menu on the
						// same entry.
						ScoreScreen.savedCursor = ScoreScreen.cursor;
						ScoreScreen.showTextScreen(ScoreScreen.cursor);
					}
					break;
				case 13:
					ScoreScreen.updateCredits();
					break;
				case 14: // Pause Menu
					// Both stops run on every paused frame, and stopMusic waits 250 ms each time
					// slot 0 holds a player.
					ScoreScreen.stopMusic();
					ScoreScreen.stopCurrentMusic();
					// Key code 256 returns to the saved screen through restorePreviousScreen.
					if (Engine.isKeyPressed(256))
					{
						if (pauseTicks == 0)
						{
							restorePreviousScreen();
						}
					}
					break;
				case 50:
					// Each frame loads one image of the sport's sequence; once sequenceStep
					// reaches the end the game starts and nothing more is drawn here.
					short[] seq = sequences[sportIndex];
					if (sequenceStep == seq.length)
					{
						Engine.startGame(sportIndex);
						break;
					}
					short key = seq[sequenceStep];
					// A load that returns false leaves sequenceStep unchanged, so the same image
					// is tried again next frame.
					boolean loaded = Engine.loadImage(key);
					if (loaded)
					{
						sequenceStep++;
						// Progress bar width: with 7 images widthStep is 160 / 7 = 22, so widths
						// run 22, 44 up to 132, and the last step is forced to the full 160 to
						// cover the rounding loss.
						int widthStep = 160 / seq.length;
						int width = widthStep * sequenceStep;
						if(width > 160 || sequenceStep == seq.length)
						{
							width = 160;
						}
						// The bar is filled from image 15 clipped to the progress width, then
						// outlined in white and labelled.
						ScoreScreen.setClipRect(8 , 155, width, ScoreScreen.lineSpacing);
						ScoreScreen.graphics.drawImage(Engine.images[15], 0, 0, Graphics.TOP | Graphics.LEFT);
						Engine.resetClip();
						ScoreScreen.graphics.setColor(0xffffff);

						ScoreScreen.graphics.drawRect(7 , 153 + 1,
								162,
								((ScoreScreen.lineSpacing) + 1));

						ScoreScreen.drawText
						(
								LanguageResources.strings[143],
						88,
						155 + 1,
						Graphics.TOP | Graphics.HCENTER,

						0xffffff
						);
					}
					break;
				case 51: // intro
					updateIntro();
					break;
				case 52: // Publisher Logo
					// Show publisher splash screen
					if(Engine.frameTime - screenStart > 4000 || Engine.isKeyPressed(512))
					{
						// Keys are cleared so the press that ended the splash does not also choose
						// a language.
						Engine.clearKeys();
						ScoreScreen.showLanguageMenu();
					}
					else
					{
						Engine.resetClip();
						ScoreScreen.graphics.setColor(0);
						ScoreScreen.graphics.fillRect(0, 0, 176, 204);
						ScoreScreen.graphics.drawImage(Engine.images[35], 88, 204/2, Graphics.VCENTER | Graphics.HCENTER);
					}
					break;
				case 53: // Player picks language here...
					
					// Only the bottom line is repainted from image 14; the soft-key labels come
					// from per-language arrays indexed by the highlighted language.
					ScoreScreen.setClipRect(0, 204 - ScoreScreen.lineSpacing, 176,
							(ScoreScreen.lineSpacing));
					ScoreScreen.graphics.drawImage(Engine.images[14], 0, 0, Graphics.TOP | Graphics.LEFT);
					ScoreScreen.drawText(LanguageResources.selectLabels[cursor], 1, 203,
							Graphics.BOTTOM | Graphics.LEFT, 0xffffff);
					ScoreScreen.drawText(LanguageResources.exitLabels[cursor], 175, 203, Graphics.BOTTOM | Graphics.RIGHT,
							0xffffff);
					
					// Key code 256 here ends the program by clearing CGames.running.
					if (Engine.isKeyPressed(256))
					{
						CGames.running = false;
						return;
					}
					if (ScoreScreen.handleMenuInput())
					{				
						// The chosen index becomes the language; images 25 and 36, drawn by popup
						// borders and level icons, are loaded before options appear.
						ScoreScreen.textTable.loadLanguage(ScoreScreen.cursor);
						// Language 4 adds \u00d1 to the name entry letters
						if (cursor == 4)
						{
							ScoreScreen.letters = "ABCDEFGHIJKLMN\u00d1OPQRSTUVWXYZ0123456789";
						}
						Engine.loadImage(25);
						Engine.loadImage(36);
						ScoreScreen.showOptions(0);
					}
					break;
			}
			// Draw the soft key labels
			Engine.resetClip();
			// Summary, results and standings show only the left label; other screens below 50 show
			// a right label (a different one on options) and, except on help text, credits and
			// pause, a left label.
			if (screen == 8 || screen == 3 || screen == 9)
			{
				drawText(LanguageResources.strings[78],
				1, 203, Graphics.BOTTOM | Graphics.LEFT,
				0xffffff);
			}
			else if (screen < 50)
			{
				
				if (screen == 11)
				{
					ScoreScreen.drawText
					(LanguageResources.strings[1],
							175,
							203,
							Graphics.BOTTOM | Graphics.RIGHT,
							0xffffff);
				}
				else
				{
					ScoreScreen.drawText
					(LanguageResources.strings[53],
							175,
							203,
							Graphics.BOTTOM | Graphics.RIGHT,
							0xffffff);
				}
				if (screen != 10 && screen != 13 && screen != 14)
				{
					drawText(LanguageResources.strings[0],
					1, 203, Graphics.BOTTOM | Graphics.LEFT,
					0xffffff);
				}
			}
		}
	}

	/**
	 * Update the essential state variables for the active menu.
	 * 
	 * Input: ScoreScreen.cursor, the cursor position.
	 *        ScoreScreen.menuItems, the array of menu items
	 *        ScoreScreen.graphics Graphics object to draw with.
	 *        ScoreScreen.itemDirty[], flags indicating item needs to be redrawn
	 *        ScoreScreen.menuWidth width of menu background box.
	 * Output: ScoreScreen.cursor, moved by the up and down keys.
	 * 		   ScoreScreen.itemDirty, cleared for all redrawn items.
	 * @return
	 * 	true if user selected an item.
	 * 	false if no action taken.
	 */
	private static boolean handleMenuInput()
	{
		int itemCount = menuItems.length;
		int y, textWidth;
		// menuWidth is measured lazily: zero, as beginScreen leaves it, means take the widest item
		// plus 12 pixels; a width set by the screen itself is kept.
		if (menuWidth == 0)
		{
			for (int i = 0; i < menuItems.length; i++)
			{
				textWidth = font.stringWidth(menuItems[i]);
				if (textWidth > menuWidth)
				{
					menuWidth = textWidth;
				}
			}
			// Scroll bar margin
			menuWidth += 12;
		}
		// Key code 128 moves down and 64 moves up, both wrapping; the old item is marked dirty so
		// its highlight is erased.
		if (Engine.isKeyPressed(128))
		{
			itemDirty[cursor] = true;
			cursor++;
			if (cursor == itemCount)
			{
				cursor = 0;
			}
		}
		else if (Engine.isKeyPressed(64))
		{
			itemDirty[cursor] = true;
			if (cursor == 0)
			{
				cursor = itemCount - 1;
			}
			else
			{
				cursor--;
			}
		}
		// Items are centred vertically: 5 items with lineHeight 16 start at (204 - 80) / 2 = 62.
		y = ((204 - (lineHeight * menuItems.length)) >> 1);
		for (int i = 0; i < menuItems.length; i++)
		{
			// Only dirty items and the current one are drawn, so the cursor row repaints every
			// frame and the others only after a change.
			if (itemDirty[i] || i == cursor)
			{	
				itemDirty[i] = false;
				
				int textColor;
				// Marked items are the selected profiles on the profile list, and the picked
				// sports (sportPicked) on the mode 1 sport menu.
				if ((screen == 5 && i < profileCount && profileSelected[i])
					|| (screen == 2 && profileMode == 1 && i < 6
							&& sportPicked[i]))
				{
					if (i == cursor)
					{
						// A marked item under the cursor keeps the highlight colour with its blue
						// part masked off; marked items off the cursor use a fixed yellow.
						textColor = highlightColor & 0xffff00;
					}
					else
					{
						textColor = 0xffe000;
					}
				}
				else if (i == cursor)
				{
					textColor = highlightColor;
				}
				else
				{
					textColor = 0x00ffffff;
				} 
				drawShadowBar(y - 1,
					(lineHeight));
				Engine.resetClip();
				drawText(menuItems[i], 88, y, Graphics.TOP | Graphics.HCENTER, textColor);
			}
			y += lineHeight;
		}

		// The result only reports key code 512; cursor movement and drawing happen whether or not
		// an item is chosen.
		if (Engine.isKeyPressed(512))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Display the main menu.
	 * Input: index, the menu item to select.
	 * Output: ScoreScreen.cursor, menu cursor position.
	 *		   ScoreScreen.itemDirty, all entries set to true
	 *         ScoreScreen.screen, set to 1.
	 */
	private static void showMainMenu(int index)
	{
		Engine.state = 7;
		Engine.loadImage(14);
		Engine.loadImage(15);
		beginScreen(1);
		// index reopens the menu on a given item: 4 when coming back from the records screen, 3
		// from the mode 3 sport menu, profileMode from the profile list.
		cursor = index;
		showHeader(LanguageResources.strings[111]);
		menuItems = new String[]
	                           {
									LanguageResources.strings[3], 
									LanguageResources.strings[4],
									LanguageResources.strings[5], 
									LanguageResources.strings[6],
									LanguageResources.strings[7] // Records
	                           };
		// playMusic(0) returns at once when the title tune is already current.
		playMusic(0);
	}
	
	/**
	 * Set common screen state
	 * @param screenId
	 */
	private static void beginScreen(int screenId)
	{
		// title and menuItems are cleared so restorePreviousScreen redraws only what the new
		// screen sets again.
		title = null;
		menuItems = null;
		System.gc();
		screen = screenId;
		Engine.resetClip();
		// The full background image 14 is repainted and every item marked dirty, so the first
		// handleMenuInput draws the whole menu.
		graphics.drawImage(Engine.images[14], 0, 0, Graphics.TOP | Graphics.LEFT);
		Engine.repaintAll();
		for (int i = 0; i < itemDirty.length; i++)
		{
			itemDirty[i] = true;
		}
		menuWidth = 0;
		Engine.state = 7;
		// screenStart times the screen; advanceSport and updateStandings ignore key code 512
		// during its first 1000 ms.
		screenStart = Engine.frameTime;
	}
	
	/**
	 * Clear the menu, and start timer.
	 */
	private static void startTimer()
	{
		menuItems = null;
		Engine.clearKeys();
		// Engine.startTime is taken from the wall clock as the loading screen begins.
		Engine.startTime = System.currentTimeMillis();
		Engine.repaintAll();
	}
	
	/**
	 * Draw a text string in the specified font and color, using the anchor
	 * point provided.
	 * @param s String to draw.
	 * @param x Horizontal coordinate of anchor point.
	 * @param y Vertical coordinate of anchor point.
	 * @param align Alignment to anchor point Graphics flags.
	 * @param color Color of the text.
	 */
	public static final void drawText(String s, int x, int y, int align, int color)
	{
		// Centring is done by hand: x moves left by half the width and the anchor becomes LEFT,
		// keeping the vertical bits. For example, a 40-pixel string at x 88 is drawn from x 68.
		if ((align & Graphics.HCENTER) != 0)
		{
			x -= (font.stringWidth(s) >> 1);
			align &= ~Graphics.HCENTER;
			align |= Graphics.LEFT;
		}
		// Each string first gets a black copy one pixel down and right as a drop shadow, then the
		// coloured text.
		graphics.setColor(0);
		graphics.drawString(s, x + 1, y + 1, align);
		graphics.setColor(color);
		graphics.drawString(s, x, y, align);
	}
	
	/**
	 * Read profiles and score data from RecordStore data file.
	 */
	private static void loadProfiles()
	{
		RecordStore store = null;
		int pos = 0;
		int recordCount;
		byte[] stored = null;

		try
		{
			// Opening with false does not create the store, so a missing store throws
			// RecordStoreNotFoundException and falls back to defaults, which are then saved.
			if ((store = RecordStore.openRecordStore("calgames", false)) != null)
			{
				if ((recordCount = store.getNumRecords()) > 0)
				{
					// Read the first record.
					stored = store.getRecord(1);
				}
				store.closeRecordStore();
				System.out.println("Reading records");
				// Byte 0 is a format marker that must be 3 and byte 1 the sound flag; profile data
				// starts at offset 2.
				pos = 2;
				if (stored[0] != 0x03)
				{
					loadDefaults();
				}
				else 
				{
					if (stored[1] == 0)
					{
						soundOn = false;
					}
					else
					{
						soundOn = true;
					}
					for (int i = 0; i < 3; i++)
					{
						for (int j = 0; j < 8; j++)
						{
							// '?' is stored in place of \u00d1
							if (stored[pos] == '?')
							{
								profileNames[i][j] = '\u00d1';
							}
							else
							{
								profileNames[i][j] = (char) stored[pos];
							}
							pos++;
						}
						profileLevels[i] = stored[pos++];
						for (int j = 0; j < 6; j++)
						{
							// Scores are three bytes, low byte first: bytes 0x10, 0x27, 0x00 give
							// 0x002710 = 10000.
							profileScores[i][j] = (stored[pos++] & 0xff) |
							((stored[pos++] & 0xff) << 8) |
							((stored[pos++] & 0xff) << 16);
						}
					}
					for (int i = 0; i < 6; i++)
					{
						for (int j = 0; j < 8; j++)
						{
							if (stored[pos] == '?')
							{
								recordNames[i][j] = '\u00d1';
							}
							else
							{
								recordNames[i][j] = (char) stored[pos];
							}
							pos++;
						}
						recordScores[i] = (stored[pos++] & 0xff) |
						((stored[pos++] & 0xff) << 8) |
						((stored[pos++] & 0xff) << 16);
					}
				}
			}
			else
			{
				loadDefaults();
			}
		}
		catch (RecordStoreNotFoundException ex)
		{
			loadDefaults();
		}
		catch (Exception ex)
		{
			// Any other failure, such as a store holding no record or a short one, also resets
			// everything to defaults.
			loadDefaults();
		}
		
		// A slot counts when its first name char is non-zero; the other methods treat the first
		// profileCount slots as the used ones.
		profileCount = 0;
		for (int i = 0; i < 3; i++)
		{
			if (profileNames[i][0] != 0)
			{
				profileCount++;
			}
		}
	}

	/**
	 * Empties one slot: zero name chars, zero scores and level 4, the starting position on the
	 * level slider.
	 */
	private static final void clearProfile(int index)
	{
		for (int j = 0; j < 8; j++)
		{
			profileNames[index][j] = 0;
		}
		for (int j = 0; j < 6; j++)
		{
			profileScores[index][j] = 0;
		}
		profileLevels[index] = 4;
	}
	
	/**
	 * Turns sound on, clears all three profiles, restores the six default records and saves, so a
	 * bad or missing store is replaced on disk.
	 */
	private static final void loadDefaults()
	{
		System.out.println("Setting default profiles");
		soundOn = true;
		for (int i = 0; i < 3; i++)
		{
			clearProfile(i);
		}
		for (int i = 0; i < 6; i++)
		{
			recordScores[i] = defaultScores[i];
			defaultNames[i].getChars(0, 
					defaultNames[i].length(), 
					recordNames[i], 0);
		}
		saveProfiles();
	}

	/**
	 * Writes all state as one 149-byte record: 2 header bytes, 3 profiles of 8 name bytes, a level
	 * byte and six 3-byte scores (27 each, 81 in all), then 6 records of 8 name bytes and a 3-byte
	 * score (66).
	 */
	public static final void saveProfiles()
	{
		int score;
		byte[] scratch = new byte[149];
		RecordStore store = null;
		int pos = 2;
		
		scratch[0] = 0x03;
		if (soundOn)
		{
			scratch[1] = 1;
		}
		else
		{
			scratch[1] = 0;
		}
		for (int i = 0; i < 3; i++)
		{
			for (int j = 0; j < 8; j++)
			{
				if (profileNames[i][j] == '\u00d1')
				{
					scratch[pos] = '?';
				}
				else
				{
					scratch[pos] = (byte) profileNames[i][j];
				}
				pos++;
			}
			scratch[pos++] = profileLevels[i];
			for (int j = 0; j < 6; j++)
			{
				score = profileScores[i][j];
				scratch[pos++] = (byte) score;
				score >>= 8;
				scratch[pos++] = (byte) score;
				score >>= 8;
				scratch[pos++] = (byte) score;
			}
		}
		for (int i = 0; i < 6; i++)
		{
			for (int j = 0; j < 8; j++)
			{
				if (recordNames[i][j] == '\u00d1')
				{
					scratch[pos] = '?';
				}
				else
				{
					scratch[pos] = (byte) recordNames[i][j];
				}
				pos++;
			}
			// Only the low 24 bits fit in three bytes, so the range on disk is 0 to 16777215.
			score = recordScores[i] & 0x00ffffff;
			scratch[pos++] = (byte) score;
			score >>= 8;
			scratch[pos++] = (byte) score;
			score >>= 8;
			scratch[pos++] = (byte) score;
		}
		// A failed write is ignored and the in-memory state stays as it is; the store is closed.
		try
		{
			store = RecordStore.openRecordStore("calgames", true);
			// An existing store is deleted and recreated so the data is always record 1, the id
			// loadProfiles reads.
			if (store.getNumRecords() == 0)
			{
				store.addRecord(scratch, 0, scratch.length);
			}
			else
			{
				store.closeRecordStore();
				RecordStore.deleteRecordStore("calgames");
				store = RecordStore.openRecordStore("calgames", true);
				store.addRecord(scratch, 0, scratch.length);
			}
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (Exception closed)
				{
				}
			}
		}
	}
	
	/**
	 * Opens name entry (screen 6) for the slot after the last profile; reset false keeps the typed
	 * name and cursor so the duplicate-name popup can return to it.
	 */
	private static void startEntry(boolean reset)
	{
		beginScreen(6);
		cursor = 0;
		showHeader(LanguageResources.strings[36]);
		
		// Display instructions
		Engine.resetClip();
		drawText(LanguageResources.strings[39], 88,
				(3 - 1) * lineSpacing - 2,
				Graphics.TOP | Graphics.HCENTER, 0xffffff);
		drawText(LanguageResources.strings[40],
				88, (6 - 1) * lineSpacing - 2, Graphics.TOP | Graphics.HCENTER, 0xffffff);
		// The add option is offered only while profileCount is below 3, so this slot is free.
		profileIndex = profileCount;
		if (reset)
		{
			nameCursor = 0;
			letterIndex = 0;
			clearProfile(profileIndex);
			// A fresh name starts with the first letter at position 0; zero chars after it are
			// drawn as underscores.
			profileNames[profileIndex][0] = letters.charAt(0);
		}
		// The slider starts at its target so it does not animate on entry; updateNameEntry uses
		// the same formula.
		slideX = (88 - (profileLevels[profileIndex] * 28) - 12) << 16;
		// Back-dating nextKeyTime by 200 ms lets the first held key act at once.
		nextKeyTime = Engine.frameTime - 200;
		keyRepeatDelay = 200;
	}
	
	private static final void updateNameEntry()
	{
		int x;
		int maxChars = 8;
		int y;
		
		// Print name on screen
		x = 54;
		y = lineSpacing * 3;
		// Fixed width for the name bar: 8 characters at 19 pixels, 152 in all.
		menuWidth = maxChars * 19;
		drawShadowBar(y - 1,
					(lineHeight));
		// Eight slots 10 pixels apart from x 54; the slot at nameCursor is highlighted only while
		// row 0 is active.
		for (int ci = 0; ci < 8; ci++)
		{
			char ch = profileNames[profileIndex][ci];
			int color;
			if (ch != 0)
			{
				if (ci == nameCursor && cursor == 0)
				{
					color = highlightColor;
				}
				else
				{
					color = 0xffffff;
				}
				drawText(String.valueOf(ch), x, y, Graphics.TOP | Graphics.HCENTER, color);
				x += 10;
			}
			else
			{
				drawText("_", x, y, Graphics.TOP | Graphics.HCENTER, 0xffffff);
				x += 10;
			}
		}
		// Draw level slider bar
		int barPosition = 6 * lineSpacing; 
		drawShadowBar(barPosition - 1, lineHeight + 21); 
		
		int color;
		if (cursor == 1)
		{
			color = highlightColor;
		}
		else
		{
			color = 0xffffff;
		}
		y = barPosition + 2;
		// Slide the level icons towards the selected level
		int sliderTarget = (88 - (profileLevels[profileIndex] * 28) - 12) << 16;
		// The strip moves a quarter of the remaining distance per frame in 16.16 fixed point and
		// snaps once the step is under 1/8 pixel (1 << 13).
		int sliderDelta = (sliderTarget - slideX) >> 2;
		if(sliderDelta > (1<<13) || sliderDelta < -(1<<13))
		{
			slideX += sliderDelta;
		}
		else
		{
			slideX = sliderTarget;
		}
		x = slideX >> 16;
		// At most 9 icons, clipped to x 12 to 164; image 36 holds them side by side 24 pixels
		// wide, so drawing it at x - ci * 24 puts icon ci at x.
		for (int ci = 0; ci < 9 && x < 164; ci++, x += 28)
		{
			if (x > -12)
			{
				int width = 0;
				int sx = x; 
				// An icon crossing the left edge keeps only its part right of 12: at x 5 that
				// leaves 17 pixels.
				if(x < 12)
				{
					sx = 12;
					width = 12 + x;
				}
				else
				{
					 width = 164 - x;
					if(width > 24) width = 24;
				}
				setClipRect(sx, y, width,
						16);
				graphics.drawImage(Engine.images[36], x - ci * 24, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		Engine.resetClip();
		graphics.setColor(color);
		graphics.drawRect(88 - 13,
				y - 1, 25,
				17);
		drawText(LanguageResources.strings[41 + profileLevels[profileIndex]], 88,
				y + 19, Graphics.TOP | Graphics.HCENTER, color);
		switch (cursor)
		{
		case 0:
			// Repeat the letter change while a key is held
			if (Engine.frameTime - nextKeyTime >= keyRepeatDelay)
				if (Engine.keyHeld(128))
				{
					// Key code 128 steps back through letters and 64 forward, both wrapping; each
					// repeat shortens the delay by 10 ms, from 200 down to 80.
					if (letterIndex == 0)
					{
						letterIndex = letters.length() - 1;
					}
					else
					{
						letterIndex--;
					}
					profileNames[profileIndex][nameCursor] =
						letters.charAt(letterIndex);
					nextKeyTime = Engine.frameTime;
					if(keyRepeatDelay > 80)
					{
						keyRepeatDelay -= 10;
					}
						
				}
				else if (Engine.keyHeld(64))
				{
					if (letterIndex == letters.length() - 1)
					{
						letterIndex = 0;
					}
					else
					{
						letterIndex++;
					}
					profileNames[profileIndex][nameCursor] =
						letters.charAt(letterIndex);
					nextKeyTime = Engine.frameTime;
					if(keyRepeatDelay > 80)
					{
						keyRepeatDelay -= 10;
					}
				}
				else
				{
					// Reset the key repeat
					nextKeyTime = Engine.frameTime - 200;
					keyRepeatDelay = 200;
				}
			// Key code 1040 with nameCursor above 0 erases the current char and moves back; the
			// previous letter becomes the one the up and down keys cycle from.
			if ((Engine.isKeyPressed(1040)) && nameCursor > 0)
			{
				profileNames[profileIndex][nameCursor] = 0;
				nameCursor--;
				letterIndex = letters.indexOf(profileNames[profileIndex][nameCursor]);
			}
			else if ((Engine.isKeyPressed(32)) && nameCursor < maxChars - 1)
			{
				// Moving right into an empty slot fills it with the current letter, so a name
				// never has a gap; an existing letter sets letterIndex instead.
				nameCursor++;
				if (profileNames[profileIndex][nameCursor] == 0)
				{
					profileNames[profileIndex][nameCursor] =
						letters.charAt(letterIndex);
				}
				else
				{
					letterIndex = letters.indexOf(profileNames[profileIndex][nameCursor]);
				}
			}
			else if (Engine.isKeyPressed(512))
			{
				// A name equal to any other slot's (empty slots compare as an empty string) opens
				// popup 9, which returns through startEntry(false).
				boolean unique = true;
				// Search for other profiles with name
				for (int i = 0;i < 3;i++)
				{
					if (i != profileIndex)
					{
						int compare = charsToString(profileNames[i]).compareTo(charsToString(profileNames[profileIndex]));
						if(compare == 0)
						{
							unique = false;
							break;
						}
					}
				}
				if (unique)
				{
					cursor++;
				}
				else
				{
					startPopup((byte) 9);
					addPopupItem(LanguageResources.strings[113], false);
					addPopupItem(LanguageResources.strings[78], true);									
				}
			}
			else if (Engine.isKeyPressed(256))
			{
				// Cancelling clears the first char, so the slot stays empty and profileCount is
				// unchanged.
				profileNames[profileIndex][0] = 0;
				showProfileList();
			}
			break;
		case 1:
			// On the level row key codes 16 and 32 move between levels 0 and 8; 512 commits the
			// profile by counting and saving it, and 256 returns to the name row.
			if (Engine.isKeyPressed(16))
			{
				if (profileLevels[profileIndex] > 0)
				{
					profileLevels[profileIndex]--;
				}
			}
			else if (Engine.isKeyPressed(32))
			{
				if (profileLevels[profileIndex] < 8)
				{
					profileLevels[profileIndex]++;
				}
			}
			else if (Engine.isKeyPressed(512))
			{
				profileCount++;
				saveProfiles();
				showProfileList();
			}
			else if (Engine.isKeyPressed(256))
			{
				cursor--;
			}
			break;
		}
	}

	/**
	 * Builds the profile menu: existing names, then the add option while under 3, the delete
	 * option when any exist, and string 38, which is always last and starts highlighted.
	 */
	private static void showProfileList()
	{
		beginScreen(5);
		Vector temp = new Vector();
		showHeader(LanguageResources.strings[104]);
		// Add selectable names
		for (int i = 0; i < profileCount; i++)
		{
			temp.addElement(charsToString(profileNames[i]));
		}
		// Add option to add a profile
		if (profileCount < 3)
		{
			temp.addElement(LanguageResources.strings[36]); 
		}
		// Add option to delete a profile
		if (profileCount > 0)
		{
			temp.addElement(LanguageResources.strings[37]);
		}
		temp.addElement(LanguageResources.strings[38]);
		menuItems = new String[temp.size()];
		for (int i = 0; i < temp.size(); i++)
		{
			menuItems[i] = (String) temp.elementAt(i);
		}
		cursor = menuItems.length - 1;
	}

	private static void updateProfileList()
	{
		String menuItem;
		if (handleMenuInput())
		{				
			if (cursor < profileCount)
			{
				profileSelected[cursor] =
					!profileSelected[cursor];
				itemDirty[cursor] = true;
			}
			else
			{
				menuItem = menuItems[cursor];
				// Past the names the items shift with profileCount, so the choice is found by text
				// rather than index.
				if (menuItem.compareTo(LanguageResources.strings[36]) == 0)
				{
					startEntry(true);
				}
				else if (menuItem.compareTo(LanguageResources.strings[37]) == 0)
				{
					showSelectProfile(-1);
				}
				else if (menuItem.compareTo(LanguageResources.strings[38]) == 0)
				{
					// Starting needs at least one selected profile; otherwise popup 7 explains and
					// returns here.
					selectedCount = 0;
					for (int i = 0;i < profileCount;i++)
					{
						if (profileSelected[i]) selectedCount++;
					}
					if (selectedCount > 0)
					{
						for (int i = 0;i < 3;i++)
						{
							// totalPoints collect ranking points over the sports of this session.
							totalPoints[i] = 0;
						}
						// findFirstSelected needs at least one selected profile, which
						// selectedCount > 0 guarantees.
						findFirstSelected();
						if (profileMode == 0) // Play every sport in turn
						{
							sportIndex = 0;
							showPlayScreen();
						}
						else // Pick the sports first
						{
							showSportMenu();
						}
					}
					else
					{
						startPopup((byte) 7);
						addPopupItem(LanguageResources.strings[107], false);
						addPopupItem(LanguageResources.strings[108], false);
						addPopupItem(LanguageResources.strings[78], true);									
					}
				}
			}
		}
		// Key code 256 returns to the main menu on the item for this profileMode, as items 0 to 2
		// set modes 0 to 2.
		if (Engine.isKeyPressed(256))
		{
			showMainMenu(profileMode);
		}
	}	
	
	/**
	 * Draws a popup frame: white outline, black shadow right and below, a black inner edge top and
	 * left, then the inside tiled with image 25 on a 32-pixel grid.
	 */
	private static void drawBorder(int left, int top, int width, int height)
	{
		int right;
		int x;
		int y;
		int bottom;
		Engine.resetClip();
		graphics.setColor(0xffffff);
		graphics.drawRect(left, top, width - 1, height - 1);
		graphics.setColor(0);
		graphics.fillRect(left + width, top + 1, 1, height);
		graphics.fillRect(left + 1, top + height, width, 1);
		width -= 2;
		height -= 2;
		left++;
		top++;
		graphics.setColor(0);
		graphics.fillRect(left, top, width, 1);
		graphics.fillRect(left, top + 1, 1, height - 1);
		left++;
		top++;
		height--;
		width--;
		bottom = top + height;
		// Draw Background image in 32 pixel tiles
		for (y = top & 0xfe0; y < bottom; y += 32)
		{
			right = left + width;
			// & 0xfe0 rounds down to a multiple of 32 for values under 4096, keeping tiles on a
			// fixed grid: left 37 starts tiles at 32, clipped to begin at 37.
			x = left & 0xfe0;
			int py;
			if (y < top)
			{
				py = top;
			}
			else
			{
				py = y;
			}
			int ph = bottom - y;
			if (ph > 32)
			{
				ph = 32;
			}
			for (; x < right; x += 32)
			{
				int pw = right - x;
				if (pw > 32)
				{
					pw = 32;
				}
				if (x < left)
				{
					setClipRect(left, py, pw, ph);
				}
				else
				{
					setClipRect(x, py, pw, ph);
				}
				graphics.drawImage(Engine.images[25], x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	
	/**
	 * Draws a menuWidth-wide bar centred on the 176-pixel screen, with a one-pixel black shadow
	 * right and below, filled with the matching part of full-screen image 15.
	 */
	private static void drawShadowBar(int top, int height)
	{
		height--;
		// menuWidth must be set before the call: 100 gives a bar from x 38.
		int left = (176 - menuWidth) >> 1;
		Engine.resetClip();
		graphics.setColor(0);
		graphics.fillRect(left + menuWidth, top + 1, 1, height);
		graphics.fillRect(left + 1, top + height, menuWidth, 1);
		// Background image
		setClipRect(left, top, menuWidth, height);
		graphics.drawImage(Engine.images[15], 
				0, 0, 
				Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Delete list (screen 7): names of non-empty slots, then string 38; -1 starts on that last
	 * item, whose index equals profileCount.
	 */
	private static void showSelectProfile(int initialCursor)
	{
		beginScreen(7);
		showHeader(LanguageResources.strings[37]);
		Vector temp = new Vector();
		for (int i = 0; i < 3; i++)
		{
			if (profileNames[i][0] != 0)
			{
				temp.addElement(charsToString(profileNames[i]));
			}
		}
		temp.addElement(LanguageResources.strings[38]);
		menuItems = new String[temp.size()];
		for (int i = 0; i < temp.size(); i++)
		{
			menuItems[i] = (String) temp.elementAt(i);
		}
		if (initialCursor == -1)
		{
			cursor = profileCount;
		}
		else
		{
			cursor = initialCursor;
		}
	}

	private static void updateSelectProfile()
	{
		if (handleMenuInput())
		{	
			if (cursor < profileCount)
			{
				// The chosen slot is kept in savedCursor; in popup 6 cursor 0 deletes it and
				// cursor 1 returns to this list on the same name.
				savedCursor = cursor;
				startPopup((byte) 6);
				addPopupItem(LanguageResources.strings[99], false);
				addPopupItem(charsToString(profileNames[savedCursor]), false);
				addPopupItem("", false);
				addPopupItem(LanguageResources.strings[76], true);
				addPopupItem(LanguageResources.strings[77], true);
				// Cursor 1 is the second selectable item, so the popup opens on the choice that
				// keeps the profile.
				cursor = 1;
			}
			else
			{
				showProfileList();
			}
		}
		else if (Engine.isKeyPressed(256))
		{
			showProfileList();
		}
	}	

	/**
	 * Sport menu (screen 2) lists strings 12 to 17, one per sport; in mode 1 a seventh item starts
	 * play.
	 */
	private static void showSportMenu()
	{
		beginScreen(2);
		cursor = 0;
		// In mode 1, item 6 starts play and sportPicked holds the picks.
		if (profileMode == 1)
		{
			showHeader(LanguageResources.strings[105]);
			menuItems = new String[7];
			menuItems[6] = LanguageResources.strings[38];
		}
		else
		{
			showHeader(LanguageResources.strings[106]);
			menuItems = new String[6];
		}
		for (int i = 0;i < 6;i++)
		{
			menuItems[i] = LanguageResources.strings[12 + i];
		}			
	}
	
	private static final void updateSportMenu()
	{
		if (handleMenuInput())
		{	
			if (profileMode == 1) // Pick several sports
			{
				if (cursor == 6) // Done
				{
					int i = 0;
					// Play starts at the lowest picked sport; advanceSport later walks forward
					// through the rest.
					while (i < 6 && !sportPicked[i])
					{
						i++;
					}
					if (i < 6) // Have some picks
					{
						sportIndex = i;
						showPlayScreen();
					}
					else
					{
						// With no picks popup 8 explains and reopens this menu on item 6.
						startPopup((byte) 8);
						addPopupItem(LanguageResources.strings[107], false);
						addPopupItem(LanguageResources.strings[109], false);
						addPopupItem(LanguageResources.strings[78], true);
					}
				}
				else
				{
					sportPicked[cursor] = !sportPicked[cursor];
					itemDirty[cursor] = true;
				}
			}
			else
			{
				// Other modes play the highlighted sport directly.
				sportIndex = cursor;	
				showPlayScreen();
			}
		}
		else if (Engine.isKeyPressed(256))
		{
			// Mode 3 came straight from the main menu, so key code 256 returns there on item 3;
			// other modes go back to the profile list.
			if (profileMode == 3)
			{
				showMainMenu(3);
			}
			else
			{
				showProfileList();
			}
		}
	}

	/**
	 * Shows the two-line loading panel for sportIndex, then switches to screen 50, where runFrame
	 * loads the sport's images one per frame.
	 */
	private static void showPlayScreen()
	{
		Engine.loadImage(14);
		beginScreen(50);
		
		// The panel is centred on the screen middle (102): two lines tall plus 4 pixels of
		// padding.
		int top = 102 - lineSpacing;
		menuWidth = 112;
		drawShadowBar(top - 2,
			(lineSpacing << 1) + 4);
		drawText(LanguageResources.strings[61], 88, top,
				Graphics.TOP | Graphics.HCENTER, 0xffffff);
		drawText(LanguageResources.strings[12+sportIndex], 88, top + lineSpacing,
				Graphics.TOP | Graphics.HCENTER, 0xffffff);
		// startTimer clears menuItems, so restorePreviousScreen does not treat this screen as a
		// menu.
		startTimer();
		Engine.loadImage(20);
		Engine.levelData = null;
		// sequenceStep restarts loading at the first image of the sequence.
		sequenceStep = 0;
	}

	/**
	 * Stops music and frees players above slot 0, then drops the data held for the sport recorded
	 * in previousState (2, 3 or 4).
	 */
	public static final void releaseResources()
	{
		Engine.clearKeys();
		// Kill the music
		releaseMusic();

		// Clear data loaded for the sport that the popup was opened from
		switch (previousState)
		{
		case 2:
			Engine.longJumpTrack = null;
			break;
		case 3:
			Engine.surfingWave = null;
			break;
		case 4:
			Engine.bmxCourse = null;
			break;
		}
		
		// Force garbage collection
		System.gc();
	}

	public static final void startPopup(byte popupType)
	{
		popupItems.removeAllElements();
		// previousState is kept when a popup replaces another popup, so closing returns to the
		// state under the first one.
		if (Engine.state != 8)
		{
			previousState = Engine.state;
		}
		Engine.state = 8;
		// Size resets to zero so the box grows from nothing; cursor now counts selectable items
		// only.
		popupCurHeight = 0;
		popupWidth = 0;
		popupTargetHeight = 0;
		popupMaxWidth = 0;
		popupReady = false;
		ScoreScreen.popupType = popupType;
		cursor = 0;
		selectableCount = 0;
	}
	
	public static final void addPopupItem(String item, boolean selectable)
	{
		popupItems.addElement(item);
		// The flag index is the item's position, so a 17th item would not fit the 16 flags.
		popupSelectable[popupItems.size() - 1] = selectable;
		if (selectable)
		{
			selectableCount++;
		}
	}
	
	/**
	 * Draw the popup box, growing it towards its full size, and handle its keys.
	 * @param g Graphics object to draw on
	 */
	public static final void updatePopup(Graphics g)
	{
		graphics = g;
		int itemCount = popupItems.size();
		if (itemCount > 0)
		{
			byte selectIndex = 0;
			// Target height is one line per item plus 16 pixels for margins and the gap before
			// selectable items: 5 items at lineSpacing 15 give 91.
			popupTargetHeight = itemCount * lineSpacing + 8 + 8;
			int width = popupWidth >> 16;
			int height = popupCurHeight >> 16;
			int left = (176 - width) >> 1;
			int top = (204 - height) >> 1;
			drawBorder(left, top, width, height);
			left++;
			top++;
			setClipRect(left, top, width - 2, height - 2);
			// Text is laid out at the full target size from the start and clipped to the growing
			// box, so it is uncovered as the box opens.
			int y = (204 - popupTargetHeight) >> 1;
			y += 5;
			for (int i = 0; i < popupItems.size(); i++)
			{
				int textWidth = font.stringWidth((String) popupItems.elementAt(i));
				// Type 10 keeps the fixed width 156 set by showInstructionsDialog instead of
				// widening to its text.
				if (popupType != 10 && textWidth > popupMaxWidth)
				{
					popupMaxWidth = textWidth;
				}
				int x = (176 - textWidth) >> 1;
				int color;
				if (popupType == 4 && (i == 2 || i == 3))
				{
					color = 0xffe000;
				}
				else if (popupType == 10 && i == 6)
				{
					color = 0x00ffff;
				}
				else
				{
					color = 0xffffff;
				}
				// Only selectable items take the cursor highlight; selectIndex numbers them in
				// order.
				if (popupSelectable[i])
				{
					// Gap above the first selectable item
					if (selectIndex == 0)
					{
						y += 8;
					}
					if (cursor == selectIndex)
					{
						color = highlightColor;
					}
					selectIndex++;
				}
				drawText((String) popupItems.elementAt(i), x, y, Graphics.TOP | Graphics.LEFT, color);
				y += lineSpacing;
			}
			// Popup 4 shows the player's level icon from strip image 36 over its blank items 4 and
			// 5.
			if (popupType == 4)
			{
				// Level icon of the current profile
				int iconY = y - (lineSpacing * 3 - 4 + 8);
				if (left < 76)
				{
					left = 76;
				}
				if (width > 24)
				{
					width = 24;
				}
				setClipRect(left, top, width, height);
				graphics.drawImage(Engine.images[36], 76 - profileLevels[profileIndex] * 24, iconY, Graphics.TOP | Graphics.LEFT);
			}
			// Each frame the size moves a quarter of the remaining distance in 16.16 fixed point
			// toward the widest text plus 12 pixels.
			int widthStep = (((popupMaxWidth + 12) << 16) - popupWidth) >> 2;
			popupWidth += widthStep;
			popupCurHeight += ((popupTargetHeight << 16) - popupCurHeight) >> 2;
			// Once a width step is under one pixel the popup is ready, and stays so until the next
			// startPopup.
			if (widthStep < 65536)
			{
				popupReady = true;
			}
			if (popupReady)
			{
				if (popupType == 10)
				{
					// Popup 10 pages its six text rows with key codes 16 and 32, six lines at a
					// time.
					if (Engine.isKeyPressed(16) && scrollOffset > 0)
					{
						scrollOffset -= 6;
						refreshInstructionsPage();
					}
					else if (Engine.isKeyPressed(32) && scrollOffset < lines.size() - 6)
					{
						scrollOffset += 6;
						refreshInstructionsPage();
					}
				}
				// Key code 256 cancels popup types 3, 6, 7, 8 and 9; the other types ignore it.
				if (Engine.isKeyPressed(256))
				{
					switch (popupType)
					{
						case 3:
							if (previousState == 7)
							{
								showOptions(savedCursor);
							}
							break;
						case 6:
							showSelectProfile(savedCursor);
							break;
						case 7:
							showProfileList();
							break;
						case 8:
							showSportMenu();
							cursor = 6;
							break;
						case 9:
							startEntry(false);
							break;
					}
					// When the popup opened over a menu screen (state 7), runFrame draws that
					// screen at once so it replaces the popup.
					if (previousState == 7)
					{
						runFrame(graphics);
					}
				}
				else if (Engine.isKeyPressed(512))
				{
					switch (popupType)
					{
						// Key code 512 dispatches on popupType and the selectable cursor; popup 0
						// restarts the sport on cursor 0 and otherwise leaves to the main menu.
						case 0:
							if (cursor == 0)
							{
								Engine.startGame(previousState);
								break;
							}
							releaseResources();
							showMainMenu(0);
							break;
						case 1:
							if (profileMode == 3)
							{
								showRetryDialog();
								break;
							}
							// Popup 1 ends one player's turn: the score is kept, the next selected
							// profile takes over, and after the last one the sport's results
							// appear instead of another start.
							rankScores[profileIndex] = Engine.score;
							do
							{
								profileIndex++;
							}
							while (profileIndex < 3 && !profileSelected[profileIndex]);
							if (profileIndex == 3)
							{
								releaseResources();
								showRankings(false);
								break;
							}
							Engine.startGame(previousState);
							break;
						// Popup 2: cursor 0 resumes, 1 opens the sport instructions, any other
						// asks to quit.
						case 2:
							if (cursor == 0)
							{
								Engine.state = previousState;
								Engine.resume();
								break;
							}
							if (cursor == 1)
							{
								showInstructionsDialog();
								break;
							}
							showQuitConfirm();
							break;
						// Popup 3 over menus: cursor 0 runs the logo-only intro, which ends the
						// program, otherwise options return; in play cursor 0 leaves to options,
						// otherwise the pause menu reopens.
						case 3:
							if (previousState == 7)
							{
								if (cursor == 0)
								{
									startIntro(false);
									Engine.state = 7;
									screenStart = System.currentTimeMillis();
								}
								else
								{
									showOptions(savedCursor);
								}
								runFrame(graphics);
								break;
							}
							if (cursor == 0)
							{
								releaseResources();
								showOptions(0);
								break;
							}
							Engine.openPauseMenu(false);
							break;
						case 4:
							Engine.state = previousState;
							Engine.repaintArea(0, 0, 176, 204);
							break;
						case 5:
							Engine.onPopupConfirm();
							break;
						case 6:
							if (cursor == 0)
							{
								deleteProfile(savedCursor);
							}
							else
							{
								showSelectProfile(savedCursor);
							}
							runFrame(graphics);
							break;
						case 7:
							showProfileList();
							runFrame(graphics);
							break;
						case 8:
							showSportMenu();
							cursor = 6;
							runFrame(graphics);
							break;
						case 9:
							startEntry(false);
							runFrame(graphics);
							break;
						case 10:
							lines = null;
							System.gc();
							Engine.openPauseMenu(false);
							break;
					}
				}
				// Key codes 64 and 128 move among selectable items, wrapping; with none, nothing
				// moves.
				if (selectableCount > 0)
				{
					if (Engine.isKeyPressed(64))
					{
						if (cursor == 0)
						{
							cursor = selectableCount - 1;
							return;
						}
						cursor--;
						return;
					}
					if (Engine.isKeyPressed(128))
					{
						if (cursor == selectableCount - 1)
						{
							cursor = 0;
							return;
						}
						cursor++;
					}
				}
			}
		}
	}
	
	/**
	 * With overall true, this shows the overall standings (screen 9) sorted by totalPoints.
	 * With false, it shows one sport's results (screen 3) and adds each row's points to
	 * totalPoints.
	 */
	private static void showRankings(boolean overall)
	{
		byte tier = 0;
		// restorePreviousScreen redraws a sport's results with screen already 3; their points were
		// added when they were first shown.
		boolean redraw = screen == 3;
		// A screen already at 3 means restorePreviousScreen is redrawing the results, so points
		// must not be added again.
		Engine.loadImage(14);
		Engine.loadImage(15);
		if (overall)
		{
			beginScreen(9);
		}
		else
		{
			beginScreen(3);
		}
		if (overall)
		{
			showHeader(LanguageResources.strings[89]);
			for (int i = 0; i < 3;i++)
			{
				rankScores[i] = totalPoints[i];
			}
		}
		else
		{
			showHeader(LanguageResources.strings[90] + " " +LanguageResources.strings[12+sportIndex]);
		}
		menuWidth = 176 - 4;
		// ranks collects the selected profile slots, up to 3, and is then sorted by rankScores.
		int[] ranks = new int[3];
		int count = 0;
		for (int i = 0; i < 3;i++)
		{
			if (profileSelected[i])
			{
				ranks[count++] = i;
			}
		}
		// Bubble sort, high to low
		{
			boolean sorting;
			do
			{
				sorting = false;
				for (int i = 0; i < count - 1; i++)
				{
					if (rankScores[ranks[i]] < rankScores[ranks[i + 1]])
					{
						sorting = true;
						int temp = ranks[i];
						ranks[i] = ranks[i + 1];
						ranks[i + 1] = temp;
					}
				}
			}
			while (sorting);
		}
		// Rows are centred: 3 rows at lineSpacing 15 start at (204 - 48) / 2 = 78, with the column
		// headers one line above.
		int top = (204 - (count * (1 + lineSpacing)) >> 1);
		int color;
		Engine.resetClip();
		drawText(LanguageResources.strings[91], 4, (top - lineSpacing - 2),
				Graphics.TOP | Graphics.LEFT, 0xffffff);
		if(!overall)
		{
			drawText(LanguageResources.strings[23], 88, (top - lineSpacing - 2), Graphics.TOP | Graphics.HCENTER, 0xffffff);
		}
		drawText(LanguageResources.strings[92], 176 - 4, (top - lineSpacing - 2),
				Graphics.TOP | Graphics.RIGHT, 0xffffff);
		int groupSize = 1;
		for (int j = 0; j < count; j++)
		{
			int index = ranks[j];
			// A zero score drops to tier 3 and earns nothing even in first place, and the tier
			// stays 3 for the rows below.
			if (rankScores[index] == 0)
			{
				tier = 3;
			}	
			color = rowColors[tier];
			drawShadowBar(top - 1,
					(lineHeight));
			drawText(charsToString(profileNames[index]),
					4, top,
					Graphics.TOP | Graphics.LEFT, color);
			if (overall)
			{
				drawText(String.valueOf(totalPoints[index]),
						176 - 4, top,
						Graphics.TOP | Graphics.RIGHT, color);	
			}
			else
			{
				// Sport 2 scores are in tenths: 58 shows as 5.8.
				if(sportIndex == 2)
				{
					drawText(((rankScores[index] / 10) + "." + (rankScores[index] % 10)), 
							88, top, Graphics.TOP | Graphics.HCENTER, color);
				}														
				else
				{									
					drawText(String.valueOf(rankScores[index]), 
							88, top, Graphics.TOP | Graphics.HCENTER, color);
				}									
				if (!redraw)
				{
					totalPoints[index] += pointTable[tier];
				}
				drawText(String.valueOf(pointTable[tier]), 
						176 - 4, top,
						Graphics.TOP | Graphics.RIGHT, color);
			}
			// Tied scores share a tier
			if ((j < count - 1) && rankScores[index] == rankScores[ranks[j + 1]])
			{
			 	// Equal neighbours share a tier and the next tier skips past them: 500, 500, 300
			 	// give tiers 0, 0, 2 and points 5, 5, 1.
			 	groupSize++;
			}
			else
			{
			 	tier += groupSize;
			 	if (tier > 3)
			 	{
			 		tier = 3;
			 	}
			 	groupSize = 1;
			}
			
			top += lineSpacing + 1;
		}
		playMusic(0);
	}

	
	/**
	 * Help menu (screen 12): the six sport names and string 110; the chosen index selects help
	 * text 115 + index.
	 */
	private static void showInstructionsMenu(int initialCursor)
	{
		beginScreen(12);
		
		menuItems = new String[]
	                           {
									LanguageResources.strings[12], 
									LanguageResources.strings[13], 
									LanguageResources.strings[14], 
									LanguageResources.strings[15],
									LanguageResources.strings[16],
									LanguageResources.strings[17],
									LanguageResources.strings[110]
	                           };
		cursor = initialCursor;
	}

	private static void showOptions(int initialCursor)
	{
		Engine.loadImage(14);
		Engine.loadImage(15);
		// Options menu (screen 11); item 3 is filled in below with the label for the current sound
		// state.
		beginScreen(11);
		cursor = initialCursor;
		showHeader(LanguageResources.strings[111]);
		menuItems = new String[]
	                           {
									LanguageResources.strings[8], 
									LanguageResources.strings[9],
									LanguageResources.strings[10], 
									null,
		                            LanguageResources.strings[11],
	                           };
		if (soundOn)
		{
			menuItems[3] = LanguageResources.strings[100];
		}
		else
		{
			menuItems[3] = LanguageResources.strings[101];
		}
		playMusic(0);
	}

	private static void updateSummaryCursor()
	{
		// Key codes 16 and 32 cycle through profiles 0 to profileCount - 1 and the records page
		// (3); the page is redrawn only when the choice changes.
		int oldCursor = selectedProfile;
		int selection = selectedProfile;
		if (profileCount > 0)
		{
			drawText("<", 6, 4, Graphics.TOP | Graphics.LEFT, highlightColor);	
			drawText(">", 176 - 6, 4, Graphics.TOP | Graphics.RIGHT, highlightColor);
		}
		if (Engine.isKeyPressed(512))
		{
			showMainMenu(4);
			
		}
		else if (Engine.isKeyPressed(16))
		{
			// Left from records goes to the last profile and right to profile 0; with no profiles
			// the records page stays.
			if (selection >= 3)
			{
				if (profileCount > 0)
				{
					selection = profileCount - 1;
				}
			}
			else if (selection > 0)
			{
				selection--;
			}
			else
			{
				selection = 3;
			}
		}
		else if (Engine.isKeyPressed(32))
		{
			if (selection >= 3)
			{
				if (profileCount > 0)
				{
					selection = 0;
				}
			}
			else
			{
				// Right from the last profile makes selection equal profileCount and jumps to
				// records, just as left from profile 0 does.
				selection++;
				if(selection == profileCount)
				{
					selection = 3;
				}
			}	
		}
		if (selection != oldCursor)
		{
			selectedProfile = (short) selection;
			showSportSummary();
		}
	}

	private static void showQuitConfirm()
	{
		startPopup((byte) 3);
		// previousState was just set by startPopup to the state the popup opened over, which picks
		// the first line.
		if (previousState == 7)
		{
			addPopupItem(LanguageResources.strings[83], false);
		}
		else
		{
			addPopupItem(LanguageResources.strings[82], false);
		}
		addPopupItem(LanguageResources.strings[84], false);
		addPopupItem(LanguageResources.strings[76], true);
		addPopupItem(LanguageResources.strings[77], true);
		// The popup opens on cursor 1, the second selectable item.
		cursor = 1;
	}
			
	private static void deleteProfile(int index)
	{
		// Later slots shift down one place with their selection, name, level and scores: deleting
		// slot 0 of 3 moves 1 to 0 and 2 to 1, then empties slot 2.
		while (index < profileCount - 1)
		{
			profileSelected[index] = profileSelected[index + 1];
			for (int j = 0;j < 8;j++)
			{
				profileNames[index][j] = profileNames[index + 1][j];
			}
			profileLevels[index] = profileLevels[index + 1];
			for (int j = 0;j < 6;j++)
			{
				profileScores[index][j] = profileScores[index + 1][j];
			}
			index++;
		}
		profileNames[index][0] = 0;
		profileSelected[index] = false;
		profileCount--;
		saveProfiles();
		// With none left the profile list is shown; otherwise the delete list reopens.
		if (profileCount == 0)
		{
			showProfileList();
		}
		else
		{
			showSelectProfile(-1);
		}
	}

	private static void showTextScreen(int menuItem)
	{
		beginScreen(10);
		
		if (menuItem == 6)
		{
			wrapText(LanguageResources.strings[115 + menuItem], 176 - 2);
		}
		else
		{
			wrapText(LanguageResources.strings[115 + menuItem], 176 - 2);
		}
		pageIndex = 0;
		// pageCount is the index of the last page: 25 lines at 11 rows gives 25 / 11 = 2 (pages 0
		// to 2), while 22 lines gives 2 - 1 = 1.
		pageCount = lines.size() / rowsPerPage;
		if (lines.size() % rowsPerPage == 0)
		{
			pageCount--;
		}
		drawTextPage();
	}

	private static final void updateTextScroll()
	{
		// Key code 256 returns to the help menu on the saved item and drops the wrapped lines; 16
		// and 32 page within 0 to pageCount.
		if (Engine.isKeyPressed(256))
		{
			showInstructionsMenu(savedCursor);
			lines = null;
			System.gc();
		}
		else
		{
			if (pageCount > 0)
			{
				if (pageIndex > 0 && Engine.isKeyPressed(16))
				{
					pageIndex--;
					drawTextPage();
				}
				else if (pageIndex < pageCount && Engine.isKeyPressed(32))
				{
					pageIndex++;
					drawTextPage();
				}
			}
		}
	}
	
	private static final void drawTextPage()
	{
		// Draws up to rowsPerPage lines from pageIndex * rowsPerPage over image 14; a footer with
		// arrows appears when there is more than one page.
		int offset = pageIndex * rowsPerPage;
		String display;
		int y = 2;
		Engine.resetClip();
		graphics.drawImage(Engine.images[14], 0, 0, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i + offset < lines.size() && i < rowsPerPage; i++)
		{
			drawText((String) lines.elementAt(offset + i), 88, y,
					Graphics.TOP | Graphics.HCENTER, 0xffffff);
			y += lineSpacing;
		}
		if (pageCount > 0)
		{
			if (pageIndex > 0)
			{
				display = "< " + LanguageResources.strings[102];
			}
			else
			{
				display = LanguageResources.strings[102];
			}
			if (pageIndex < pageCount)
			{
				display += " >";
			}
			drawText(display, 88, y, Graphics.TOP | Graphics.HCENTER,
					0x00ffff);
		}
	}
	
	private static final void releaseMusic()
	{
		// Dispose of music player
		for (int i = 1; i < playerCount; i++)
		{
			try
			{
				players[i].stop();
				players[i].deallocate();
				players[i] = null;
			}
			catch (Exception ex)
			{
				
			}
		}
		System.gc();
		stopCurrentMusic();
		playerCount = 1;
	}
	
	private static void showAbout()
	{
		// Credits (screen 13): name, version and credit text are wrapped into lines that
		// updateCredits scrolls.
		beginScreen(13);
		wrapText(
				LanguageResources.strings[111]
				+ "\n" +
				LanguageResources.strings[112] + " " + CGames.version
				+ "\n\n"
				+ LanguageResources.strings[103], 176 - 2);
	}
		
	private static void updateCredits()
	{
		if (Engine.isKeyPressed(256))
		{
			lines = null;
			System.gc();
			showOptions(2);
		}
		else
		{
			// Holding key code 128 skips the 3000 ms wait before scrolling and moves 400 ms
			// further on per frame.
			if (Engine.keyHeld(128))
			{
				if (Engine.frameTime - screenStart < 3000)
				{
					screenStart = Engine.frameTime - 3000;
				}
				screenStart -= 400;
			}
			setClipRect(0, 20, 176, 204 - 20 - 20);
			graphics.drawImage(Engine.images[15],
					0, 0,
					Graphics.TOP | Graphics.LEFT);
			int time = (int) (Engine.frameTime - screenStart);
			time -= 3000;
			// Scroll length is the text height past the 152-pixel window, in ms (<< 7): 20 lines
			// at 15 is 300 - 152 = 148 pixels, or 18944 ms.
			int endThreshold = (lines.size() * lineSpacing) - (204 - 52);
			if (endThreshold < 0)
			{
				endThreshold = 0;
			}
			else
			{
				endThreshold <<= 7;
			}
			// Once scrolling ends the text stays another 10000 ms, then options reopen on item 2.
			if (time > endThreshold + 10000)
			{
				lines = null;
				System.gc();
				showOptions(2);
			}
			else
			{
				if (time > endThreshold)
				{
					time = endThreshold;
				}
				if (time < 0)
				{
					time = 0;
				}
				else
				{
					// Elapsed ms >> 7 moves the text one pixel per 128 ms.
					time >>= 7;
				}
				int y = 20 + 10 - time;
				// Lines start at y 30 minus the offset and stop at y 184, inside the clip set
				// above.
				for (int i = 0; y < 204 - 20 && i < lines.size(); i++, y += lineSpacing)
				{
					if (y > 0 - lineSpacing)
					{
						drawText((String) lines.elementAt(i), 88, y,
								Graphics.TOP | Graphics.HCENTER, 0xffffff);
					}
				}
			}
		}
	}
	
	/**
	 * Play the introduction sequence.
	 * Input: skippable, true for the animated intro that a key press can end;
	 *        false to show only the logo before the game exits.
	 */
	private static void startIntro(boolean skippable)
	{
		introSkippable = skippable;
		// The sliding veil starts at the right edge, x 176.
		transitionX = 176;
		screen = 51;
		Engine.loadImage(33);
		Engine.loadImage(34);
		if(!skippable)
		{
			ScoreScreen.stopMusic();
		}
		screenStart = System.currentTimeMillis();
	}
	
	
	private static void updateIntro()
	{
		long elapsed = System.currentTimeMillis() - screenStart;
		if (introSkippable)
		{
			if (elapsed > 8000
				|| Engine.isKeyPressed(512))
			{
				Engine.clearKeys();
				endIntro();
				return;
			}
			else
			{
				// transitionX moves one pixel left per 16 ms: after 1600 ms it is 176 - 100 = 76.
				transitionX = 176 - (int) (elapsed >> 4);
			}
		}
		else // logo only
		{
			// The logo-only intro uses a fixed position and clears CGames.running after 5000 ms.
			transitionX = -88;
			if (elapsed > 5000)
			{
				CGames.running = false;
			}
		}
		// veilBottom is the top y of image 34 centred vertically, veilTop the height below its
		// first 35 rows, and veilLeft its centred x.
		int veilTop = Engine.images[34].getHeight() - 35;
		int veilBottom = 204 - Engine.images[34].getHeight();
		veilBottom >>= 1;
		int veilLeft = 176 - Engine.images[34].getWidth();
		veilLeft >>= 1;
		int veilRight = veilLeft + Engine.images[34].getWidth() - 9;
		int veilX = 0;
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 204);
		graphics.drawImage(Engine.images[33], 88, 102, Graphics.VCENTER | Graphics.HCENTER);
		if (!introSkippable)
		{
			graphics.setColor(0xffffff);
			graphics.setFont(font);
			graphics.drawString("publisher.example/", 88, 152, Graphics.BOTTOM | Graphics.HCENTER);
			graphics.drawString("californiagames",88, 168, Graphics.BOTTOM | Graphics.HCENTER);
			graphics.drawString("\u00A92005 Example Studio", 88, 182, Graphics.TOP | Graphics.HCENTER);
		}
		// Until transitionX passes veilLeft, the 35-row band is drawn to the right of the moving
		// edge plus a 37-pixel piece at it; afterwards the whole band shows and the lower part
		// opens from the centre, veilX pixels each side, with white edge lines until it is 88
		// wide.
		if (transitionX > veilLeft)
		{
			int x = transitionX + 37;
			setClipRect(x, veilBottom, veilRight - x, 35);
			graphics.drawImage(Engine.images[34], veilLeft, veilBottom, Graphics.TOP | Graphics.LEFT);
			veilX = transitionX;
			setClipRect(veilX, veilBottom, 37, 35);
			graphics.drawImage(Engine.images[34], veilX, veilBottom, Graphics.TOP | Graphics.LEFT);

		}
		else
		{
			setClipRect(0, veilBottom, 176, 35);
			graphics.drawImage(Engine.images[34], veilLeft, veilBottom, Graphics.TOP | Graphics.LEFT);
			
			veilX = veilLeft - transitionX;
			if (veilX >= 88)
			{
				setClipRect(0, veilBottom + 35, 176, veilTop);
			}
			else
			{
				setClipRect(88 - veilX, veilBottom + 35, veilX << 1, veilTop);
				graphics.setColor(0xffffff);
				graphics.fillRect(88 + veilX - 1, veilBottom + 35, 1, veilTop);
				graphics.fillRect(88 - veilX, veilBottom + 35, 1, veilTop);
			}
			graphics.drawImage(Engine.images[34], veilLeft, veilBottom, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * Goes to splash screen 52 with image 35 and starts its 4000 ms timer.
	 */
	private static final void endIntro()
	{
		Engine.loadImage(35);
		screen = 52;
		screenStart = Engine.frameTime;
	}
	
	public static final void playMusic(int id)
	{	
		// Nothing plays while sound is off; the title tune (id 0) returns early if already
		// current, and its player is created on first use.
		if (soundOn)
		{
			if (id == 0)
			{
				if (currentTrack == 0) // Already playing
				{
					return;
				}
			}
			if(players[0] == null)
			{
				loadMusic(0);
			}
			// Finds the slot whose trackIds entry equals id, so the tune must already be loaded.
			int track = 0;
			while (id != trackIds[track]) track++;
			stopCurrentMusic();
			if (players[track] != null)
			{
				try
				{
					currentTrack = track;
					if (id == 0) // Loop the title tune
					{
						// A loop count of -1 repeats the title tune without end; other tunes play
						// once.
						players[track].setLoopCount(-1);
					}
					else
					{
						players[track].setLoopCount(1);
					}
				}
				catch (Exception ex)
				{
				}

				try
				{
					players[track].start();
				}
				catch (Exception ex)
				{
				}
			}
		}
	}
	
	public static final void stopMusic()
	{
		// Stops slot 0 and clears currentTrack, then waits 250 ms.
		if (players[0] != null)
		{
			currentTrack = -1;
			try
			{
				players[0].stop();
				try
				{
					Thread.sleep(250);
				}
				catch (Exception ex)
				{
				}
			}
			catch (Exception ex)
			{
				
			}
		}

	}
	
	public static final void stopCurrentMusic()
	{
		// Failures are ignored and currentTrack ends at -1 in every case.
		if (currentTrack != -1)
		{
			try
			{
				players[currentTrack].stop();
			}
			catch (Exception ex)
			{
			}
		}
		currentTrack = -1;
	}

	public static final boolean loadMusic(int id)
	{	
		// Reads the tune's .mid resource through the canvas class and creates and realizes a MIDI
		// player, waiting 250 ms before and after; failures are printed and return false.
		if (soundOn)
		{
			boolean success = false;
			InputStream in;
			stopCurrentMusic();
			try
			{
				Thread.sleep(250);
			}
			catch (Exception ex)
			{
			}
			try
			{
				in = CGames.canvas.getClass().getResourceAsStream("/" + tuneNames[id] + ".mid");
				int slot;
				// Id 0 goes to slot 0; other ids are appended at playerCount.
				if (id != 0)
				{
					slot = playerCount;
					trackIds[playerCount] = id;
					playerCount++;
				}
				else
				{
					slot = 0;
					trackIds[0] = 0;
				}
				players[slot] = Manager.createPlayer(in, "audio/midi");
				players[slot].realize();
				success = true;
				
			}
			catch (Exception ex)
			{
				System.out.println("Midi failed:" + ex.toString());
			}
			try
			{
				Thread.sleep(250);
			}
			catch (Exception ex)
			{
			}
			return success;
		}
		else
		{
			// With sound off nothing is loaded and true is returned, so callers treat it as
			// success.
			return true;
		}
	}
	
	private static final void showHeader(String text)
	{
		// The title bar is drawn 168 wide at y 3 with yellow centred text; menuWidth holds that
		// width only while the bar is drawn.
		menuWidth = 176 - 8;
		drawShadowBar(3, lineHeight);
		drawText(text,
				(176 >> 1), 4,
				Graphics.TOP | Graphics.HCENTER, 0xffe000);	
		// Reset so the next menu measures its own width. title is kept so restorePreviousScreen can
		// redraw the header.
		menuWidth = 0;
		title = text;
	}
	
	private static void wrapText(String text, int width)
	{
		// Greedy word wrap: end marks just past the last space that still fits, a line is emitted
		// when the next word would exceed width, and each newline ends a line.
		int textLength = text.length();
		lines = new Vector();
		int start = 0;
		int end = 0;
		int nextNewline = text.indexOf("\n", 0);
		while (start < textLength)
		{
			if (end < textLength)
			{
				int space = text.indexOf(" ", end);
				if (space == -1)
				{
					// With no further space the rest of the text counts as the last word.
					space = textLength - 1;
				}
				// When the next space lies past a newline, the text up to the newline becomes a
				// line, first broken at end if it is too wide.
				if (nextNewline != -1 && space > nextNewline)
				{
					if (font.stringWidth(text.substring(start, nextNewline)) > width)
					{
						lines.addElement(text.substring(start, end - 1));
						start = end;
					}
					lines.addElement(text.substring(start, nextNewline));
					end = start = nextNewline + 1;
					nextNewline = text.indexOf("\n", start);
				}
				else
				{
					// A line is cut before the word that overflows, dropping its trailing space
					// (end - 1).
					if (font.stringWidth(text.substring(start, space)) > width)
					{
						// Use current end point
						if (end == start)
						{
							end = space;
						}
						lines.addElement(text.substring(start, end - 1));
						start = end;
					}
					else
					{
						end = space + 1;
					}
				}
			}
			else
			{
				// Once end reaches the text length, the remainder becomes the last line.
				lines.addElement(text.substring(start, end));
				start = textLength;
			}
			
		}
	}

	private static String charsToString(char[] chars)
	{
		// Stops at the first zero char, so an empty slot gives an empty string and a full name all
		// 8 letters.
		int i = 0;
		while (i < chars.length && chars[i] != 0)
		{
			i++;
		}
		return String.valueOf(chars, 0, i);
	}
	public static final void setClipRect(int x, int y, int w, int h)
	{
		// Clips to the rectangle intersected with the 176 x 204 screen: x -5 width 20 becomes x 0
		// width 15; an empty result clips to the pixel at 0,0.
		boolean clipped = false;
		if (w <= 0)
		{
			w = 0;
		}
		if (h <= 0)
		{
			h = 0;
		}
		if (x < 0)
		{
			w += x;
			x = 0;
		}
		if (y < 0)
		{
			h += y;
			y = 0;
		}
		if (x < 176 && y < 204)
		{
			if (w + x > 176)
			{
				w = 176 - x;
			}
			if (h + y > 204)
			{
				h = 204 - y;
			}
			if (w > 0 && h > 0)
			{
				ScoreScreen.graphics.setClip(x, y, w, h); 
				ScoreScreen.graphics.clipRect(x, y, w, h);
				clipped = true;
			}
		}
		if (clipped == false)
		{
			ScoreScreen.graphics.setClip(0, 0, 1, 1); 
			ScoreScreen.graphics.clipRect(0, 0, 1, 1);
		}
	}
	
	private static void showLanguageMenu()
	{
		// Language menu (screen 53) whose items are the language names; runFrame draws its
		// soft-key labels.
		Engine.state = 7;
		Engine.loadImage(14);
		Engine.loadImage(15);
		beginScreen(53);
		cursor = 0;
		menuItems = LanguageResources.languageNames;
	}

	private static void showInstructionsDialog()
	{
		scrollOffset = 0;
		startPopup((byte) 10);
		// A fixed width of 156 matches the wrap width, and updatePopup does not widen type 10 to
		// its text.
		popupMaxWidth = 156;
		wrapText(LanguageResources.strings[115 + sportIndex], 156);
		// Items 0..5 are the visible page, blank past the end of a short text as in
		// refreshInstructionsPage, and item 6 is the page indicator when there are more lines.
		for (int i = 0;i < 6;i++)
		{
			addPopupItem(i < lines.size() ? (String) lines.elementAt(i) : "", false);
		}
		if (lines.size() > 6)
		{
			addPopupItem(LanguageResources.strings[102] + " >", false);
		}
		addPopupItem(LanguageResources.strings[78], true);
		cursor = 0;
	}
	
	private static void refreshInstructionsPage()
	{
		// Rewrites items 0 to 5 with the lines from scrollOffset, blank past the end, and item 6
		// with arrows for earlier or later lines: 14 lines at offset 6 show both.
		int index;
		for (int i = 0;i < 6;i++)
		{
			index = i + scrollOffset;
			if (index < lines.size())
			{
				popupItems.setElementAt(lines.elementAt(index), i);
			}
			else
			{
				popupItems.setElementAt("", i);
			}
		}
		if (lines.size() > 6)
		{
			String text;
			if (scrollOffset > 0)
			{
				text = "< " + LanguageResources.strings[102];
			}
			else
			{
				text = LanguageResources.strings[102];
			}
			if (scrollOffset + 6 < lines.size())
			{
				text += " >";
			}
			popupItems.setElementAt(text, 6);
		}
	}	
	
	public static final void recordScore()
	{
		// A new personal best outside mode 3 adds one line to the popup being built, string 97 if
		// it also beats the sport record, which then takes this profile's name, else string 96,
		// and saves.
		if (profileMode != 3 && Engine.score > profileScores[profileIndex][sportIndex])
		{
			profileScores[profileIndex][sportIndex] = Engine.score;
			if (Engine.score > recordScores[sportIndex])
			{
				addPopupItem(LanguageResources.strings[97], false);
				recordScores[sportIndex] = Engine.score;
				for (int i = 0;i < 8;i++)
				{
					recordNames[sportIndex][i] = profileNames[profileIndex][i];
				}
			}
			else
			{
				addPopupItem(LanguageResources.strings[96], false);
			}
			saveProfiles();
		}
	}
	
	private static void showSportSummary()
	{
		// Draws six rows, one per sport: the records and holder names when selectedProfile is 3,
		// else that profile's bests.
		beginScreen(8);
		if (selectedProfile == 3)
		{
			showHeader(LanguageResources.strings[98]);
		}
		else
		{
			showHeader(LanguageResources.strings[94] + ": " +
					charsToString(profileNames[selectedProfile]));
		}
		// Rows are centred as if 3 + lineSpacing apart but drawn 1 + lineSpacing apart, so the
		// block's middle sits 6 pixels above the screen centre.
		int y = (204 - (6 * (3 + lineSpacing)) >> 1);
		menuWidth = 176 - 4;
		// Rows use the small system font; the default font is restored afterwards.
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		for (int i = 0; i < 6;i++)
		{
			drawShadowBar(y - 1,
					(lineHeight));
			drawText(LanguageResources.strings[12 + i],
					3,
					y, Graphics.TOP | Graphics.LEFT, 0xffffff);
			if (selectedProfile == 3)
			{
				drawText(charsToString(recordNames[i]),
					104, y, Graphics.TOP | Graphics.HCENTER, 0xffffff);
				if (i == 2)
				{
					drawText(((recordScores[i] / 10) + "." + (recordScores[i] % 10)), 
							176 - 3, y, Graphics.TOP | Graphics.RIGHT, 0xffffff);
				}
				else
				{
					drawText(String.valueOf(recordScores[i]), 
						176 - 3, y, Graphics.TOP | Graphics.RIGHT, 0xffffff);
				}
			}
			else
			{
				if (i == 2)
				{
					drawText(((profileScores[selectedProfile][i] / 10) + "." + (profileScores[selectedProfile][i] % 10)), 
							176 - 3, y, Graphics.TOP | Graphics.RIGHT, 0xffffff);
				}
				else
				{
					drawText(String.valueOf(profileScores[selectedProfile][i]), 
							176 - 3, y, Graphics.TOP | Graphics.RIGHT, 0xffffff);
				}
			}
			y += 1 + lineSpacing;
		}
		graphics.setFont(font);
	}
	
	private static void advanceSport()
	{
		// Key code 512 only counts after the results have shown for 1000 ms.
		if(Engine.isKeyPressed(512) && (Engine.frameTime - screenStart) > 1000)
		{
			// Mode 2 plays a single sport, so it ends at the main menu.
			if (profileMode == 2)
			{
				showMainMenu(0);
				return;
			}
			// Turn order restarts at the first selected profile for the next sport.
			findFirstSelected();
			if (profileMode != 0)
			{
				do
				{
					sportIndex++;
				}
				while (sportIndex < 6 && !sportPicked[sportIndex]);
			}
			else
			{
				sportIndex++;
			}
			if (sportIndex < 6)
			{
				showPlayScreen();
			}
			else
			{
				int pickedCount = 0;
				for (int i = 0; i < 6; i++)
				{
					if (sportPicked[i])
					{
						pickedCount++;
					}
				}
				// Overall standings follow in mode 0 or when more than one sport was picked; a
				// single pick returns to the main menu.
				if (pickedCount > 1 || profileMode == 0)
				{
					showRankings(true);
				}
				else
				{
					showMainMenu(0);
				}
			}
		}
	}
	
	private static void updateStandings()
	{
		// The same 1000 ms guard as advanceSport applies before returning to the main menu.
		if(Engine.isKeyPressed(512) && (Engine.frameTime - screenStart) > 1000)
		{
			showMainMenu(0);
		}
	}

	private static void findFirstSelected()
	{
		// Needs at least one selected profile; the scan has no other stop.
		profileIndex = 0;
		while (!profileSelected[profileIndex])
		{
			profileIndex++;
		}
	}
	
	public static final void addProfileName()
	{
		// Adds the current player's name as a popup line.
		addPopupItem(charsToString(profileNames[profileIndex]), false);		
	}
	
	public static final void showNextPlayer()
	{
		// With more than one player outside mode 3, builds popup 4 naming the player in
		// profileIndex and their level; the two blank items leave room for the level icon.
		if (profileMode != 3 && selectedCount > 1)
		{
			startPopup((byte) 4);
			addPopupItem(LanguageResources.strings[75], false);
			addProfileName();
			addPopupItem(LanguageResources.strings[114], false);
			addPopupItem(LanguageResources.strings[41 + profileLevels[profileIndex]], false);
			addPopupItem("", false);
			addPopupItem("", false);
			addPopupItem(LanguageResources.strings[78], true);
		}
	}
	
	public static final void showRetryDialog()
	{
		// Popup 0: cursor 0 restarts the sport, cursor 1 frees resources and returns to the main
		// menu.
		startPopup((byte) 0);
		addPopupItem(LanguageResources.strings[74], false);
		addPopupItem(LanguageResources.strings[76], true);
		addPopupItem(LanguageResources.strings[77], true);
	}
	
	public static final void showPauseScreen()
	{
		// Intro and splash screens are never paused.
		if (screen != 51 && screen != 52)
		{
			if (screen == 53)
			{
				for (int i = 0;i < itemDirty.length;i++)
				{
					itemDirty[i] = true;
				}
			}

			// Paint the pause screen
			Engine.resetClip();
			graphics.drawImage(Engine.images[14], 0, 0,
					Graphics.TOP | Graphics.LEFT);
			int y = 204 - lineHeight;
			y >>= 1;
			menuWidth = titleFont.
						stringWidth(LanguageResources.strings[142]) + 4
						+ 70;
			drawShadowBar(y, lineHeight);
			drawText(LanguageResources.strings[142],
					88,
					y,
					Graphics.TOP | Graphics.HCENTER, 0xffffff);				
			drawText(LanguageResources.strings[53], 175, 203, Graphics.BOTTOM | Graphics.RIGHT,
					0xffffff);
			screenStart = Engine.frameTime;
			// previousScreen is saved only when not already paused, so a second call keeps the
			// screen to return to.
			if (screen != 14)
			{
				previousScreen = screen;
				screen = 14;
			}
		}
	}
	
	private static final void restorePreviousScreen()
	{
		// Returns to previousScreen and redraws it from state: header from title, menus by marking
		// every item dirty and running handleMenuInput once, other screens through their draw
		// methods.
		Engine.repaintAll();
		screen = previousScreen;
		if (screen != 52 && screen != 51)
		{
			screenStart = Engine.frameTime;
			Engine.resetClip();
			graphics.drawImage(Engine.images[14], 0, 0,
				Graphics.TOP | Graphics.LEFT);
			if (title != null)
			{
				showHeader(title);
			}
			if (menuItems != null) // Menus
			{
				for (int i = 0; i < itemDirty.length; i++)
				{
					itemDirty[i] = true;
				}
				handleMenuInput();
			}
			else if (screen == 10) // Help texts
			{
				drawTextPage();
			}
			else if (screen == 8) // Summaries
			{
				showSportSummary();
			}
			else if (screen == 3 || screen == 9) // Results and standings
			{
				// showRankings sees screen already 3 here, so the results are redrawn without
				// adding their points again.
				showRankings(screen == 9);
			}
		}
	}
	
	private static void pauseMenus()
	{
		// Runs when pauseTicks reaches zero; paints the pause screen except during intro and
		// splash, and restarts the screen timer.
		if (screen != 51 && screen != 52)
		{
			ScoreScreen.showPauseScreen();
		}
		screenStart = Engine.frameTime;
	}
}
