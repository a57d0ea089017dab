/*
 * A test helper that speaks the program's TCP framing: one length byte, then that many bytes. It
 * also finds a free port and starts a socat pty pair. The constructor retries its connect, so
 * tests can connect right after launching the program. send adds the address prefix and the length
 * byte, sendRaw adds nothing, and receive collects messages until the line goes quiet.
 */
package org.calnevan.jbidib.netbidibsimple.tools;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * A network client of the program as the tests drive it, and the serial port pair it talks to.
 */
final class TestClient implements AutoCloseable {

    /**
     * Upper case, so formatted hex compares equal to the constants in the tests.
     */
    static final HexFormat HEX = HexFormat.of().withUpperCase();

    private final Socket socket;

    private final DataInputStream in;

    private final OutputStream out;

    /** Connects, waiting up to 10 s for the server to listen. */
    TestClient(int port) throws Exception {
        Socket connected = null;
        // Retries every 100 ms. The attempt after index 100 throws, which gives about 10 s in all.
        for (int attempt = 0; connected == null; attempt++) {
            try {
                connected = new Socket("127.0.0.1", port);
            }
            catch (IOException ex) {
                if (attempt > 100) {
                    throw ex;
                }
                Thread.sleep(100);
            }
        }
        socket = connected;
        // A starting timeout; every receive call sets its own.
        socket.setSoTimeout(2000);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    /** Sends a message to the interface itself (address 00, number 0), in hex. */
    void send(String typeAndData) throws IOException {
        // For example, "FFFF" plus a 7-byte id gives an 11-byte body and the length byte 0x0B.
        // write(int) sends only the low 8 bits, so a body must be at most 255 bytes.
        byte[] body = HEX.parseHex("0000" + typeAndData);
        out.write(body.length);
        out.write(body);
    }

    /**
     * The caller supplies the whole message, length byte included; this can also send several
     * messages at once or malformed ones.
     */
    void sendRaw(String message) throws IOException {
        out.write(HEX.parseHex(message));
    }

    /** @return the messages, in hex, that arrive within the timeout; "EOF" when the server closed */
    List<String> receive(int timeoutMillis) throws IOException {
        // The timeout applies to each read, so receive stops after that much silence, not after
        // that much time in total.
        socket.setSoTimeout(timeoutMillis);
        List<String> messages = new ArrayList<>();
        try {
            while (true) {
                int length = in.read();
                if (length < 0) {
                    messages.add("EOF");
                    return messages;
                }
                byte[] message = new byte[length];
                in.readFully(message);
                // The length byte is kept at the front, so results compare directly with constants
                // such as STATUS_PAIRED.
                messages.add(HEX.formatHex(new byte[] { (byte) length }) + HEX.formatHex(message));
            }
        }
        catch (SocketTimeoutException | EOFException ex) {
            return messages;
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick a free port. The socket is closed before returning, so the
        // program can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts socat with the pty pair dir/ttyA (the program's port) and dir/ttyB (the device). */
    static Process startPtyPair(Path dir) throws Exception {
        // raw and echo=0 make bytes pass both ptys unchanged. socat must be on the PATH.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir.resolve("ttyA"),
            "pty,raw,echo=0,link=" + dir.resolve("ttyB")).start();
        // Waits up to about 5 s for the ttyB link, and returns even if the link never appears.
        for (int attempt = 0; !Files.exists(dir.resolve("ttyB")) && attempt < 50; attempt++) {
            Thread.sleep(100);
        }
        return socat;
    }
}
