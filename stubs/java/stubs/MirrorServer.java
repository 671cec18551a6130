package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Stand-in for the game data mirror: a plain static HTTP server on 127.0.0.1. Before serving, it
 * writes manifest.tsv (name, size, sha256), the packs under resources/packs/ and pack.tsv from the
 * files in resources/. Query strings are ignored, as a static server would.
 *
 * Start: java stubs.MirrorServer [folder] [port]
 */
public final class MirrorServer {
    static final int FILES_PER_PACK = 32;

    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : "stubs/mirror");
        HttpServer server = start(root, args.length > 1 ? Integer.parseInt(args[1]) : 8731);
        System.out.println("[mirror] http://127.0.0.1:" + server.getAddress().getPort() + "/ serves " + root);
    }

    /** Writes the index of root and serves it; port 0 picks a free port. */
    public static HttpServer start(File root, int port) throws IOException {
        writeIndex(root);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> serve(root, exchange));
        server.start();
        return server;
    }

    /** Writes manifest.tsv, pack.tsv and the packs from the files in root/resources. */
    public static void writeIndex(File root) throws IOException {
        File resources = new File(root, "resources");
        File packs = new File(resources, "packs");
        packs.mkdirs();
        File[] files = resources.listFiles(File::isFile);
        if (files == null) files = new File[0];
        Arrays.sort(files);
        StringBuilder manifest = new StringBuilder("#\t" + files.length + "\n");
        StringBuilder pack = new StringBuilder();
        OutputStream out = null;
        long offset = 0;
        for (int i = 0; i < files.length; i++) {
            byte[] data = Files.readAllBytes(files[i].toPath());
            String line = files[i].getName() + "\t" + data.length + "\t" + sha256(data);
            manifest.append(line).append('\n');
            int id = i / FILES_PER_PACK;
            if (i % FILES_PER_PACK == 0) {
                if (out != null) out.close();
                out = new FileOutputStream(new File(packs, "goi-" + id + ".bin"));
                offset = 0;
                pack.append("P\t").append(id).append("\tgoi-").append(id).append(".bin\n");
            }
            out.write(data);
            pack.append("F\t").append(files[i].getName()).append('\t').append(id).append('\t').append(offset)
                    .append('\t').append(data.length).append('\t').append(sha256(data)).append('\n');
            offset += data.length;
        }
        if (out != null) out.close();
        Files.write(new File(root, "manifest.tsv").toPath(), manifest.toString().getBytes("UTF-8"));
        Files.write(new File(root, "pack.tsv").toPath(), pack.toString().getBytes("UTF-8"));
    }

    static void serve(File root, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(root, path);
        boolean inside = file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
        byte[] body = inside && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        System.out.println("[mirror] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + (body == null ? 404 : 200));
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) exchange.getResponseBody().write(body);
        exchange.close();
    }

    static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
