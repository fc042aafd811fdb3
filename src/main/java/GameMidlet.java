/*
 * Runs the game's MIDlet lifecycle, sending each platform callback one of two ways depending on
 * the static VservManager.startMainApp flag. While that flag is false, startApp builds a
 * configuration table and passes it, with this MIDlet, to a VservManager through showAtStart. A
 * static guard stops that from happening twice. Once the flag is true, startApp shows the canvas
 * and pauseApp clears BlackjackCanvas.shown. Only constructorMainApp sets display and engine, so
 * it has to run before startMainApp or disposeEngine can use them.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{

    public GameMidlet() {
    }

    /**
     * Any exception, such as display still being null because constructorMainApp failed, is
     * printed and not passed on.
     */
    public final void startMainApp() {
        try{	
            BlackjackCanvas.shown=true; 
	    	display.setCurrent(engine);
        }
        catch(Exception e)
        {
            System.out.println("error in startapp "+e );
            
        }
    }

    public final void pauseMainApp() {
        BlackjackCanvas.shown = false;
    }

    public final void destroyMainApp(boolean flag) {
        disposeEngine();
    }

    /**
     * One try block covers every step, so the first failure silently skips the rest. Progress is
     * saved before the references are dropped. On a second call engine is already null, and the
     * exception this causes is swallowed.
     */
    final void disposeEngine() {
        try{
            engine.saveProgress();
              display.setCurrent(null);
               engine.thread=null;
                engine=null;
                }
        catch( Exception e)
        {
            
        }
    }

    final void showEndAd() {
       
            // The engine is disposed first, so progress is saved before control passes to
            // showAtEnd.
            disposeEngine();
             
                // This replaces the static table that startApp filled.
                configHashTable=new Hashtable();
     
        configHashTable.put("appId","YOUR_APP_ID"); 
       
        configHashTable.put("cancelLabel","Quit");
       
        configHashTable.put("fetchDataMessage","Loading");
       
        configHashTable.put("adTitle","Spcl Offer");
        configHashTable.put("viewMandatory","false");
       configHashTable.put("skipLabel","Cancel");      
           VservManager vserv=new VservManager(this,configHashTable);
           vserv.showAtEnd();
            
        }
    

        
      
    public final void pauseApp() {
        // Pauses are ignored until the flag is set, so no pause reaches pauseMainApp before the
        // canvas exists.
        if(VservManager.startMainApp==false)
        return;
        else
        pauseMainApp();

    }

    public final void destroyApp(boolean flag) {
     destroyMainApp(flag);
    }
    Display display;
    BlackjackCanvas engine;
    static Hashtable configHashTable;
    /**
     * Set by the first startApp call while the flag is false. Nothing shown resets it, so later
     * calls return early until the flag becomes true.
     */
    static boolean isStartInstanceRunning= false;
    public void constructorMainApp()
    {
         	display = null ;
               engine=null;
        try{
         display = Display.getDisplay(this);
          engine=new BlackjackCanvas(this); 
    
        }
    catch(Exception e)
     {
          System.out.println("error in cons "+e );
          
     }
    }

    protected void startApp() {
        // After the flag is set, each startApp call, including a resume after a pause, shows the
        // canvas again.
        if(VservManager.startMainApp==true)
        {   
            
            startMainApp();
            return;
        }
        else
        {
            
            if(isStartInstanceRunning==true)
            return;
            else
            {
            isStartInstanceRunning=true;
            configHashTable=new Hashtable();
      
        configHashTable.put("cancelLabel","Quit");
       
        configHashTable.put("fetchDataMessage","Loading");
       
        configHashTable.put("adTitle","Spcl Offer");
         configHashTable.put("appId","YOUR_APP_ID");
        configHashTable.put("viewMandatory","false");
       configHashTable.put("skipLabel","Cancel");

        VservManager vserv=new VservManager(this,configHashTable);
           vserv.showAtStart();
        
            }
        }
    
    }

}
