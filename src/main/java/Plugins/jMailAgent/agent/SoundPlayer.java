package Plugins.jMailAgent.agent;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import Plugins.jMailAgent.config.Settings;

public class SoundPlayer implements PlayerListener{

    /**
     * Looks in the jar root first, then the plugin resource folder. Returns null while another
     * sound is playing, since soundReady stays false until that player's playback ends.
     */
    public static Player createPlayer(String soundFile) {

	    Player r = null;
	    try {
		    InputStream is = JAgent.instance.getClass().getResourceAsStream("/"+soundFile);
		    if (is == null)
			    is = JAgent.instance.getClass().getResourceAsStream("/Plugins/jMailAgent/res/"+soundFile);
		    if (is == null)
			    return null;
		    if (!JAgent.soundReady)
			    return null;
		    r = Manager.createPlayer(is,NotificationSender.soundContentType);
		    JAgent.soundReady = false;
		    r.addPlayerListener(new SoundPlayer());
        return r;
    }
    catch (Exception x) {
		    System.out.println("createPlayer: " + x.toString());
    }
    return null;
}

/**
 * The level setting is multiplied by 10, so for example 5 gives level 50. Prefetch is skipped if
 * there is no volume control.
 */
public static void setVolume(Player player, int i) {
  try {
	  player.realize();
	  VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
	  if (vc != null) {
		  vc.setLevel(i * 10);
		  player.prefetch();
	  }
  }
  catch (Exception x) {
	  System.out.println(x.toString());
  }
}

	public void playerUpdate(Player player, String event, Object eventData) {
		try {
			// Compared by reference, as the constant string itself is passed as the event. Any end
			// of playback frees the player for the next sound.
			if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.ERROR || event == PlayerListener.STOPPED || event == PlayerListener.CLOSED) {
				player.close();
				JAgent.soundReady = true;
			}
		} catch (Exception e) {
			// Clears the busy flag even if closing fails, so later sounds are not blocked.
			JAgent.soundReady = true;
		}
	}

  public static void playSound(String soundFile) throws MediaException {
	  Player player = createPlayer(soundFile);
	  if (player == null)
		  return;
	  setVolume(player, Settings.getInt(55, 50));
	  try {
		  player.start();
	  } catch (MediaException e) {
		  player.close();
		  JAgent.soundReady = true;
		  throw e;
	  }
  }
  
}
