/*
 * Runs the JokeServer source file in a child JVM, reads its port from a stdout line on a
 * background thread, and publishes the resulting base URL as the funnyjokes.baseUrl system
 * property for the app under test. Callers use start() once, then setting() as often as needed to
 * rewrite the properties file the server reads, and finally stop() to end the process, clear the
 * property and delete the file.
 */
package de.quatanor.funnyjokes.legacy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs stubs/JokeServer.java, the stand-in backend, as a subprocess on a free port and points the
 * app at it through the "funnyjokes.baseUrl" system property.
 */
public final class StubServer {
    /**
     * Prefix of the one stdout line that matters; the rest of that line is the port, and every
     * other line is ignored.
     */
    private static final String LISTENING = "JokeServer listening on ";
    private static final long START_TIMEOUT_SECONDS = 60;

    private final Process process;
    private final File settingsFile;
    /**
     * Keeps every key set so far, because each write replaces the whole file rather than adding to
     * it.
     */
    private final Properties settings = new Properties();
    public final int port;
    public final String baseUrl;

    private StubServer(Process process, File settingsFile, int port) {
        this.process = process;
        this.settingsFile = settingsFile;
        this.port = port;
        this.baseUrl = "http://127.0.0.1:" + port + "/api/legacy";
    }

    /**
     * Starts the server from the project root (Maven's basedir) and waits for its port line.
     */
    public static StubServer start() throws Exception {
        File settingsFile = File.createTempFile("jokeserver", ".properties");
        settingsFile.deleteOnExit();
        // Uses the java launcher of the JVM running the tests, so the server source runs on that
        // same runtime.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // No port is chosen here, so the real one has to be read back from the server's output;
        // the relative source path resolves against the directory set below.
        ProcessBuilder builder = new ProcessBuilder(java, "stubs/JokeServer.java", "0", settingsFile.getAbsolutePath());
        builder.directory(new File(System.getProperty("user.dir")));
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        final Process process = builder.start();
        // Capacity one: the first port line is kept, and offer() drops any later one without
        // blocking the reader.
        final BlockingQueue<String> portLine = new ArrayBlockingQueue<String>(1);
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    // Keeps draining stdout after the port line so the server never blocks on it.
                    while ((line = in.readLine()) != null) {
                        if (line.startsWith(LISTENING)) {
                            portLine.offer(line.substring(LISTENING.length()).trim());
                        }
                    }
                } catch (IOException ignored) {
                }
            }
        }, "JokeServer-stdout");
        // Daemon, so this reader cannot keep the test JVM from exiting.
        reader.setDaemon(true);
        reader.start();
        // Null after 60 s means no port line came, whether the server was slow or its stdout
        // closed first.
        String port = portLine.poll(START_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        if (port == null) {
            process.destroyForcibly();
            throw new IllegalStateException("JokeServer did not start within " + START_TIMEOUT_SECONDS + " s");
        }
        StubServer server = new StubServer(process, settingsFile, Integer.parseInt(port));
        // Set only once the port is parsed, so a failed start never leaves the app pointing at a
        // dead URL.
        System.setProperty("funnyjokes.baseUrl", server.baseUrl);
        return server;
    }

    /**
     * Writes one key of the settings file; null removes it. The server re-reads the file on every
     * request.
     */
    public synchronized void setting(String key, String value) throws IOException {
        if (value == null) {
            settings.remove(key);
        } else {
            settings.setProperty(key, value);
        }
        // Rewrites the full set each call; synchronized keeps two callers from interleaving their
        // writes.
        OutputStream out = new FileOutputStream(settingsFile);
        try {
            settings.store(out, null);
        } finally {
            out.close();
        }
    }

    public void stop() throws InterruptedException {
        // Normal termination first; forced only if the process is still alive after five seconds.
        process.destroy();
        if (!process.waitFor(5, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        System.clearProperty("funnyjokes.baseUrl");
        settingsFile.delete();
    }
}
