/*
 * Boots the game once per language, passing intro, logo and language list by polling
 * ScoreScreen.screen, and checks the loaded strings; a last boot presses the right soft key on the
 * list and waits for CGames.running to turn false.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Start: intro, logo, language list; a language is loaded; Exit there ends the MIDlet. */
public class StartTest extends GameTest
{
	@Test
	public void eachLanguageLoadsAndExitEnds() throws Exception
	{
		// Ordered as the list, since DOWN is pressed language times from the top.
		String[] play = {"Play", "Jouer", "Spielen", "Gioca", "Jugar"};
		for (int language = 0; language < 5; language++)
		{
			start(false);
			press(FIRE);
			waitFor("the logo", () -> ScoreScreen.screen == 52);
			press(FIRE);
			waitFor("the language list", () -> ScoreScreen.screen == 53);
			press(DOWN, language);
			press(FIRE);
			waitFor("the options", () -> ScoreScreen.screen == 11);
			assertEquals(play[language], LanguageResources.strings[8]);
		}
		start(false);
		press(FIRE);
		press(FIRE);
		waitFor("the language list", () -> ScoreScreen.screen == 53);
		CGames.canvas.keyPressed(SOFT_RIGHT);
		waitFor("the end", () -> !CGames.running);
	}
}
