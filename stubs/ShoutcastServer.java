/*
 * A stand-in for a SHOUTCAST server (not the real one), for trying the app's live streams and
 * "Track info" on localhost. Run: java stubs/ShoutcastServer.java PORT [BITRATE] [SONG TITLE]
 * <ul>
 * <li>/stream: an endless WAV stream (8 kHz, 8-bit mono: a 440 Hz tone), paced in real time.</li>
 * <li>/7.html: {@code <html><body>current,status,peak,max,unique,bitrate,song title</body></html>}
 * from this server's state: listeners on /stream now, their peak, their distinct addresses,
 * status 1, at most 100 listeners, and the bitrate (default 64) and song title given.</li>
 * </ul>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Counts each /stream connection by adding its client address to the shared listeners list and
 * removing one copy when the connection ends, so one address can appear several times. /7.html
 * reads that list's size and distinct entries under the same lock. The peak only ever rises. The
 * cached pool gives each endless stream its own thread, and main needs args[0] as the port.
 */
public class ShoutcastServer {

    static final int RATE = 8000;
    static final int MAX_LISTENERS = 100;
    static final List<String> listeners = new ArrayList<>();
    static int peak;

    public static void main(String[] args) throws IOException {
        int bitrate = args.length > 1 ? Integer.parseInt(args[1]) : 64;
        String title = args.length > 2 ? args[2] : "Stand-in Artist - Test Tone, Live";
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/stream", ShoutcastServer::stream);
        server.createContext("/7.html", exchange -> {
            String page;
            synchronized (listeners) {
                page = "<html><body>" + listeners.size() + ",1," + peak + "," + MAX_LISTENERS + ","
                        + new HashSet<>(listeners).size() + "," + bitrate + "," + title + "</body></html>";
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("SHOUTCAST stand-in on http://localhost:" + args[0] + "/stream and /7.html");
    }

    /** Send a WAV header of unknown length, then one second of tone each second until the listener leaves. */
    static void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (listeners) {
            listeners.add(address);
            peak = Math.max(peak, listeners.size());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(wavHeader());
            byte[] second = new byte[RATE];
            for (int i = 0; i < RATE; i++) {
                second[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / RATE));
            }
            while (true) {
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // the listener left
        } finally {
            synchronized (listeners) {
                listeners.remove(address);
            }
            exchange.close();
        }
    }

    /** A 44-byte RIFF/WAVE header for 8-bit mono PCM with the largest lengths. */
    static byte[] wavHeader() {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return b.array();
    }
}
