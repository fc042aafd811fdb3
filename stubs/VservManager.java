/*
 * Stand-in for the ad service's SDK (VservManager), which no registry serves: it shows no ad and
 * only hands over, at the start to the game through GameMidlet.constructorMainApp and
 * startMainApp, at the end to the host through notifyDestroyed.
 */
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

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
