import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator (headless) and reaches the game's objects, which the MIDlet
 * class loader defined, by reflection. Once the canvas is shown, the frame loop is stopped
 * (BlackjackCanvas.shown = false) and the tests drive the frames with paint.
 */
public abstract class GameHarness
{
    static final byte LOGO1 = 4, LOGO2 = 5, CLICK = 7, MENU = 15, HINT = 20, INTRO = 25, WELCOME = 35,
            BET = 40, DEAL = 45, PLAYER_CHOICE = 50, REVEAL = 51, DEALER_CHOICE = 55, BLACKJACK = 81,
            PLAYER_WIN = 85, PLAYER_BUST = 95, BET_RETURN = 96, WIN = 100, LOSE = 105, PAUSE = 110;
    static final int UP = Canvas.KEY_NUM2, LEFT = Canvas.KEY_NUM4, FIRE = Canvas.KEY_NUM5,
            RIGHT = Canvas.KEY_NUM6, DOWN = Canvas.KEY_NUM8, SOFT_LEFT = -21, SOFT_RIGHT = -22;
    static final int DOUBLE = 0, HIT = 1, STAND = 2;

    Object midlet, game;
    Graphics g;

    /** Starts the MIDlet as the host does, with the frame loop running. */
    void launch(String rms) throws Exception
    {
        Headless.main(new String[] {"--rms", rms, "--device", "org/microemu/device/default/blackjack.xml",
                "GameMidlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        game = get(midlet, "engine");
        g = Image.createImage(128, 116).getGraphics();
    }

    /** Lets the host destroy the MIDlet while its own record store is current. */
    @After
    public void destroy() throws Exception
    {
        if (midlet != null)
        {
            call(midlet, "destroyApp", true);
        }
    }

    /** Starts the MIDlet, stops the frame loop and walks the logos, loading and title to the menu. */
    void startAtMenu(String rms) throws Exception
    {
        launch(rms);
        waitShown(true);
        set(type("BlackjackCanvas"), "shown", false);
        Thread.sleep(200);
        for (int i = 0; i < 5 && state() != MENU; i++)
        {
            press(FIRE);
        }
        assertEquals(MENU, state());
    }

    /** Waits for the host to show or hide the canvas. */
    void waitShown(boolean shown) throws Exception
    {
        for (int i = 0; i < 500 && ((Canvas) game).isShown() != shown; i++)
        {
            Thread.sleep(10);
        }
        assertEquals(shown, ((Canvas) game).isShown());
    }

    void startAtMenu() throws Exception
    {
        startAtMenu("memory");
    }

    Class<?> type(String name) throws Exception
    {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    static Field field(Object o, String name)
    {
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
            }
        }
        throw new AssertionError("no field " + name);
    }

    static Object get(Object o, String name) throws Exception
    {
        return field(o, name).get(o instanceof Class ? null : o);
    }

    static void set(Object o, String name, Object value) throws Exception
    {
        field(o, name).set(o instanceof Class ? null : o, value);
    }

    static Object call(Object o, String name, Object... args) throws Exception
    {
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                if (m.getName().equals(name) && m.getParameterCount() == args.length)
                {
                    m.setAccessible(true);
                    try
                    {
                        return m.invoke(o instanceof Class ? null : o, args);
                    }
                    catch (InvocationTargetException e)
                    {
                        throw (Exception) e.getCause();
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    byte state() throws Exception
    {
        return (Byte) get(game, "state");
    }

    int chips() throws Exception
    {
        return (Integer) get(game, "chips");
    }

    void frame() throws Exception
    {
        call(game, "paint", g);
    }

    void press(int key) throws Exception
    {
        call(game, "keyPressed", key);
        frame();
    }

    /** Runs frames until the game is in one of the states. */
    void until(byte... states) throws Exception
    {
        for (int i = 0; i < 400; i++)
        {
            for (byte s : states)
            {
                if (state() == s)
                {
                    return;
                }
            }
            frame();
        }
        throw new AssertionError("state " + state() + " not in " + Arrays.toString(states));
    }

    /** A card of the given value (11 is an ace) as the deck stores it: rank * 10 + suit. */
    static int card(int value)
    {
        return value == 11 ? 0 : (value - 1) * 10 + 1;
    }

    /** Puts the cards on top of the deck. */
    void stack(int... values) throws Exception
    {
        int[] deck = (int[]) get(type("BlackjackCanvas"), "deck");
        for (int i = 0; i < values.length; i++)
        {
            deck[i] = card(values[i]);
        }
        set(game, "deckPos", 0);
    }

    /**
     * From the menu or the bet screen: sets the chips, stacks the cards (dealt dealer, player,
     * dealer, player, then the draws), bets 10 and deals.
     */
    void round(int chips, int... values) throws Exception
    {
        if (state() == MENU)
        {
            newGame();
        }
        set(game, "chips", chips);
        stack(values);
        press(FIRE);
        until(PLAYER_CHOICE);
    }

    void newGame() throws Exception
    {
        set(game, "menuIndex", 0);
        press(FIRE);
        until(BET);
    }

    void choose(int button) throws Exception
    {
        set(game, "selected", button);
        press(FIRE);
    }

    /** Runs frames until the round is over and the next bet, or the game's end, is on screen. */
    void finish() throws Exception
    {
        until(BET, WIN, LOSE);
    }

    Object sounds() throws Exception
    {
        return get(type("BlackjackCanvas"), "sounds");
    }

    /** True when the game's current text is one of the pages of the group. */
    boolean messagesFrom(int group) throws Exception
    {
        Object[] pages = ((Object[][]) get(type("ResourceLoader"), "pageLines"))[group];
        return Arrays.asList(pages).contains(get(game, "messages"));
    }

    void assertHand(String hand, int size) throws Exception
    {
        assertEquals(size, ((java.util.Vector<?>) get(game, hand)).size());
    }
}
