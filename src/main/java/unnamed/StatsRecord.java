/*
 * Plain counters and labels that toString renders as one line of key=value pairs.
 */
package unnamed;

public final class StatsRecord {

    public int total;
    public int taken;
    public int kept;
    public int deleted;
    public long bytes;
    public boolean packed;
    public String version;
    public String mirror;

    @Override
    public String toString() {
        // packed picks between two bracketed suffixes, and every field is printed, including null
        // strings.
        return "tong=" + this.total + " tai=" + this.taken + " giu=" + this.kept + " xoa=" + this.deleted + " byte=" + this.bytes + (this.packed ? " (goi)" : " (le)") + " ban=" + this.version + " cong=" + this.mirror;
    }
}
