/*
 * Turns sound off and adds one profile, then restarts the MIDlet on the same record store and
 * finds both the setting and the profile back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Profiles and sound are there again after a restart. */
public class RestartTest extends GameTest
{
	@Test
	public void savedStateComesBack() throws Exception
	{
		start(true);
		toOptions();
		press(DOWN, 3);
		press(FIRE);
		press(UP, 3);
		press(FIRE);
		press(FIRE);
		waitFor("the profile list", () -> ScoreScreen.screen == 5);
		// Two steps up from the first letter make the name 'C'.
		addPlayer(2);
		waitFor("one player", () -> (Integer) get("profileCount") == 1);
		start(false);
		toOptions();
		assertEquals("Sound off", ((String[]) get("menuItems"))[3]);
		press(FIRE);
		press(FIRE);
		waitFor("the profile list", () -> ScoreScreen.screen == 5);
		assertEquals("C", ((String[]) get("menuItems"))[0]);
	}
}
