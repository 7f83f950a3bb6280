/*
 * Drives the menus of the running game through GameTest's key presses: the options' help, about,
 * sound and exit; adding, refusing and deleting profiles, checked in the saved record; and the
 * records screen with the display hidden and shown. Each test starts on an empty record store, so
 * its profile and sound bytes begin from nothing saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Menus: options, profiles, records, the display hidden and shown. */
public class MenuTest extends GameTest
{
	@Test
	public void optionsShowHelpAboutSoundAndExit() throws Exception
	{
		start(true);
		toOptions();
		press(DOWN);
		press(FIRE);
		waitFor("the sport list", () -> ScoreScreen.screen == 12);
		press(DOWN, 6);
		press(FIRE);
		waitFor("the controls", () -> ScoreScreen.screen == 10);
		assertTrue(((java.util.Vector) get("lines")).size() > 3);
		press(SOFT_RIGHT);
		waitFor("the sport list", () -> ScoreScreen.screen == 12);
		press(SOFT_RIGHT);
		waitFor("the options", () -> ScoreScreen.screen == 11);
		press(DOWN);
		press(FIRE);
		waitFor("about", () -> ScoreScreen.screen == 13);
		assertEquals("Version 1.0.0", ((java.util.Vector) get("lines")).elementAt(1));
		press(SOFT_RIGHT);
		waitFor("the options", () -> ScoreScreen.screen == 11);
		// Byte 1 of the saved record holds the sound setting: 1 on a fresh store, and the fire
		// below turns it to 0.
		assertEquals(1, saved()[1]);
		// Each single DOWN moves on from the item just chosen: about, then sound, then exit.
		press(DOWN);
		press(FIRE);
		assertEquals(0, saved()[1]);
		assertEquals("Sound off", ((String[]) get("menuItems"))[3]);
		press(DOWN);
		press(FIRE);
		// Popup 3 asks to confirm leaving, and its first item ends the game.
		choose(3, 0);
		waitFor("the logo, then the end", () -> !CGames.running);
	}

	@Test
	public void profilesAreAddedRefusedAndDeleted() throws Exception
	{
		start(true);
		toOptions();
		press(FIRE);
		waitFor("the main menu", () -> ScoreScreen.screen == 1);
		press(FIRE);
		waitFor("the profile list", () -> ScoreScreen.screen == 5);
		// Done with nobody ticked is refused.
		press(FIRE);
		choose(7, 0);
		waitFor("the profile list", () -> ScoreScreen.screen == 5);
		addPlayer(1);
		waitFor("the profile list", () -> ScoreScreen.screen == 5 && (Integer) get("profileCount") == 1);
		// Profile names start at byte 2, 27 bytes apart, so one step up from the first letter
		// gives 'B' in the first slot.
		assertEquals('B', saved()[2]);
		// The same name again is refused, and the entry stays open with the name kept.
		addPlayer(1);
		// 'B' is there already, so popup 9 refuses it; one more step in the still-open entry makes
		// 'C', saved at byte 29 (2 + 27).
		choose(9, 0);
		waitFor("name entry", () -> ScoreScreen.screen == 6);
		CGames.canvas.keyPressed(UP);
		frames(2);
		CGames.canvas.keyReleased(UP);
		press(FIRE);
		press(FIRE);
		waitFor("the profile list", () -> ScoreScreen.screen == 5 && (Integer) get("profileCount") == 2);
		assertEquals('C', saved()[2 + 27]);
		// Delete the first: the second moves up.
		press(UP);
		press(FIRE);
		waitFor("the delete list", () -> ScoreScreen.screen == 7);
		press(UP, 2);
		press(FIRE);
		choose(6, 0);
		waitFor("one player", () -> (Integer) get("profileCount") == 1);
		// After the delete, 'C' has moved to the first slot and the second slot starts with 0.
		assertEquals('C', saved()[2]);
		assertEquals(0, saved()[2 + 27]);
	}

	@Test
	public void recordsStepThroughPlayersAndTheDisplayPauses() throws Exception
	{
		start(true);
		toOptions();
		press(FIRE);
		press(FIRE);
		waitFor("the profile list", () -> ScoreScreen.screen == 5);
		addPlayer(0);
		waitFor("the profile list", () -> (Integer) get("profileCount") == 1);
		press(SOFT_RIGHT);
		waitFor("the main menu", () -> ScoreScreen.screen == 1);
		press(UP);
		press(FIRE);
		waitFor("the records", () -> ScoreScreen.screen == 8);
		// With one profile, RIGHT and LEFT each swap selectedProfile between 3 and 0.
		assertEquals((short) 3, get("selectedProfile"));
		press(RIGHT);
		assertEquals((short) 0, get("selectedProfile"));
		press(RIGHT);
		assertEquals((short) 3, get("selectedProfile"));
		press(LEFT);
		assertEquals((short) 0, get("selectedProfile"));
		// Hidden and shown: the pause screen after a few frames, and back to the records.
		CGames.canvas.hideNotify();
		CGames.canvas.showNotify();
		waitFor("the pause screen", () -> ScoreScreen.screen == 14);
		press(SOFT_RIGHT);
		// press has already waited three frames, so the screen is checked at once, with no
		// waitFor.
		assertEquals(8, ScoreScreen.screen);
		press(FIRE);
		waitFor("the main menu", () -> ScoreScreen.screen == 1);
	}
}
