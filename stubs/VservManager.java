import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad service's SDK: it shows no ad and only hands over to the game, at the start
 * through GameMidlet.constructorMainApp and startMainApp, at the end through notifyDestroyed.
 */
public class VservManager
{
    static boolean startMainApp = false;

    MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config)
    {
        this.midlet = midlet;
    }

    public void showAtStart()
    {
        startMainApp = true;
        ((GameMidlet) midlet).constructorMainApp();
        ((GameMidlet) midlet).startMainApp();
    }

    public void showAtEnd()
    {
        midlet.notifyDestroyed();
    }
}
