import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Keeps one Player at a time; switching sounds releases the old one before creating the next.
 */
public final class SoundPlayer {

    Player p;
    byte oldArg=-1;
    final Player createPlayer(String resName,String mime) {
        Player pl=null;
        try {
            InputStream inputstream = getClass().getResourceAsStream(resName);
           pl=Manager.createPlayer(inputstream,mime);
            pl.prefetch ();
         } catch (Exception e) {
            System.out.println("Error create snd  "+resName+" :" +e);
        
        }
        return pl;
    }
 
    public final void play(byte arg) 
    {
         try{  
             
             // With sound off, the call returns before stopping anything already playing.
             if(BlackjackCanvas.soundOn==false)
             return;
             // Repeating the last sound reuses its player, if it has one: it is stopped, then started
             // again.
             if(oldArg==arg && p!=null)
             {
                 p.stop() ;
                 
             }
             else
             {
                 try{
                     if(p!=null)
                     {
                         try {
                             // The old player is stopped and closed before the new one is
                             // created.
                             p.stop() ;
                             p.close() ;
                             p=null;
                             System.gc();
                             Thread.sleep(30);
                             
                         }
                         catch(Exception e){
                    
                         }
                     }
                     
                         // createPlayer returns null on failure; the start below then throws and
                         // is only logged.
                         p= createPlayer(soundFiles[arg*2],soundFiles[(arg*2)+1]);
                      oldArg=arg;
                 }
                 catch(Exception e)
                 {
                 }
                      
                          
             }
           
            // Sound 5 loops until stopped; all others play once.
            p.setLoopCount ( (arg==5)?-1:1);
     
            p.start() ;
        }
       
        catch(Exception e)
        {
            System.out.println("e play  "+e);
        }
    }
    public final void stop() 
    {
         try{  
              if(p!=null)
                 p.stop() ;

        }
        catch(Exception e)
        {
        }      
        System.gc();
    }
     /**
      * Unlike stop, this closes the player and drops it.
      */
     public final void release() 
    {
         try{  
              if(p!=null)
                p.close ();
                
          p=null; 
        }
        catch(Exception e)
        {
        }      
    }
   
      /**
       * Pairs of resource path and MIME type: sound n uses entries 2n and 2n+1, so valid numbers
       * are 0 to 5.
       */
      static final String[] soundFiles={
         "/fire.wav", "audio/x-wav","/card.wav", "audio/x-wav",
         "/crem.mid", "audio/midi" ,"/creg.mid","audio/midi" ,"/fwin.mid", "audio/midi" ,"/bg.mid","audio/midi" ,};

  }
