import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Each sport played to its end in practice, badly and then well after try again; the keys
 * decide the score.
 */
public class SportsTest extends GameTest
{
	interface Play
	{
		void frame() throws Exception;
	}

	/** Plays until the score popup, then returns the score. */
	static int play(Play play) throws Exception
	{
		long end = System.currentTimeMillis() + 120000;
		while (true)
		{
			assertTrue("the sport ends", System.currentTimeMillis() < end);
			if (Engine.state != 8)
			{
				play.frame();
				frames(1);
				continue;
			}
			// The frame that opened the popup has ended once the next one starts.
			frames(1);
			if (ScoreScreen.popupType != 4 && ScoreScreen.popupType != 5)
			{
				return Engine.score;
			}
			choose(ScoreScreen.popupType, 0);
		}
	}

	static void release()
	{
		for (int key = LEFT; key >= RIGHT; key--)
		{
			CGames.canvas.keyReleased(key);
		}
		CGames.canvas.keyReleased(UP);
	}

	static void hold(int key)
	{
		CGames.canvas.keyPressed(key);
	}

	/** Practice of one sport: bad play, try again, good play. Returns both scores. */
	static int[] practice(int sport, Play bad, Play good) throws Exception
	{
		start(true);
		toOptions();
		press(FIRE);
		press(DOWN, 3);
		press(FIRE);
		waitFor("the sport menu", () -> ScoreScreen.screen == 2);
		press(DOWN, sport);
		press(FIRE);
		waitFor("the sport", () -> Engine.state == sport);
		int[] scores = new int[2];
		scores[0] = play(bad);
		release();
		choose(1, 0);
		choose(0, 0);
		waitFor("the sport again", () -> Engine.state == sport);
		scores[1] = play(good);
		System.out.println("sport " + sport + ": " + scores[0] + " then " + scores[1]);
		release();
		choose(1, 0);
		choose(0, 1);
		waitFor("the main menu", () -> ScoreScreen.screen == 1);
		// Leaving frees the picture that the sport drew of its course.
		assertTrue(Engine.longJumpTrack == null && Engine.surfingWave == null && Engine.bmxCourse == null);
		return scores;
	}

	static int time()
	{
		return (int) (Engine.frameTime - Engine.startTime);
	}

	@Test
	public void skateTricksInTheWindowScoreAndEarlyOnesFall() throws Exception
	{
		int[] scores = practice(0, () ->
		{
			if (time() % 1500 > 300 && time() % 1500 < 600)
			{
				press(DOWN);
			}
		}, () ->
		{
			if (time() % 1500 > 1150 && Engine.target == 0)
			{
				press(DOWN);
			}
		});
		assertEquals(0, scores[0]);
		assertTrue(scores[1] + "", scores[1] >= 16000);
	}

	@Test
	public void keepUpScoresKicksInARow() throws Exception
	{
		int[] scores = practice(1, () ->
		{
			if (Engine.posY < 100 << 4)
			{
				press(FIRE);
			}
		}, () ->
		{
			if (Engine.streak < 4 && Engine.speed > 0 && Engine.posY >= 148 << 4)
			{
				press(FIRE);
			}
		});
		assertEquals(0, scores[0]);
		// Four kicks in a row before each of the three drops.
		assertEquals(3 * (100 + 200 + 300 + 400), scores[1]);
	}

	@Test
	public void longJumpFoulsPastTheBoardAndRewardsSpeed() throws Exception
	{
		// First a standing jump, then two runs past the board; then full speed to the board.
		int[] presses = {0};
		int[] scores = practice(2, () -> press(Engine.step == 0 ? FIRE : presses[0]++ % 2 == 0 ? LEFT : RIGHT), () ->
		{
			if (Engine.phase == 0 && (Engine.posX >> 4) >= 40 + Engine.levelData[0] - 24)
			{
				press(FIRE);
			}
			else
			{
				press(presses[0]++ % 2 == 0 ? LEFT : RIGHT);
			}
		});
		assertEquals(0, scores[0]);
		assertTrue(scores[1] + "", scores[1] > 50);
	}

	@Test
	public void surfingScoresOnTheCrest() throws Exception
	{
		int[] scores = practice(3, () -> { }, () ->
		{
			release();
			if (Engine.posY > Engine.target)
			{
				hold(UP);
			}
		});
		assertTrue(scores[0] + " " + scores[1], scores[1] > 1200 && scores[1] > 3 * scores[0]);
	}

	@Test
	public void bmxJumpsBeatCrashes() throws Exception
	{
		int[] scores = practice(4, () -> hold(RIGHT), () ->
		{
			hold(RIGHT);
			for (int i = 0; i < 8; i++)
			{
				int gap = 70 + i * 180 + Engine.levelData[i] - (Engine.posX + 12);
				if (Engine.phase == 0 && gap > 0 && gap < 12)
				{
					press(UP);
				}
			}
		});
		assertTrue(scores[0] + " " + scores[1], scores[1] > scores[0] + 2000);
	}

	@Test
	public void discCatchesScoreTheDistance() throws Exception
	{
		int[] scores = practice(5, () -> press(FIRE), () ->
		{
			if (Engine.phase == 0)
			{
				if (Engine.speed >= 96)
				{
					press(FIRE);
				}
				return;
			}
			release();
			if (Engine.posX < Engine.target - 3)
			{
				hold(RIGHT);
			}
			else if (Engine.posX > Engine.target + 3)
			{
				hold(LEFT);
			}
		});
		assertEquals(0, scores[0]);
		assertTrue(scores[1] + "", scores[1] >= 3 * 250);
	}
}
