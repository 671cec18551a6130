package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Kho tai nguyen tren dia, dong bo qua HTTP tu mot hoac nhieu cong (mirror)
 * theo {@code manifest.tsv}. Chi tai nhung tep con thieu hoac sai; moi tep
 * duoc ghi {@code ten.tam} roi doi ten thanh ten that (xem {@link #saveEntry}).
 * Thu tu {@link #mirrorOrder} tu hoc: cong vua dung duoc dua len dau, cong
 * hong bi ha xuong cuoi.
 */
public final class MirrorCache implements ResourceLoader {
    /**
     * Base URLs, each ending in '/'. mirrorOrder holds indices into this array, never the URLs
     * themselves.
     */
    final String[] baseUrls;
    // Thu tu cong dang dung, cong tot nhat o vi tri 0.

    private final int[] mirrorOrder;


    public static String userAgent = "MCG-Android";

    public static long retryDelayMillis = 1500L;


    public static int timeoutMillis = 20000;


    // Thieu nhieu hon so tep nay thi thu dung pack.tsv
    static int packThreshold = 64;
    static final BytesWriter defaultListener = new FileWriterAdapter();

  
    static int maxRounds = 3;
    // So vong thu toi da qua cac cong



    static int maxThreads = 4;
    /** So luong tai song song toi da */


    private final File rootDir;

    private final File chunkDir;

    private volatile Map entries = new HashMap();
    
    // Index hien tai: ten file -> Chunk. Luon gan ca map moi (khong sua
    // map co the dang duoc doc).

    public volatile String version = "";


    public MirrorCache(File dataDir, String urlCsv) {
        rootDir = dataDir;
        chunkDir = new File(dataDir, "tep");
        // Cac tep tai nguyen nam trong thu muc con "tep"

        final List list = new ArrayList();
        // phân tách bằng giấu phẩy ,

        final String[] parts = urlCsv.split(",");
        for (int j = 0; j < parts.length; j++) {
            String url = parts[j].trim();
            if (url.length() > 0) {
                if (!url.endsWith("/")) {
                    url += "/";
                }

                list.add(url);

            }
        }

        // If every part was blank, the whole string becomes the only base. An empty string
        // therefore gives "/".
        if (list.isEmpty()) {
            String last = !urlCsv.endsWith("/") ? urlCsv + "/" : urlCsv;
            list.add(last);
        }
        baseUrls = (String[]) list.toArray(new String[list.size()]);
        // mirrorOrder always holds each index 0..n-1 exactly once. promoteMirror depends on this
        // to find its index.
        mirrorOrder = new int[baseUrls.length];

        for (int i = 0; i < mirrorOrder.length; ++i) {
            mirrorOrder[i] = i;
        }

    }

    // Lấy byte của manifest.tsv

    private byte[] fetchManifest() throws IOException {
        // The timestamp query makes every request URL unique, so no cached copy of the manifest is
        // returned.
        String cacheBuster = "manifest.tsv?t=" + System.currentTimeMillis();
        // With one mirror there is nothing to race.
        if (baseUrls.length < 2) return fetchAnyMirror(cacheBuster);

        // -- Dua song: hoi tat ca cong, lay thang ai xong dau --
        final long t0 = System.currentTimeMillis();
        final Object[] win = raceManifest(cacheBuster);
        if (win != null) {
            final int idx = ((Integer) win[0]).intValue();
            final HttpURLConnection c = (HttpURLConnection) win[1];
            byte[] body;
            try {
                body = readAll(c.getInputStream());
                validateManifest(body, baseUrls[idx]);
                // Promote first, even on failure. demoteMirror moves a mirror only when it is at
                // the head, so promotion guarantees the failing racer ends up last.
                promoteMirror(idx);
                System.out.println("[kho] chon cong " + baseUrls[idx] + " (tieu de " + win[2] + " ms, ca manifest " + (System.currentTimeMillis() - t0) + " ms)");
                return body;
            } catch (IOException e) {
                promoteMirror(idx);
                demoteMirror(idx, e);
            } finally {
                c.disconnect();
            }
        }

        // Dua song that bai: thu tuan tu tung cong, bat dau tu vong 1.
        return fetchFromMirrors(cacheBuster, 1, defaultListener);
    }

    static byte[] fetchUrl(String url) throws IOException {
        HttpURLConnection c = openConnection(url);
        try {
            int code = c.getResponseCode();
            // Redirects are not followed, so a 3xx is also an error here.
            if (code != 200) {
                throw new IOException("HTTP " + code + " " + url);
            }
            return readAll(c.getInputStream());
        } finally {
            c.disconnect();
        }
    }


    /**
     * Thu TUNG cong theo thu tu hien tai, tu vong startRound den maxRounds.
     * Hong cong nao thi ha hang cong do va thu cong khac.
     */
    final byte[] fetchFromMirrors(String path, int startRound, BytesWriter writer) throws IOException {
        IOException lastErr = null;
        // Rounds run from startRound to maxRounds - 1. If startRound >= maxRounds nothing is
        // tried, and the "khong tai duoc" error is thrown.
        for (int round = startRound; round < maxRounds; round++) {
            // Snapshot again each round so demotions from the previous round change who is tried
            // first.
            final int[] order = snapshotOrder();
            for (int i = 0; i < order.length; i++) {
                try {
                    final byte[] body = fetchUrl(baseUrls[order[i]] + path);
                    // An IOException from the writer is handled like a failed download: the mirror
                    // is demoted and the next one is tried.
                    if (writer != null) writer.write(body, baseUrls[order[i]]);
                    return body;
                } catch (IOException e) {
                    lastErr = e;
                    demoteMirror(order[i], e);
                }
            }
        }
        throw lastErr != null ? lastErr : new IOException("khong tai duoc " + path);
    }


    /**
     * Tai cac tep co trong pack (theo map <code>packs</code>) theo tung pack;
     * tep khong co trong pack thi tai rieng.
     */
    private void downloadPacked(List chunks, Map packs, PackEntryConsumer consumer) throws IOException {
        final Map groups = new HashMap();
        final List singles = new ArrayList();
        final Iterator iterator = chunks.iterator();



        while (iterator.hasNext()) {
            final Chunk c = (Chunk) iterator.next();
            final long[] span = (long[]) packs.get("F" + c.name);
            final String sha = (String) packs.get("S" + c.name);
            boolean packed;
            // Download from a pack only when pack.tsv lists the file with the manifest's SHA-256
            // and size and its pack id has a P line. Otherwise the file is downloaded on its own.
            if (span != null && sha != null && sha.equals(c.hash) && span[2] == c.size && packs.get("P" + span[0]) != null) {
                packed = true;
            } else {
                packed = false;
            }
            if (packed) {
                // The id is narrowed to int so it matches the Integer.parseInt keys written for P
                // lines.
                final Integer id = new Integer((int) span[0]);
                List group = (List) groups.get(id);
                if (group == null) {
                    group = new ArrayList();
                    groups.put(id, group);
                }

                group.add(new Object[] { c, span});

            } else {
                singles.add(c);
                // Khong trong file pack

            }

        }

        final List unit = new ArrayList();
        final Iterator packIds = groups.keySet().iterator();

        while (packIds.hasNext()) {
            final Integer packId = (Integer) packIds.next();
            final List group = (List) groups.get(packId);
            final String packName = (String) packs.get("P" + packId);
            unit.add(new PackLoader(this, packName, group, consumer));
        }

        // All packs finish before any single file starts. The first error from the packs stops the
        // singles.
        runParallel(unit);
        if (!singles.isEmpty()) {
            downloadIndividually(singles, consumer);
        }

    }



    /** Thu muc danh dau: co thi clearCache() se xoa kho. */
    public static File trashDirOf(File appDir) {
        // The marker sits beside appDir in its parent directory, not inside it.
        return new File(appDir.getParentFile(), "xoa-kho");
    }

    static void deleteRecursive(File f) {
        final File[] kids = f.listFiles();
        if (kids != null) {
            for (int i = 0; i < kids.length; i++) deleteRecursive(kids[i]);
        }
        f.delete();
    }


    private void startFetcher(final int idx, final String path, final ArrayBlockingQueue results, final int[] stop) {
        final Thread t = new Thread(new ConnectionProbe(this, idx, path, stop, results), "kho-dua");
        t.setDaemon(true);
        t.start();
    }

    /** Kiem tra co, ghi tep tam roi doi ten thanh ten that. */
    final void saveEntry(Chunk entry, byte[] data) throws IOException {
        // Only the length is compared here. A mismatch throws before any file is written.
        if (data.length != entry.size) {
            throw new IOException("sai sha/co: " + entry.name + " (" + data.length + "/" + entry.size + ")");
        }

        // Ghi ra ten.tam truoc, xong moi doi ten thanh ten that.
        final File tmp = new File(chunkDir, entry.name + ".tam");
        final FileOutputStream out = new FileOutputStream(tmp);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        final File dest = new File(chunkDir, entry.name);
        // renameTo can fail while the target exists, so the old file is removed first. Between
        // these two steps the entry is absent on disk.
        dest.delete();
        if (!tmp.renameTo(dest)) {
            throw new IOException("khong doi ten " + entry.name);
        }
    }

    private static void runParallel(List jobs) throws IOException {
        final IOException[] firstErr = new IOException[1];
        final int[] cursor = new int[1];
        // No more than maxThreads workers, and none for an empty job list. Only the first recorded
        // error is rethrown, after every worker has been joined.
        final int n = Math.min(maxThreads, jobs.size());
        final Thread[] threads = new Thread[n];
        for (int i = 0; i < n; i++) {
            threads[i] = new Thread(new JobWorker(cursor, firstErr, jobs), "kho-tai-" + i);
            threads[i].start();
        }
        for (int i = 0; i < n; i++) {
            try {
                threads[i].join();
            } catch (InterruptedException e) {
                // On interrupt the remaining workers are not waited for.
                throw new IOException("bi ngat");
            }
        }
        if (firstErr[0] != null) throw firstErr[0];
    }

    /** Ban sao thu tu cong hien tai (doc duoc ma khong khoa). */
    private int[] snapshotOrder() {
        synchronized (mirrorOrder) {
            return mirrorOrder.clone();
        }
    }

    /** Dua cong vua dung len hang dau - tu hoc theo mang. */
    private void promoteMirror(int idx) {
        synchronized (mirrorOrder) {
            int p = 0;
            while (mirrorOrder[p] != idx) p++; // cong nay chac chan co trong mang
            // Shift the entries ahead of idx down by one: [0,1,2] with idx 2 becomes [2,0,1].
            for (; p > 0; p--) mirrorOrder[p] = mirrorOrder[p - 1];
            mirrorOrder[0] = idx;
        }
    }

    /** Doc het stream vao mang byte roi dong stream. */
    static byte[] readAll(InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Doc manifest: moi dong "ten\tco\tsha256"; dong bat dau bang '#' mang
     * phien ban o cot 2 (ghi vao header[0] neu header khac null).
     * Ten bi bo duong dan; ten rong, co ".." hoac '\\' bi bo qua.
     */
    static List parseManifest(final String body, final String[] header) {
        final List chunks = new ArrayList();
        // Trailing tabs yield no empty columns, because split drops trailing empty strings.
        final String[] lines = body.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String ln = lines[i];
            if (ln.endsWith("\r")) ln = ln.substring(0, ln.length() - 1);
            if (ln.length() == 0) continue;
            final String[] col = ln.split("\t");
            if (ln.charAt(0) == '#') {
                if (col.length > 1 && header != null) header[0] = col[1];
                continue;
            }
            if (col.length < 3) continue;
            String name = col[0];
            final int slash = name.lastIndexOf('/');
            // Only the last path segment is kept. "a/x.png" and "b/x.png" both become "x.png", and
            // the later line wins once put into a map.
            if (slash >= 0) name = name.substring(slash + 1);
            if (name.length() == 0 || name.indexOf("..") >= 0 || name.indexOf('\\') >= 0) continue;
            // A size that is not a number throws NumberFormatException. Callers turn it into an
            // IOException.
            chunks.add(new Chunk(name, Long.parseLong(col[1]), col[2].toLowerCase()));
        }
        return chunks;
    }

    /**
     * Doc pack.tsv:
     * P {@code id} {@code ten} - tep pack;
     * F {@code ten} {@code pack id} ... {@code co} {@code sha256}.
     * Key tra ve: "P&lt;id&gt;" -> ten pack;
     * "F&lt;ten&gt;" -> long[3] (pack id, ..., co);
     * "S&lt;ten&gt;" -> sha256 (chu thuong).
     */
    static Map parsePack(String body) {
        final Map p = new HashMap();
        String[] ln = body.split("\n");
        for (int i = 0; i < ln.length; i++) {
            String s = ln[i];
            if (s.endsWith("\r")) s = s.substring(0, s.length() - 1);
            // A bad number throws a RuntimeException. sync catches it and falls back to single
            // downloads.
            String[] col = s.split("\t");
            if (col.length >= 3 && col[0].equals("P")) {
                p.put("P" + Integer.parseInt(col[1]), col[2]);
            } else if (col.length >= 6 && col[0].equals("F")) {
                p.put("F" + col[1], new long[] { Long.parseLong(col[2]), Long.parseLong(col[3]), Long.parseLong(col[4]) });
                p.put("S" + col[1], col[5].toLowerCase());
            }

        }
        return p;
    }

    /**
     * Dua song: mo ket noi toi tung cong (cach nhau retryDelayMillis), lay
     * cong tra loi dau tien truoc han timeoutMillis.
     *
     * @return [0]=index cong [1]=Connection da mo [2]=thoi gian tieu de (ms); null neu khong co
     */
    private Object[] raceManifest(String path) {
        // Capacity is one more than the number of mirrors.
        final ArrayBlockingQueue results = new ArrayBlockingQueue(baseUrls.length+1);
        final int[] stop = new int[1];
        // Co dung chung voi cac luong dua (2 = dung)
        final int[] order = snapshotOrder();

        final long deadline = System.currentTimeMillis() + timeoutMillis;
        Object[] win = null;
        int launched = 0; // so fetcher da day
        int answered = 0; // so fetcher da tra loi that bai
        boolean interrupted = false;
        
        // Each pass starts at most one more fetcher. While mirrors remain unstarted, the wait is
        // only retryDelayMillis. With 3 mirrors and 1500 ms, the second starts at about 1.5 s and
        // the third at about 3 s unless one answers first.
        race: while (win == null) {
            if (launched < order.length) {
                startFetcher(order[launched], path, results, stop); 
                launched++;
            }

       
            final boolean canWait = launched < order.length;

       
            // Only after every fetcher is started does the wait run to the deadline. The deadline
            // is counted from the start of the race.
            final long wait = canWait ? retryDelayMillis : (deadline - System.currentTimeMillis());

            if (wait <= 0) break race;
            Object msg;
            try {
                msg = results.poll(wait, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                interrupted = true;
                break race;
            }
            // A timed-out poll just loops, which starts the next fetcher.
            if (msg == null) continue race;
            // A message carrying an open connection is a win. Any other message counts as one
            // failed fetcher.
            if (((Object[]) msg)[1] instanceof HttpURLConnection) {
                win = (Object[]) msg; // > Ai xong truoc la thang
                break race;
            } else if ((++answered) >= order.length && !canWait) {
                break race;
            }
        }
        // Under the lock on stop, either stop[0] is already 1 and the queue is drained once more
        // for a late connection, or stop[0] is set to 2 so the fetchers stop.
        if (win == null) {
            boolean gotAll;
            synchronized (stop) {
                gotAll = stop[0] == 1;
                if (!gotAll) stop[0] = 2;
            }
            if (gotAll) {
                while (win == null) {
                    final Object msg = results.poll();
                    if (msg == null) break;
                    if (((Object[]) msg)[1] instanceof HttpURLConnection) win = (Object[]) msg;
                }
            }
        }
        // Giu lai trang thai ngat cho luong goi
        if (interrupted) Thread.currentThread().interrupt();
        return win;
    }

    /** Cong dang dau bi hong thi chuyen xuong cuoi hang. */
    private void demoteMirror(int idx, IOException e) {
        // With a single mirror there is nowhere to move it.
        if (baseUrls.length < 2) {
            return;
        }
        synchronized (mirrorOrder) {
            // Only the current head moves: [0,1,2] with idx 0 becomes [1,2,0], while idx 1 changes
            // nothing.
            if (mirrorOrder[0] == idx) {
                System.arraycopy(mirrorOrder, 1, mirrorOrder, 0, mirrorOrder.length - 1);
                mirrorOrder[mirrorOrder.length - 1] = idx;
                System.out.println("[kho] cong hong " + baseUrls[idx] + " (" + e + ") -> dung " + baseUrls[mirrorOrder[0]]);
            }
        }
    }

    /**
     * Xac minh body phai la manifest doc duoc va khong rong (khong phai
     * trang loi/captive portal).
     *
     * @param body noi dung tai ve
     * @param path cong da tra ve body
     */
    static void validateManifest(byte[] body, String path) throws IOException {
        List chunks;
        try {
            chunks = parseManifest(new String(body, "UTF-8"), null);
        } catch (final RuntimeException e) {
            throw new IOException("manifest hong tu " + path + ": " + e);
        }
        // An empty result means no line had the three required columns.
        if (chunks.isEmpty()) {
            throw new IOException("manifest rong / khong phai manifest tu " + path);
        }
    }

    static BytesWriter createListener(final Chunk entry) {
        return new ChecksumVerifier(entry);
    }



    static String urlEncode(String s) {
        try {
            // URLEncoder writes spaces as '+', so they are rewritten for use in a path: "a b"
            // becomes "a%20b".
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }


    // Mo ket noi HTTP khong cache, khong theo chuyen huong
    static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) (new URL(url)).openConnection();
        // The same timeoutMillis bounds connect, each read and the manifest race.
        c.setConnectTimeout(timeoutMillis);
        c.setReadTimeout(timeoutMillis);
        c.setUseCaches(false);
        // A redirect (for example to a login page) fails instead of returning a page that is not
        // the file.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Cache-Control", "no-cache");
        c.setRequestProperty("User-Agent", userAgent);
        return c;
    }

    static String sha256Hex(byte[] body) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(body);
            StringBuffer out = new StringBuffer(64);
            for (int i = 0; i < h.length; i++) {
                int v = h[i] & 0xFF;
                // Character.forDigit gives lowercase hex, 64 characters in all, which matches the
                // lowercased manifest hashes.
                out.append(Character.forDigit(v >> 4, 16));
                out.append(Character.forDigit(v & 0xF, 16));
            }
            return out.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    private void downloadIndividually(List chunks, PackEntryConsumer consumer) throws IOException {
        List jobs = new ArrayList();
        for (int i = 0; i < chunks.size(); i++) {
            Chunk entry = (Chunk) chunks.get(i);
            jobs.add(new ResourceFetchTask(this, consumer, entry));
        }

        runParallel(jobs);
    }

    /** Tai path qua <b>bat ky</b> cong nao (bat dau tu vong 0). */
    byte[] fetchAnyMirror(String path) throws IOException {
        return fetchFromMirrors(path, 0, null);
    }

   
    public boolean clearCache() {
        final File trash = trashDirOf(rootDir);
        // Without the marker nothing is deleted and false is returned.
        if (!trash.exists()) return false;
        deleteRecursive(rootDir);
        trash.delete();
        entries = new HashMap();
        return true;
    }


 
    @Override
    public byte[] load(String key) {
        if (key == null) return null;
        // Chi lay ten file (bo duong dan)
        int slash = key.lastIndexOf('/');
        if (slash >= 0) key = key.substring(slash + 1);
        Chunk e = (Chunk) entries.get(key);
        if (e == null) return null; // khong co trong muc luc

        // Co tren dia phai dung voi co trong index.
        final File file = new File(chunkDir, key);
        // A missing file has length 0, so it fails this check unless the entry size is 0.
        if (file.length() != e.size) return null;
        try {
            return readAll(new FileInputStream(file));
        } catch (IOException e1) {
            return null;
        }
    }

    /** Cong dang dung (mirror hang dau) - cho menu xem cho ket noi. */
    public String currentMirror() {
        synchronized (mirrorOrder) {
            return baseUrls[mirrorOrder[0]];
        }
    }

    public StatsRecord sync(SyncProgressListener listener) throws IOException {
        rootDir.mkdirs();
        chunkDir.mkdirs();
        loadIndex();

        final String[] verOut = new String[1];
        final String manifestText;

        {
            // The raw text is kept so it can be written unchanged as the new index.
            final byte[] body = fetchManifest();
            manifestText = new String(body, "UTF-8");
            List all;
            try {
                all = parseManifest(manifestText, verOut);
            } catch (final RuntimeException e) {
                throw new IOException("manifest hong: " + e);
            }
            if (all.isEmpty()) {
                throw new IOException("manifest rong");
            }
            // Chi giu phan CON THIEU (la: chua co trong index; hong: sha lech
            // hoac co sai). Tai TRUOC moi xoa gi.

            final List missing = new ArrayList();
            long missingBytes = 0;
            for (int i = 0; i < all.size(); i++) {
                Chunk e = (Chunk) all.get(i);
                final Chunk have = (Chunk) entries.get(e.name);
                File onDisk = new File(chunkDir, e.name);

                // A file is kept only if the index holds the same hash and its length on disk
                // matches. The file's hash is not recomputed.
                boolean ok = have != null && have.hash.equals(e.hash) && onDisk.length() == e.size;
                if (!ok) {
                    missing.add(e);
                    missingBytes += e.size;
                }
            }

            StatsRecord stats = new StatsRecord();
            stats.total = all.size();
            stats.kept = all.size() - missing.size();
            stats.version = verOut[0];

            stats.mirror = currentMirror();
            final long[] doneBytes = new long[1];
            final int[] doneFiles = new int[1];

            if (listener != null) {
                listener.onProgress(0, missingBytes, 0, missing.size());
            }


            if (!missing.isEmpty()) {
                Map packIdx = null;
                // pack.tsv is fetched only when more than packThreshold files are missing. Any
                // failure to fetch or parse it falls back to single downloads.
                if (missing.size() > packThreshold) try {
                    final byte[] pb = fetchAnyMirror("pack.tsv?t=" + System.currentTimeMillis());
                    packIdx = parsePack(new String(pb, "UTF-8"));
                } catch (final IOException e) {
                } catch (final RuntimeException e) {
                }



                PackEntryConsumer accountant = new ProgressTracker(this, doneBytes, doneFiles, listener, missingBytes, missing);
                if (packIdx != null) {
                    stats.packed = true;
                    downloadPacked(missing, packIdx, accountant);
                } else {
                    downloadIndividually(missing, accountant);
                }

            }
            stats.taken = missing.size();
            stats.bytes = missingBytes;

            // Don: xoa tep trong thu muc khong con trong manifest.
            final Map wanted = new HashMap();
            Chunk e;
            for (int j = 0; j < all.size(); j++) {
                e = (Chunk) all.get(j);
                wanted.put(e.name,e);
            }

            // Tep .tam sot lai cung bi xoa nhung khong tinh vao so da xoa.
            final File[] files = chunkDir.listFiles();
            // Everything in the folder not named in the manifest is removed, including leftover
            // .tam files.
            if (files != null) for (int p = 0; p < files.length; p++) {
                File f = files[p];
                final String fName = f.getName();
                if (wanted.containsKey(fName)) {
                    continue;
                }
                f.delete();
                if (!fName.endsWith(".tam")) {
                    stats.deleted++;
                }
            }

            // Ghi muc luc sau cung
            // (ghi dia -> rename: neu ghi hong, muc luc cu van nguyen).

            final File tmpMeta = new File(rootDir, "da-cai.tsv.tam");
            final FileOutputStream o = new FileOutputStream(tmpMeta);
            try {
                o.write(manifestText.getBytes("UTF-8"));
                // Sync before the rename so the renamed index is complete on disk.
                o.getFD().sync(); // Dong bo ra dia
            } finally {
                o.close();
            }
            final File meta = new File(rootDir, "da-cai.tsv");
            meta.delete();
            if (!tmpMeta.renameTo(meta)) {
                throw new IOException("khong doi ten da-cai.tsv");
            }
            // The whole map is swapped in one assignment, so readCached sees either the old index
            // or the new one.
            entries = wanted;
            version = verOut[0];

            return stats;
        }

    }
    /**
     * Doc {@code da-cai.tsv} (khong dung mang). Tra ve so muc tin.
     * @return so muc tin
     */
    public int loadIndex() throws IOException {
        final File meta = new File(rootDir, "da-cai.tsv");
        if (!meta.isFile()) {
            entries = new HashMap();
            version = "";
            return 0;
        }
        final String[] verOut = new String[1];
        List all;

        all = parseManifest(new String(readAll(new FileInputStream(meta)), "UTF-8"), verOut);

        Map wanted = new HashMap();
        Chunk e;
        for (int i = 0; i < all.size(); i++) {
            e = (Chunk) all.get(i);
            wanted.put(e.name, e);
        }
        entries = wanted; // gan ca map moi
        version = verOut[0];
        return wanted.size();

    }

    /** So muc tin trong index hien tai. */
    public int size() {
        return entries.size();
    }


}
