package unnamed;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Runs one connection attempt, passing its result or an IOException to resultQueue.
 */
class ConnectTask implements Runnable {
    final WsBridgeClient bridge;
    final String host;
    final ArrayBlockingQueue resultQueue;

    ConnectTask(final WsBridgeClient bridge, final String host, final ArrayBlockingQueue queue) {
        this.bridge = bridge;
        this.host = host;
        this.resultQueue = queue;
    }

    @Override
    public void run() {
        final long currentTimeMillis = System.currentTimeMillis();
        ConnectResult result;
        try {
            result = this.bridge.connect(this.host);
        } catch (final Throwable error) {
            System.out.println("[wsbridge] cua hong " + this.host + ": " + error);
            // Every Throwable reaches the queue as an IOException; offer returns false and drops
            // it when the queue is full.
            this.resultQueue.offer((error instanceof IOException) ? ((IOException)error) : new IOException(String.valueOf(error)));
            return;
        }
        result.elapsedMillis = System.currentTimeMillis() - currentTimeMillis;
        // Only the attempt that wins is handed over; a late one is closed.
        if (this.bridge.claim()) {
            this.resultQueue.offer(result);
        }
        else {
            System.out.println("[wsbridge] " + this.host + " noi xong sau (" + result.elapsedMillis + " ms) nhung da co cua thang, dong lai");
            // A losing result is closed here, since nothing else receives it.
            WsBridgeClient.closeAttempt(result);
        }
    }
}
