/*
 * An NPC unit whose display is driven by a script VM and by a named ".ctn" child of its state.
 * createNpc() attaches the VM and sends it command 10005 with the index. A later ctn change, or
 * the first draw, sends 10010. Selection waits until the state reports that ctn child ready.
 */
package unnamed;

public class NpcActor extends Unit
{
    private String ctnName;
    public int state2;
    public boolean loaded;
    public boolean greeted;

    public NpcActor(final int type, final int id, final int index)
    {
        super(type, id, index);
        this.state2 = -2;
        this.loaded = false;
        this.greeted = false;
    }

    public static NpcActor createNpc(final byte type, final int id, final int index, final int ctnIndex)
    {
        final NpcActor npc = new NpcActor(type, id, index);
        npc.scriptVm = Context2.get("game_npc").create();
        npc.sendCommand(10005, new Integer(index));
        npc.ctnName = String.valueOf(ctnIndex) + ".ctn";
        return npc;
    }

    public void setLoaded(final boolean loaded)
    {
        this.loaded = loaded;
    }

    public void changeCtn(final int ctnIndex)
    {
        this.setCtnIndex(ctnIndex);
    }

    public void setState2(final int state2)
    {
        this.state2 = state2;
    }

    @Override
    public void setAggressive(final boolean aggressive)
    {
        super.setAggressive(aggressive);
        // Sends 10100 only while the player is targeting this NPC.
        if (GameState.player.target == this)
        {
            this.sendCommand(10100, new Integer(1));
        }
    }

    @Override
    public void tick()
    {
        super.tick();
        // Runs the inherited tick before advancing the state.
        this.state.tick();
    }

    @Override
    public void draw(final CanvasPainter canvasPainter, final int x, final int y)
    {
        // The first draw sends 10010 once; later draws skip it, and only setCtnIndex sends it
        // again.
        if (!this.greeted)
        {
            this.sendCommand(10010, null);
            this.greeted = true;
        }
        // Effects drawn with true go beneath the state and those drawn with false go on top.
        this.drawEffects(canvasPainter, x, y, true);
        this.state.draw(canvasPainter, x, y);
        this.drawEffects(canvasPainter, x, y, false);
    }

    public void setCtnIndex(final int ctnIndex)
    {
        this.ctnName = String.valueOf(ctnIndex) + ".ctn";
        this.sendCommand(10010, null);
    }

    @Override
    public boolean canBeSelected()
    {
        // Without a ctn name the NPC can't be selected, and getCtnFrameCount likewise returns 0.
        if (this.ctnName != null)
        {
            return this.state.isChildReady(this.ctnName);
        }
        return false;
    }

    public int getState()
    {
        return this.state2;
    }

    public int getCtnFrameCount()
    {
        int frameCount = 0;
        if (this.ctnName != null)
        {
            frameCount = this.state.getChild(this.ctnName).getFrameCount();
        }
        return frameCount;
    }

    public String getCtnName()
    {
        return this.ctnName;
    }

    public boolean isReady()
    {
        return this.canBeSelected();
    }
}
