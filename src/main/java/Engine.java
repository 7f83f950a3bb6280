import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's full-screen Canvas. CGames calls run() once a frame. ScoreScreen draws every menu and
 * popup into the 176 x 204 back buffer, and the six sports (states 0..5) are played here.
 */
public final class Engine extends Canvas
{
	/** 0..5 the sport being played, 7 the menus, 8 a popup */
	public static int state = 7;
	public static long frameTime;
	public static long startTime;
	public static int score;
	public static Image[] images = new Image[40];

	/** The course of the round: every player of a round gets the same one */
	public static byte[] levelData;
	public static Image longJumpTrack;
	public static Image surfingWave;
	public static Image bmxCourse;

	/** Images each sport draws, loaded one a step by the play screen */
	public static short[] firstSportSteps = {0};
	public static short[] secondSportSteps = {1, 2};
	public static short[] thirdSportSteps = {3};
	public static short[] fourthSportSteps = {4};
	public static short[] fifthSportSteps = {5};
	public static short[] sixthSportSteps = {6, 7};

	/**
	 * Key bits: 16 left, 32 right, 64 up, 128 down, 256 right soft key, 512 left soft key and fire,
	 * 1024 clear.
	 */
	private static int keysDown;
	private static int keysNew;
	private static int keysPressed;

	private static Graphics graphics;
	private Image buffer;

	/** Sport state: what each holds is said where the sport uses it */
	static int step;
	static int phase;
	static int phaseStart;
	static int posX;
	static int posY;
	static int speed;
	static int streak;
	static int target;
	private static int lastKey;
	private static boolean fallen;
	private static long pauseStart;
	private static boolean pausePending;
	private static String info = "";
	private static Random random = new Random();

	/**
	 * One frame, paced to about 20 a second.
	 */
	public final void run()
	{
		long now = System.currentTimeMillis();
		if (now - frameTime < 50)
		{
			try
			{
				Thread.sleep(50 - (now - frameTime));
			}
			catch (Exception ex)
			{
			}
			now = System.currentTimeMillis();
		}
		frameTime = now;
		if (buffer == null)
		{
			buffer = Image.createImage(176, 204);
			graphics = buffer.getGraphics();
			ScoreScreen.init(graphics);
		}
		// Keys that went down since the last frame are taken at once, so none is lost to a frame
		// already under way.
		synchronized (this)
		{
			keysPressed = keysNew;
			keysNew = 0;
		}
		// The highlight swings between orange and yellow, once every second or so.
		int pulse = (int) (frameTime >> 2) & 0xff;
		if (pulse > 0x7f)
		{
			pulse = 0xff - pulse;
		}
		ScoreScreen.highlightColor = 0xff8000 | (pulse << 8);
		switch (state)
		{
			case 7:
				ScoreScreen.runFrame(graphics);
				break;
			case 8:
				ScoreScreen.updatePopup(graphics);
				break;
			default:
				playFrame();
				break;
		}
		keysPressed = 0;
		repaint();
		serviceRepaints();
	}

	protected final void paint(Graphics g)
	{
		if (buffer != null)
		{
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static final void repaintAll()
	{
		CGames.canvas.repaint();
	}

	public static final void repaintArea(int x, int y, int w, int h)
	{
		CGames.canvas.repaint(x, y, w, h);
	}

	public static final void resetClip()
	{
		graphics.setClip(0, 0, 176, 204);
	}

	/**
	 * Loads "/<key>.png" once into images[key].
	 * @return true once the image is there; false lets the caller ask again next frame.
	 */
	public static final boolean loadImage(int key)
	{
		if (images[key] == null)
		{
			try
			{
				images[key] = Image.createImage("/" + key + ".png");
			}
			catch (Exception ex)
			{
				System.out.println("Image failed: " + key);
			}
		}
		return images[key] != null;
	}

	/**
	 * @return true if a key of mask went down since the last frame. The key is taken by the check
	 * that finds it, so a menu that a popup returns to in the same frame does not act on it again.
	 */
	public static final boolean isKeyPressed(int mask)
	{
		boolean pressed = (keysPressed & mask) != 0;
		keysPressed &= ~mask;
		return pressed;
	}

	/**
	 * @return true if a key of mask is down now.
	 */
	public static final boolean keyHeld(int mask)
	{
		return (keysDown & mask) != 0;
	}

	public static final void clearKeys()
	{
		keysPressed = 0;
		keysNew = 0;
	}

	protected final void keyPressed(int keyCode)
	{
		int bit = keyBit(keyCode);
		synchronized (this)
		{
			keysDown |= bit;
			keysNew |= bit;
		}
	}

	protected final void keyReleased(int keyCode)
	{
		keysDown &= ~keyBit(keyCode);
	}

	private final int keyBit(int keyCode)
	{
		switch (keyCode)
		{
			case -6:
				return 512;
			case -7:
				return 256;
			case -8:
				return 1024;
		}
		try
		{
			switch (getGameAction(keyCode))
			{
				case LEFT:
					return 16;
				case RIGHT:
					return 32;
				case UP:
					return 64;
				case DOWN:
					return 128;
				case FIRE:
					return 512;
			}
		}
		catch (Exception ex)
		{
		}
		return 0;
	}

	/**
	 * In a sport, the pause menu opens; the frame does it, so it never runs in the middle of one.
	 */
	protected final void hideNotify()
	{
		if (state < 7)
		{
			pausePending = true;
		}
	}

	/**
	 * On the menus, the pause screen comes up after a few frames and the title tune 3 s later.
	 */
	protected final void showNotify()
	{
		if (state == 7)
		{
			ScoreScreen.pauseTicks = 3;
			ScoreScreen.idleStart = frameTime;
		}
	}

	/**
	 * Starts the sport with that index for the current player, then shows the next player popup.
	 */
	public static final void startGame(int sport)
	{
		state = sport;
		score = 0;
		// ScoreScreen sets levelData to null once a round, so every player of a round gets the same
		// course: the crest heights of a random walk, 60..120.
		if (levelData == null)
		{
			levelData = new byte[32];
			int value = 90;
			for (int i = 0; i < 32; i++)
			{
				value += random.nextInt(25) - 12;
				value = Math.max(60, Math.min(120, value));
				levelData[i] = (byte) value;
			}
			longJumpTrack = null;
			surfingWave = null;
			bmxCourse = null;
		}
		step = 0;
		phase = 0;
		phaseStart = 0;
		streak = 0;
		target = 0;
		speed = 0;
		lastKey = 0;
		fallen = false;
		pausePending = false;
		// Where each sport starts: the long jump's run-up, the surfer on the crest, the ball at the
		// top, the bike at the start, the catcher in the middle.
		posX = 8 << 4;
		posY = levelData[6];
		if (sport == 1)
		{
			posY = 20 << 4;
		}
		else if (sport == 4)
		{
			posX = 0;
		}
		else if (sport == 5)
		{
			posX = 88;
		}
		// The clock starts on the sport's first frame, after the next player popup.
		startTime = 0;
		clearKeys();
		ScoreScreen.showNextPlayer();
	}

	/**
	 * One frame of a sport: its keys, rules and picture, then the score and the time or attempts
	 * over image 20. The right soft key, or the display hidden, opens the pause menu.
	 */
	private static void playFrame()
	{
		if (startTime == 0)
		{
			startTime = frameTime;
		}
		if (isKeyPressed(256) || pausePending)
		{
			pausePending = false;
			openPauseMenu(true);
			return;
		}
		int time = (int) (frameTime - startTime);
		resetClip();
		graphics.setColor(0x80c0ff);
		graphics.fillRect(0, 0, 176, 204);
		switch (state)
		{
			case 0:
				playSkate(time);
				break;
			case 1:
				playKeepUp();
				break;
			case 2:
				playLongJump(time);
				break;
			case 3:
				playSurf(time);
				break;
			case 4:
				playBmx(time);
				break;
			case 5:
				playDisc(time);
				break;
		}
		resetClip();
		graphics.drawImage(images[20], 0, 0, Graphics.TOP | Graphics.LEFT);
		ScoreScreen.drawText(scoreText(score), 4, 2, Graphics.TOP | Graphics.LEFT, 0xffffff);
		ScoreScreen.drawText(info, 172, 2, Graphics.TOP | Graphics.RIGHT, 0xffffff);
	}

	/**
	 * Skate ramp: ten passes of 1.5 s (step). The last 0.4 s of each, up the wall, is the trick
	 * window: up is an air (1000), left or right a grab (1500), down a hand plant (2000), kept in
	 * target. A trick key outside it is a fall, and the pass scores nothing.
	 */
	private static void playSkate(int time)
	{
		int t = time % 1500;
		graphics.setColor(0x9090a0);
		for (int x = 0; x < 176; x += 8)
		{
			graphics.fillRect(x, rampY(x + 4), 8, 204);
		}
		if (time / 1500 != step)
		{
			if (!fallen)
			{
				score += target;
			}
			target = 0;
			fallen = false;
			step = time / 1500;
			if (step >= 10)
			{
				endSport();
				return;
			}
		}
		int trick = 0;
		if (isKeyPressed(64))
		{
			trick = 1000;
		}
		else if (isKeyPressed(48))
		{
			trick = 1500;
		}
		else if (isKeyPressed(128))
		{
			trick = 2000;
		}
		if (trick != 0)
		{
			if (t < 1100)
			{
				fallen = true;
			}
			else if (target == 0)
			{
				target = trick;
			}
		}
		// The skater crosses in 1.1 s, then rises above the wall; every other pass goes back.
		int x = 12 + 152 * Math.min(t, 1100) / 1100;
		if ((step & 1) != 0)
		{
			x = 176 - x;
		}
		int y = rampY(x);
		if (t > 1100)
		{
			y -= (t - 1100) / 6;
		}
		graphics.drawImage(images[0], x, y, Graphics.BOTTOM | Graphics.HCENTER);
		info = (step + 1) + "/10";
	}

	/**
	 * The ramp's height at x: 80 at the walls, 170 in the middle.
	 */
	private static int rampY(int x)
	{
		return 170 - (x - 88) * (x - 88) / 64;
	}

	/**
	 * Keep-up: the ball (posY and speed, in 1/16 pixel) falls from the top. Fire while it falls
	 * through the band at the foot kicks it up and scores 100 times the kicks in a row (streak);
	 * fire elsewhere, or the ball on the ground, breaks the row. The third drop (step) ends it.
	 */
	private static void playKeepUp()
	{
		graphics.setColor(0x40a040);
		graphics.fillRect(0, 180, 176, 24);
		graphics.drawImage(images[1], 88, 180, Graphics.BOTTOM | Graphics.HCENTER);
		speed += 4;
		posY += speed;
		if (isKeyPressed(512))
		{
			if (speed > 0 && posY >= 140 << 4)
			{
				speed = -128;
				streak++;
				score += 100 * streak;
			}
			else
			{
				streak = 0;
			}
		}
		if (posY >= 180 << 4)
		{
			step++;
			streak = 0;
			posY = 20 << 4;
			speed = 0;
			if (step == 3)
			{
				endSport();
				return;
			}
		}
		graphics.drawImage(images[2], 88, posY >> 4, Graphics.BOTTOM | Graphics.HCENTER);
		info = String.valueOf(3 - step);
	}

	/**
	 * Long jump: three attempts (step). Left and right pressed in turn speed the runner (posX) up:
	 * speed is in 1/16 pixel a frame and fades by one a frame. A pixel is 10 cm, and fire jumps
	 * target tenths of a metre: the speed less the run-up left to the board. Past the board is a
	 * foul. phase 1 is the flight. The score is the best attempt.
	 */
	private static void playLongJump(int time)
	{
		int board = 40 + levelData[0];
		if (longJumpTrack == null)
		{
			longJumpTrack = Image.createImage(176, 40);
			Graphics g = longJumpTrack.getGraphics();
			g.setColor(0xc04030);
			g.fillRect(0, 0, 176, 40);
			g.setColor(0xe0c080);
			g.fillRect(board, 0, 176 - board, 40);
			g.setColor(0xffffff);
			g.fillRect(board - 3, 0, 3, 40);
		}
		graphics.drawImage(longJumpTrack, 0, 150, Graphics.TOP | Graphics.LEFT);
		int x = posX >> 4;
		int y = 160;
		if (phase == 0)
		{
			int key = 0;
			if (isKeyPressed(16))
			{
				key = 16;
			}
			else if (isKeyPressed(32))
			{
				key = 32;
			}
			if (key != 0 && key != lastKey)
			{
				lastKey = key;
				speed = Math.min(64, speed + 8);
			}
			else if (speed > 0)
			{
				speed--;
			}
			posX += speed;
			x = posX >> 4;
			if (x > board)
			{
				endAttempt(-1);
				return;
			}
			if (isKeyPressed(512))
			{
				target = Math.max(0, speed * 90 / 64 - (board - x));
				phase = 1;
				phaseStart = time;
			}
		}
		else
		{
			int t = time - phaseStart;
			if (t >= 800)
			{
				endAttempt(target);
				return;
			}
			x += target * t / 800;
			y -= target * t * (800 - t) / 480000;
		}
		graphics.drawImage(images[3], x, y, Graphics.BOTTOM | Graphics.HCENTER);
		info = (step + 1) + "/3";
	}

	/**
	 * Ends a long jump attempt of that length, -1 for a foul. Between attempts popup 5 shows it,
	 * and its OK starts the next; the third ends the sport.
	 */
	private static void endAttempt(int length)
	{
		score = Math.max(score, length);
		step++;
		if (step == 3)
		{
			endSport();
			return;
		}
		ScoreScreen.startPopup((byte) 5);
		ScoreScreen.addPopupItem(LanguageResources.strings[126] + " " + step, false);
		if (length < 0)
		{
			ScoreScreen.addPopupItem(LanguageResources.strings[127], false);
		}
		else
		{
			ScoreScreen.addPopupItem(scoreText(length) + " m", false);
		}
		ScoreScreen.addPopupItem(LanguageResources.strings[78], true);
	}

	/**
	 * OK on popup 5: the next long jump attempt starts from the beginning of the run-up.
	 */
	public static final void onPopupConfirm()
	{
		state = ScoreScreen.previousState;
		phase = 0;
		posX = 8 << 4;
		speed = 0;
		lastKey = 0;
	}

	/**
	 * Surfing: 30 s on a wave that rolls by at 40 pixels a second; its crest (target, at the
	 * surfer) is the course. Up and down move the surfer (posY), who sinks a pixel a frame. Each
	 * frame within 10 pixels of the crest scores 3; 40 below it is a wipe-out, with no score until
	 * phaseStart.
	 */
	private static void playSurf(int time)
	{
		if (surfingWave == null)
		{
			surfingWave = Image.createImage(256, 204);
			Graphics g = surfingWave.getGraphics();
			g.setColor(0x80c0ff);
			g.fillRect(0, 0, 256, 204);
			g.setColor(0x2060c0);
			for (int i = 0; i < 32; i++)
			{
				g.fillRect(i * 8, levelData[i], 8, 204);
			}
		}
		int scroll = time / 25 % 256;
		graphics.drawImage(surfingWave, -scroll, 0, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(surfingWave, 256 - scroll, 0, Graphics.TOP | Graphics.LEFT);
		if (time >= 30000)
		{
			endSport();
			return;
		}
		int x = scroll + 48;
		int crest = levelData[(x >> 3) & 31];
		target = crest + (levelData[((x >> 3) + 1) & 31] - crest) * (x & 7) / 8;
		if (keyHeld(64))
		{
			posY -= 5;
		}
		else if (keyHeld(128))
		{
			posY += 4;
		}
		posY = Math.max(target - 12, posY + 1);
		if (time >= phaseStart)
		{
			if (posY > target + 40)
			{
				phaseStart = time + 2000;
				posY = target;
			}
			else if (posY - target <= 10)
			{
				score += 3;
			}
		}
		graphics.drawImage(images[4], 48, posY, Graphics.BOTTOM | Graphics.HCENTER);
		info = String.valueOf((30000 - time) / 1000);
	}

	/**
	 * The left edge of obstacle i on the BMX track, 8 of them about 180 pixels apart.
	 */
	private static int obstacle(int i)
	{
		return 70 + i * 180 + levelData[i];
	}

	/**
	 * BMX: the bike (posX, pixels along a 1600-pixel track) rides on its own at 2 pixels a frame,
	 * 4 while right is held; up jumps for 0.6 s (phase 1 from phaseStart). On the ground, an
	 * obstacle is a crash: 1.5 s standing still, until target. The score is a third of what is
	 * left of 60 s at the finish, never below 0.
	 */
	private static void playBmx(int time)
	{
		if (bmxCourse == null)
		{
			bmxCourse = Image.createImage(1776, 34);
			Graphics g = bmxCourse.getGraphics();
			g.setColor(0xa07040);
			g.fillRect(0, 0, 1776, 34);
			g.setColor(0x603010);
			for (int i = 0; i < 8; i++)
			{
				g.fillRect(obstacle(i), 0, 12, 10);
			}
			g.setColor(0xffffff);
			g.fillRect(1600, 0, 4, 34);
		}
		int t = time - phaseStart;
		if (phase == 1 && t >= 600)
		{
			phase = 0;
		}
		if (time >= target)
		{
			if (phase == 0 && isKeyPressed(64))
			{
				phase = 1;
				phaseStart = time;
				t = 0;
			}
			if (keyHeld(32))
			{
				posX += 4;
			}
			else
			{
				posX += 2;
			}
			for (int i = 0; i < 8 && phase == 0; i++)
			{
				if (posX + 12 > obstacle(i) && posX - 12 < obstacle(i) + 12)
				{
					target = time + 1500;
					posX = obstacle(i) + 24;
				}
			}
		}
		graphics.drawImage(bmxCourse, 40 - posX, 170, Graphics.TOP | Graphics.LEFT);
		if (posX >= 1600)
		{
			score = Math.max(0, (60000 - time) / 3);
			endSport();
			return;
		}
		int lift = 0;
		if (phase == 1)
		{
			lift = t * (600 - t) / 3000;
		}
		graphics.drawImage(images[5], 40, 170 - lift, Graphics.BOTTOM | Graphics.HCENTER);
		info = String.valueOf(time / 1000);
	}

	/**
	 * Disc throw: three throws (step). The power bar (speed, 0..100) swings; fire throws with it,
	 * to land target pixels along, for power * 33 / 10 metres. While it flies (phase 1, 2 s) left
	 * and right move the catcher (posX); under it as it lands, the distance scores.
	 */
	private static void playDisc(int time)
	{
		int t = time - phaseStart;
		graphics.setColor(0x40a040);
		graphics.fillRect(0, 180, 176, 24);
		if (phase == 0)
		{
			speed = t % 1200 / 6;
			if (speed > 100)
			{
				speed = 200 - speed;
			}
			if (isKeyPressed(512))
			{
				phase = 1;
				phaseStart = time;
				target = 16 + speed * 150 / 100;
			}
			graphics.setColor(0xffffff);
			graphics.drawRect(20, 24, 101, 8);
			graphics.setColor(0xff4000);
			graphics.fillRect(21, 25, speed, 7);
			graphics.drawImage(images[6], 16, 160, Graphics.BOTTOM | Graphics.HCENTER);
		}
		else
		{
			if (keyHeld(16))
			{
				posX -= 5;
			}
			else if (keyHeld(32))
			{
				posX += 5;
			}
			posX = Math.max(8, Math.min(168, posX));
			if (t >= 2000)
			{
				if (Math.abs(posX - target) <= 12)
				{
					score += speed * 33 / 10;
				}
				step++;
				phase = 0;
				phaseStart = time;
				posX = 88;
				if (step == 3)
				{
					endSport();
					return;
				}
			}
			else
			{
				graphics.drawImage(images[6], 16 + (target - 16) * t / 2000, 160 - t * (2000 - t) / 10000,
						Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
		graphics.drawImage(images[7], posX, 180, Graphics.BOTTOM | Graphics.HCENTER);
		info = (step + 1) + "/3";
	}

	/**
	 * Sport 2 keeps tenths of a metre: 58 shows as 5.8.
	 */
	private static String scoreText(int value)
	{
		if (ScoreScreen.sportIndex == 2)
		{
			return (value / 10) + "." + (value % 10);
		}
		return String.valueOf(value);
	}

	/**
	 * The score popup: a line, the player, the score, personal best or new record, then OK.
	 */
	private static void endSport()
	{
		ScoreScreen.startPopup((byte) 1);
		ScoreScreen.addPopupItem(LanguageResources.strings[125], false);
		if (ScoreScreen.profileMode != 3)
		{
			ScoreScreen.addProfileName();
		}
		ScoreScreen.addPopupItem(scoreText(score), false);
		ScoreScreen.recordScore();
		ScoreScreen.addPopupItem(LanguageResources.strings[78], true);
	}

	/**
	 * The in-game pause menu, popup 2: a title, then continue, how to play and quit, the order in
	 * which updatePopup reads them. first marks when the pause began.
	 */
	public static final void openPauseMenu(boolean first)
	{
		if (first)
		{
			pauseStart = frameTime;
		}
		ScoreScreen.startPopup((byte) 2);
		ScoreScreen.addPopupItem(LanguageResources.strings[142], false);
		ScoreScreen.addPopupItem(LanguageResources.strings[122], true);
		ScoreScreen.addPopupItem(LanguageResources.strings[123], true);
		ScoreScreen.addPopupItem(LanguageResources.strings[124], true);
	}

	/**
	 * Continue: the sport's clock moves on by the pause, so a timed sport loses no time.
	 */
	public static final void resume()
	{
		startTime += frameTime - pauseStart;
	}
}
