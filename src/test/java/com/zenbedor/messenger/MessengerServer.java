/*
 * Starts node with stubs/server.js as a child process for one test. It picks a port by binding a
 * ServerSocket to 0 and releasing it, passes PORT and TOKEN through the environment, and blocks
 * until the first output line begins with "listening". Tests then call emit and get against url,
 * and close destroys the process.
 */
package com.zenbedor.messenger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** Runs stubs/server.js, the messenger server's stand-in, on a free loopback port for one test. */
final class MessengerServer implements AutoCloseable {
    final String url;
    private final Process process;

    MessengerServer(String token) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        ProcessBuilder pb = new ProcessBuilder("node", "stubs/server.js").redirectErrorStream(true);
        pb.environment().put("PORT", String.valueOf(port));
        pb.environment().put("TOKEN", token);
        process = pb.start();
        // stderr is merged into this stream, so a startup error becomes the exception text.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.startsWith("listening")) throw new IllegalStateException("server: " + line);
        url = "http://127.0.0.1:" + port;
    }

    /** Emits the event with its data to every connected client; returns how many there are. */
    int emit(String event, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + "/emit/" + event).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) { os.write(json.getBytes(StandardCharsets.UTF_8)); }
        return new JSONObject(read(c)).getInt("clients");
    }

    JSONArray get(String path) throws Exception {
        return new JSONArray(read((HttpURLConnection) new URL(url + path).openConnection()));
    }

    private static String read(HttpURLConnection c) throws Exception {
        // The "\\A" delimiter makes next return the whole body. An empty body makes next throw
        // NoSuchElementException.
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) { return s.useDelimiter("\\A").next(); }
    }

    @Override public void close() { process.destroy(); }
}
