/*
 * Lets WsBridgeClient.readFrames be passed wherever a Runnable is expected, such as a Thread.
 */
package unnamed;

/**
 * Forwards run to readFrames on whichever thread executes it; it holds no other state.
 */
class FrameReader implements Runnable
{
	final WsBridgeClient client;

	FrameReader(final WsBridgeClient client)
	{
		this.client = client;
	}

	@Override
	public void run() {
		this.client.readFrames();
	}
}
