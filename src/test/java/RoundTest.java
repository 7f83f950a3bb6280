import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A round of two players, the pause menu, bests after a restart. */
public class RoundTest extends GameTest
{
	/** Keep-up: kicks the ball while fewer than kicks are in a row; the round's popups are answered. */
	static void keepUp(int kicks) throws Exception
	{
		choose(4, 0);
		waitFor("keep-up", () -> Engine.state == 1);
		while (Engine.state == 1)
		{
			if (Engine.streak < kicks && Engine.speed > 0 && Engine.posY >= 148 << 4)
			{
				press(FIRE);
			}
			frames(1);
		}
		choose(1, 0);
	}

	/** What the phone shows above the soft key labels (drawn again each frame): the back buffer's pixels. */
	static int[] shown() throws Exception
	{
		Field field = Engine.class.getDeclaredField("buffer");
		field.setAccessible(true);
		int[] pixels = new int[176 * 180];
		((Image) field.get(CGames.canvas)).getRGB(pixels, 0, 176, 0, 0, 176, 180);
		return pixels;
	}

	/** The display hidden and shown on a results screen: after the pause screen, the same table and points. */
	static void pauseOn(int screen) throws Exception
	{
		frames(2);
		int[] before = shown();
		short[] points = ((short[]) get("totalPoints")).clone();
		CGames.canvas.hideNotify();
		CGames.canvas.showNotify();
		waitFor("the pause screen", () -> ScoreScreen.screen == 14);
		press(SOFT_RIGHT);
		assertEquals(screen, ScoreScreen.screen);
		assertArrayEquals(before, shown());
		assertArrayEquals(points, (short[]) get("totalPoints"));
	}

	@Test
	public void twoPlayersPlayTwoPickedSportsToTheStandings() throws Exception
	{
		start(true);
		toOptions();
		press(FIRE);
		press(DOWN);
		press(FIRE);
		waitFor("the profile list", () -> ScoreScreen.screen == 5);
		addPlayer(1);
		waitFor("one player", () -> ScoreScreen.screen == 5 && (Integer) get("profileCount") == 1);
		addPlayer(2);
		waitFor("two players", () -> ScoreScreen.screen == 5 && (Integer) get("profileCount") == 2);
		press(UP, 4);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		press(DOWN, 3);
		press(FIRE);
		waitFor("the sport menu", () -> ScoreScreen.screen == 2);
		// Done with no sport picked is refused, and the cursor comes back on Done.
		press(UP);
		press(FIRE);
		choose(8, 0);
		waitFor("the sport menu", () -> ScoreScreen.screen == 2 && Engine.state == 7);
		press(DOWN, 2);
		press(FIRE);
		press(DOWN, 4);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		keepUp(2);
		keepUp(1);
		waitFor("keep-up results", () -> ScoreScreen.screen == 3);
		pauseOn(3);
		frames(25);
		press(FIRE);
		for (int player = 0; player < 2; player++)
		{
			// Three weak throws, the catcher far away: no catch.
			choose(4, 0);
			waitFor("disc throw", () -> Engine.state == 5);
			while (Engine.state == 5)
			{
				waitFor("a weak throw", () -> Engine.phase == 0 && Engine.speed < 30 || Engine.state != 5);
				press(FIRE);
				CGames.canvas.keyPressed(RIGHT);
				waitFor("the landing", () -> Engine.phase == 0 || Engine.state != 5);
				CGames.canvas.keyReleased(RIGHT);
			}
			choose(1, 0);
		}
		waitFor("disc results", () -> ScoreScreen.screen == 3);
		frames(25);
		press(FIRE);
		waitFor("the standings", () -> ScoreScreen.screen == 9);
		pauseOn(9);
		short[] points = (short[]) get("totalPoints");
		assertEquals(5, points[0]);
		assertEquals(3, points[1]);
		// The new best is saved, and there again after a restart.
		start(false);
		assertEquals(3 * (100 + 200), ((int[][]) get("profileScores"))[0][1]);
		assertEquals(3 * 100, ((int[][]) get("profileScores"))[1][1]);
	}

	@Test
	public void pauseMenuContinuesOnTimeShowsHelpAndQuits() throws Exception
	{
		start(true);
		toOptions();
		press(FIRE);
		press(DOWN, 3);
		press(FIRE);
		press(DOWN, 3);
		press(FIRE);
		waitFor("surfing", () -> Engine.state == 3);
		frames(10);
		press(SOFT_RIGHT);
		waitFor("the pause menu", () -> Engine.state == 8 && ScoreScreen.popupType == 2);
		long played = Engine.frameTime - Engine.startTime;
		frames(40);
		choose(2, 0);
		waitFor("surfing", () -> Engine.state == 3);
		long after = Engine.frameTime - Engine.startTime;
		assertTrue(played + " " + after, after - played < 1000);
		CGames.canvas.hideNotify();
		choose(2, 1);
		waitFor("how to play", () -> ScoreScreen.popupType == 10);
		choose(10, 0);
		choose(2, 2);
		choose(3, 1);
		choose(2, 2);
		choose(3, 0);
		waitFor("the options", () -> ScoreScreen.screen == 11 && Engine.state == 7);
	}
}
