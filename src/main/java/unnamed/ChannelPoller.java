package unnamed;

import java.io.IOException;

/**
 * Periodically plays a probe effect on its owning unit for the given channel.
 */
public final class ChannelPoller implements AnimationEndListener {

    public static final short REQUEST_MSG = 3286;
    public static final short RESPONSE_MSG = 3287;

    /**
     * Index of the effect template used as the probe.
     */
    static final int SLOT_INDEX = 16;

    /**
     * Delay between two probes; also the longest time a probe may run.
     */
    static final long RETRY_INTERVAL_MS = 15_000L;

    /**
     * Channels 0 .. MAX_CHANNEL - 1 get a poller.
     */
    static final int MAX_CHANNEL = 2;

    /**
     * Effect flags used for channel 0.
     */
    static final int FLAG_FORWARD = 0x110;
    /**
     * Effect flags used for the other channel.
     */
    static final int FLAG_BACKWARD = 0x108;

    /**
     * Owning unit.
     */
    final Unit owner;
    /**
     * The channel probed on this unit.
     */
    final int channel;

    /**
     * Probe sprite currently running; null when none.
     */
    FrameSprite request;

    /**
     * Set once the running probe reports back through onAnimationEnd.
     */
    boolean pending;

    /**
     * Earliest time the next probe may start.
     */
    long nextCheck;

    ChannelPoller(Unit owner, int channel) {
        this.owner = owner;
        this.channel = channel;
    }

    /**
     * Attaches a poller for the channel to the unit, replacing one for another channel.
     * Channels outside 0..MAX_CHANNEL - 1 remove the existing poller.
     */
    static void attach(Unit u, int newChannel) {
        // A null unit is ignored.
        if (u == null) return;
        ChannelPoller t = u.ticker;
        if (t != null) {
            if (t.channel == newChannel) return;   // already polling this channel
            // The running probe's effect is removed from the unit before the poller is replaced.
            t.cancel();
        }
        // A new poller starts with nextCheck 0, so its first poll may probe at once.
        u.ticker = (newChannel >= 0 && newChannel < MAX_CHANNEL)
                ? new ChannelPoller(u, newChannel) : null;
    }

    /**
     * Returns null when writing the value fails; sendRequest then sends nothing.
     */
    static PacketBuffer buildRequest(int channel) {
        PacketBuffer out = new PacketBuffer(REQUEST_MSG);
        try {
            out.writeInt(channel);
            return out;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Sends a request carrying the given value.
     */
    public static void sendRequest(int channel) {
        PacketBuffer p = buildRequest(channel);
        if (p != null) Downloader.send(p);
    }

    /**
     * Sends a request for the local player's index.
     */
    public static void refreshCurrent() {
        Unit me = GameState.player;
        if (me != null) sendRequest(me.getIndex());
    }

    /**
     * Reads a unit index and a channel and attaches a poller for that channel to the unit.
     */
    public static void onPacket(PacketBuffer p) {
        p.handled = true;
        int unitIndex = p.readInt();   // unit index
        int channel = p.readInt();   // channel to poll
        Unit me = GameState.player;
        // A unit index equal to the local player's uses GameState.player directly. attach ignores
        // a null result from getById.
        Unit u = (me != null && me.getIndex() == unitIndex) ? GameState.player
                : GameState.getById(unitIndex);
        attach(u, channel);
    }

    /**
     * Marks the running probe as done when its serial reports back.
     */
    @Override
    public void onAnimationEnd(int id, int serial) {
        // Reports carrying any other serial, including one from an earlier removed probe, are
        // ignored.
        if (request != null && serial == request.getSerial()) {
            pending = true;
        }
    }

    /**
     * Ends a finished or timed-out probe, or starts a new one when due.
     */
    public void poll() {
        long now = GameUtil.now();

        // A probe is running: remove it once it reported back or timed out
        if (request != null) {
            // nextCheck was set 15 s ahead when the probe started, so a probe is removed at most
            // 15 s after its start.
            if (pending || now >= nextCheck) {
                owner.removeEffect(request.getSerial());
                request = null;
                pending = false;
            }
            // A new probe never starts in the same call that removes one.
            return;
        }

        // Probes start at most once per RETRY_INTERVAL_MS, counted from the previous start, even
        // when a probe reports back early.
        if (now < nextCheck) return;

        // These checks skip the call without moving nextCheck, so they are tried again on the next
        // poll. getBounds gives four entries: x, y, width, height.
        if (owner.locked || owner.enabled || owner.visible) return;
        int[] r = owner.state.getBounds();
        if (owner.state.getHomeX() < 0 || r == null || r[3] <= 0) return;

        // This is set before the template checks, so a missing template is retried every 15 s
        // rather than on every poll.
        nextCheck = now + RETRY_INTERVAL_MS;
        if (GameCanvas.effectSprites == null || GameCanvas.effectSprites.length <= SLOT_INDEX) return;
        FrameSprite tmpl = GameCanvas.effectSprites[SLOT_INDEX];
        if (tmpl == null) return;
        // The template is copied so that the shared template is never played or added as an effect
        // itself.
        FrameSprite snap = tmpl.copy();
        snap.play(channel, 1, 1, this);
        pending = false;
        Unit host = owner;
        request = snap;
        host.addEffect(snap, (channel == 0) ? FLAG_FORWARD : FLAG_BACKWARD, 1);
    }

    /**
     * nextCheck is left as it is, so cancelling neither delays nor hastens the next probe.
     */
    void cancel() {
        if (request != null) {
            owner.removeEffect(request.getSerial());
            request = null;
        }
        pending = false;
    }
}
