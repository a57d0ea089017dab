/*
 * Runs CalneVanPiStandalone as a separate JVM with java.awt.headless=true. Its working directory
 * is a temporary folder, and all its output goes to program.log. The tests drive it over TCP with
 * TestClient, and a socat pty pair plays the serial device. Every process started, socat included,
 * is killed after each test. The message constants are hex strings: a length byte, then that many
 * bytes.
 */
package org.calnevan.jbidib.netbidibsimple.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program started as its own headless process, as on a host without display and Pi hat.
 */
class HeadlessProgramTest {

    /**
     * A 7-byte unique id, written as 14 hex digits.
     */
    static final String CLIENT_UID = "0102030405060A";

    static final String SERVER_UID = "000D007A000001";

    /**
     * The length 0x12 (18) counts the four bytes 0000FFFE plus the two 7-byte unique ids.
     */
    static final String STATUS_PAIRED = "120000FFFE" + SERVER_UID + CLIENT_UID;

    /**
     * The length 0x0A (10) counts the three bytes 0000F0 plus the 7-byte server id.
     */
    static final String LOGON = "0A0000F0" + SERVER_UID;

    @TempDir
    Path dir;

    private final List<Process> processes = new ArrayList<>();

    @AfterEach
    void stopProcesses() throws Exception {
        for (Process process : processes) {
            // waitFor makes sure each process has really ended before the temporary folder is
            // cleaned up.
            process.destroyForcibly().waitFor();
        }
    }

    private Process start(String... args) throws Exception {
        // Uses the java binary and class path of the test JVM, so the child runs the same build.
        List<String> command = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Djava.awt.headless=true",
            "-cp", System.getProperty("java.class.path"), CalneVanPiStandalone.class.getName()));
        command.addAll(List.of(args));
        // The temporary folder is the working directory, so files the program writes by relative
        // path land there. Merging stderr into program.log lets log() see every line.
        Process process =
            new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("program.log").toFile()).start();
        processes.add(process);
        return process;
    }

    private String log() throws Exception {
        return Files.readString(dir.resolve("program.log"));
    }

    @Test
    void forcedTrayWithoutDisplayExitsWithOne() throws Exception {
        // forceTray asks for a tray that cannot exist in headless mode, so the program must end by
        // itself within 20 s.
        Process process = start("-port", "none", "-forceTray", "true");

        assertTrue(process.waitFor(20, TimeUnit.SECONDS));
        assertEquals(1, process.exitValue());
        assertTrue(log().contains("Must not start in headless mode."));
    }

    @Test
    void clientLogsOnWithoutPairingAndIsBridgedToTheSerialPort() throws Exception {
        // socat is added to processes, so it is killed with the program after the test.
        processes.add(TestClient.startPtyPair(dir));
        int port = TestClient.freePort();
        // The program opens ttyA; the test plays the device at the other end, ttyB.
        start("-port", dir.resolve("ttyA").toString(), "-listenHost", "127.0.0.1", "-listenPort", Integer.toString(port));

        try (TestClient client = new TestClient(port);
            InputStream device = new FileInputStream(dir.resolve("ttyB").toFile());
            FileOutputStream deviceOut = new FileOutputStream(dir.resolve("ttyB").toFile())) {
            // Two messages come unprompted on connect. 0x1C (28) = 5 bytes (0000FF0117) + 23 bytes
            // of text, and 0x17 is that text's length.
            assertEquals(List.of("0B0000FFFF" + SERVER_UID, "1C0000FF0117" + TestClient.HEX.formatHex(
                "BiDiBnetbidib-simple-v2".getBytes())), client.receive(2000));

            // The client id alone gets the paired status and the logon message at once, with no
            // dialog, since a headless run has no tray.
            client.send("FFFF" + CLIENT_UID);
            assertEquals(List.of(STATUS_PAIRED, LOGON), client.receive(2000));

            // not logged on yet: not relayed
            client.sendRaw("0400000101");
            // After this message the client is logged on. The sleep gives the program time to
            // handle it before the next frame is sent.
            client.send("7000" + CLIENT_UID);
            Thread.sleep(500);
            // The device must receive FE 05 00 FD DE 01 13 FD DD 14 FE. Each FE or FD inside the
            // message becomes FD followed by the byte XOR 0x20, CRC 14 comes before the closing
            // FE, and FE marks both ends. Reading exactly 11 bytes also shows that the earlier
            // frame was never relayed.
            client.sendRaw("0500FE0113FD");
            CompletableFuture<byte[]> frame = CompletableFuture.supplyAsync(() -> {
                try {
                    byte[] bytes = new byte[11];
                    // A read may return fewer bytes than asked, so the loop keeps reading until
                    // all 11 bytes are in.
                    for (int count = 0; count < bytes.length;) {
                        count += device.read(bytes, count, bytes.length - count);
                    }
                    return bytes;
                }
                catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            });
            assertArrayEquals(TestClient.HEX.parseHex("FE0500FDDE0113FDDD14FE"), frame.get(5, TimeUnit.SECONDS));

            // a frame with a wrong CRC, then one frame of two messages
            deviceOut.write(TestClient.HEX.parseHex("FE040007820100FE" + "FE04000782010400078302BAFE"));
            // The first frame's CRC byte is 00 and it is dropped. The second frame holds two
            // length-prefixed messages under the single CRC BA, and they reach the client as two
            // separate messages.
            assertEquals(List.of("0400078201", "0400078302"), client.receive(2000));
        }
    }

    @Test
    void portThatCannotBeOpenedEndsTheClientButNotTheServer() throws Exception {
        int port = TestClient.freePort();
        // A path that does not exist in the temporary folder, so the serial port cannot be opened.
        start("-port", new File(dir.toFile(), "missing").toString(), "-listenHost", "127.0.0.1",
            "-listenPort", Integer.toString(port));

        try (TestClient client = new TestClient(port)) {
            client.send("FFFF" + CLIENT_UID);
            client.send("7000" + CLIENT_UID);
            // Once logged on, the client's connection is closed when the port fails to open, so
            // the last entry must be "EOF".
            List<String> messages = client.receive(3000);
            assertEquals("EOF", messages.get(messages.size() - 1));
        }
        try (TestClient next = new TestClient(port)) {
            // A new client still gets the two greeting messages, which shows the server kept
            // running.
            assertEquals(2, next.receive(2000).size());
        }
        assertTrue(log().contains("The serial port is invalid"));
    }

    @Test
    void sigtermStopsTheServerThroughTheShutdownHook() throws Exception {
        int port = TestClient.freePort();
        Process process = start("-port", "none", "-listenHost", "127.0.0.1", "-listenPort", Integer.toString(port));
        // One connect proves that the server is listening before the signal is sent.
        new TestClient(port).close();

        // On Unix, Process.destroy sends SIGTERM, which runs the JVM shutdown hooks.
        process.destroy();

        assertTrue(process.waitFor(10, TimeUnit.SECONDS));
        assertTrue(log().contains("Run shutdown hook."));
    }
}
