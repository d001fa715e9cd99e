/*
 * Plays looping MIDI tracks loaded from the /mid/ resources. The constructor creates and realizes
 * one Player per name in midFiles, storing it in the shared static players array, so it must run
 * before the static methods. The other methods pick a track by its index in that array, and play
 * stops and deallocates every track before starting the chosen one.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
	Класс на Java ME для реализации звука в игре.
**/


public final class MidiMusic {

    /**
     * midFiles, mimeTypes and players are parallel: index i in each refers to the same track.
     */
    static String midFiles[] = {"menu.mid", "1.mid", "2.mid", "3.mid",};    
    static String mimeTypes[] = {"audio/midi", "audio/midi", "audio/midi", "audio/midi"}; 
  
	private static Player[] players = new Player[midFiles.length];

	static int stopped = 0;
	static int paused = 0;


  public MidiMusic(){
     /* Connect the player object to the files. */
      for(int i = 0; i < players.length; i++ ){
      
          InputStream stream = getClass().getResourceAsStream("/mid/" + midFiles[i]);


        try{
          // If creation fails, the error is printed and that slot stays null; stopAll and close2
          // pass over it, and play catches it.
          players[i] = Manager.createPlayer(stream, mimeTypes[i]);
          players[i].realize();
               // A loop count of -1 repeats the track until it is stopped.
               players[i].setLoopCount(-1);
          
        }catch(Exception e){
            e.printStackTrace();
        }
      }
    }

	public static void play(int midFile){
               // play does nothing unless stopped is 0.
               if(stopped == 0)
                {
                   stopAll();
                    try{
                         // prefetch is needed again because stopAll has just deallocated this
                         // player too.
                         players[midFile].prefetch();
                         players[midFile].start();
                    } catch(MediaException me){
                   
                    } catch(Exception e){
                    } 
                }
    }

	public static final void stop2(int midFile){
              try{
                  players[midFile].stop();					                   
              } catch(MediaException me){
              }         
    }

	public static final void release(int midFile){
              try{
                  players[midFile].stop();
                  players[midFile].deallocate();    
              } catch(MediaException me){
              }         
    }

	public static final void stopAll(){
              for(int i = 0; i < players.length; i++ ){
                if(players[i] == null) continue;
                try{
                    players[i].stop();					                   
                    // Deallocating keeps each player realized, so a later play can prefetch and
                    // start it again.
                    players[i].deallocate();
                  } catch(MediaException me){
                  }   
              }       
    }

	public static void selectTrack(int midFile){
      }

  public static void playTrack(int trackId){

          MidiMusic.play(trackId);
  }

	 /**
	  * Closed players cannot be started again unless the constructor builds new ones.
	  */
	 public static final void close2(){
		for(int i = 0; i < players.length; i++ ){
		if(players[i] != null) players[i].close();
		}
   }
}
