/*
 * Stand-in for an internet radio (SHOUTcast) server, so that the app's live stream entry
 * (http://localhost:8000/) has something to play and to ask for its status here.
 * Plain Java, not part of the app. From the project root, after the build:
 *   java -cp target/classes com.velsatix.aajseteripadmannewsongs.stubs.RadioStation [port] [audio file] [kbps]
 * (defaults: 8000, src/main/assets/Audio234447/track1.ogg, and for an Ogg Vorbis file its own
 * average bitrate, else 128). It listens on loopback only, streams the file in a loop at "/"
 * paced at that bitrate, and answers "/7.html" with
 * SHOUTcast's status line from its own counts:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 */
package com.velsatix.aajseteripadmannewsongs.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class RadioStation {
    static final int MAX_LISTENERS = 32;

    private final byte[] audio;
    private final String title;
    private final String contentType;
    private final int kbps;
    private final Set<String> addresses = ConcurrentHashMap.newKeySet();
    private int current;
    private int peak;

    RadioStation(final Path file, final int kbps) throws IOException {
        audio = Files.readAllBytes(file);
        this.kbps = kbps > 0 ? kbps : oggKbps(audio);
        final String name = file.getFileName().toString();
        title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        contentType = name.endsWith(".mp3") ? "audio/mpeg" : "audio/ogg";
    }

    /**
     * Average bitrate of an Ogg Vorbis file (its size over the last page's sample position),
     * rounded up so that the stream keeps ahead of playback.
     */
    static int oggKbps(final byte[] data) {
        final String text = new String(data, StandardCharsets.ISO_8859_1);
        final int header = text.indexOf("\001vorbis");
        final int lastPage = text.lastIndexOf("OggS");
        if (header < 0 || lastPage < 0) {
            return 128;
        }
        final ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        final int sampleRate = buffer.getInt(header + 12);
        final long samples = buffer.getLong(lastPage + 6);
        return samples > 0 ? (int) ((data.length * 8L * sampleRate / samples) + 999) / 1000 : 128;
    }

    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        final Path file = Paths.get(args.length > 1 ? args[1] : "src/main/assets/Audio234447/track1.ogg");
        final RadioStation station = new RadioStation(file, args.length > 2 ? Integer.parseInt(args[2]) : 0);
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", station::stream);
        // Here /7.html is answered for any client, whereas SHOUTcast sends the status page only to
        // a browser User-Agent and streams audio to everything else.
        server.createContext("/7.html", station::status);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Radio stand-in on http://localhost:" + port + "/ playing " + file);
    }

    private void status(final HttpExchange exchange) throws IOException {
        final String line;
        synchronized (this) {
            // STREAMSTATUS is always 1 here, while SHOUTcast reports 0 when no source is feeding
            // the server. The unique count is every address that has ever connected, never reduced
            // when a listener leaves.
            line = current + ",1," + peak + "," + MAX_LISTENERS + "," + addresses.size() + "," + kbps + "," + title;
        }
        final byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void stream(final HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (current >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            current++;
            peak = Math.max(peak, current);
            addresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.getResponseHeaders().set("icy-name", title);
            exchange.getResponseHeaders().set("icy-br", Integer.toString(kbps));
            exchange.sendResponseHeaders(200, 0);
            // A tenth of a second of audio every 100 ms, from the start again at the end.
            final int chunk = Math.max(1, kbps * 1000 / 8 / 10);
            int position = 0;
            while (true) {
                final int length = Math.min(chunk, audio.length - position);
                out.write(audio, position, length);
                out.flush();
                position = (position + length) % audio.length;
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            synchronized (this) {
                current--;
            }
            exchange.close();
        }
    }
}
