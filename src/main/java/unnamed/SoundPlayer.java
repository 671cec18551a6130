/*
 * Plays one audio file through an Android MediaPlayer and keeps started players in the shared
 * players list, so they can be paused, resumed or stopped together. Names that are not absolute
 * paths are copied once from the resource folder for the current screen size into local storage.
 * start(boolean) prepares, starts and lists the player; stop and close unlist it, and getState
 * uses list membership to tell paused from unprepared. MediaPlayer callbacks reach the script VMs
 * by name through notifyScript, and completion and errors also reach the registered
 * MediaListeners.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.tordetix.android.PipActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class SoundPlayer implements GameMedia, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	
	/**
	 * Holds the players started by start(boolean) and not yet stopped or closed; the static
	 * methods, close and start(boolean) lock on this list while using it.
	 */
	public static Vector players = new Vector();
	/**
	 * When set, start(boolean) pauses the player right after starting it, so the player is listed
	 * but silent.
	 */
	public static boolean globalPause = false;
	public static boolean mute = false;
	
	public static void pauseAll(){
		// pause all players
		synchronized (players) {		
			for (int i = 0; i < players.size(); i++)
				((SoundPlayer) players.elementAt(i)).pause();
			System.out.println("----------playerPause-------------:::" + players.size());
		}
	}

	public static void resumeAll(){
		synchronized (players) {		
			// resume all players
			for (int i = 0; i < players.size(); i++)
				((SoundPlayer) players.elementAt(i)).resume();
		}
	}
	
	public static void stopAll(){
		synchronized (players) {
			// stop all players; stop() takes each out of the list, so the loop runs from the end
			for (int i=players.size()-1;i>=0;i--)
				((SoundPlayer)players.elementAt(i)).stop();
			System.out.println("----------playerStop all-------------:::"+players.size());
		}
	}

	public static void stopMidi(){
		synchronized (players) {
			// stop all midi players; stop() takes each out of the list, so the loop runs from the end
			for (int i=players.size()-1;i>=0;i--){
				// Players are matched by the suffix of the file name, so any name ending in mid is
				// stopped.
				if(((SoundPlayer)players.elementAt(i)).file.getName().endsWith("mid")){
					((SoundPlayer)players.elementAt(i)).stop();
				}
			}
			System.out.println("----------playerStop all midi-------------:::"+players.size());
		}
	}
	
	
	public MediaPlayer player;
	File file;
	private final Vector listeners = new Vector();

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// The buffered percentage is passed to the script as the first value.
		notifyScript("OnBufferingUpdate",percent,0);
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		notifyScript("OnCompletion",0,0);		
		fire(MediaListener.END_OF_MEDIA, null);
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		notifyScript("OnError",what,extra);	
		// Listeners get the what code as an Integer. Returning true tells MediaPlayer the error
		// was handled, so onCompletion is not called as well.
		fire(MediaListener.ERROR, new Integer(what));
		return true;
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		notifyScript("onPrepared",0,0);
	}
	
	public SoundPlayer(String fileName){

		System.out.println("--New SoundPlayerfileName="+fileName);
		
		// Any other name goes through resolveFile. When that returns null, new FileInputStream
		// throws, and the catch below leaves player null.
		if(fileName.startsWith("/")) {
			file=new File(fileName);
		}else{
			file = resolveFile(fileName);
		}
		
		// Any failure is printed and swallowed, which can leave player null. Every method checks
		// for that case: the starts, reset and seek(long) throw, the others do nothing or give a
		// no-player value.
		FileInputStream is = null;
		try {
			is  = new FileInputStream(file);
			
			player = new MediaPlayer();
			player.setDataSource(is.getFD());
			// Audio plays on the music stream, which the device's media volume controls.
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
						
			player.setOnBufferingUpdateListener(this);	
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			player.setOnPreparedListener(this);
		} catch (Exception e) {
			System.out.println("--New "+e);
		} finally {
			// The player keeps its own copy of the descriptor.
			try {
				if (is != null) is.close();
			} catch (IOException e) {}
		}
	}
	
	public void close(){
		synchronized (players) {
			if (player != null) {
				// The player is stopped and released under the list lock, so no static loop can
				// reach it while it is being torn down.
				player.stop();
				player.release();
			}
			players.remove(this);
		}
		System.out.println("----------playerClose-------------");
	}
	
	public int getPosition(){
		// Without a player, TIME_UNKNOWN is narrowed to int to fit this method's return type.
		return player == null ? (int) TIME_UNKNOWN : player.getCurrentPosition();
	}
	
	public long getDuration(){
		return player == null ? TIME_UNKNOWN : player.getDuration();
	}
	
	// Copies the bundled resource for the current screen size into local storage when missing.
	public File resolveFile(String fileName) {
		File localFile = new File(PipActivity.baseDir,fileName);
		if(!localFile.exists()) {
			InputStream IS=null; 
			FileOutputStream OS=null; 
			BufferedOutputStream bos=null; 
			byte[] buf = new byte[8192]; 
			int count; 

			try { 
				// Any screen size other than AndroidSmall and Android reads from the AndroidLarge
				// folder.
				if(GameState.getScreenSize().equals("AndroidSmall")) {
					IS=getClass().getResourceAsStream("/AndroidSmall/"+fileName); 
				} else if(GameState.getScreenSize().equals("Android")) {
					IS = getClass().getResourceAsStream("/Android/"+fileName);
				} else { // AndroidLarge
					IS=getClass().getResourceAsStream("/AndroidLarge/"+fileName); 					
				}
				
				// A missing resource returns null before any local file is created.
				if(IS==null) return null;

				localFile.createNewFile(); 				
				// openFileOutput writes the bare name into the app's private files; a name that
				// contains a path separator makes it throw, which the catch turns into a null
				// return.
				OS=WebHost.defaultActivity.openFileOutput(fileName,Context.MODE_PRIVATE); 
				bos=new BufferedOutputStream(OS); 
				while((count = IS.read(buf)) > 0) { 
					bos.write(buf, 0, count); 
					bos.flush();
				} 
			} catch(Exception ex) { 
				ex.printStackTrace();
				return null; 
			} finally {
				try { 
					if (bos != null) bos.close(); 
					if (OS != null) OS.close(); 
					if (IS != null) IS.close(); 
				} catch (Exception ex) {ex.printStackTrace();}
			} 
		}
		return localFile; 
	}
	
	public boolean isLooping(){
		return player != null && player.isLooping();
	}
	
	public boolean isPlaying(){
		return player != null && player.isPlaying();
	}
	
	/**
	 * Calls the script function named event with this player's object id and the two values. It
	 * calls it first on GameState's network VM, then again for each of the game_init and ui_update
	 * contexts that exist. For the contexts it locks the context's VM but calls the network VM.
	 * Each call registers the player again through addObject.
	 */
	public void notifyScript(String event, int value1, int value2){
		GameState g = GameState.instance;
		ScriptVm vm;
		int oid;
		Context2 world;
		
		if(g!=null){
				vm = g.network;
				if (vm != null) {
					synchronized (vm) {
						ScriptVm current = GameState.instance.network;
						oid = current.addObject(this);
						int params[] = { oid, value1, value2 };
						current.callByName(event, params);
					}
				}
		}
		
		world = Context2.find("game_init");
		if(world!=null) {
			synchronized (world.getVm()) {
				vm = GameState.instance.network;

				oid = vm.addObject(this);
				int params[] = { oid, value1, value2 };
				vm.callByName(event, params);
			}
		}
		world = Context2.find("ui_update");
		if(world!=null) {
			synchronized (world.getVm()) {
				vm = GameState.instance.network;

				oid = vm.addObject(this);
				
				int params[] = { oid, value1, value2 };
				vm.callByName(event, params);	
			}
		}
	}
	
	public void pause() {
		if (player != null) {
			player.pause();
		}
	}
	
	public void reset() throws MediaException {
		// reset fails loudly when construction left no player, unlike pause, resume and seek(int).
		if (player == null) throw new MediaException("no player for " + file);
		player.reset();
	}
	
	public void resume() {
		if (player != null) {
			// MediaPlayer.start resumes from the paused position, so resume does not prepare the
			// player again.
			player.start();
		}
	}

	public void seek(int value) {
		if (player != null) {
			player.seekTo(value);
		}
	}
	
	public void setVolume(int value) {

	}
	
	public void start(boolean loop) throws IllegalArgumentException,IllegalStateException, IOException{
		synchronized (players) {		
			if (player == null) throw new IOException("no player for " + file);
			player.setLooping(loop);
			// prepare blocks until the file is ready. MediaPlayer needs it before start, both the
			// first time and after a stop.
			player.prepare();
			player.start();
			
			System.out.println("----------playerStart-------------");
			
			// The player is listed only after a successful start; if prepare or start throws, it
			// stays out of the list.
			players.add(this);
						
			if(globalPause)	 player.pause();
		}
	}
	
	public void stop(){
		if (player != null) {
			player.stop();
		}
		// A stopped MediaPlayer must be prepared again before it can start, so it leaves the list
		// of started players.
		players.remove(this);
	}

	public String getName() {
		// A null file gives a null name instead of throwing.
		return file == null ? null : file.getName();
	}

	/**
	 * The player's state: STATE_NO_PLAYER without a player, STATE_PLAYING while sounding,
	 * STATE_PAUSED when started and paused, STATE_UNPREPARED before the first start and after a stop.
	 */
	public int getState() {
		if (player == null) return STATE_NO_PLAYER;
		if (player.isPlaying()) return STATE_PLAYING;
		return players.contains(this) ? STATE_PAUSED : STATE_UNPREPARED;
	}

	/**
	 * Starts once without looping, or resumes a started player.
	 */
	public void start() throws MediaException {
		if (player == null) throw new MediaException("no player for " + file);
		try {
			// A listed player has already been prepared and started, so resuming is enough;
			// otherwise it gets a full start without looping. Any failure becomes a MediaException
			// carrying the cause's text.
			if (players.contains(this)) resume();
			else start(false);
		} catch (Exception e) {
			throw new MediaException(e.toString());
		}
	}

	public void addListener(MediaListener listener) {
		listeners.addElement(listener);
	}

	public void removeListener(MediaListener listener) {
		listeners.removeElement(listener);
	}

	private void fire(String event, Object data) {
		// Listeners are called in the order they were added, on whatever thread delivered the
		// MediaPlayer callback.
		for (int i = 0; i < listeners.size(); i++)
			((MediaListener) listeners.elementAt(i)).onEvent(this, event, data);
	}

	public void clear() {
		// Clearing is the same as stopping: the player stays allocated but leaves the started
		// list.
		stop();
	}

	/** The position in ms, TIME_UNKNOWN without a player. */
	public long getTime() {
		return player == null ? TIME_UNKNOWN : player.getCurrentPosition();
	}

	public long seek(long time) throws MediaException {
		if (player == null) throw new MediaException("no player for " + file);
		// The time is narrowed to int for seekTo, and the return value is the position read right
		// after the seek request.
		seek((int) time);
		return getTime();
	}
}
