/*
 * Checks the game's rules one branch at a time: hand totals, the dealer's drawing rule, payouts,
 * when double is offered, result texts, background thresholds, the saved record, text wrapping and
 * reshuffling. Cards come from GameHarness.stack and round, so each expected number below follows
 * from the values listed. Tables of rounds run one after another in the same game, and round
 * resets the chips to the given count before each deal.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules, branches and error paths the jobs rest on. */
public class RulesTest extends GameHarness
{
    /**
     * Each value is stacked alone on top of the deck and then dealt by addCard, so the cards
     * arrive in the order given; who is 1 for the player and 0 for the dealer.
     */
    private void add(int who, int... values) throws Exception
    {
        for (int value : values)
        {
            stack(value);
            call(game, "addCard", (byte) who);
        }
    }

    @Test
    public void handTotalsCountAcesAsElevenUntilTheHandWouldBustAndSkipTheHiddenCard() throws Exception
    {
        startAtMenu();
        add(1, 11, 6);
        assertEquals(17, get(game, "playerTotal"));
        // Adding 10 to ace + 6 would make 27, so the ace drops to 1: 1 + 6 + 10 = 17.
        add(1, 10);
        assertEquals(17, get(game, "playerTotal"));
        call(game, "resetHand");
        add(1, 11, 11);
        assertEquals(12, get(game, "playerTotal"));
        // Two aces count 11 + 1 = 12; after 9 and 10 both count as 1, giving 21. A further 5 makes
        // 26, because once no ace is left at 11 the bust stands.
        add(1, 9, 10);
        assertEquals(21, get(game, "playerTotal"));
        add(1, 5);
        assertEquals(26, get(game, "playerTotal"));
        // The dealer's first card is face down, so the hidden ace is left out and only the 5 is
        // counted.
        add(0, 11, 5);
        assertEquals(5, get(game, "dealerTotal"));
    }

    @Test
    public void dealerDrawsBelowSeventeenAndStandsFromSeventeen() throws Exception
    {
        startAtMenu();
        // Each row is the dealer's card count, the dealer's final total, then the cards. The
        // dealer draws on 16 and on 10 + 2 + 2 = 14, but stands on a soft 17 (ace + 6) and on 10 +
        // 7.
        int[][] rounds = {{3, 18, 10, 10, 6, 10, 2}, {2, 17, 10, 10, 7, 10}, {2, 17, 11, 10, 6, 10},
                {4, 17, 10, 10, 2, 10, 2, 3}};
        for (int[] r : rounds)
        {
            round(500, Arrays.copyOfRange(r, 2, r.length));
            choose(STAND);
            until(PLAYER_WIN);
            assertHand("dealerHand", r[0]);
            assertEquals(r[1], get(game, "dealerTotal"));
            finish();
        }
    }

    @Test
    public void settlementPaysEachOutcome() throws Exception
    {
        startAtMenu();
        // Each row is the expected chips after staking 10 from 500, the first choice, then the
        // cards. A blackjack pays 3:2, so 500 - 10 + 10 + 15 = 515; a win pays back 20, giving
        // 510; a push returns the 10 stake.
        int[][] rounds = {
            {510, STAND, 10, 10, 8, 9},        // win
            {515, STAND, 10, 11, 7, 10},       // blackjack pays 3:2
            {500, STAND, 10, 10, 8, 8},        // push
            {490, STAND, 10, 10, 9, 7},        // loss
            {520, DOUBLE, 10, 5, 7, 6, 10},    // doubled win
            {510, STAND, 10, 10, 6, 2, 10},    // dealer bust
            {500, STAND, 11, 11, 10, 10},      // dealer blackjack against a player blackjack
            {490, STAND, 11, 10, 10, 10},      // dealer blackjack
            {515, STAND, 10, 11, 6, 10, 5},    // dealer 21 in three cards against a blackjack
            {490, STAND, 10, 10, 6, 10, 5},    // dealer 21 in three cards
            {500, HIT, 10, 10, 6, 5, 6, 5},    // 21 in three cards each
            {490, HIT, 11, 10, 10, 5, 6}};     // dealer blackjack against 21 in three cards
        for (int[] r : rounds)
        {
            round(500, Arrays.copyOfRange(r, 2, r.length));
            choose(r[1]);
            // A hit is always followed by a stand, so the dealer then plays against the three-card
            // hand.
            if (r[1] == HIT)
            {
                choose(STAND);
            }
            finish();
            assertEquals(r[0], chips());
        }
    }

    /**
     * With 15 chips, 5 are left after the bet, too few to double, so the selection starts on HIT
     * and LEFT and RIGHT move only between HIT and STAND. With 20, 10 are left, so DOUBLE is
     * offered and starts selected. Once a third card has been dealt, double is no longer offered.
     */
    @Test
    public void doubleIsOfferedOnlyOnTwoCardsWhenTheRestCoversTheStake() throws Exception
    {
        startAtMenu();
        round(15, 10, 10, 7, 9);
        assertEquals(HIT, get(game, "selected"));
        press(LEFT);
        assertEquals(STAND, get(game, "selected"));
        press(RIGHT);
        assertEquals(HIT, get(game, "selected"));
        choose(STAND);
        finish();

        round(20, 10, 5, 7, 6, 2);
        assertEquals(DOUBLE, get(game, "selected"));
        press(LEFT);
        assertEquals(STAND, get(game, "selected"));
        choose(HIT);
        press(LEFT);
        assertEquals(STAND, get(game, "selected"));
    }

    @Test
    public void resultTextsFollowTheStreak() throws Exception
    {
        startAtMenu();
        int[] loss = {10, 10, 9, 7}, win = {10, 10, 8, 9}, blackjack = {10, 11, 7, 10}, push = {10, 10, 8, 8};
        int[][] rounds = {loss, loss, win, win, blackjack, push, win, loss, {11, 10, 10, 10}};
        // These are the message groups expected after each round: 1 for a first loss, 2 for a loss
        // in a row, 4 for a first win, 5 for a win in a row, 6 for a blackjack and 3 for a dealer
        // blackjack. -1 skips the check after the push.
        int[] groups = {1, 2, 4, 5, 6, -1, 4, 1, 3};
        for (int i = 0; i < rounds.length; i++)
        {
            round(500, rounds[i]);
            choose(STAND);
            finish();
            assertTrue(groups[i] < 0 || messagesFrom(groups[i]));
        }
    }

    @Test
    public void backgroundLevelsFollowTheThresholdsWithASoundOnEachChange() throws Exception
    {
        startAtMenu();
        Class<?> loader = type("ResourceLoader");
        // Each row is chips, expected level, then the last sound. Levels start at 700, 900, 1200
        // and 1600. The first two rows don't change the level, so the title music's 5 is still the
        // last sound. A rise plays 2, reaching level 4 plays 4, and a drop plays 3.
        int[][] steps = {{499, 0, 5}, {699, 0, 5}, {700, 1, 2}, {899, 1, 2}, {900, 2, 2}, {1200, 3, 2},
                {1600, 4, 4}, {1599, 3, 3}, {499, 0, 3}};
        for (int[] step : steps)
        {
            call(loader, "getLevelBackground", step[0]);
            assertEquals(step[1], get(loader, "currentLevel"));
            assertEquals((byte) step[2], get(sounds(), "lastSound"));
        }
    }

    /**
     * Losing 10 of 20 leaves exactly 10, which isn't under ten, so the game goes on to the next
     * bet.
     */
    @Test
    public void gameGoesOnAtTenChipsAfterALoss() throws Exception
    {
        startAtMenu();
        round(20, 10, 10, 9, 7);
        choose(STAND);
        finish();
        assertEquals(BET, state());
        assertEquals(10, chips());
    }

    @Test
    public void progressRecordHoldsSoundThenChipsModAndDivHundred() throws Exception
    {
        startAtMenu();
        set(game, "chips", 1250);
        set(type("BlackjackCanvas"), "soundOn", false);
        // Both saves write to record 1, so the store ends up with a single record that holds only
        // the second save.
        call(game, "saveProgress");
        set(game, "chips", 99);
        call(game, "saveProgress");
        RecordStore store = RecordStore.openRecordStore("bj_rms", false);
        assertEquals(1, store.getNumRecords());
        assertArrayEquals(new byte[] {0, 99, 0}, store.getRecord(1));
        // Loading combines the bytes as 12 * 100 + 50 = 1250, and a first byte of 1 turns the
        // sound back on.
        store.setRecord(1, new byte[] {1, 50, 12}, 0, 3);
        store.closeRecordStore();
        call(game, "loadProgress");
        assertEquals(1250, chips());
        assertTrue((Boolean) get(type("BlackjackCanvas"), "soundOn"));
    }

    @Test
    public void wrapTextBreaksUnderTheScreenWidthAtNewlinesAndInsideOverlongWords() throws Exception
    {
        startAtMenu();
        Object resources = get(game, "resources");
        Font font = (Font) get(type("BlackjackCanvas"), "font");
        String text = "Get closer to twenty-one than the dealer without going over, and stand when the dealer shows a low card.";
        String[] lines = (String[]) call(resources, "wrapText", text, font);
        assertTrue(lines.length > 2);
        for (String line : lines)
        {
            // 128 is the width of the harness's frame image, so every wrapped line must fit inside
            // it.
            assertTrue(line, font.stringWidth(line) < 128);
        }
        // With the spaces removed, the lines must join back into the original text, so wrapping
        // drops no characters.
        assertEquals(text.replace(" ", ""), String.join("", lines).replace(" ", ""));
        assertArrayEquals(new String[] {"one", "", "two"}, (String[]) call(resources, "wrapText", "one\n\ntwo", font));
        String word = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
        lines = (String[]) call(resources, "wrapText", word, font);
        assertTrue(lines.length > 1);
        assertEquals(word, String.join("", lines));
        assertNull(call(resources, "wrapText", null, font));
    }

    /**
     * Sorted, the shuffled deck must match rank * 10 + suit for ranks 0 to 12 and suits 0 to 3:
     * index 5, for example, gives 1 * 10 + 1 = 11. nextCard at position 52 reshuffles and then
     * deals, leaving deckPos at 1.
     */
    @Test
    public void shuffleKeepsTheFiftyTwoCardsAndTheDeckReshufflesOnlyPastFortyTwo() throws Exception
    {
        startAtMenu();
        int[] deck = (int[]) get(type("BlackjackCanvas"), "deck");
        int[] before = deck.clone();
        call(game, "shuffleDeck");
        assertFalse(Arrays.equals(before, deck));
        int[] sorted = deck.clone();
        Arrays.sort(sorted);
        for (int i = 0; i < 52; i++)
        {
            assertEquals(i / 4 * 10 + i % 4, sorted[i]);
        }
        set(game, "deckPos", 52);
        call(game, "nextCard");
        assertEquals(1, get(game, "deckPos"));

        // Each row is the expected deckPos after the round, then the cards. No card is drawn in
        // these rounds, so a deckPos of 42 stays put, while 43 is reshuffled back to 0 at the end
        // of the round.
        int[][] rounds = {{42, 10, 10, 8, 9}, {42, 10, 10, 8, 8}, {0, 10, 10, 8, 8}};
        for (int[] r : rounds)
        {
            round(500, Arrays.copyOfRange(r, 1, r.length));
            set(game, "deckPos", r[0] == 0 ? 43 : 42);
            choose(STAND);
            finish();
            assertEquals(r[0], get(game, "deckPos"));
        }
    }
}
