/*
 * Plays looping MIDI tracks with the Mobile Media API and keeps at most one Player open. play
 * rebuilds the player for a new track index, sets its volume and starts it. A soundFlag of 1 keeps
 * it silent after closing any current player. startTrack and startTrackInState close the player
 * before changing the flag, which clears currentTrack so that play is not skipped.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Music
{
  private static final String[] trackPaths = {
    "/menu.mid", "/game.mid"
  };
  private static int currentTrack = -1;
  public static int musicVolume = MessageMenu.getMusicLevel();
  public static int sound = MessageMenu.getSound();
  public static int volumeStep = 0;
  public static int vibration = RecordStorage.getVibration();
  private static int soundFlag = RecordStorage.getSoundFlag();
  private static Player player;
  private static VolumeControl volumeControl;

  private static final Player createPlayer(String resourcePath)
  {
    // Loads the track from the root of the application's resources through the String class.
    InputStream stream = new String().getClass().getResourceAsStream(resourcePath);
    Player p = null;
    ResourceLoader.settleMemory();
    try
    {
      (p = Manager.createPlayer(stream, "audio/midi")).realize();
      p.prefetch();
      p.setLoopCount(-1);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        stream.close();
      }
      catch (Exception e)
      {
      }
    }
    return p;
  }

  public static final void setVolume(int level)
  {
    try
    {
      volumeControl = (VolumeControl)player.getControl("VolumeControl");
      // Maps level to a percentage: level 4 gives 50, and level 9 or more gives 100.
      volumeControl.setLevel(Math.min((level + 1) * 10, 100));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public static final void play(int trackIndex)
  {
    // The same index is ignored, even after pause, because pause leaves currentTrack set.
    if (currentTrack == trackIndex) return;
    closePlayer();
    // The close comes first, so muting also stops the music that is already playing.
    if (soundFlag == 1) return;
    player = createPlayer(trackPaths[trackIndex]);
    setVolume(musicVolume);
    if (player != null)
    {
      currentTrack = trackIndex;
      try
      {
        player.start();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  private static final void closePlayer()
  {
    if (player != null)
    {
      try
      {
        player.stop();
        currentTrack = -1;
        player.close();
        player = null;
        ResourceLoader.settleMemory();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  public static final void pause()
  {
    if (player != null)
    {
      try
      {
        player.stop();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  public static final void startTrack(int newSoundFlag, int trackIndex, int newSound)
  {
    sound = newSound;
    stop();
    soundFlag = newSoundFlag;
    play(trackIndex);
  }

  public static final void startTrackInState(int newSoundFlag, int trackIndex)
  {
    stop();
    soundFlag = newSoundFlag;
    play(trackIndex);
  }

  public static final void stop()
  {
    closePlayer();
  }
}
