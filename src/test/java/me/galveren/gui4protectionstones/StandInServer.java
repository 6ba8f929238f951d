package me.galveren.gui4protectionstones;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.standin.Console;

/**
 * Runs the stand-in server of stubs/paper-api in this JVM with the plugin from target/classes and,
 * unless left out, the WorldGuard and ProtectionStones stand-ins, and records what its console
 * prints.
 */
final class StandInServer implements AutoCloseable {
    /**
     * The first line the update check reads. Every https request of the plugin is answered here, so
     * no test leaves this machine.
     */
    static volatile String updateAnswer = "1.0.0";

    static {
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new HttpURLConnection(url) {
                    @Override
                    public InputStream getInputStream() {
                        return new ByteArrayInputStream(updateAnswer.getBytes(StandardCharsets.UTF_8));
                    }

                    @Override
                    public void connect() {
                    }

                    @Override
                    public void disconnect() {
                    }

                    @Override
                    public boolean usingProxy() {
                        return false;
                    }
                };
            }
        });
    }

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final Console console;
    final Path directory;

    private StandInServer(Path directory, boolean protectionStones) {
        this.directory = directory;
        List<File> plugins = new ArrayList<>(List.of(new File("target/classes")));
        if (protectionStones) {
            plugins.add(new File("target/test-plugins/WorldGuard.jar"));
            plugins.add(new File("target/test-plugins/ProtectionStones.jar"));
        }
        this.console = new Console(directory.toFile(), plugins, new PrintStream(buffer, true, StandardCharsets.UTF_8));
    }

    /**
     * Starts a server in a new folder. Each entry of files is written below it before the start,
     * e.g. "plugins/GUI4ProtectionStones/config.yml".
     */
    static StandInServer start(boolean protectionStones, Map<String, String> files) throws IOException {
        Path directory = Files.createTempDirectory("gui4ps-server");
        // bStats would report to its service a few minutes after the start.
        write(directory, "plugins/bStats/config.yml", "enabled: false\nserverUuid: 00000000-0000-0000-0000-000000000000\n");
        for (Map.Entry<String, String> file : files.entrySet()) {
            write(directory, file.getKey(), file.getValue());
        }
        StandInServer server = new StandInServer(directory, protectionStones);
        server.console.start();
        return server;
    }

    static StandInServer start() throws IOException {
        return start(true, Map.of());
    }

    private static void write(Path directory, String name, String content) throws IOException {
        Path path = directory.resolve(name);
        Files.createDirectories(path.getParent());
        Files.writeString(path, content);
    }

    /**
     * Runs the console lines in order and returns what they printed.
     */
    String run(String... lines) {
        int start = output().length();
        for (String line : lines) {
            console.execute(line);
        }
        return output().substring(start);
    }

    /**
     * Like run, without the log records: background tasks may log at any moment.
     */
    String play(String... lines) {
        return run(lines).lines().filter(line -> !line.matches("\\[(INFO|WARNING|SEVERE)\\] \\[.*"))
                .map(line -> line + System.lineSeparator()).collect(Collectors.joining());
    }

    String output() {
        return buffer.toString(StandardCharsets.UTF_8);
    }

    static void assertLines(String output, String... lines) {
        for (String line : lines) {
            assertTrue(output.contains(line + System.lineSeparator()), () -> "missing: " + line + "\nin:\n" + output);
        }
    }

    static void assertAbsent(String output, String... texts) {
        for (String text : texts) {
            assertFalse(output.contains(text), () -> "unexpected: " + text + "\nin:\n" + output);
        }
    }

    @Override
    public void close() {
        console.stop();
    }
}
