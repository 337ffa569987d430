/*
 * Loads a fixed set of bundled MIDI and WAV clips into prefetched players, then plays one clip at
 * a time by index, stops it, or sounds a short tone. loadPlayers must run before play, which does
 * nothing while the table is null. play and stop share currentPlayer, so a new clip starts only
 * after the previous one has stopped.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundManager
{
  
  /**
   * Indexes 0 to 10 follow the order set in loadPlayers; an entry is null when its clip failed to
   * load.
   */
  private Player[] players;
  private Player currentPlayer;

  public final void loadPlayers()
  {
    try
    {
    players = new Player[11];
    players[0] = createPlayer("/snd/M1_Title.mid", "audio/midi");
    players[1] = createPlayer("/snd/M2_Start.mid", "audio/midi");
    players[2] = createPlayer("/snd/M3_End.mid", "audio/midi");
    players[3] = createPlayer("/snd/E2_Attack.wav", "audio/x-wav");
    players[4] = createPlayer("/snd/E3_Skill.wav", "audio/x-wav");
    players[5] = createPlayer("/snd/E1_Item.wav", "audio/x-wav");
    players[6] = createPlayer("/snd/M4_prologue.mid", "audio/midi");
    players[7] = createPlayer("/snd/E5_Push.wav", "audio/x-wav");
    players[8] = createPlayer("/snd/Gun.wav", "audio/x-wav");
    players[9] = createPlayer("/snd/night.wav", "audio/x-wav");
    players[10] = createPlayer("/snd/ice.wav", "audio/x-wav");
    }
    catch (Exception e) {}
    
  }
  
  private Player createPlayer(String path, String type)
  {
    Player result = null;
    InputStream stream = null;
    try
    {
    stream = getClass().getResourceAsStream(path);
         result = Manager.createPlayer(stream, type);
         // Realizing and prefetching here makes the later start call quick; the stream is closed
         // afterwards whether or not this succeeded.
         result.realize();
         result.prefetch();
    }
    catch (Exception e) {}
    try
    {
    if (stream != null) {
     stream.close();
    }
    }
    
    catch (Exception e) {}
                   
    return result;
  }
  
  public final void play(int index)
  {
  if (this.players == null) return;
  try
  {
    // A request made while a clip is still running is ignored, not queued.
    if ((this.currentPlayer == null) || (this.currentPlayer.getState() != Player.STARTED))
    {
        this.currentPlayer = this.players[index];
       this.currentPlayer.start();
    }
    }
    
    catch (Exception e) 
    { 
    // A null entry or an out-of-range index throws above, and stop then clears any current player.
    stop();
    }
  }
  
  public final void stop() {
    try {
    if (currentPlayer != null) {  
     currentPlayer.stop();
     currentPlayer = null;
     }
    }
    
    catch (Exception e) {
    }
    
    
  }
  
  public final void playBeep()
  {
    try
    {
      // MIDI note number 82, lasting 200 ms, at volume 80 of 100.
      Manager.playTone(82, 200, 80);
    }
    catch (MediaException e) {}
  }
}
