/*
 * Runs the menus, dialogs, player profiles, scoring and splash screens of a 128x128 game
 * collection as one static state machine. render dispatches on state. Each show method calls
 * setState, which clears the shared screen data (title, menuLabels, wrappedLines) and repaints the
 * background, and then draws its own title and sets up its labels. The update methods read keys
 * through GameCanvas and switch to the next screen. Modal dialogs are built with beginScreen and
 * addItem and are then drawn and driven by paintDialog, while screenMode is 6 and lastScreen holds
 * the mode to return to. Profiles, per-game bests and the record table live in fixed arrays of
 * four and are packed into one 130-byte record by saveRecords and unpacked by loadRecords.
 * initialize must run first, because it sets the graphics context, the font metrics and the saved
 * data that everything else reads.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

//=========================================================================================================
public final class GameScreens
{
    /**
     * Holds the last heading passed to showMessage, so restorePreviousState can redraw it after
     * the pause screen. setState clears it.
     */
    static private String title;
    /**
     * Holds the state that showPauseScreen replaced with 14. restorePreviousState switches back to
     * it.
     */
    static public int previousState;
    /**
     * Filled in state 52 by 131 readUTF calls from /lang.txt. Screens index it by fixed position;
     * for example, entries 12 to 15 label the four games and 105 plus gameIndex gives a game's
     * instruction text.
     */
    static public final String strings[] = new String[131];
    /**
     * Holds the time the current state began. It is compared with GameCanvas.currentTime for the 3
     * and 4 second waits and for credit scrolling, and with System.currentTimeMillis on the splash
     * screens and in waitForDelay.
     */
    static public long stateTime;

    /**
     * Record-table values restored by resetProfiles, in game order to match recordNames.
     * showScoreTable shows entry 2 in tenths, so 58 appears as 5.8.
     */
    private static final int defaultScores[] =
    {
        18000,
        20000,
        58,
        12000
    };
    /**
     * Names paired with defaultScores. resetProfiles copies them into recordNames with getChars,
     * so each must fit in eight characters.
     */
    private static final String defaultNames[] =
    {
        "ROWAN",
        "MIRABEL",
        "JUNO.K",
        "TOMTEAL"
    };

    /**
     * Number of text rows on one instructions page, computed in initialize as (128 - (2 *
     * fontHeight + 9)) / fontHeight. For example, a 12-pixel font gives (128 - 33) / 12 = 7.
     */
    static private int visibleRows;
    /**
     * Indexed by rank in showResults. Rank is clamped to 3, so the last colour covers fourth
     * place, ties pushed past third, and zero scores.
     */
    static private final int rowColors[] =
    {
        0xffd000, // Gold
        0xc0c0c0, // Silver
        0xf07050, // Bronze
        0xffffff  // None
    };
    /**
     * Dialog kind set by beginScreen. paintDialog switches on it for text colours, paging and what
     * keys 256 and 512 do.
     */
    static private byte    menuType;
    /**
     * Dialog lines in display order. An element's position is also its index into itemSelectable.
     */
    static private final Vector menuItems = new Vector();
    /**
     * Runs parallel to menuItems, so a dialog can hold at most 16 lines before addItem overruns
     * it.
     */
    static private final boolean itemSelectable[] = new boolean[16];
    /**
     * Counts the selectable dialog lines. In a dialog, selectedIndex counts only these lines, not
     * every line.
     */
    static private int     selectableCount;
    /**
     * contentWidth is the widest dialog line in pixels and targetHeight is the full dialog height.
     * currentWidth and currentHeight are 16.16 fixed-point sizes that paintDialog moves toward
     * those targets.
     */
    static public  int     contentWidth, targetHeight, currentWidth, currentHeight;
    /**
     * Screen mode in force before a dialog opened. beginScreen overwrites it only when the mode is
     * not already 6, so a dialog opened from another dialog keeps the original mode.
     */
    static public  int     lastScreen;

    /**
     * Set once the opening animation in paintDialog has nearly finished. Dialog keys are ignored
     * until then.
     */
    static private boolean dialogOpen;
    /**
     * Records which main-menu entry (0 to 3) started the current flow. It later decides the
     * profile list, the game-selection behaviour and round advancement, and mode 3 skips score
     * recording.
     */
    static private byte    menuMode;
    /**
     * Current game, 0 to 3. It selects the column of profileScores, the entry of highScores and
     * the offsets into strings.
     */
    static private int     gameIndex;
    /**
     * Screen id that render dispatches on. Values of 50 and above are the launch, splash and
     * loading states, which get no key labels.
     */
    static public  int     state;
    /**
     * Cursor shared by menus and dialogs. beginScreen resets it to 0, so screens reached after a
     * dialog get their cursor back through returnIndex.
     */
    static private int     selectedIndex;
    /**
     * Cursor position saved before a dialog or submenu opens, so the cursor can be put back on
     * return. During profile deletion it holds the index of the chosen profile.
     */
    static private int     returnIndex;
    /**
     * Colour of the selected row. In marked rows it is masked with 0xffff00, which drops the blue
     * channel.
     */
    static public  int     highlightColor;
    /**
     * One flag per menu row. updateMenu repaints only flagged rows and the selected row, so code
     * that changes a label must set that row's flag.
     */
    static private final boolean redrawFlags[] = new boolean[16];
    /**
     * Width of the box drawn by drawMenuBackground. A value of 0 tells updateMenu to measure the
     * labels again.
     */
    static private int     menuWidth;
    /**
     * Set to fontHeight + 2. It is the spacing between menu rows and the height of their
     * background strips.
     */
    static private int     rowHeight;

    /**
     * Time of the last auto-repeat step in name entry.
     */
    static private long lastRepeatTime;
    /**
     * Wait in milliseconds before the next auto-repeat step. It starts at 200 and drops by 10 per
     * step, down to 80.
     */
    static private int  repeatDelay;

    /**
     * Number of profiles in use. removeProfile keeps them packed at indices 0 to profileCount - 1,
     * and loadRecords recounts them from non-empty names.
     */
    static private int     profileCount;

    /**
     * The profile being edited during name entry, or the player whose turn it is during a round.
     */
    static private int     currentProfile;

    /**
     * Number of profiles marked when a session starts. showNextPlayer opens its dialog only when
     * this is greater than 1.
     */
    static private int     selectedCount;

    /**
     * Character slot being edited, 0 to 7.
     */
    static private int     cursorPos;

    /**
     * Position of the current character in the 40-character alphabet used by name entry.
     */
    static private int     charIndex;

    /**
     * Small proportional font used for all text. drawText measures with it.
     */
    static public Font fontMain;
    static public int  fontHeight;

    /**
     * Replaced on each render and paintDialog call. Every drawing helper here draws through it.
     */
    static private Graphics graphics;
    /**
     * Labels of the current menu, or null on screens without one. restorePreviousState tests it to
     * decide whether to redraw a menu.
     */
    static private String menuLabels[];
    /**
     * Four names of up to eight characters, zero-terminated when shorter. A zero first character
     * marks an empty slot.
     */
    static private final char profileNames[][] = new char [4][8];
    /**
     * Best score per profile and game, indexed [profile][game].
     */
    static private final int  profileScores[][] = new int  [4][4];
    /**
     * Icon choice 0 to 8 per profile. 39 is added to it to pick the matching entry of strings, and
     * clearProfile sets it to 4.
     */
    static private final byte profileIcons[] = new byte [4];
    /**
     * Record score per game, shown in the record table and beaten in recordScore.
     */
    static private final int  highScores[] = new int  [4];
    /**
     * Name of the record holder per game, copied from the profile that set the record.
     */
    static private final char recordNames[][] = new char [4][8];
    /**
     * Marks which profiles take part in a session. Choosing a name in the profile list toggles it.
     */
    static private final boolean profileQualified[] = new boolean[4];
    /**
     * Each profile's score in the current round. For the final results it is overwritten with
     * accumulated points, so the same sort ranks the totals.
     */
    static private final int  roundScores[] = new int[4];
    /**
     * Rank bonuses accumulated over a session. They are zeroed when a session starts.
     */
    static private final short profilePoints[] = new short[4];
    /**
     * Games ticked for play in menuMode 1.
     */
    static private final boolean gamePicked[] = new boolean[4];
    /**
     * Points given for ranks 0 to 3, indexed like rowColors.
     */
    static private final short rankBonuses[] =
    {
        5,
        3,
        1,
        0
    };
    /**
     * Which score table is shown: 0 to profileCount - 1 for a profile's own bests, or 4 for the
     * record table.
     */
    static private short selectedRecord;

    /**
     * Lines produced by wrapText. The instructions pages, the scrolling credits and the
     * instructions dialog read them.
     */
    static private Vector wrappedLines;
    /**
     * Page shown on the instructions screen.
     */
    static private int pageIndex;
    /**
     * Index of the last instructions page, not the number of pages.
     */
    static private int pageCount;
    /**
     * First wrapped line shown in the instructions dialog. It moves in steps of six.
     */
    static private int scrollOffset;

    /**
     * MIDI player created once in initialize.
     */
    static private Player player;
    /**
     * Set false if the player could not be created. Playback calls are then skipped.
     */
    static private boolean musicAvailable;
    /**
     * User's music setting, saved in byte 1 of the record and toggled in the options menu.
     */
    static private boolean soundEnabled;
    /**
     * Remembers whether the results shown were the final totals, so restorePreviousState can
     * redraw the same view.
     */
    static private boolean isFinalResult;
    /**
     * Horizontal position of the sliding logo strip on the splash screen. After the strip stops
     * moving, drawSplash reuses it as the width of the reveal.
     */
    static private int logoX;
    /**
     * True for the startup splash, which leads to loading. False for the exit splash, which ends
     * the program.
     */
    static private boolean noCredits;
    /**
     * While positive, render counts it down and skips all state handling. The tick that reaches
     * zero shows the pause screen through restoreScreen.
     */
    static public int delayFrames = 0;

    //=====================================================================================================
    // Initialisation
    //=====================================================================================================
    static public final void initialize(Graphics g)
    {
        // Sets up fonts, saved data and music, then starts the startup splash. It must run before
        // render or paintDialog.
        int i;

        graphics = g;
        fontMain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = fontMain.getHeight();
        rowHeight = fontHeight + 2;
        graphics.setFont(fontMain);
        // Leaves room for a title row and a key-label row plus 9 pixels of margin before dividing
        // the rest into text rows.
        visibleRows = (128 - ((fontHeight << 1) + 9)) / fontHeight;
        // Runs before the player is created, so a player that cannot be created overrides the
        // loaded music setting.
        loadRecords();

        for (i = 0; i < 4; i++)
          profileQualified[i] = false;

        for (i = 0; i < 4; i++)
          gamePicked[i] = false;

        // A failure to create the player turns music off for the session, whatever setting was
        // saved.
        try
        {
            player = Manager.createPlayer(CGames.instance.getClass().getResourceAsStream("/title.mid"), "audio/midi");
            musicAvailable = true;
        }
        catch (final Exception exception)
        {
            soundEnabled = musicAvailable = false;
        }
        GameCanvas.init();
        // Passing true selects the startup splash, which ends by going to the loading state 52.
        startSplash(true);
    }

    //=====================================================================================================
    // Per-frame update for the current state
    //=====================================================================================================
    static public final void render(Graphics g)
    {
        // Draws and handles keys for the current state, then adds the soft-key labels at the
        // bottom corners.
        graphics = g;

        GameCanvas.resetClip();
        // While the countdown runs, nothing else is drawn or handled. The tick that reaches zero
        // puts up the pause screen.
        if (delayFrames > 0)
        {
          if (--delayFrames == 0)
            restoreScreen();
          return;
        }
        switch (state)
        {
        case 10:
            updateInstructions();
            break;

        case 2:
            updateGameSelect();
            break;

        case 7:
            updateProfileSelect();
            break;

        case 12:
            {
                // Key 256 leaves this menu for the options menu with the cursor on entry 1, the
                // entry that opened it.
                if (GameCanvas.isKeyPressed(256))
                {
                    showOptionsMenu(1);
                }
                else if (updateMenu())
                {
                    // Saves the cursor so that leaving the instructions with
                    // showSettingsMenu(returnIndex) returns to the same game.
                    returnIndex = selectedIndex;
                    openInstructions(selectedIndex);
                }
                break;
            }

        case 3:
            advanceRound();
            break;

        case 1: // Main menu
            // Key 256 on the main menu opens the options menu with the cursor on its first entry.
            if (GameCanvas.isKeyPressed(256))
            {
                showOptionsMenu(0);
            }
            else if (updateMenu())
            {
                // Entries 0 to 2 go to the profile list, with menuMode remembering which one was
                // chosen. Entry 3 skips profiles and goes straight to game selection. Entry 4
                // opens the record table, since selectedRecord 4 selects it.
                switch (selectedIndex)
                {
                case 0:
                    menuMode = 0;
                    showProfileList();
                    break;

                case 1:
                    menuMode = 1;
                    showProfileList();
                    break;

                case 2:
                    menuMode = 2;
                    showProfileList();
                    break;

                case 3:
                    menuMode = 3;
                    showModeMenu();
                    break;

                case 4:
                    selectedRecord = 4;
                    showScoreTable();
                    break;
                }
            }
            break;

        case 5:
            updateProfileList();
            break;

        case 6:
            updateNameEntry();
            break;

        case 14:
            {
                if (GameCanvas.isKeyPressed(256) && delayFrames == 0)
                  restorePreviousState();
                break;
            }

        case 8:
            updateRankSelection();
            break;

        case 9:
            closeResults();
            break;

        case 11:
            {
                // Saves the cursor so that cancelling the quit dialog puts it back on the same
                // row.
                if (GameCanvas.isKeyPressed(256))
                {
                  returnIndex = selectedIndex;
                  showQuitConfirm();
                  break;
                }

                if (updateMenu())
                {
                  switch (selectedIndex)
                  {
                  case 0:
                    showGameMenu(0);
                    break;

                  case 1:
                    showSettingsMenu(0);
                    break;

                  case 2:
                    showVersion();
                    break;

                  case 3: // Toggle music
                    // After the toggle, the label of row 3 is swapped and its redraw flag is set,
                    // because updateMenu would not repaint an unselected row otherwise.
                    // saveRecords persists the setting in byte 1.
                    soundEnabled = !soundEnabled;
                    if (soundEnabled)
                    {
                        menuLabels[3] = strings[90];
                        playMusic();
                    }
                    else
                    {
                        menuLabels[3] = strings[91];
                        stopMusic();
                    }
                    saveRecords();
                    redrawFlags[3] = true;
                    break;

                  case 4:
                    returnIndex = selectedIndex;
                    showQuitConfirm();
                    break;
                  }
                }
                break;
              }

        case 51:
            drawSplash();
            break;

        case 52:
            // The loading image stays up for 4 seconds, or until key 512 is pressed, before the
            // language strings are read.
            if (GameCanvas.currentTime - stateTime <= 4000L && !GameCanvas.isKeyPressed(512))
            {
                GameCanvas.resetClip();
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
                graphics.drawImage(GameCanvas.images[16], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                break;
            }

            // Frees resources, then reads the 131 strings in order. An exception ends the loop
            // quietly, so strings not yet read keep their earlier values.
            GameCanvas.freeResources();
            try
            {
                InputStream inputstream = CGames.instance.getClass().getResourceAsStream("/lang.txt");
                DataInputStream datainputstream = new DataInputStream(inputstream);
                for (int i = 0; i < 131; i++)
                    strings[i] = datainputstream.readUTF();
                System.gc();
                inputstream.close();
                System.gc();
            }
            catch (Exception exception) {  }

            // Once loading is done, the options menu appears with music started.
            showOptionsMenu(0);
            playMusic();
            break;

        case 50:
            // Entered from showRoundTitle. It frees menu resources, loads image 13, clears the
            // active game and starts the game at gameIndex.
            GameCanvas.freeResources();
            GameCanvas.loadImage(13);
            GameCanvas.activeGame = null;
            GameCanvas.startGame(gameIndex);
            break;

        case 13:
            updateCreditsScroll();
            break;

        default:
            break;
        }

        // Labels are drawn after the handler, which may have changed state. They therefore match
        // the screen that will be shown, not the one that was handled.
        GameCanvas.resetClip();
        if (state == 8 || state == 14)
        {
            drawText(strings[51], 127, 127, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);
            return;
        }
        if (state == 3 || state == 9)
        {
            drawText(strings[69], 1, 127, Graphics.LEFT | Graphics.BOTTOM, 0xffffff);
            return;
        }
        // Screens below 50 other than 3, 8, 9 and 14 get a right label, which is strings[1] in the
        // options menu and strings[51] elsewhere. All of them except the instructions and credits
        // screens also get a left label.
        if (state < 50)
        {
            if (state == 11)
                drawText(strings[1], 127, 127, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);
            else
                drawText(strings[51], 127, 127, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);
            if (state != 10 && state != 13)
                drawText(strings[0], 1, 127, Graphics.LEFT | Graphics.BOTTOM, 0xffffff);
        }
    }

    //=====================================================================================================
    // Handles navigation and drawing of the current menu; returns true when an entry is chosen
    //=====================================================================================================
    private static boolean updateMenu()
    {
        // Handles cursor keys, repaints the rows that need it, and returns true when key 512 is
        // pressed. Callers then act on selectedIndex.
        int count = menuLabels.length;
        // Width is measured once per screen, as the widest label plus 6, after setState or
        // showMessage has reset it to zero.
        if (menuWidth == 0)
        {
            for (int j = 0; j < menuLabels.length; j++)
            {
                int width;
                if ((width = fontMain.stringWidth(menuLabels[j])) > menuWidth)
                {
                    menuWidth = width;
                }
            }
            menuWidth += 6;
        }
        // Key 128 moves down and key 64 moves up, both wrapping at the ends. The old row is
        // flagged so that its highlight is painted over.
        if (GameCanvas.isKeyPressed(128))
        {
            redrawFlags[selectedIndex] = true;
            if (++selectedIndex == count)
            {
                selectedIndex = 0;
            }
        }
        else if (GameCanvas.isKeyPressed(64))
        {
            redrawFlags[selectedIndex] = true;
            if (selectedIndex == 0)
            {
                selectedIndex = count - 1;
            }
            else
            {
                selectedIndex--;
            }
        }
        int y;
        // The shift binds more loosely than the subtraction, so the whole free height is halved to
        // centre the list. For example, 5 rows of 14 pixels give (128 - 70) >> 1 = 29. The result
        // is kept below the title bar at fontHeight + 4.
        if ((y = 128 - rowHeight * menuLabels.length >> 1) < fontHeight + 4)
        {
            y = fontHeight + 4;
        }
        for (int row = 0; row < menuLabels.length; row++)
        {
            // Repaints only flagged rows and the selected row, so an unchanged menu costs one
            // strip per call.
            if (redrawFlags[row] || row == selectedIndex)
            {
                redrawFlags[row] = false;

                int color;

                // Marked profiles in the profile list and ticked games in mode 1 game selection
                // are drawn yellow. A selected marked row uses the highlight colour without its
                // blue component.
                if (state == 5 && row < profileCount && profileQualified[row] || state == 2 && menuMode == 1 && row < 4 && gamePicked[row])
                {
                    if (row == selectedIndex)
                    {
                        color = highlightColor & 0xffff00;
                    }
                    else
                    {
                        color = 0xffe000;
                    }
                }
                else if (row == selectedIndex)
                {
                    color = highlightColor;
                }
                else
                {
                    color = 0xffffff;
                }

                drawMenuBackground(y, rowHeight);
                GameCanvas.resetClip();
                drawText(menuLabels[row], 64, y, Graphics.HCENTER | Graphics.TOP, color);
            }
            y += rowHeight;
        }

        // The selection key is checked after drawing, so the highlight is already on the chosen
        // row when the caller switches screens.
        if (GameCanvas.isKeyPressed(512))
        {
            return true;
        }

        return false;
    }

    //=====================================================================================================
    // Game option menu
    //=====================================================================================================
    private static void showGameMenu(int index)
    {
        // Shows the main menu (state 1) with cursor index. Callers pass menuMode or a fixed entry
        // so the cursor returns to the entry the player came from.
        GameCanvas.screenMode = 5;
        GameCanvas.loadImage(10);
        setState(1);
        selectedIndex = index;
        showMessage(strings[101]);
        menuLabels = new String[]
        {
            strings[3],
            strings[4],
            strings[5],
            strings[6],
            strings[7]
        };
    }

    //=====================================================================================================
    // Sets up the program state
    //=====================================================================================================
    static private void setState(int newState)
    {
        // Drops the previous screen's title, labels and wrapped text so they can be collected.
        // Callers set new ones after this call.
        title = null;
        menuLabels = null;
        wrappedLines = null;
        System.gc();

        state = newState;

        GameCanvas.resetClip();
        // Repaints the full-screen background from image 10 before any title or rows are drawn.
        graphics.drawImage(GameCanvas.images[10], 0, 0, Graphics.LEFT | Graphics.TOP);
        GameCanvas.refreshScreen();
        // The logo is drawn only on the main and options menus. It is loaded once on first need,
        // and if loading fails it stays null and is skipped.
        if (state == 1 || state == 11)
        {
            if (GameCanvas.logoImage == null)
              try
              {
                  GameCanvas.logoImage = Image.createImage("/logo.png");
              }
              catch (final Exception ex) { }
            if (GameCanvas.logoImage != null)
              graphics.drawImage(GameCanvas.logoImage, 0, 128, Graphics.LEFT | Graphics.BOTTOM);
        }
        // Flags every row, so the first updateMenu call on the new screen draws the whole menu.
        for (int i = 0; i < redrawFlags.length; i++)
            redrawFlags[i] = true;

        // Resets the width so updateMenu measures the new labels, sets the screen mode to 5 and
        // restarts the state timer.
        menuWidth = 0;
        GameCanvas.screenMode = 5;
        stateTime = GameCanvas.currentTime;
    }

    //=====================================================================================================
    //=====================================================================================================
    static private void finishTransition()
    {
        // Prepares the launch of a game: music stops, the menu labels are dropped, resources are
        // freed and GameCanvas.startTime restarts.
        stopMusic();
        menuLabels = null;
        GameCanvas.freeResources();

        GameCanvas.startTime = System.currentTimeMillis();
        GameCanvas.refreshScreen();
    }

    //=====================================================================================================
    // Horizontally centred text is converted to left-anchored text
    //=====================================================================================================
    static private void drawText(String s, int x, int y, int anchor, int color)
    {
        // Converts a centred anchor into a left anchor by moving x back half the string width. For
        // example, a 40-pixel string at x 64 is drawn from x 44.
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= fontMain.stringWidth(s) >> 1;
            anchor = (anchor & ~Graphics.HCENTER) | Graphics.LEFT;
        }

        graphics.setColor(color);
        graphics.drawString(s, x, y, anchor);
    }

    //=====================================================================================================
    // Sets a clip rectangle limited to the 128x128 screen; an empty area clips to a single pixel.
    //=====================================================================================================
    static public final void setClipRegion(int x, int y, int w, int h)
    {
        // Clips the rectangle to the 128x128 screen before setting it. For example, x -10 with
        // width 30 becomes x 0 with width 20. When nothing remains, the clip becomes the single
        // pixel at the origin.
        boolean clipped = false;

        if (w <= 0) w = 0;
        if (h <= 0) h = 0;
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
        if (x < 128 && y < 128)
        {
            if (w + x > 128) w = 128 - x;
            if (h + y > 128) h = 128 - y;
            if (w > 0 && h > 0)
            {
                graphics.setClip(x, y, w, h);
                graphics.clipRect(x, y, w, h);
                clipped = true;
            }
        }

        if (!clipped)
        {
            graphics.setClip(0, 0, 1, 1);
            graphics.clipRect(0, 0, 1, 1);
        }
    }

    //=====================================================================================================
    // Records setup
    //=====================================================================================================
    static private void loadRecords()
    {
        // Reads the single saved record into the profile and record arrays, falling back to
        // resetProfiles when the store is missing, empty or in another layout, and finally
        // recounts the profiles.
        byte stored[] = null;
        try
        {
            RecordStore recordstore;
            // With false, openRecordStore throws RecordStoreNotFoundException when the store does
            // not exist, which ends in resetProfiles. resetProfiles then creates the store through
            // saveRecords.
            if ((recordstore = RecordStore.openRecordStore("calgames", false)) != null)
            {
                int i;
                if ((i = recordstore.getNumRecords()) > 0)
                  stored = recordstore.getRecord(1);
                recordstore.closeRecordStore();
                System.out.println("Reading records");
                // Profile data starts after the two header bytes: the layout marker and the music
                // flag.
                int pos = 2;
                // Byte 0 is the layout marker; saveRecords always writes 3 there, so any other
                // value resets every profile and the high scores. A store with no records leaves
                // stored null, and the resulting exception also ends in resetProfiles.
                if (stored[0] != 3)
                  resetProfiles();
                else
                {
                    // Byte 1 restores the music setting; any non-zero value means on.
                    if (stored[1] == 0)
                      soundEnabled = false;
                    else
                      soundEnabled = true;
                    int j, k, game;
                    for (k = 0; k < 4; k++)
                    {
                        for (j = 0; j < 8; j++)
                        {
                            // A stored question mark turns back into the letter that saveRecords
                            // writes as '?'. Casting that letter's byte back would sign-extend
                            // into a different char.
                            if (stored[pos] == '?')
                              profileNames[k][j] = '\u00d1';
                            else
                              profileNames[k][j] = (char) stored[pos];
                            pos++;
                        }
                        profileIcons[k] = stored[pos++];
                        // Each score is three bytes, low byte first. Java evaluates the operands
                        // left to right, so the first pos++ reads the lowest byte. For example,
                        // 0x50, 0x46, 0x00 gives 0x4650 = 18000.
                        for (game = 0; game < 4; game++)
                          profileScores[k][game] =
                          (stored[pos++] & 0xff) |
                          ((stored[pos++] & 0xff) << 8) |
                          ((stored[pos++] & 0xff) << 16);
                    }
                    // The record table follows the four profiles: eight name bytes, cast straight
                    // to chars without the question-mark mapping, then a 3-byte score.
                    for (int rec = 0; rec < 4; rec++)
                    {
                        for (int ch = 0; ch < 8; ch++)
                          recordNames[rec][ch] = (char) stored[pos++];
                        highScores[rec] =
                        (stored[pos++] & 0xff) |
                        ((stored[pos++] & 0xff) << 8) |
                        ((stored[pos++] & 0xff) << 16);
                    }
                }
            }
            else
              resetProfiles();
        }
        catch (final RecordStoreNotFoundException _ex)
        {
            resetProfiles();
        }
        catch (Exception _ex)
        {
            resetProfiles();
        }
        // Counts the slots whose first character is set. This matches profileCount as long as
        // profiles stay packed from index 0.
        profileCount = 0;
        for (int i = 0; i < 4; i++)
        {
            if (profileNames[i][0] != '\0')
              profileCount++;
        }
    }

    //=====================================================================================================
    //=====================================================================================================
    private static final void clearProfile(int i)
    {
        // Empties a slot: the name becomes all zero, the four bests become 0 and the icon becomes
        // the default 4.
        for (int j = 0; j < 8; j++)
          profileNames[i][j] = '\0';
        for (int k = 0; k < 4; k++)
          profileScores[i][k] = 0;
        profileIcons[i] = 4;
    }

    //=====================================================================================================
    //=====================================================================================================
    private static final void resetProfiles()
    {
        // Restores factory data: music on, four empty profiles and the default record table.
        // saveRecords then writes it with marker 3, so the next loadRecords accepts it.
        System.out.println("Setting default profiles");
        int i, j;
        soundEnabled = true;
        for (i = 0; i < 4; i++)
          clearProfile(i);
        for (j = 0; j < 4; j++)
        {
          highScores[j] = defaultScores[j];
          defaultNames[j].getChars(0, defaultNames[j].length(), recordNames[j], 0);
        }
        saveRecords();
    }

    //=====================================================================================================
    //=====================================================================================================
    private static void saveRecords()
    {
        // 2 header bytes + 4 profiles * (8 name + 1 icon + 12 score bytes) + 4 records * (8 name +
        // 3 score bytes) = 2 + 84 + 44 = 130. Changing the layout means changing this size, the
        // marker in stored[0] and loadRecords together.
        byte stored[] = new byte[130];
        // Data starts after the marker byte and the music byte, mirroring loadRecords.
        int pos = 2;
        stored[0] = 3;
        if (soundEnabled)
            stored[1] = 1;
        else
            stored[1] = 0;
        for (int i = 0; i < 4; i++)
        {
            int k;
            for (k = 0; k < 8; k++)
            {
                // This letter is written as '?' so that loadRecords can restore it without the
                // sign extension a byte cast would cause.
                if (profileNames[i][k] == '\u00d1')
                    stored[pos] = '?';
                else
                    stored[pos] = (byte) profileNames[i][k];
                pos++;
            }

            stored[pos++] = profileIcons[i];
            for (int game = 0; game < 4; game++)
            {
                int score = profileScores[i][game];
                // Scores are written low byte first in three bytes, so values above 0xffffff lose
                // their top byte. For example, 18000 is written as 0x50, 0x46, 0x00.
                stored[pos++] = (byte) score;
                int shifted;
                stored[pos++] = (byte) (shifted = score >> 8);
                stored[pos++] = (byte) (shifted >> 8);
            }
        }

        for (int j = 0; j < 4; j++)
        {
            for (int ch = 0; ch < 8; ch++)
            {
                stored[pos++] = (byte) recordNames[j][ch];
            }

            int score;
            // Record scores are masked to 24 bits before splitting, giving the same three bytes
            // that loadRecords reassembles.
            score = highScores[j] & 0xffffff;
            stored[pos++] = (byte) score;
            int shifted;
            stored[pos++] = (byte) (shifted = score >> 8);
            stored[pos++] = (byte) (shifted >> 8);
        }

        RecordStore recordstore = null;
        try
        {
            // openRecordStore with true creates the store if needed. When a record already exists,
            // the store is deleted and recreated so the new record is again record 1, the only one
            // loadRecords reads.
            if ((recordstore = RecordStore.openRecordStore("calgames", true)).getNumRecords() == 0)
            {
                recordstore.addRecord(stored, 0, stored.length);
            }
            else
            {
                recordstore.closeRecordStore();
                RecordStore.deleteRecordStore("calgames");
                recordstore = RecordStore.openRecordStore("calgames", true);
                recordstore.addRecord(stored, 0, stored.length);
            }
            recordstore.closeRecordStore();
        }
        catch (Exception exception)
        {
            // A failed write leaves the old record; the store is not left open.
            if (recordstore != null)
              try
              {
                  recordstore.closeRecordStore();
              }
              catch (Exception closed) { }
            return;
        }
    }

    //=====================================================================================================
    //=====================================================================================================
    private static void beginProfileEntry(boolean addNew)
    {
        // Opens name entry (state 6). A new profile goes into slot profileCount, the first free
        // slot while profiles stay packed, and its name starts with 'A'. With addNew false, as
        // when returning from the duplicate-name dialog, the typed name, cursor and character
        // index are kept.
        setState(6);
        selectedIndex = 0;
        showMessage(strings[34]);
        currentProfile = profileCount;
        if (addNew)
        {
            cursorPos = 0;
            charIndex = 0;
            clearProfile(currentProfile);
            profileNames[currentProfile][0] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.!<>".charAt(0);
        }
        // Backdating the last step by the full delay lets the first held key act at once.
        lastRepeatTime = GameCanvas.currentTime - 200L;
        repeatDelay = 200;
    }

    //=====================================================================================================
    //=====================================================================================================
    private static void updateNameEntry()
    {
        // Characters are centred at x 30 and then every 10 pixels, so the eight slots span 30 to
        // 100.
        int x = 24;
        x += 6;
        // Draw profile name frame
        int y = fontHeight * 2;
        // Both boxes on this screen use this width.
        menuWidth = 122;
        drawMenuBackground(y, 2 + (fontHeight << 1));
        drawText(strings[37], 64, y, Graphics.HCENTER | Graphics.TOP, 0xffffff);
        y += fontHeight;
        // Each slot shows its character, or '_' when empty. The cursor character is highlighted
        // only while the name row is active (selectedIndex 0).
        for (int pos = 0; pos < 8; pos++)
        {
            char c1;
            if ((c1 = profileNames[currentProfile][pos]) != '\0')
            {
                int color;
                if (pos == cursorPos && selectedIndex == 0)
                {
                    color = highlightColor;
                }
                else
                {
                    color = 0xffffff;
                }
                drawText(String.valueOf(c1), x, y, Graphics.HCENTER | Graphics.TOP, color);
                x += 10;
            }
            else
            {
                drawText("_", x, y, Graphics.HCENTER | Graphics.TOP, 0xffffff);
                x += 10;
            }
        }
        // The icon row is highlighted while it is active (selectedIndex 1).
        int iconColor;
        if (selectedIndex == 1)
        {
            iconColor = highlightColor;
        }
        else
        {
            iconColor = 0xffffff;
        }
        // The icon box sits at fontHeight * 5 and shows the current icon's entry, 39 plus the
        // icon, between arrow marks.
        drawMenuBackground(y = fontHeight * 5, 2 + (fontHeight << 1));
        drawText(strings[38], 64, y, Graphics.HCENTER | Graphics.TOP, 0xffffff);
        y += fontHeight;
        drawText("< " + strings[39 + profileIcons[currentProfile]] + " >", 64, y, Graphics.HCENTER | Graphics.TOP, iconColor);
        switch (selectedIndex)
        {
        case 0:
            // Held keys cycle through the characters, faster the longer they are held
            if (GameCanvas.currentTime - lastRepeatTime >= repeatDelay)
            {
                // Key 128 steps back through the alphabet and key 64 steps forward, both wrapping
                // across the 40 characters. Each step cuts the delay by 10 down to 80, so holding
                // gives waits of 200, 190 and so on down to 80 milliseconds.
                if (GameCanvas.isKeyDown(128))
                {
                    if (charIndex == 0)
                    {
                        charIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.!<>".length() - 1;
                    }
                    else
                    {
                        charIndex--;
                    }
                    profileNames[currentProfile][cursorPos] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.!<>".charAt(charIndex);
                    lastRepeatTime = GameCanvas.currentTime;
                    if (repeatDelay > 80)
                    {
                        repeatDelay -= 10;
                    }
                }
                else if (GameCanvas.isKeyDown(64))
                {
                    if (charIndex == "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.!<>".length() - 1)
                    {
                        charIndex = 0;
                    }
                    else
                    {
                        charIndex++;
                    }
                    profileNames[currentProfile][cursorPos] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.!<>".charAt(charIndex);
                    lastRepeatTime = GameCanvas.currentTime;
                    if (repeatDelay > 80)
                    {
                        repeatDelay -= 10;
                    }
                }
                else
                {
                    // With neither key down, the repeat timing resets so the next press acts at
                    // once.
                    lastRepeatTime = GameCanvas.currentTime - 200L;
                    repeatDelay = 200;
                }
            }
            // Key 16 empties the current slot and moves back one place. Slot 0 cannot be emptied
            // this way, so a name keeps at least one character.
            if (GameCanvas.isKeyPressed(16) && cursorPos > 0)
            {
                // Left/back
                profileNames[currentProfile][cursorPos] = '\0';
                cursorPos--;
                charIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.!<>".indexOf(profileNames[currentProfile][cursorPos]);
                return;
            }
            else if (GameCanvas.isKeyPressed(32) && cursorPos < 7)
            {
                // Right/forward
                cursorPos++;
                if (profileNames[currentProfile][cursorPos] == '\0')
                  profileNames[currentProfile][cursorPos] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.!<>".charAt(charIndex);
                else
                  charIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.!<>".indexOf(profileNames[currentProfile][cursorPos]);
                return;
            }
            else if (GameCanvas.isKeyPressed(512))
            {
                // Make sure the name is unique
                boolean match = true;
                // Empty slots convert to "" and cannot match a name of one or more characters. A
                // duplicate opens dialog type 9, whose dismissal reopens entry with the name kept.
                for (int cmp = 0; cmp < 4; cmp++)
                {
                  if (cmp != currentProfile && charsToString(profileNames[cmp]).compareTo(charsToString(profileNames[currentProfile])) == 0)
                  {
                      match = false;
                      break;
                  }
                }
                if (match)
                  selectedIndex++;
                else
                {
                  beginScreen((byte) 9);
                  addItem(strings[103], false);
                  addItem(strings[69], true);
                }
                return;
            }
            else if (GameCanvas.isKeyPressed(256))
            {
                // Cancel
                profileNames[currentProfile][0] = '\0';
                showProfileList();
                return;
            }
            break;

        case 1:
            // Keys 16 and 32 cycle the icon through 0 to 8, wrapping at both ends.
            if (GameCanvas.isKeyPressed(16))
            {
                if (profileIcons[currentProfile] > 0)
                {
                    profileIcons[currentProfile]--;
                    break;
                }
                else
                {
                    profileIcons[currentProfile] = 8;
                    break;
                }
            }
            if (GameCanvas.isKeyPressed(32))
            {
                if (profileIcons[currentProfile] < 8)
                {
                    profileIcons[currentProfile]++;
                    break;
                }
                else
                {
                    profileIcons[currentProfile] = 0;
                    break;
                }
            }
            // Key 512 commits the profile: raising profileCount brings the slot into the list, and
            // the data is saved. Key 256 returns to editing the name.
            if (GameCanvas.isKeyPressed(512))
            {
                profileCount++;
                saveRecords();
                showProfileList();
            }
            else if (GameCanvas.isKeyPressed(256))
            {
                selectedIndex--;
            }
            break;
        }
    }

    //=====================================================================================================
    //=====================================================================================================
    private static void showProfileList()
    {
        // Builds the profile list (state 5): the names, then strings[34] only while a slot is
        // free, strings[35] only when a profile exists, and then strings[36]. For example, with
        // two profiles the labels are both names, 34, 35 and 36, and the cursor starts on the
        // last.
        setState(5);
        Vector vector = new Vector();
        showMessage(strings[94]);
        for (int i = 0; i < profileCount; i++)
          vector.addElement(charsToString(profileNames[i]));
        if (profileCount < 4)
          vector.addElement(strings[34]);
        if (profileCount > 0)
          vector.addElement(strings[35]);
        vector.addElement(strings[36]);
        menuLabels = new String[vector.size()];
        for (int j = 0; j < vector.size(); j++)
          menuLabels[j] = (String) vector.elementAt(j);
        selectedIndex = vector.size() - 1;
    }

    //=====================================================================================================
    //=====================================================================================================
    private static void updateProfileList()
    {
        // Choosing a name toggles its mark. The other entries are recognised by comparing label
        // text, because their positions shift with profileCount.
        if (updateMenu())
        {
            if (selectedIndex < profileCount)
            {
                profileQualified[selectedIndex] = !profileQualified[selectedIndex];
                redrawFlags[selectedIndex] = true;
            }
            else if (menuLabels[selectedIndex].compareTo(strings[34]) == 0)
            {
                beginProfileEntry(true);
            }
            else if (menuLabels[selectedIndex].compareTo(strings[35]) == 0)
            {
                showProfileSelect(-1);
            }
            else if (menuLabels[selectedIndex].compareTo(strings[36]) == 0)
            {
                // Starting requires at least one marked profile. It zeroes the session points and
                // makes the first marked profile current; mode 0 then plays every game from game
                // 0, and other modes go to game selection.
                selectedCount = 0;

                for (int i = 0; i < profileCount; i++)
                  if (profileQualified[i])
                    selectedCount++;

                if (selectedCount > 0)
                {
                    for (int i = 0; i < 4; i++)
                      profilePoints[i] = 0;
                    findFirstSelected();
                    if (menuMode == 0)
                    {
                        gameIndex = 0;
                        showRoundTitle();
                    }
                    else
                        showModeMenu();
                }
                else
                {
                    // With nothing marked, dialog type 7 is shown, which leads back to this list.
                    beginScreen((byte) 7);
                    addItem(strings[97], false);
                    addItem(strings[98], false);
                    addItem(strings[69], true);
                }
            }
        }
        // Key 256 returns to the main menu with the cursor on the entry that opened this flow.
        if (GameCanvas.isKeyPressed(256))
          showGameMenu(menuMode);
    }

    //=====================================================================================================
    //=====================================================================================================
    private static void drawFrame(int x, int y, int w, int h)
    {
        // Draws a dialog frame: a white outline, a one-pixel black shadow right and below, a black
        // inner line at the top and left, and a dark red fill inside.
        GameCanvas.resetClip();
        graphics.setColor(0xffffff);
        graphics.drawRect(x, y, w - 1, h - 1);
        graphics.setColor(0x000000);
        graphics.fillRect(x + w, y + 1, 1, h);
        graphics.fillRect(x + 1, y + h, w, 1);
        w -= 2;
        h -= 2;
        graphics.setColor(0x000000);
        graphics.fillRect(x + 1, y + 1, w, 1);
        graphics.fillRect(x + 1, y + 2, 1, h - 1);
        x++;
        y++;
        h--;
        w--;

        graphics.setColor(0x800000);
        graphics.fillRect(x + 1, y + 1, w, h);
    }

    //=====================================================================================================
    //=====================================================================================================
    private static void drawMenuBackground(int y, int h)
    {
        // Draws a strip menuWidth wide, centred horizontally, starting one pixel above y and h - 2
        // pixels high, with a black shadow one pixel right and below.
        int x = 128 - menuWidth >> 1;
        y--;
        h -= 2;
        GameCanvas.resetClip();
        graphics.setColor(0x000000);
        graphics.fillRect(x + menuWidth, y + 1, 1, h);
        graphics.fillRect(x + 1, y + h, menuWidth, 1);
        graphics.setColor(0x601000);
        graphics.fillRect(x, y, menuWidth, h);
    }

    //=====================================================================================================
    //=====================================================================================================
    private static void showProfileSelect(int index)
    {
        // Lists the non-empty names plus strings[36] (state 7). An index of -1 puts the cursor on
        // that final entry, at position profileCount.
        setState(7);
        showMessage(strings[35]);
        Vector vector = new Vector();
        for (int i = 0; i < 4; i++)
        {
            if (profileNames[i][0] != '\0')
              vector.addElement(charsToString(profileNames[i]));
        }

        vector.addElement(strings[36]);
        menuLabels = new String[vector.size()];
        for (int j = 0; j < vector.size(); j++)
          menuLabels[j] = (String) vector.elementAt(j);
        if (index == -1)
          selectedIndex = profileCount;
        else
          selectedIndex = index;
    }

    //=====================================================================================================
    //=====================================================================================================
    private static void updateProfileSelect()
    {
        // Choosing a profile opens dialog type 6 with its name and two choices. Setting
        // selectedIndex to 1 preselects the second choice. returnIndex keeps the profile for
        // paintDialog.
        if (updateMenu())
        {
            if (selectedIndex < profileCount)
            {
                returnIndex = selectedIndex;
                beginScreen((byte) 6);
                addItem(strings[89], false);
                addItem(charsToString(profileNames[returnIndex]), false);
                addItem("", false);
                addItem(strings[67], true);
                addItem(strings[68], true);
                selectedIndex = 1;
                return;
            }
            // Choosing the final entry, or pressing key 256, returns to the profile list.
            showProfileList();
            return;
        }
        if (GameCanvas.isKeyPressed(256))
          showProfileList();
    }

    //=====================================================================================================
    //=====================================================================================================
    private static void showModeMenu()
    {
        // Shows game selection (state 2) with the four game labels. In mode 1 a fifth entry,
        // strings[36], starts the ticked games.
        setState(2);
        selectedIndex = 0;
        if (menuMode == 1)
        {
          showMessage(strings[95]);
          menuLabels = new String[5];
          menuLabels[4] = strings[36];
        }
        else
        {
          showMessage(strings[96]);
          menuLabels = new String[4];
        }
        for (int i = 0; i < 4; i++)
          menuLabels[i] = strings[12 + i];
    }

    //=====================================================================================================
    //=====================================================================================================
    static private final void updateGameSelect()
    {
        // In mode 1 the game rows toggle their tick, and the fifth row starts from the first
        // ticked game or, if none is ticked, opens dialog type 8. That dialog returns here with
        // the cursor on row 4. In the other modes, choosing a game starts it.
        if (updateMenu())
        {
            if (menuMode == 1)
            {
                if (selectedIndex == 4)
                {
                    int i;
                    for (i = 0; i < 4 && !gamePicked[i]; i++) { }
                    if (i < 4)
                    {
                        gameIndex = i;
                        showRoundTitle();
                    }
                    else
                    {
                        beginScreen((byte) 8);
                        addItem(strings[97], false);
                        addItem(strings[99], false);
                        addItem(strings[69], true);
                    }
                    return;
                }
                gamePicked[selectedIndex] = !gamePicked[selectedIndex];
                redrawFlags[selectedIndex] = true;
                return;
            }
            gameIndex = selectedIndex;
            showRoundTitle();
            return;
        }
        // Key 256 goes back to the main menu in mode 3, which skipped profiles, and to the profile
        // list otherwise.
        if (GameCanvas.isKeyPressed(256))
        {
            if (menuMode == 3)
            {
                showGameMenu(3);
                return;
            }
            showProfileList();
        }
    }

    //=====================================================================================================
    //=====================================================================================================
    private static void showRoundTitle()
    {
        // Draws a centred two-line box with strings[52] and the game's label, then sets state 50,
        // which launches the game on the next render.
        GameCanvas.loadImage(10);
        setState(50);
        int y = 64 - fontHeight;
        menuWidth = 96;
        drawMenuBackground(y, 2 + (fontHeight << 1));
        drawText(strings[52], 64, y, Graphics.HCENTER | Graphics.TOP, 0xffffff);
        drawText(strings[12 + gameIndex], 64, y + fontHeight, Graphics.HCENTER | Graphics.TOP, 0xffffff);
        finishTransition();
    }

    //=====================================================================================================
    //=====================================================================================================
    static private void freeGameResources()
    {
        GameCanvas.freeResources();
        // Called from a dialog, where screenMode is 6: lastScreen holds the game's mode.
        switch (lastScreen)
        {
        case 2:
            GameCanvas.modeTwoResource = null;
            break;

        case 3:
            GameCanvas.modeThreePrimary = null;
            GameCanvas.modeThreeSecondary = null;
            break;

        default:
            break;
        }
        System.gc();
    }

    //=====================================================================================================
    // Sets up dialog options
    //=====================================================================================================
    static public final void beginScreen(byte type)
    {
        // Starts an empty dialog. Sizes start at zero, so paintDialog grows the frame from
        // nothing, and the cursor and selectable count restart.
        menuItems.removeAllElements();
        if (GameCanvas.screenMode != 6)
          lastScreen = GameCanvas.screenMode;
        GameCanvas.screenMode = 6;
        currentHeight = 0;
        currentWidth = 0;
        targetHeight = 0;
        contentWidth = 0;
        dialogOpen = false;
        menuType = type;
        selectedIndex = 0;
        selectableCount = 0;
    }

    //=====================================================================================================
    //=====================================================================================================
    static public final void addItem(String s, boolean selectable)
    {
        // Appends a line. Selectable lines become cursor stops in paintDialog, counted separately
        // from plain lines.
        menuItems.addElement(s);
        itemSelectable[menuItems.size() - 1] = selectable;
        if (selectable)
          selectableCount++;
    }

    //=====================================================================================================
    // Draws the current dialog, growing it towards its full size, and handles its keys
    //=====================================================================================================
    static public final void paintDialog(Graphics g)
    {
        // Draws the dialog centred at its current animated size and moves the size toward its
        // target. Once open, it handles paging, key 256, key 512 and cursor keys according to
        // menuType.
        graphics = g;
        int count;
        if ((count = menuItems.size()) > 0)
        {
            byte selectable = 0;
            // Full height is one font row per line plus 12 pixels of padding.
            targetHeight = count * fontHeight + 8 + 4;
            int width = currentWidth >> 16;
            int height = currentHeight >> 16;
            int x = 128 - width >> 1;
            int y = 128 - height >> 1;
            drawFrame(x, y, width, height);
            x++;
            y++;
            // Text is clipped inside the frame, so it is cut off while the dialog is still
            // growing.
            graphics.setClip(x, y, width - 2, height - 2);
            // Text positions come from the full target height, so lines do not shift during the
            // animation.
            int textY = 128 - targetHeight >> 1;
            textY += 3;
            for (int item = 0; item < menuItems.size(); item++)
            {
                int textWidth = fontMain.stringWidth((String) menuItems.elementAt(item));
                // Width follows the widest line, except in type 10, whose width
                // showInstructionsDialog fixes at 126.
                if (menuType != 10 && textWidth > contentWidth)
                  contentWidth = textWidth;
                int textX = 128 - textWidth >> 1; // Centre text
                int color;
                if (menuType == 4 && (item == 2 || item == 3))
                  color = 0xffe000;
                else if (menuType == 10 && item == 6)
                  color = 0x00ffff;
                else
                  color = 0xffffff;
                // A 4-pixel gap opens before the first selectable line. Selectable lines are
                // counted separately, so with lines [text, text, A, B] and selectedIndex 1, B is
                // highlighted.
                if (itemSelectable[item])
                {
                    if (selectable == 0)
                    {
                       textY += 4;
                    }
                    if (selectedIndex == selectable)
                    {
                      color = highlightColor;
                    }
                    selectable++;
                }

                drawText((String) menuItems.elementAt(item), textX, textY, Graphics.LEFT | Graphics.TOP, color);
                textY += fontHeight;
            }
            // Each call moves the width half of the remaining distance in 16.16 fixed point. For
            // example, with a 100-pixel target the steps are 50, 25, 12.5 and so on, and the
            // seventh step falls below one pixel and opens the dialog. The height follows the same
            // rule.
            int step = (contentWidth + 12 << 16) - currentWidth >> 1;
            currentWidth += step;

            currentHeight += (targetHeight << 16) - currentHeight >> 1;

            if (step < 0x10000)
            {
                dialogOpen = true;
            }
            if (dialogOpen)
            {
                // In the instructions dialog, keys 16 and 32 page by six lines and rewrite the
                // text rows.
                if (menuType == 10)
                {
                    if (GameCanvas.isKeyPressed(16) && scrollOffset > 0)
                    {
                        scrollOffset -= 6;
                        refreshScrollList();
                    }
                    else if (GameCanvas.isKeyPressed(32) && scrollOffset < wrappedLines.size() - 6)
                    {
                        scrollOffset += 6;
                        refreshScrollList();
                    }
                }

                // The show methods called here go through setState, which sets the screen mode
                // back to 5 and so closes the dialog. Dialogs opened from a menu then run render
                // once, so the new screen appears without waiting.
                if (GameCanvas.isKeyPressed(256))
                {
                    switch (menuType)
                    {
                    case 3:
                        if (lastScreen == 5)
                          showOptionsMenu(returnIndex);
                        break;

                    case 6:
                        showProfileSelect(returnIndex);
                        break;

                    case 7:
                        showProfileList();
                        break;

                    case 8:
                        showModeMenu();
                        selectedIndex = 4;
                        break;

                    case 9:
                        beginProfileEntry(false);
                        break;

                    default:
                        break;
                    }

                    if (lastScreen == 5)
                      render(graphics);
                }
                else if (GameCanvas.isKeyPressed(512))
                {
                    switch (menuType)
                    {
                    // Type 0 is the retry dialog. Choice 0 restarts through
                    // GameCanvas.startGame(lastScreen); the other choice frees the game's
                    // resources and returns to the main menu with music.
                    case 0:
                        if (selectedIndex == 0)
                        {
                            GameCanvas.startGame(lastScreen);
                            break;
                        }
                        freeGameResources();
                        playMusic();
                        showGameMenu(0);
                        break;

                    case 1: // Record score
                        // Mode 3 records nothing and offers a retry. Otherwise the round score is
                        // stored and the next marked profile takes its turn. Past the last one
                        // (currentProfile 4), the round results are shown.
                        if (menuMode == 3)
                        {
                            showRetryDialog();
                            break;
                        }
                        roundScores[currentProfile] = GameCanvas.score;
                        do
                          currentProfile++;
                        while (currentProfile < 4 && !profileQualified[currentProfile]);
                        if (currentProfile == 4)
                        {
                            freeGameResources();
                            showResults(false);
                            break;
                        }
                        GameCanvas.startGame(lastScreen);
                        break;

                    // Type 2: choice 0 resumes the game in its own mode, choice 1 opens the
                    // instructions dialog, and any other choice asks to quit.
                    case 2:
                        if (selectedIndex == 0)
                        {
                            GameCanvas.screenMode = lastScreen;
                            GameCanvas.resumeGame();
                            break;
                        }
                        if (selectedIndex == 1)
                        {
                            showInstructionsDialog();
                            break;
                        }
                        showQuitConfirm();
                        break;

                    case 3:
                        // From a menu, choice 0 starts the exit splash, which ends the program,
                        // and the other choice returns to the options menu. From a game, choice 0
                        // abandons it for the options menu and the other returns to play.
                        if (lastScreen == 5)
                        {
                            if (selectedIndex == 0)
                            {
                                startSplash(false);
                                GameCanvas.screenMode = 5;
                                break;
                            }
                            showOptionsMenu(returnIndex);
                            render(graphics);
                            break;
                        }
                        if (selectedIndex == 0)
                        {
                            freeGameResources();
                            showOptionsMenu(0);
                            playMusic();
                            break;
                        }
                        GameCanvas.returnToGame(false);
                        break;

                    case 4:
                        // Type 4 is the next-player notice. Confirming restores the game's mode
                        // and repaints the whole screen.
                        GameCanvas.screenMode = lastScreen;
                        GameCanvas.repaintArea(0, 0, 128, 128);
                        break;

                    case 6:
                        // Type 6: choice 0 deletes the profile saved in returnIndex, and the other
                        // choice returns to the profile selection.
                        if (selectedIndex == 0)
                          removeProfile(returnIndex);
                        else
                          showProfileSelect(returnIndex);
                        render(graphics);
                        break;

                    case 7:
                        showProfileList();
                        render(graphics);
                        break;

                    case 8:
                        showModeMenu();
                        selectedIndex = 4;
                        render(graphics);
                        break;

                    case 9:
                        beginProfileEntry(false);
                        render(graphics);
                        break;

                    case 10:
                        // Closing the instructions dialog drops the wrapped text before returning
                        // to the game.
                        wrappedLines = null;
                        System.gc();
                        GameCanvas.returnToGame(false);
                        break;

                    default:
                        break;
                    }
                }

                // Keys 64 and 128 move among the selectable lines only, wrapping at both ends.
                if (selectableCount > 0)
                {
                    if (GameCanvas.isKeyPressed(64))
                    {
                        // Up/previous
                        if (selectedIndex == 0)
                            selectedIndex = selectableCount - 1;
                        else
                            selectedIndex--;
                        return;
                    }
                    else if (GameCanvas.isKeyPressed(128))
                    {
                        // Down/next
                        if (selectedIndex == selectableCount - 1)
                            selectedIndex = 0;
                        else
                            selectedIndex++;
                    }
                }
            }
        }
    }

    //=====================================================================================================
    //=====================================================================================================
    static private void showRetryDialog()
    {
      // Type 0 dialog with a message line and two choices, selectable in order 0 and 1.
      beginScreen((byte) 0);
      addItem(strings[65], false);
      addItem(strings[67], true);
      addItem(strings[68], true);
    }

    //=====================================================================================================
    //=====================================================================================================
    static public final void showNextPlayer()
    {
        // Shown between turns only when scores are recorded and more than one profile plays. It
        // names the current player and icon and has one selectable line.
        if (menuMode != 3 && selectedCount > 1)
        {
          beginScreen((byte) 4);
          addItem(strings[66], false);
          showCurrentNameText();
          addItem(strings[104], false);
          addItem(strings[39 + profileIcons[currentProfile]], false);
          addItem(strings[69], true);
        }
    }

    //=====================================================================================================
    //=====================================================================================================
    static private void findFirstSelected()
    {
        // The loop has no upper bound, so at least one entry of profileQualified must be true when
        // this is called.
        currentProfile = 0;
        while (!profileQualified[currentProfile])
          currentProfile++;
    }

    //=====================================================================================================
    //=====================================================================================================
    static private void showCurrentNameText()
    {
      addItem(charsToString(profileNames[currentProfile]), false);
    }

    //=====================================================================================================
    //=====================================================================================================
    static private void showResults(boolean overall)
    {
        int nProfiles = 0;
        // restorePreviousState redraws a round's results with state already 3; their bonuses were
        // added when they were first shown.
        boolean redraw = state == 3;
        // The final-totals flag is kept so restorePreviousState can redraw the same view.
        isFinalResult = overall;
        GameCanvas.loadImage(10);
        if (overall)
        {
            // For the final totals, points are copied into roundScores so the same sort ranks by
            // total.
            setState(9);
            showMessage(strings[79]);
            for (int i = 0; i < 4; i++)
              roundScores[i] = profilePoints[i];
        }
        else
        {
          setState(3);
          showMessage(strings[80] + " " + strings[12 + gameIndex]);
        }
        menuWidth = 126;
        // Marked profiles are sorted by roundScores, highest first. In final mode those scores are
        // overwritten with accumulated points.
        int ordering[] = new int[4];
        for (int i = 0; i < 4; i++)
          if (profileQualified[i])
            ordering[nProfiles++] = i;

        boolean swapped;
        // Sorts highest first and swaps only on strictly lower scores, so equal scores keep their
        // profile order.
        do // Bubble sort
        {
            swapped = false;
            for (int k = 0; k < (nProfiles - 1); k++)
              if (roundScores[ordering[k]] < roundScores[ordering[k + 1]])
              {
                swapped = true;
                int swap = ordering[k];
                ordering[k] = ordering[k + 1];
                ordering[k + 1] = swap;
              }
          }
        while (swapped);

        int y;
        // Centres the header plus one row per player, each fontHeight + 1 pixels high, without
        // going above the title bar.
        if ((y = 128 - (nProfiles + 1) * (1 + fontHeight) >> 1) < (fontHeight + 4))
          y = fontHeight + 4;
        int rank = 0;

        GameCanvas.resetClip();
        drawText(strings[81], 2, y, Graphics.LEFT | Graphics.TOP, 0xffffff);
        drawText(strings[82], 126, y, Graphics.RIGHT | Graphics.TOP, 0xffffff);
        int tied = 1;
        for (int j = 0; j < nProfiles; j++)
        {
            y += fontHeight + 1;
            int profile = ordering[j];
            // A zero score forces rank 3, giving the plain colour and no bonus. Rows after it are
            // sorted no higher and keep rank 3.
            if (roundScores[profile] == 0)
              rank = 3;
            int color = rowColors[rank];
            drawMenuBackground(y, rowHeight);
            drawText(charsToString(profileNames[profile]), 2, y, Graphics.LEFT | Graphics.TOP, color);
            if (overall)
              drawText(String.valueOf(profilePoints[profile]), 126, y, Graphics.RIGHT | Graphics.TOP, color);
            else
            {
              // Adds each rank bonus to the running total only when a single round is shown, and
              // not again when restorePreviousState redraws it.
              if (!redraw)
                profilePoints[profile] += rankBonuses[rank];
              drawText(String.valueOf(rankBonuses[rank]), 126, y, Graphics.RIGHT | Graphics.TOP, color);
            }
            // Tied players share a rank and the next rank skips past them. For example, scores 50,
            // 50 and 30 give ranks 0, 0 and 2 and bonuses 5, 5 and 1.
            if (j < nProfiles - 1 && roundScores[profile] == roundScores[ordering[j + 1]])
              tied++;
            else
            {
              // Tied entries share a rank; the next rank skips past them
              rank += tied;
              if (rank > 3)
                rank = 3;
              tied = 1;
            }
        }

        // Music restarts here after finishTransition stopped it for the game.
        playMusic();
    }

    //=====================================================================================================
    //=====================================================================================================
    private static void advanceRound()
    {
        // Acts on key 512 only after the results have been up for 3 seconds. Mode 2 plays a single
        // game and returns to the main menu.
        if (GameCanvas.isKeyPressed(512) && GameCanvas.currentTime - stateTime > 3000L)
        {
            if (menuMode == 2)
            {
                showGameMenu(0);
                playMusic();
                return;
            }
            // The next game starts with the first marked player again.
            findFirstSelected();
            // In mode 0 every game is played in turn. Otherwise the code skips to the next game
            // ticked in gamePicked.
            if (menuMode != 0)
              do
                gameIndex++;
              while (gameIndex < 4 && !gamePicked[gameIndex]);
            else
              gameIndex++;
            if (gameIndex < 4)
            {
              showRoundTitle();
              return;
            }
            // After the last game, final totals appear when more than one game was ticked or in
            // mode 0. A single game returns to the main menu.
            int pickedCount = 0;

            for (int j = 0; j < 4; j++)
              if (gamePicked[j])
                pickedCount++;
            if (pickedCount > 1 || menuMode == 0)
            {
              showResults(true);
              return;
            }
            showGameMenu(0);
            playMusic();
        }
    }

    //=====================================================================================================
    //=====================================================================================================
    private static void closeResults()
    {
        // Key 512 is accepted only after the final totals have been shown for 3 seconds.
        if (GameCanvas.isKeyPressed(512) && GameCanvas.currentTime - stateTime > 3000L)
          showGameMenu(0);
    }

    //=====================================================================================================
    //=====================================================================================================
    static public final void recordScore()
    {
        // Adds a line to the dialog being built, so it must follow beginScreen. A score that beats
        // the profile's best is stored and saved. If it also beats the game's record, the record
        // and its holder's name are updated and a different line is added.
        if (menuMode != 3)
        {
            if (GameCanvas.score > profileScores[currentProfile][gameIndex])
            {
                profileScores[currentProfile][gameIndex] = GameCanvas.score;
                if (GameCanvas.score > highScores[gameIndex])
                {
                    addItem(strings[85], false);
                    highScores[gameIndex] = GameCanvas.score;
                    for (int i = 0; i < 8; i++)
                      recordNames[gameIndex][i] = profileNames[currentProfile][i];
                }
                else
                {
                    addItem(strings[86], false);
                }
                saveRecords();
            }
        }
    }

    //=====================================================================================================
    //=====================================================================================================
    static private void showScoreTable()
    {
        // Shows the record table when selectedRecord is 4, and otherwise that profile's bests
        // under its name in yellow.
        setState(8);
        if (selectedRecord == 4)
            showMessage(strings[83]);
        else
        {
            showMessage(strings[84]);
            menuWidth = fontMain.stringWidth(charsToString(profileNames[selectedRecord]) + 2);
            drawMenuBackground(5 + rowHeight, rowHeight);
            drawText(charsToString(profileNames[selectedRecord]), 64, (5 + rowHeight), Graphics.HCENTER | Graphics.TOP, 0xffe000);
        }
        int j = 6 + fontHeight;
        menuWidth = 126;
        if (selectedRecord == 4) // Highscore table
        {
            // Each game takes two rows in the record table: its label in cyan, then the holder and
            // score. Game 2 is shown in tenths, so 58 becomes 5.8.
            drawMenuBackground(j, 3 + ((1 + fontHeight) << 1) * 4);
            for (int i = 0; i < 4; i++)
            {
                drawText(strings[12 + i], 64, j, Graphics.HCENTER | Graphics.TOP, 0x00ffff);
                j += fontHeight + 1;

                drawText(charsToString(recordNames[i]), 6, j, Graphics.LEFT | Graphics.TOP, 0xffffff);
                if (i == 2)
                {
                    drawText(highScores[i] / 10 + "." + highScores[i] % 10, 122, j, Graphics.RIGHT | Graphics.TOP, 0xffffff);
                }
                else
                {
                    drawText(String.valueOf(highScores[i]), 122, j, Graphics.RIGHT | Graphics.TOP, 0xffffff);
                }
                j += fontHeight + 1;
            }
            return;
        }

        // The profile table starts below the name box, with one row per game and game 2 again
        // shown in tenths.
        drawMenuBackground(j += rowHeight + 8, 3 + (1 + fontHeight) * 4);
        for (int k = 0; k < 4; k++)
        {
            drawText(strings[12 + k], 2, j, Graphics.LEFT | Graphics.TOP, 0x00ffff);

            if (k == 2)
            {
                drawText(profileScores[selectedRecord][k] / 10 + "." + profileScores[selectedRecord][k] % 10, 126, j, Graphics.RIGHT | Graphics.TOP, 0xffffff);
            }
            else
            {
                drawText(String.valueOf(profileScores[selectedRecord][k]), 126, j, Graphics.RIGHT | Graphics.TOP, 0xffffff);
            }
            j += fontHeight + 1;
        }
    }

    //=====================================================================================================
    //=====================================================================================================
    private static void updateRankSelection()
    {
        // Keys 16 and 32 cycle through the profile tables and the record table. With two profiles,
        // moving right from the record table goes 4, 0, 1, 4, and moving left goes 4, 1, 0, 4.
        // With no profiles, the record table stays. The table is redrawn only when the choice
        // changes.
        int record = selectedRecord;
        if (profileCount > 0)
        {
          drawText("<", 1, 3, Graphics.LEFT | Graphics.TOP, highlightColor);
          drawText(">", 127, 3, Graphics.RIGHT | Graphics.TOP, highlightColor);
        }
        if (GameCanvas.isKeyPressed(256))
        {
          showGameMenu(4);
        }
        else if (GameCanvas.isKeyPressed(16))
        {
            if (record >= 4)
            {
                if (profileCount > 0)
                  record = profileCount - 1;
            }
            else
                if (record > 0)
                  record--;
                else
                  record = 4;
        }
        else if (GameCanvas.isKeyPressed(32))
        {
            if (record >= 4)
            {
              if (profileCount > 0)
                record = 0;
            }
            else
            {
              record++;
              if (record == profileCount)
                record = 4;
            }
        }
        if (record != selectedRecord)
        {
            selectedRecord = (short) record;
            showScoreTable();
        }
    }

    //=====================================================================================================
    //=====================================================================================================
    private static void showQuitConfirm()
    {
        // The first line differs depending on whether the dialog was opened from a menu
        // (lastScreen 5) or from a game. The cursor starts on the second choice.
        beginScreen((byte) 3);
        if (lastScreen == 5)
          addItem(strings[74], false);
        else
          addItem(strings[73], false);
        addItem(strings[75], false);
        addItem(strings[67], true);
        addItem(strings[68], true);
        selectedIndex = 1;
    }

    //=====================================================================================================
    //=====================================================================================================
    private static String charsToString(char[] chararray)
    {
        // Stops at the first zero character or at the array's end, so a full eight-character name
        // has no terminator.
        int i;
        for (i = 0; i < chararray.length && chararray[i] != 0; i++) { }

        return String.valueOf(chararray, 0, i);
    }

    //=====================================================================================================
    //=====================================================================================================
    private static void removeProfile(int index)
    {
        // Shifts every later profile down one slot to keep them packed. The freed last slot is
        // cleared and the data saved. For example, removing 0 of three moves 1 to 0 and 2 to 1 and
        // clears slot 2.
        int i = index;
        for (; i < profileCount - 1; i++)
        {
            profileQualified[i] = profileQualified[i + 1];
            for (int k = 0; k < 8; k++)
              profileNames[i][k] = profileNames[i + 1][k];
            profileIcons[i] = profileIcons[i + 1];
            for (int game = 0; game < 4; game++)
              profileScores[i][game] = profileScores[i + 1][game];
        }
        profileNames[i][0] = '\0';
        profileQualified[i] = false;
        profileCount--;
        saveRecords();
        if (profileCount == 0)
        {
          showProfileList();
          return;
        }
        showProfileSelect(-1);
    }

    //=====================================================================================================
    //=====================================================================================================
    private static void openInstructions(int game)
    {
        // Shows a centred box with strings[130] for this frame. The next render wraps the text in
        // updateInstructions and draws the first page over it.
        setState(10);
        gameIndex = game;
        int y = 128 - rowHeight >> 1;
        menuWidth = fontMain.stringWidth(strings[130]) + 4;
        drawMenuBackground(y, rowHeight);
        drawText(strings[130], 64, y, Graphics.HCENTER | Graphics.TOP, 0xffffff);
    }

    //=====================================================================================================
    // The text is wrapped on the first call, then paged with left/right
    //=====================================================================================================
    static private final void updateInstructions()
    {
        if (wrappedLines == null)
        {
            wrapText(strings[105 + gameIndex], 122);
            pageIndex = 0;
            // pageCount ends up as the index of the last page. With 7 rows per page, 15 lines give
            // 2 (pages 0 to 2) and 14 lines give 1.
            pageCount = wrappedLines.size() / visibleRows;
            if (wrappedLines.size() % visibleRows == 0)
                pageCount--;
            drawInstructionsPage();
            return;
        }
        // Key 256 returns to the settings menu on the same game and drops the wrapped text.
        if (GameCanvas.isKeyPressed(256))
        {
            showSettingsMenu(returnIndex);
            wrappedLines = null;
            System.gc();
            return;
        }
        if (pageCount > 0)
        {
            // Key 16 pages back and key 32 pages forward, each redrawing only on a change.
            if (pageIndex > 0 && GameCanvas.isKeyPressed(16))
            {
                pageIndex--;
                drawInstructionsPage();
                return;
            }
            if (pageIndex < pageCount && GameCanvas.isKeyPressed(32))
            {
                pageIndex++;
                drawInstructionsPage();
            }
        }
    }

    //=====================================================================================================
    //=====================================================================================================
    static private final void drawInstructionsPage()
    {
        // The box covers one row more than the page so the footer fits. The footer shows arrows
        // only toward pages that exist.
        int first = pageIndex * visibleRows;
        int y = 4;
        menuWidth = 124;
        drawMenuBackground(4, 3 + fontHeight * (1 + visibleRows));
        for (int row = 0; row + first < wrappedLines.size() && row < visibleRows; row++)
        {
            drawText((String) wrappedLines.elementAt(first + row), 64, y, Graphics.HCENTER | Graphics.TOP, 0xffffff);
            y += fontHeight;
        }
        if (pageCount > 0)
        {
            String footer;
            if (pageIndex > 0)
                footer = "< ".concat(strings[92]);
            else
                footer = strings[92];
            if (pageIndex < pageCount)
                footer = footer.concat(" >");
            drawText(footer, 64, y, Graphics.HCENTER | Graphics.TOP, 0x00ffff);
        }
    }

    //=====================================================================================================
    //=====================================================================================================
    private static void showOptionsMenu(int index)
    {
        // Shows the options menu (state 11). Entry 3 is filled from the music setting, so its
        // label shows the current state.
        GameCanvas.loadImage(10);
        setState(11);
        selectedIndex = index;
        menuLabels = new String[]
        {
            strings[8],
            strings[9],
            strings[10],
            null,
            strings[11]
        };
        showMessage(strings[101]);
        if (soundEnabled)
        {
            menuLabels[3] = strings[90];
            return;
        }
        menuLabels[3] = strings[91];
    }

    //=====================================================================================================
    //=====================================================================================================
    private static void showSettingsMenu(int index)
    {
        // Shows the settings menu (state 12): the four game labels, then strings[100].
        setState(12);
        menuLabels = new String[]
        {
            strings[12],
            strings[13],
            strings[14],
            strings[15],
            strings[100]
        };
        selectedIndex = index;
        showMessage(strings[9]);
    }

    //=====================================================================================================
    // Splits text into lines no wider than maxWidth, breaking at spaces and newlines
    //=====================================================================================================
    private static void wrapText(String text, int maxWidth)
    {
        // start marks the beginning of the current line, end the point just past the last space
        // that still fits, and newline the next line break. For example, if "ab cd e" is too wide,
        // "ab cd ef" becomes "ab cd" and "ef".
        int start = 0;
        int length = text.length();
        wrappedLines = new Vector();
        int end = 0;
        int newline = text.indexOf("\n", 0);
        while (start < length)
        {
            // Once end reaches the end of the text, the rest becomes the final line.
            if (end >= length)
            {
                wrappedLines.addElement(text.substring(start, end));
                start = length;
                continue;
            }
            int space;
            if ((space = text.indexOf(" ", end)) == -1)
            {
                // With no space left, the width is checked up to the last character.
                space = length - 1;
            }
            // A line break comes before the next space. If the text up to it is too wide, the part
            // that fit is emitted first; the rest up to the break then forms its own line.
            if (newline != -1 && space > newline)
            {
                if (fontMain.stringWidth(text.substring(start, newline)) > maxWidth)
                {
                    wrappedLines.addElement(text.substring(start, end - 1));
                    start = end;
                }
                wrappedLines.addElement(text.substring(start, newline));
                end = start = newline + 1;
                newline = text.indexOf("\n", start);
                continue;
            }
            // Too wide up to the next space, so the line ends before the last fitting space. When
            // no space has fit yet (end equals start), the whole word is taken as the line.
            if (fontMain.stringWidth(text.substring(start, space)) > maxWidth)
            {
                if (end == start)
                {
                    end = space;
                }
                wrappedLines.addElement(text.substring(start, end - 1));
                start = end;
                continue;
            }
            end = space + 1;
        }
    }

    //=====================================================================================================
    //=====================================================================================================
    private static void showVersion()
    {
        // Wraps strings 101, 102 plus CGames.version, and 93 into lines joined by line breaks, for
        // updateCreditsScroll to scroll.
        setState(13);
        wrapText(strings[101] + "\n" + strings[102] + " " + CGames.version + "\n\n" + strings[93], 122);
    }

    //=====================================================================================================
    // Scrolls the text upwards after a 3 second pause; holding down speeds it up
    //=====================================================================================================
    private static void updateCreditsScroll()
    {
        // Key 256 leaves the credits for the options menu with the cursor on entry 2.
        if (GameCanvas.isKeyPressed(256))
        {
            wrappedLines = null;
            System.gc();
            showOptionsMenu(2);
            return;
        }
        int bottom = 128 - (4 + fontHeight);
        // Holding key 128 skips the initial pause and moves the start 400 ms back per call, about
        // 3 pixels of scroll each time.
        if (GameCanvas.isKeyDown(128))
        {
            if ((int) (GameCanvas.currentTime - stateTime) < 3000)
                stateTime = GameCanvas.currentTime - 3000L;
            stateTime -= 400L;
        }
        menuWidth = 124;
        drawMenuBackground(4, bottom - 4);
        // Clips the text to the box so lines scrolling past its top or bottom are cut off.
        graphics.setClip(0, 3, 128, bottom - 6);
        int elapsed = (int) (GameCanvas.currentTime - stateTime) - 3000;
        int overflow;
        int maxScroll;
        // Text scrolls one pixel per 128 ms until its height, less a 76-pixel view, has passed.
        // For example, 20 lines of 12 pixels give (240 - 76) * 128 = 20992 ms.
        if ((overflow = wrappedLines.size() * fontHeight - 76) < 0)
            maxScroll = 0;
        else
            maxScroll = overflow << 7;
        // The credits stay at their end for 10 seconds, then return to the options menu.
        if (elapsed > maxScroll + 10000)
        {
            wrappedLines = null;
            System.gc();
            showOptionsMenu(2);
            return;
        }
        if (elapsed > maxScroll)
            elapsed = maxScroll;
        // Lines start at y 30 and move up once the pause has passed. Lines entirely above the box
        // are skipped.
        int y = 30;
        if (elapsed >= 0)
            y = 30 - (elapsed >> 7);
        for (int line = 0; y < bottom && line < wrappedLines.size(); line++, y += fontHeight)
        {
            if (y > -fontHeight)
                drawText((String) wrappedLines.elementAt(line), 64, y, Graphics.HCENTER | Graphics.TOP, 0xffffff);
        }
    }

    //=====================================================================================================
    //=====================================================================================================
    private static void startSplash(boolean flag)
    {
        // true selects the startup splash and false the exit splash. Timing uses
        // System.currentTimeMillis, and music stops only for the exit splash.
        noCredits = flag;
        logoX = 128;
        state = 51;
        GameCanvas.loadImage(14);
        GameCanvas.loadImage(15);
        stateTime = System.currentTimeMillis();
        if (!flag)
            stopMusic();
    }

    //=====================================================================================================
    //=====================================================================================================
    private static void drawSplash()
    {
        long elapsed = System.currentTimeMillis() - stateTime;
        // The exit splash shows the logo at once and ends the program 5 seconds later by clearing
        // CGames.running.
        if (!noCredits)
        {
            logoX = -64;
            if (elapsed > 5000L)
                CGames.running = false;
        }
        else
        {
            // The startup splash moves on to loading after 8 seconds or on key 512. Until then the
            // strip slides left one pixel per 16 ms from x 128.
            if (elapsed > 8000L || GameCanvas.isKeyPressed(512))
            {
                GameCanvas.freeResources();
                startLoading();
                return;
            }
            logoX = (int) (128L - (elapsed >> 4));
        }
        // The image is drawn in two parts: a strip 22 pixels high at the top and the rest below
        // it.
        int height = GameCanvas.images[15].getHeight();
        int lowerHeight = height - 22;
        int top = 128 - height >> 1;
        int left = 128 - GameCanvas.images[15].getWidth() >> 1;
        int right = left + GameCanvas.images[15].getWidth() - 8;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.drawImage(GameCanvas.images[14], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        // The exit splash adds four lines of fixed text above and below the image.
        if (!noCredits)
        {
            graphics.setColor(0xffffff);
            graphics.drawString("publisher.example", 64, 128 - (fontHeight + 5), Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawString("/games", 64, 124, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawString("\u00a92005", 64, 4, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("Example Publisher Ltd.", 64, 5 + fontHeight, Graphics.HCENTER | Graphics.TOP);
        }
        // While sliding, the strip is shown to the right of a 24-pixel window, and the window
        // draws the image's left edge at logoX.
        if (logoX > left)
        {
            int clipX = logoX + 24;
            graphics.setClip(clipX, top, right - clipX, 22);
            graphics.drawImage(GameCanvas.images[15], left, top, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(logoX, top, 24, 22);
            graphics.drawImage(GameCanvas.images[15], logoX, top, Graphics.LEFT | Graphics.TOP);
            return;
        }
        graphics.setClip(0, top, 128, 22);
        graphics.drawImage(GameCanvas.images[15], left, top, Graphics.LEFT | Graphics.TOP);
        // Past the left edge, logoX becomes the distance travelled. The lower part is revealed
        // from the centre outward, 2 * logoX wide between white lines; for example, 10 gives a
        // clip from x 54, 20 wide. At 64 it is shown in full.
        logoX = left - logoX;
        if (logoX >= 64)
        {
            graphics.setClip(0, top + 22, 128, lowerHeight);
        }
        else
        {
            int clipX = 64 - logoX;
            graphics.setClip(clipX, top + 22, logoX << 1, lowerHeight);
            graphics.setColor(0xffffff);
            graphics.fillRect(clipX + (logoX << 1) - 1, top + 22, 1, lowerHeight);
            graphics.fillRect(clipX, top + 22, 1, lowerHeight);
        }
        graphics.drawImage(GameCanvas.images[15], left, top, Graphics.LEFT | Graphics.TOP);
    }

    //=====================================================================================================
    //=====================================================================================================
    static public final void playMusic()
    {
        // Blocks the caller for one second before anything else. Then, if music is on and
        // available, it prepares the player and loops the tune without end. Failures are ignored.
        try
        {
            Thread.sleep(1000L);
        }
        catch (Exception exception) { }
        if (soundEnabled && musicAvailable && player != null)
        {
            try
            {
                player.realize();
                try
                {
                    Thread.sleep(150L);
                }
                catch (InterruptedException exception) { }
                player.prefetch();
                try
                {
                    Thread.sleep(25L);
                }
                catch (InterruptedException exception) { }
                player.setLoopCount(-1);
                player.start();
            }
            catch (Exception exception) { }
        }
    }

    //=====================================================================================================
    //=====================================================================================================
    static public final void stopMusic()
    {
        // Stops playback if possible, then blocks the caller for one second whether or not music
        // was playing.
        if (musicAvailable && player != null)
        {
            try
            {
                player.stop();
            }
            catch (Exception exception) { }
        }
        try
        {
            Thread.sleep(1000L);
        }
        catch (Exception exception) { }
    }

    //=====================================================================================================
    //=====================================================================================================
    static private final void startLoading()
    {
        // Shows image 16 in state 52, where render waits up to 4 seconds before loading the
        // strings.
        GameCanvas.loadImage(16);
        state = 52;
        stateTime = GameCanvas.currentTime;
    }

    //=====================================================================================================
    //=====================================================================================================
    static private final void showMessage(String text)
    {
        // Draws a full-width title bar at y 2 in yellow, then resets menuWidth to zero so the next
        // updateMenu measures the labels. The text is kept for restorePreviousState.
        menuWidth = 128;
        drawMenuBackground(2, rowHeight);
        drawText(text, 64, 2, Graphics.HCENTER | Graphics.TOP, 0xffe000);
        menuWidth = 0;
        title = text;
    }

    //=====================================================================================================
    //=====================================================================================================
    static private final void showInstructionsDialog()
    {
        // Builds dialog type 10: six text rows, a footer at item 6 when there are more than six
        // lines (drawn cyan by paintDialog), and one selectable line.
        scrollOffset = 0;
        beginScreen((byte) 10);
        contentWidth = 126;
        wrapText(strings[105 + gameIndex], 126);
        // Rows past the end of a short text stay blank, as refreshScrollList leaves them.
        for (int i = 0; i < 6; i++)
            addItem(i < wrappedLines.size() ? (String) wrappedLines.elementAt(i) : "", false);
        if (wrappedLines.size() > 6)
            addItem(strings[92] + " >", false);
        addItem(strings[69], true);
        selectedIndex = 0;
    }

    //=====================================================================================================
    //=====================================================================================================
    static private final void refreshScrollList()
    {
        for (int i = 0; i < 6; i++)
        {
            int line;
            if ((line = i + scrollOffset) < wrappedLines.size())
                menuItems.setElementAt(wrappedLines.elementAt(line), i);
            else
                menuItems.setElementAt("", i);
        }
        if (wrappedLines.size() > 6)
        {
            String footer;
            if (scrollOffset > 0)
                footer = "< ".concat(strings[92]);
            else
                footer = strings[92];
            if (scrollOffset + 6 < wrappedLines.size())
                footer = footer.concat(" >");
            menuItems.setElementAt(footer, 6);
        }
    }

    //=====================================================================================================
    //=====================================================================================================
    static private final void restorePreviousState()
    {
        // Returns from the pause screen. The splash and loading states just resume. Other states
        // get the background and title redrawn, then their menu, instructions page, results or
        // score table, and music restarts if it is on.
        GameCanvas.refreshScreen();
        state = previousState;
        if (state != 52 && state != 51)
        {
            stateTime = GameCanvas.currentTime;
            GameCanvas.resetClip();
            graphics.drawImage(GameCanvas.images[10], 0, 0, Graphics.LEFT | Graphics.TOP);
            if (title != null)
                showMessage(title);
            if (menuLabels != null)
            {
                for (int i = 0; i < redrawFlags.length; i++)
                    redrawFlags[i] = true;
                updateMenu();
            }
            else if (state == 10)
                drawInstructionsPage();
            else if (state == 3 || state == 9)
                showResults(isFinalResult);
            else if (state == 8)
                showScoreTable();
            if (soundEnabled)
                playMusic();
        }
    }

    //=====================================================================================================
    //=====================================================================================================
    static private void restoreScreen()
    {
        // Reached when the delayFrames countdown ends. The pause screen is skipped during splash
        // and loading.
        if (state != 51 && state != 52)
            showPauseScreen();
        stateTime = GameCanvas.currentTime;
    }

    //=====================================================================================================
    //=====================================================================================================
    static public final void showPauseScreen()
    {
        // Draws a centred box with strings[70] and enters state 14. previousState is saved only
        // when not already paused, so repeated calls keep the real state to return to.
        if (state != 51 && state != 52)
        {
            GameCanvas.resetClip();
            graphics.drawImage(GameCanvas.images[10], 0, 0, Graphics.LEFT | Graphics.TOP);
            int y = 128 - rowHeight >> 1;
            menuWidth = fontMain.stringWidth(strings[70]) + 4;
            drawMenuBackground(y, rowHeight);
            drawText(strings[70], 64, y, Graphics.HCENTER | Graphics.TOP, 0xffffff);
            stateTime = GameCanvas.currentTime;
            if (state != 14)
            {
                previousState = state;
                state = 14;
            }
        }
    }

    //=====================================================================================================
    // Busy-waits until 3 seconds have passed since stateTime
    //=====================================================================================================
    static public final void waitForDelay()
    {
        // Blocks the calling thread, keeping the processor busy, for up to 3 seconds after
        // stateTime.
        while (System.currentTimeMillis() - stateTime < 3000L) { }
    }
}
