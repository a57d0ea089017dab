/* Stand-in for the library org.calnevan.jbidibc, which can't be had; see README.md. */
package org.calnevan.jbidibc.netbidib.server;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import org.calnevan.jbidibc.messages.message.netbidib.NetCalnevanLinkData;
import org.calnevan.jbidibc.messages.message.netbidib.NetCalnevanLinkData.LogonStatus;
import org.calnevan.jbidibc.messages.message.netbidib.NetCalnevanLinkData.PairingStatus;
import org.calnevan.jbidibc.netbidib.pairingstore.PairingStore;
import org.calnevan.jbidibc.netbidib.server.adapter.RxtxSerialHostAdapter;
import org.calnevan.jbidibc.pi.PairingConnector;
import org.calnevan.jbidibc.pi.PairingConnector.PortStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The network server: one client at a time links, pairs and logs on over TCP; then its messages go
 * to the serial port and the port's messages come back to it. A message is LEN, ADDR... (ending
 * with 0), NUM, TYPE, DATA...; LEN counts the bytes after itself.
 *
 * @param <T>
 *            the content type of the serial messages, byte[] here
 */
public class NetCalnevanNettyServer<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetCalnevanNettyServer.class);

    /** The unique id of this interface, the same from run to run. */
    private static final byte[] SERVER_UNIQUE_ID = { 0x00, 0x0D, 0x00, 0x7A, 0x00, 0x00, 0x01 };

    private static final int PAIRING_TIMEOUT = 30;

    private static final int MSG_LINK = 0xFF;

    private static final int MSG_LOGON = 0xF0;

    private static final int MSG_LOGON_ACK = 0x70;

    private static final int MSG_LOGON_REJECTED = 0x72;

    private static final int LINK_DESCRIPTOR_UID = 0xFF;

    private static final int LINK_DESCRIPTOR_USER_STRING = 0x01;

    private static final int LINK_PAIRING_REQUEST = 0xFC;

    private static final int LINK_STATUS_UNPAIRED = 0xFD;

    private static final int LINK_STATUS_PAIRED = 0xFE;

    private final String listenHost;

    private final int listenPort;

    private final String portName;

    private final RxtxSerialHostAdapter serialAdapter;

    private final NetCalnevanLinkData serverLinkData;

    private final NetCalnevanLinkData pairedPartner;

    private final PairingStore pairingStore;

    /** Null without pairing support. */
    private final PairingConnector connector;

    private final AtomicBoolean pairingSupportDisabled;

    private final Object shutdownLock = new Object();

    private Thread shutdownHook;

    private volatile boolean stopped;

    private volatile ServerSocket serverSocket;

    private volatile Socket clientSocket;

    private OutputStream clientOut;

    public NetCalnevanNettyServer(final String listenHost, int listenPort, final String portName,
        final RxtxSerialHostAdapter serialAdapter, final NetCalnevanLinkData serverLinkData,
        final RoleTypeEnum roleType, final NetCalnevanLinkData pairedPartner, final PairingStore pairingStore,
        final PairingConnector connector, final AtomicBoolean pairingSupportDisabled) {
        this.listenHost = listenHost;
        this.listenPort = listenPort;
        this.portName = portName;
        this.serialAdapter = serialAdapter;
        this.serverLinkData = serverLinkData;
        this.pairedPartner = pairedPartner;
        this.pairingStore = pairingStore;
        this.connector = connector;
        this.pairingSupportDisabled = pairingSupportDisabled;
        LOGGER.info("Create the server with role: {}", roleType);
    }

    /**
     * Listens on listenHost:listenPort and serves the clients in a thread of its own.
     *
     * @param startedListener
     *            run once the server listens, may be null
     */
    public void startServer(final Runnable startedListener) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.bind(new InetSocketAddress(listenHost, listenPort));
        serverSocket = socket;
        LOGGER.info("The server listens on {}:{}", listenHost, listenPort);
        Thread thread = new Thread(this::serveClients, "netCalnevan-server");
        thread.setDaemon(true);
        thread.start();
        if (startedListener != null) {
            startedListener.run();
        }
    }

    private void serveClients() {
        while (!stopped) {
            try (Socket socket = serverSocket.accept()) {
                clientSocket = socket;
                LOGGER.info("Client connected: {}", socket.getRemoteSocketAddress());
                serveClient(socket);
            }
            catch (IOException ex) {
                if (!stopped) {
                    LOGGER.warn("The client connection ended.", ex);
                }
            }
            finally {
                serialAdapter.close();
                pairedPartner.setPairingStatus(PairingStatus.UNKNOWN);
                pairedPartner.setLogonStatus(LogonStatus.LOGGED_OFF);
                if (connector != null && !stopped) {
                    connector.setPortStatus(PortStatus.DISCONNECTED);
                    connector.showWaitForClient();
                }
            }
        }
    }

    private void serveClient(final Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        synchronized (this) {
            clientOut = socket.getOutputStream();
        }
        sendLink(LINK_DESCRIPTOR_UID, SERVER_UNIQUE_ID);
        byte[] name = serverLinkData.getRequestorName().getBytes(StandardCharsets.ISO_8859_1);
        byte[] userString = new byte[name.length + 1];
        userString[0] = (byte) name.length;
        System.arraycopy(name, 0, userString, 1, name.length);
        sendLink(LINK_DESCRIPTOR_USER_STRING, userString);

        while (true) {
            int length = in.read();
            if (length < 0) {
                LOGGER.info("The client has left.");
                return;
            }
            byte[] message = new byte[length + 1];
            message[0] = (byte) length;
            in.readFully(message, 1, length);
            receive(message, socket);
        }
    }

    private void receive(final byte[] message, final Socket socket) throws IOException {
        int typeIndex = 1;
        while (typeIndex < message.length && message[typeIndex] != 0) {
            typeIndex++;
        }
        typeIndex += 2;
        if (typeIndex >= message.length) {
            throw new IOException("A message without type: " + Arrays.toString(message));
        }
        byte[] data = Arrays.copyOfRange(message, typeIndex + 1, message.length);
        switch (message[typeIndex] & 0xFF) {
            case MSG_LINK:
                receiveLink(data);
                break;
            case MSG_LOGON_ACK:
                if (pairedPartner.getPairingStatus() != PairingStatus.PAIRED) {
                    LOGGER.warn("Ignore the logon ack of a partner that is not paired.");
                    break;
                }
                pairedPartner.setLogonStatus(LogonStatus.LOGGED_ON);
                LOGGER.info("The partner is logged on: {}", pairedPartner);
                if (connector != null) {
                    connector.showAcceptedClient(socket.getInetAddress().getHostAddress());
                }
                serialAdapter.open(portName, this::sendToClient);
                if (connector != null) {
                    connector.setPortStatus(PortStatus.CONNECTED);
                }
                break;
            case MSG_LOGON_REJECTED:
                LOGGER.info("The partner rejected the logon.");
                break;
            default:
                if (pairedPartner.getLogonStatus() == LogonStatus.LOGGED_ON) {
                    serialAdapter.send(message);
                }
                else {
                    LOGGER.warn("Drop a message of a partner that is not logged on.");
                }
        }
    }

    private void receiveLink(final byte[] data) throws IOException {
        if (data.length < 8) {
            return;
        }
        int linkType = data[0] & 0xFF;
        if (linkType != LINK_DESCRIPTOR_UID && linkType != LINK_PAIRING_REQUEST) {
            return;
        }
        byte[] uniqueId = Arrays.copyOfRange(data, 1, 8);
        pairedPartner.setUniqueId(uniqueId);
        String uniqueIdText = HexFormat.of().withUpperCase().formatHex(uniqueId);

        boolean paired = pairingSupportDisabled.get() || pairingStore.isPaired(uniqueIdText);
        if (!paired && linkType == LINK_PAIRING_REQUEST && connector.acceptClient(uniqueIdText, PAIRING_TIMEOUT)) {
            pairingStore.addPaired(uniqueIdText);
            pairingStore.store();
            paired = true;
        }
        pairedPartner.setPairingStatus(paired ? PairingStatus.PAIRED : PairingStatus.UNPAIRED);
        byte[] status = new byte[14];
        System.arraycopy(SERVER_UNIQUE_ID, 0, status, 0, 7);
        System.arraycopy(uniqueId, 0, status, 7, 7);
        sendLink(paired ? LINK_STATUS_PAIRED : LINK_STATUS_UNPAIRED, status);
        if (paired) {
            send(MSG_LOGON, SERVER_UNIQUE_ID);
        }
    }

    private void sendLink(int linkType, final byte[] data) {
        byte[] linkData = new byte[data.length + 1];
        linkData[0] = (byte) linkType;
        System.arraycopy(data, 0, linkData, 1, data.length);
        send(MSG_LINK, linkData);
    }

    /** Sends a message to the interface's own address 00 with number 0. */
    private void send(int type, final byte[] data) {
        byte[] message = new byte[data.length + 4];
        message[0] = (byte) (data.length + 3);
        message[3] = (byte) type;
        System.arraycopy(data, 0, message, 4, data.length);
        sendToClient(message);
    }

    private synchronized void sendToClient(final byte[] message) {
        try {
            clientOut.write(message);
            clientOut.flush();
        }
        catch (IOException ex) {
            LOGGER.warn("Send to the client failed.", ex);
        }
    }

    /**
     * Closes the server, the client and the serial port, and notifies the shutdown lock. May run
     * several times, from any thread.
     */
    public void stop() {
        stopped = true;
        for (Closeable closeable : new Closeable[] { serverSocket, clientSocket }) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            }
            catch (IOException ex) {
                LOGGER.warn("Close failed.", ex);
            }
        }
        serialAdapter.close();
        synchronized (shutdownLock) {
            shutdownLock.notifyAll();
        }
    }

    public Object getShutdownLock() {
        return shutdownLock;
    }

    public Thread getShutdownHook() {
        return shutdownHook;
    }

    public void setShutdownHook(final Thread shutdownHook) {
        this.shutdownHook = shutdownHook;
    }
}
