/*
 * Networked player unit, built through create(), which attaches a script VM, sends two start-up
 * commands and stamps lastSeen. Each tick advances the unit and its state and updates its
 * followers. It then queues the player with GameState.addDeferred once it is unpaused and
 * GameUtil.now() is more than GameConfig.playerTimeout past lastSeen.
 */
package unnamed;

public class NetPlayer extends Unit {
    public boolean paused;
    public boolean ready;
    public long lastSeen;

    public NetPlayer(final int type, final int id, final int index) {
        super(type, id, index);
    }

    public static NetPlayer create(final int id, final int index) {
        final NetPlayer player = new NetPlayer(1, id, index);
        player.scriptVm = Context2.get("game_netplayer").create();
        player.sendCommand(10005, new Integer(index));
        player.sendCommand(10010, null);
        // Stamping lastSeen here makes the timeout in tick count from creation rather than from
        // zero.
        player.lastSeen = GameUtil.now();
        return player;
    }

    @Override
    public void setAggressive(final boolean aggressive) {
        super.setAggressive(aggressive);
        // Command 10100 is sent only while this player is the local player's current target.
        if (GameState.player.target == this) {
            this.sendCommand(10100, new Integer(1));
        }
    }

    @Override
    public void tick() {
        super.tick();
        state.tick();
        this.updateFollowers();
        // Drop the player once nothing was heard from it for too long
        if (!this.paused && GameUtil.now() - this.lastSeen > GameConfig.playerTimeout) {
            GameState.addDeferred(this);
        }
    }

    @Override
    public void draw(final CanvasPainter g, final int x, final int y) {
        // Effects drawn with true come before the state and those with false after it, so the
        // later ones paint over it.
        this.drawEffects(g, x, y, true);
        state.draw(g, x, y);
        this.drawEffects(g, x, y, false);
    }

    public boolean isReady() {
        return this.ready;
    }

    @Override
    public boolean canBeSelected() {
        return true;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public void setPaused2(final boolean paused) {
        this.paused = paused;
        // Only unpausing a visible player removes it from GameState; pausing just sets the flag.
        if (!paused && this.visible) {
            GameState.removeObject(this, false, false);
        }
    }
}
