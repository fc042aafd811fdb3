/*
 * Plays the game's sound effects and music through a single MMAPI Player, picked by index from the
 * pairs of resource path and MIME type in soundFiles. play returns at once while
 * BlackjackCanvas.soundOn is false. It reuses the current player when the same index repeats, and
 * otherwise closes the old player before creating and prefetching a new one. stop halts playback
 * but keeps the player, while release closes it and drops the reference.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

    Player player;
    byte lastSound=-1;
    /**
     * Returns null if opening or prefetching fails. play then hits that null at setLoopCount, and
     * its outer catch prints the error.
     */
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
 
    public final void play(byte sound) 
    {
         try{  
             
             if(BlackjackCanvas.soundOn==false)
             return;
             // Repeating the last sound reuses its player, if it has one: it is stopped, then started
             // again.
             if(lastSound==sound && player!=null)
             {
                 player.stop() ;
                 
             }
             else
             {
                 try{
                     if(player!=null)
                     {
                         try {
                             // The old player is stopped and closed before the new one is
                             // created.
                             player.stop() ;
                             player.close() ;
                             player=null;
                             System.gc();
                             Thread.sleep(30);
                             
                         }
                         catch(Exception e){
                    
                         }
                     }
                     
                         // Index sound*2 is the path and sound*2+1 is the MIME type, so sound 3
                         // gives "/creg.mid" as "audio/midi". Valid sounds are 0 to 5.
                         player= createPlayer(soundFiles[sound*2],soundFiles[(sound*2)+1]);
                      lastSound=sound;
                 }
                 catch(Exception e)
                 {
                 }
                      
                          
             }
           
            // Only sound 5, the background MIDI, loops without end (-1). Every other sound plays
            // once.
            player.setLoopCount ( (sound==5)?-1:1);
     
            player.start() ;
        }
       
        catch(Exception e)
        {
            System.out.println("e play  "+e);
        }
    }
    public final void stop() 
    {
         try{  
              if(player!=null)
                 player.stop() ;

        }
        catch(Exception e)
        {
        }      
        // Collection runs even when there is no player.
        System.gc();
    }
     public final void release() 
    {
         try{  
              if(player!=null)
                player.close ();
                
          // The reference is cleared even when close throws, so the next play always creates a
          // fresh player.
          player=null; 
        }
        catch(Exception e)
        {
        }      
    }
   
      static final String[] soundFiles={
         "/fire.wav", "audio/x-wav","/card.wav", "audio/x-wav",
         "/crem.mid", "audio/midi" ,"/creg.mid","audio/midi" ,"/fwin.mid", "audio/midi" ,"/bg.mid","audio/midi" ,};

  }
