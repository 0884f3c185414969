/*
 * Drives the title menu with simulated key presses, reading the canvas's private fields by
 * reflection and MainCanvas's statics. By these assertions, game state 8 is the title menu, 9 the
 * help pages, 6 the story and 0 the map. The tests run in name order, and each starts from the
 * state the one before left behind, including static fields such as soundOn. The first test begins
 * with toTitle and later ones with backToTitle. The exit test is named with z so it runs last,
 * since it ends the MIDlet.
 */
import static org.junit.Assert.*;

import javax.sound.midi.MidiSystem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title menu's jobs, in the order a player meets them: the exit ends the run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest extends GameDriver {

    @Test
    public void a_splashScreensLeadToTitleMenuThatWrapsBothWays() throws Exception {
        toTitle();
        assertEquals(8, MainCanvas.gameState);
        assertEquals(0, intOf(canvas, "menuIndex"));
        press(LEFT);
        // The menu has five entries, so LEFT from entry 0 wraps round to entry 4.
        assertEquals(4, intOf(canvas, "menuIndex"));
        press(RIGHT);
        assertEquals(0, intOf(canvas, "menuIndex"));
        press(RIGHT, RIGHT);
        // Two RIGHT presses from entry 0 reach entry 2, the help entry that the next tests select.
        assertEquals(2, intOf(canvas, "menuIndex"));
    }

    @Test
    public void b_loadWithNoRecordShowsCardAndSelectDismissesIt() throws Exception {
        backToTitle();
        press(LEFT);
        assertEquals(1, intOf(canvas, "menuIndex"));
        press(SELECT);
        // hasSaveRecord reads false while the no-record card is up, and map() stays null because
        // nothing was loaded.
        assertFalse((Boolean) get(canvas, "hasSaveRecord"));
        assertNull(map());
        // while the card is up the menu does not move
        press(LEFT);
        assertEquals(1, intOf(canvas, "menuIndex"));
        press(SELECT);
        assertTrue((Boolean) get(canvas, "hasSaveRecord"));
        assertEquals(8, MainCanvas.gameState);
        press(LEFT);
        assertEquals(0, intOf(canvas, "menuIndex"));
    }

    @Test
    public void c_helpPagesWrapAndRightSoftReturnsToTitle() throws Exception {
        backToTitle();
        press(RIGHT, RIGHT, SELECT);
        assertEquals(9, MainCanvas.gameState);
        assertEquals(0, MainCanvas.aboutPageIndex);
        press(DOWN, DOWN);
        assertEquals(2, MainCanvas.aboutPageIndex);
        press(DOWN);
        // There are three help pages, indices 0 to 2, so DOWN from page 2 wraps to page 0.
        assertEquals(0, MainCanvas.aboutPageIndex);
        press(UP);
        assertEquals(2, MainCanvas.aboutPageIndex);
        press(RIGHT_SOFT);
        assertEquals(8, MainCanvas.gameState);
    }

    @Test
    public void d_musicTogglesTheLabelOfAllThreeMenus() throws Exception {
        backToTitle();
        assertNotNull("the placeholder music is a valid MIDI file",
            MidiSystem.getSequence(MainCanvas.class.getResourceAsStream("/res/cityMusic.mid")));
        // Steps by entry index, not by a fixed count of presses, because the start index depends
        // on the earlier tests.
        while (intOf(canvas, "menuIndex") != 3) {
            press(RIGHT);
        }
        boolean before = MainCanvas.soundOn;
        press(SELECT);
        assertEquals(!before, MainCanvas.soundOn);
        String label = MainCanvas.soundOn ? "音乐   开" : "音乐   关";
        // The same label string must be written into all three menu arrays.
        assertEquals(label, MainCanvas.mainMenuItems[3]);
        assertEquals(label, MainCanvas.saveMenuItems[2]);
        assertEquals(label, MainCanvas.soundMenuItems[1]);
        press(SELECT);
        assertEquals(before, MainCanvas.soundOn);
        // After the second toggle the label reads off, so sound started off here.
        assertEquals("音乐   关", MainCanvas.mainMenuItems[3]);
    }

    @Test
    public void e_newGameStoryPagesLeadToTheCityChoice() throws Exception {
        backToTitle();
        while (intOf(canvas, "menuIndex") != 0) {
            press(LEFT);
        }
        press(SELECT);
        assertEquals(6, MainCanvas.gameState);
        assertEquals(0, intOf(canvas, "storyPage"));
        press(UP);
        assertEquals("other keys leave the story page", 0, intOf(canvas, "storyPage"));
        press(53);
        assertEquals(1, intOf(canvas, "storyPage"));
        press(RIGHT_SOFT);
        assertEquals(0, MainCanvas.gameState);
        assertEquals(0, map().screenState);
        // A new game gives each of the eight factions 2500 gold and owner -1.
        for (int i = 0; i < 8; i++) {
            assertEquals(2500, MainCanvas.factions[i].gold);
            assertEquals(-1, MainCanvas.factions[i].owner);
        }
    }

    @Test
    public void z_exitFromTheTitleEndsTheMidlet() throws Exception {
        backToTitle();
        while (intOf(canvas, "menuIndex") != 4) {
            press(LEFT);
        }
        canvas.keyPressed(SELECT);
        // Exit ends the MIDlet without blocking, so the test polls until the static instance is
        // cleared.
        waitUntil("the MIDlet to end", () -> get(MIDlet1.class, "instance") == null, 3000);
        assertNull(get(canvas, "gameThread"));
    }
}
