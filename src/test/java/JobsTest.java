/*
 * Drives each of the blackjack MIDlet's jobs end to end through the GameHarness helpers and reads
 * the game's private fields by reflection to check them. Most tests call startAtMenu, which stops
 * the frame loop, and then advance the game themselves with press, frame, round and finish. The
 * round helper stacks card values on top of the deck in the order dealer, player, dealer, player,
 * then the draws, so every hand total asserted below can be traced from its arguments. Only the
 * start test and the host-pause test leave the frame loop running, so they wait with sleeps
 * instead of calling frame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each of the game's jobs, through the game as MicroEmulator runs it. */
public class JobsTest extends GameHarness
{
    @Test
    public void startGoesThroughLogosLoadingAndTitleToTheMenuWithMusic() throws Exception
    {
        // The frame loop stays running here, so the states are sampled while the thread moves them
        // on.
        launch("memory");
        waitShown(true);
        Set<Byte> seen = new HashSet<Byte>();
        seen.add(state());
        // A call during the logos hides the canvas before the loading state has made the sounds.
        assertNull(sounds());
        // Making a Form current is how the host takes the screen away, as an incoming call would.
        Display.getDisplay((MIDlet) midlet).setCurrent(new Form("call"));
        waitShown(false);
        assertFalse((Boolean) get(type("BlackjackCanvas"), "shown"));
        // Resuming must bring the canvas back and let the start sequence carry on to the click
        // screen.
        call(midlet, "startApp");
        for (int i = 0; i < 1000 && state() != CLICK; i++)
        {
            seen.add(state());
            Thread.sleep(5);
        }
        assertTrue(seen.contains(LOGO1) && seen.contains(LOGO2));
        assertEquals(CLICK, state());
        assertTrue((Boolean) get(type("VservManager"), "startMainApp"));
        assertEquals((byte) 5, get(sounds(), "lastSound"));
        // A loop count of -1 means the title music (sound 5) repeats without end.
        assertEquals(-1, get(get(sounds(), "player"), "iLoopCount"));
        // Any key leaves the click screen; the running loop makes the change, so the test polls
        // instead of calling frame.
        call(game, "keyPressed", (int) '1');
        for (int i = 0; i < 100 && state() != MENU; i++)
        {
            Thread.sleep(10);
        }
        assertEquals(MENU, state());
    }

    /**
     * The menu's six entries have indices 0 to 5. UP from 0 wraps to 5, and six DOWN presses from
     * 0 visit 1, 2, 3, 4, 5 and come back to 0, which i % 6 matches.
     */
    @Test
    public void menuWalksSixEntriesAndWrapsAtBothEnds() throws Exception
    {
        startAtMenu();
        press(UP);
        assertEquals(5, get(game, "menuIndex"));
        press(DOWN);
        assertEquals(0, get(game, "menuIndex"));
        for (int i = 1; i <= 6; i++)
        {
            press(DOWN);
            assertEquals(i % 6, get(game, "menuIndex"));
        }
    }

    /**
     * Entry 2 toggles the static soundOn flag. Turning it off leaves the music player PREFETCHED
     * (stopped but ready), and turning it back on restarts it.
     */
    @Test
    public void soundEntryFlipsTheSettingAndStopsOrRestartsTheMusic() throws Exception
    {
        startAtMenu();
        Player music = (Player) get(sounds(), "player");
        assertEquals(Player.STARTED, music.getState());
        set(game, "menuIndex", 2);
        press(FIRE);
        assertFalse((Boolean) get(type("BlackjackCanvas"), "soundOn"));
        assertEquals(Player.PREFETCHED, music.getState());
        press(FIRE);
        assertTrue((Boolean) get(type("BlackjackCanvas"), "soundOn"));
        assertEquals(Player.STARTED, music.getState());
    }

    /**
     * The chips are set to 900 first, so the assertion of 500 shows that a new game resets them
     * rather than keeping the old count.
     */
    @Test
    public void newGameResetsChipsShowsWelcomeAndLevelBackgroundThenBets() throws Exception
    {
        startAtMenu();
        set(game, "chips", 900);
        press(FIRE);
        assertEquals(WELCOME, state());
        assertEquals(500, chips());
        assertTrue(messagesFrom(0));
        assertEquals(0, get(type("ResourceLoader"), "currentLevel"));
        // The welcome screen takes its background from the level image picked for 500 chips, which
        // is level 0.
        assertSame(get(type("ResourceLoader"), "currentImage"), get(game, "background"));
        until(BET);
    }

    /**
     * Menu entries 3 and 4 open the intro and the hints; i++ steps from one to the other. Each
     * text must run past six lines, or there would be nothing to scroll.
     */
    @Test
    public void instructionsAndHintsScrollAndGoBackWithTheLeftSoftKey() throws Exception
    {
        startAtMenu();
        int lineHeight = (Integer) get(game, "lineHeight");
        int i = 0;
        for (byte screen : new byte[] {INTRO, HINT})
        {
            set(game, "menuIndex", 3 + i++);
            press(FIRE);
            assertEquals(screen, state());
            assertTrue(((String[]) get(type("ResourceLoader"), screen == INTRO ? "introLines" : "hintLines")).length > 6);
            // DOWN is held rather than tapped: keyPressed without keyReleased, followed by
            // lineHeight / 2 + 1 frames, is enough to scroll exactly one line, which selected then
            // shows as 1.
            call(game, "keyPressed", DOWN);
            for (int f = 0; f <= lineHeight / 2; f++)
            {
                frame();
            }
            assertEquals(1, get(game, "selected"));
            call(game, "keyReleased", DOWN);
            press(SOFT_LEFT);
            assertEquals(MENU, state());
        }
    }

    /**
     * With 40 chips, DOWN is refused from both bet columns because the amounts it leads to aren't
     * covered. The second entry stakes 30, so FIRE leaves 40 - 30 = 10 chips and starts the deal.
     */
    @Test
    public void betSelectionMovesOnlyOntoCoveredAmountsAndFirePlacesTheBet() throws Exception
    {
        startAtMenu();
        newGame();
        set(game, "chips", 40);
        press(RIGHT);
        assertEquals(1, get(game, "selected"));
        press(DOWN);
        assertEquals(1, get(game, "selected"));
        press(LEFT);
        press(DOWN);
        assertEquals(0, get(game, "selected"));
        press(RIGHT);
        press(FIRE);
        assertEquals(DEAL, state());
        assertEquals(30, get(game, "bet"));
        assertEquals(10, chips());
    }

    /**
     * The cards go dealer 10, player 5, dealer 6, player 7. The dealer's total counts only the
     * face-up 6, and the player's is 5 + 7 = 12. A 5 is stored as rank 4 because card() encodes
     * (value - 1) * 10 + 1.
     */
    @Test
    public void dealGivesDealerAndPlayerTwoCardsEachWithTheDealersFirstFaceDown() throws Exception
    {
        startAtMenu();
        round(500, 10, 5, 6, 7);
        Vector<?> dealer = (Vector<?>) get(game, "dealerHand");
        Vector<?> player = (Vector<?>) get(game, "playerHand");
        assertEquals(2, dealer.size());
        assertEquals(2, player.size());
        assertTrue((Boolean) get(dealer.elementAt(0), "faceDown"));
        assertFalse((Boolean) get(dealer.elementAt(1), "faceDown"));
        assertEquals(4, get(player.elementAt(0), "rank"));
        assertEquals(6, get(game, "dealerTotal"));
        assertEquals(12, get(game, "playerTotal"));
    }

    @Test
    public void playerHitsStandsDoublesBustsAndGetsBlackjack() throws Exception
    {
        startAtMenu();
        // The player holds 5 + 6 = 11. The first hit draws 2 for 13, and the second draws 10 for
        // 23, which one more frame turns into a bust.
        round(500, 10, 5, 7, 6, 2, 10);
        choose(HIT);
        assertHand("playerHand", 3);
        assertEquals(13, get(game, "playerTotal"));
        choose(HIT);
        frame();
        assertEquals(PLAYER_BUST, state());
        finish();

        // Doubling on 11 stakes a second 10, taking chips to 480, deals exactly one card (10, for
        // 21) and goes straight to the dealer's reveal.
        round(500, 10, 5, 7, 6, 10);
        choose(DOUBLE);
        assertEquals(20, get(game, "bet"));
        assertEquals(480, chips());
        assertHand("playerHand", 3);
        assertEquals(REVEAL, state());
        finish();

        round(500, 10, 10, 7, 9);
        choose(STAND);
        assertEquals(REVEAL, state());
        finish();

        // An ace and a 10 in the first two cards become a blackjack on the next frame, before the
        // player has chosen anything.
        round(500, 10, 11, 7, 10);
        frame();
        assertEquals(BLACKJACK, state());
    }

    /**
     * The dealer shows 10 and 6 for 16, below 17, so it draws the stacked 2 for 18 and stops. The
     * player's 19 wins, and the 10 staked comes back doubled: 500 - 10 + 20 = 510.
     */
    @Test
    public void dealerTurnsTheHiddenCardDrawsBelowSeventeenAndTheWinPaysTwice() throws Exception
    {
        startAtMenu();
        round(500, 10, 10, 6, 9, 2);
        choose(STAND);
        until(DEALER_CHOICE);
        Vector<?> dealer = (Vector<?>) get(game, "dealerHand");
        assertFalse((Boolean) get(dealer.elementAt(0), "faceDown"));
        assertEquals(16, get(game, "dealerTotal"));
        until(PLAYER_WIN);
        assertEquals(3, dealer.size());
        assertEquals(18, get(game, "dealerTotal"));
        finish();
        assertEquals(510, chips());
    }

    @Test
    public void aFirstLossShowsTheFirstLossTextAndTheDeckReshufflesPastFortyTwo() throws Exception
    {
        startAtMenu();
        round(500, 10, 10, 9, 7);
        set(game, "deckPos", 43);
        choose(STAND);
        until(BET_RETURN);
        assertTrue(messagesFrom(1));
        finish();
        assertEquals(0, get(game, "deckPos"));
        assertEquals(490, chips());
    }

    /**
     * Winning at 690 chips pays out to 700, which moves the background to level 1 with sound 2.
     * Winning at 1590 reaches 1600, which ends the game as won and resets the chips to 500. Losing
     * 10 of 15 leaves 5, under ten, which ends it as lost.
     */
    @Test
    public void backgroundFollowsChipsAndTheGameEndsAtSixteenHundredOrUnderTen() throws Exception
    {
        startAtMenu();
        round(690, 10, 10, 7, 9);
        assertEquals(0, get(type("ResourceLoader"), "currentLevel"));
        choose(STAND);
        until(BET_RETURN);
        assertEquals(1, get(type("ResourceLoader"), "currentLevel"));
        assertEquals((byte) 2, get(sounds(), "lastSound"));

        finish();
        round(1590, 10, 10, 7, 9);
        choose(STAND);
        finish();
        assertEquals(WIN, state());
        assertEquals(500, chips());
        assertEquals(4, get(type("ResourceLoader"), "currentLevel"));
        press(FIRE);
        assertEquals(MENU, state());

        round(15, 10, 10, 9, 7);
        choose(STAND);
        finish();
        assertEquals(LOSE, state());
        assertEquals(500, chips());
        press(SOFT_RIGHT);
        assertEquals(MENU, state());
    }

    /**
     * The pause keeps the whole round: 30 frames don't move it on, and a key returns to the
     * player's choice with the same button selected, the same two cards and the same bet.
     */
    @Test
    public void leftSoftKeyPausesTheRoundAndAnyKeyResumesItWhereItWas() throws Exception
    {
        startAtMenu();
        round(500, 10, 5, 7, 6);
        set(game, "selected", HIT);
        press(SOFT_LEFT);
        assertEquals(PAUSE, state());
        for (int i = 0; i < 30; i++)
        {
            frame();
        }
        assertEquals(PAUSE, state());
        press('1');
        assertEquals(PLAYER_CHOICE, state());
        assertEquals(HIT, get(game, "selected"));
        assertHand("playerHand", 2);
        assertEquals(10, get(game, "bet"));
    }

    /**
     * The menu opens on entry 1 (continue), so FIRE alone resumes the round; the stake already
     * taken stays taken, leaving 490.
     */
    @Test
    public void rightSoftKeyOpensTheMenuOnContinueWhichResumesTheRound() throws Exception
    {
        startAtMenu();
        round(500, 10, 5, 7, 6);
        press(SOFT_RIGHT);
        assertEquals(MENU, state());
        assertEquals(1, get(game, "menuIndex"));
        press(FIRE);
        assertEquals(PLAYER_CHOICE, state());
        assertHand("playerHand", 2);
        assertEquals(490, chips());
    }

    /**
     * The "file" record store keeps data across launches. Exit (entry 5) saves the chips and the
     * sound setting, destroyApp saves as well, and continuing from the menu goes to the bet with
     * the loaded chips.
     */
    @Test
    public void progressIsSavedOnExitAndOnDestroyAndReadBackAtTheNextStart() throws Exception
    {
        startAtMenu("file");
        set(game, "chips", 777);
        set(type("BlackjackCanvas"), "soundOn", false);
        set(game, "menuIndex", 5);
        press(FIRE);
        startAtMenu("file");
        assertEquals(777, chips());
        assertFalse((Boolean) get(type("BlackjackCanvas"), "soundOn"));
        set(game, "chips", 640);
        call(midlet, "destroyApp", true);
        startAtMenu("file");
        assertEquals(640, chips());
        set(game, "menuIndex", 1);
        press(FIRE);
        until(BET);
        assertEquals(640, chips());
    }

    @Test
    public void exitSavesReleasesTheSoundAndEndsTheMidlet() throws Exception
    {
        startAtMenu();
        Object sounds = sounds();
        Thread loop = (Thread) get(game, "thread");
        set(game, "chips", 620);
        // UP from entry 0 wraps to entry 5, exit.
        press(UP);
        press(FIRE);
        assertNull(get(sounds, "player"));
        assertNull(get(midlet, "engine"));
        RecordStore store = RecordStore.openRecordStore("bj_rms", false);
        // The record is sound on, then 620 % 100 = 20, then 620 / 100 = 6.
        assertArrayEquals(new byte[] {1, 20, 6}, store.getRecord(1));
        store.closeRecordStore();
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        loop.join(1000);
        assertFalse(loop.isAlive());
    }

    @Test
    public void hostPauseStopsTheFrameLoopAndResumeShowsTheCanvasAgain() throws Exception
    {
        startAtMenu();
        set(type("BlackjackCanvas"), "shown", true);
        call(midlet, "pauseApp");
        assertFalse((Boolean) get(type("BlackjackCanvas"), "shown"));
        Thread.sleep(100);
        // The timer is read after a short settle and again 300 ms later; if it hasn't changed, no
        // frames ran.
        int timer = (Integer) get(game, "timer");
        Thread.sleep(300);
        assertEquals(timer, get(game, "timer"));
        Display display = Display.getDisplay((MIDlet) midlet);
        display.setCurrent(new Form("call"));
        waitShown(false);
        assertEquals(Player.PREFETCHED, ((Player) get(sounds(), "player")).getState());
        call(midlet, "startApp");
        waitShown(true);
        assertSame(game, display.getCurrent());
        assertTrue((Boolean) get(type("BlackjackCanvas"), "shown"));
        Thread.sleep(300);
        assertNotEquals(timer, get(game, "timer"));
    }

    /**
     * Each play closes the previous player before it makes a new one. Only sound 5 loops (count
     * -1); sound 3 plays once. After release, play can still start a fresh player.
     */
    @Test
    public void soundPlayerKeepsOnePlayerAndLoopsOnlyTheMusic() throws Exception
    {
        startAtMenu();
        Object sounds = sounds();
        Player music = (Player) get(sounds, "player");
        for (byte sound = 0; sound <= 5; sound++)
        {
            call(sounds, "play", sound);
            assertEquals(sound, get(sounds, "lastSound"));
        }
        assertEquals(Player.CLOSED, music.getState());
        Player again = (Player) get(sounds, "player");
        assertNotSame(music, again);
        assertEquals(-1, get(again, "iLoopCount"));
        assertEquals(Player.STARTED, again.getState());
        call(sounds, "play", (byte) 3);
        assertEquals(1, get(get(sounds, "player"), "iLoopCount"));
        assertEquals(Player.CLOSED, again.getState());
        call(sounds, "release");
        call(sounds, "play", (byte) 3);
        assertEquals(Player.STARTED, ((Player) get(sounds, "player")).getState());
    }
}
