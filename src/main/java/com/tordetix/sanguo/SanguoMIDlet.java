package com.tordetix.sanguo;

import unnamed.Downloader;
import unnamed.FocusManager;
import unnamed.GameCanvas;
import unnamed.GameException;
import unnamed.WebHost;

public class SanguoMIDlet extends WebHost
{
	/**
	 * Set by the constructor and cleared by shutdown, so shutdown must not run twice or before
	 * construction.
	 */
	public static SanguoMIDlet instance;
	GameCanvas gameLoop;
	public static FocusManager engine;
	public static Thread gameThread;
	public static boolean started;

	public SanguoMIDlet()
	{
		instance = this;
	}

	public static void shutdown()
	{
		try
		{
			// The download flag is dropped before onDestroyApp stops the downloader and the app exits.
			Downloader.running = false;
			instance.onDestroyApp(true);
			instance.exitApp();
			instance = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyApp(boolean restart) throws GameException
	{
		started = false;
		Downloader.stop();
	}

	@Override
	protected void onPauseApp()
	{
	}

	@Override
	protected void onStartApp() throws GameException
	{
		// Engine, canvas and game thread are built once; onDestroyApp clears started so a later
		// onStartApp builds them again.
		if (!started) {
			started = true;
			SanguoMIDlet.engine = FocusManager.forHost(this);
			this.gameLoop = new GameCanvas(SanguoMIDlet.engine);
			Downloader.init(SanguoMIDlet.engine, this.gameLoop);
			SanguoMIDlet.engine.setCurrent(this.gameLoop);
			SanguoMIDlet.gameThread = new Thread(this.gameLoop);
			SanguoMIDlet.gameThread.start();
		}
	}
}
