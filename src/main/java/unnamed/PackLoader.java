/*
 * Fetches one named pack through the owner's mirrors, then hands each listed entry's chunk and its
 * byte segment to the consumer, in list order.
 */
package unnamed;

import java.io.IOException;
import java.util.List;

class PackLoader implements IoRunnable {

    final MirrorCache owner;
    final String packName;
    final List entries;
    final PackEntryConsumer consumer;

    PackLoader(MirrorCache owner, String packName, List entries, PackEntryConsumer consumer) {
        this.owner = owner;
        this.packName = packName;
        this.entries = entries;
        this.consumer = consumer;
    }

    @Override
    public void run() throws IOException {
        // A one-slot holder, so that SegmentReader can store the pack's segments where run can
        // read them afterwards.
        byte[][][] pack = new byte[1][][];
        owner.fetchFromMirrors("resources/packs/" + MirrorCache.urlEncode(packName),
                0, new SegmentReader(this, pack));

        for(int i = 0; i < entries.size(); ++i) {
            // Entry i is paired with segment i, so segment order must match the entries list; each
            // entry is an Object[] whose first element is the Chunk.
            consumer.accept((Chunk)((Object[])entries.get(i))[0], pack[0][i]);
        }

    }
}
