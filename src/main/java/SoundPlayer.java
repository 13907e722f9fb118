/*
 * Plays MIDI or AMR resources through MIDP media players, with a shared static reference keeping
 * one sound current at a time. play stops the current sound, reloads this player unless it is
 * already current, starts it and records it. stopCurrent and the enable switches stop that current
 * sound.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
	
	private static boolean soundEnabled;
	private Player player;
	private static SoundPlayer playing;
	public String resourceName;
	private boolean loop;
	
	
	
	static
	{
		soundEnabled=true;
		playing=null;
	} 
	
	public static final boolean isSoundEnabled(){
		return soundEnabled;
	}
	
	 public static final void setSoundEnabled(final boolean enabled){
		stopCurrent();
		soundEnabled = enabled;
	}
	
	public static final void toggleSound(){
		stopCurrent();
		soundEnabled = !soundEnabled;
	}
	
	public SoundPlayer(){
	}
	
	private void loadPlayer(final String soundFile){
		InputStream is = getClass().getResourceAsStream(soundFile);
	
		try {
			if( player != null )
				player.close();
			String type="audio/midi";
			// The MIME type follows the file extension: .amr means AMR, and anything else is
			// treated as MIDI.
			if( soundFile.endsWith(".amr") )
				type="audio/amr";
			
			player = Manager.createPlayer(is,type);
			// Realizing and prefetching here lets start() begin with less delay.
			player.realize();
			player.prefetch();
		}
		catch (Exception e) {
		}
	}
	
	public SoundPlayer(final String soundFile, final boolean loop){
		player = null;

		this.resourceName = soundFile;
		loadPlayer(soundFile);		 
		this.loop = loop;
	}

	public static final void stopCurrent()
	{
		if(playing != null) {
			playing.stop();
			playing = null;
		}
	}

	public final void stop() {
		if( player == null )
			return;
		else {
			try {
				if(player.getState() == Player.STARTED)
					player.stop();
			} 
			catch (Exception e) {
			}
		}
	}

	public final void resume() {
		if( !soundEnabled )
			return;
		else if( player == null )
			return;
		else if( playing == null ||
				 playing.player == null ||			    
				 playing.player.getState() != Player.STARTED ){
			if(loop)
				play();
		}
	}

	public final void play() {			          
		if( playing != null )
			playing.stop();
		
		try {		
			if( this != playing )
				loadPlayer(resourceName);	    	
			player.start();
			playing = this;
		} 
		catch (Exception e)
		{
		}
	}

}
