/*
 * Command-line entry point: picocli parses the options and runs call(), which starts a network
 * server backed by the serial port given with -port. call() loads the pairing store from the
 * working directory and then picks a pairing connector: the Pi hardware connector, otherwise the
 * Swing tray when a display exists, otherwise none, with pairing support disabled; -forceTray
 * skips the Pi attempt. It then wires the pairing-button handler, builds and starts the server,
 * registers a JVM shutdown hook and blocks on the server's shutdown lock. The shutdown hook, the
 * tray's shutdown listener and the finally block of call() can each reach initShutdown, so it may
 * run more than once.
 */
package org.calnevan.jbidib.netbidibsimple.tools;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.calnevan.jbidib.netbidibsimple.tools.ui.SwingPairingConnector;
import org.calnevan.jbidibc.messages.message.netbidib.NetCalnevanLinkData;
import org.calnevan.jbidibc.messages.message.netbidib.NetCalnevanLinkData.LogonStatus;
import org.calnevan.jbidibc.messages.message.netbidib.NetCalnevanLinkData.PairingStatus;
import org.calnevan.jbidibc.messages.message.netbidib.NetCalnevanLinkData.PartnerType;
import org.calnevan.jbidibc.netbidib.pairingstore.LocalPairingStore;
import org.calnevan.jbidibc.netbidib.pairingstore.PairingStore;
import org.calnevan.jbidibc.netbidib.server.NetCalnevanNettyServer;
import org.calnevan.jbidibc.netbidib.server.RoleTypeEnum;
import org.calnevan.jbidibc.netbidib.server.adapter.RxtxSerialHostAdapter;
import org.calnevan.jbidibc.pi.CalnevanPiConnector;
import org.calnevan.jbidibc.pi.PairingButtonHandler;
import org.calnevan.jbidibc.pi.PairingButtonStateListener;
import org.calnevan.jbidibc.pi.PairingConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.IDefaultValueProvider;
import picocli.CommandLine.Model.ArgSpec;
import picocli.CommandLine.Model.OptionSpec;
import picocli.CommandLine.Option;

@Command(name = "CalneVanPiStandalone", defaultValueProvider = CalneVanPiStandalone.DefaultValueProvider.class)
public class CalneVanPiStandalone implements Callable<Integer> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CalneVanPiStandalone.class);

    public static final String PAIRINGSTORE_FILENAME = ".pairingstore-simple";

    // arguments
    @Option(names = "-port", description = "Port to use, e.g. 'COM1' or '/dev/ttyAMA0'. ", required = true)
    private String portName;

    @Option(names = "-listenHost", defaultValue = "0.0.0.0", description = "Hostname to listen, e.g. 'localhost' or '0.0.0.0' to listen on all network interfaces.")
    private String listenHost;

    /**
     * Boxed Integer; when the option is not given, DefaultValueProvider supplies "62875", which
     * picocli converts.
     */
    @Option(names = "-listenPort", description = "Network port to listen, default is: '62875'.")
    private Integer listenPort;

    /**
     * With arity "1" the flag takes an explicit value, e.g. "-forceTray true", rather than being a
     * bare switch.
     */
    @Option(names = "-forceTray", arity = "1", description = "Force tray application. ")
    private boolean forceTray;

    /**
     * Stays null only in the headless case without a Pi, which is also when pairingSupportDisabled
     * is set.
     */
    private PairingConnector connector;

    private PairingStore pairingStore;

    /**
     * Passed to the server and set to true only when no Pi connector could be initialised and no
     * display is present; the log calls this the case where every partner is accepted.
     */
    private volatile AtomicBoolean pairingSupportDisabled = new AtomicBoolean();

    private NetCalnevanLinkData serverLinkData;

    /**
     * Assigned late in call(); the tray's shutdown listener reads the field when it fires, not
     * when the listener is created.
     */
    private NetCalnevanNettyServer<byte[]> netCalnevanServer;

    /**
     * Supplies defaults by an option's first name: "-listenPort" gives "62875", "-forceTray" gives
     * "false". Any other option, and every positional parameter, gets null, so -port keeps no
     * default and stays required.
     */
    public static class DefaultValueProvider implements IDefaultValueProvider {
        @Override
        public String defaultValue(ArgSpec argSpec) throws Exception {
            String defaultValue = null;
            if (argSpec.isOption()) {
                OptionSpec spec = (OptionSpec) argSpec;

                // Each option here declares a single name, so the first name identifies it.
                String optionName = spec.names()[0];
                LOGGER.info("Get the default value for option: {}", optionName);

                switch (optionName) {
                    case "-listenHost":
                        defaultValue = "0.0.0.0";
                        break;
                    case "-listenPort":
                        defaultValue = Integer.toString(62875);
                        break;
                    case "-forceTray":
                        defaultValue = Boolean.toString(Boolean.FALSE);
                        break;
                }
            }

            return defaultValue;
        }
    }

    public static void main(String[] args) {
        CalneVanPiStandalone command = new CalneVanPiStandalone();
        // execute() parses args, runs call() and returns its value, or picocli's error code on a
        // parse failure; that code becomes the process exit status.
        int exitCode = new CommandLine(command).execute(args);
        System.exit(exitCode);
    }

    @Override
    public Integer call() throws Exception {

        LOGGER.info("Start the standalone server. Use backend port: {}, listenHost: {}, listenPort: {}, forceTray: {}",
                portName, listenHost, listenPort, forceTray);

        // Handed to the tray connector so that exiting the tray stops the server and closes the
        // connector.
        ShutdownListener shutdownListener = new ShutdownListener() {

            @Override
            public void performShutdown() {
                LOGGER.info("Shutdown the netCalnevanServer: {}", netCalnevanServer);
                initShutdown(netCalnevanServer);
            }
        };
        // Resolved against the current working directory, so each start directory has its own
        // store.
        final File pairingStoreFile = new File(".", PAIRINGSTORE_FILENAME);
        LOGGER.info("Load the data from the pairing store: {}", pairingStoreFile);
        pairingStore = new LocalPairingStore(pairingStoreFile);
        // Loaded before any connector is built, so the tray's clear action and the server both
        // work on the stored pairings.
        pairingStore.load();

        if (!forceTray) {
            try {

                connector = initializeCalnevanPiConnector();
            }
            catch (InvalidPlatformException ex) {
                LOGGER.warn("Initialize the CalnevanPiConnector failed.", ex);

                // Without a display there is no tray to ask the user, so pairing is switched off
                // instead.
                if (GraphicsEnvironment.isHeadless()) {

                    LOGGER.warn("##========================================================================================##");
                    LOGGER.warn("No CalnevanPiConnector detected. The pairing support is disabled and every partner is accepted.");
                    LOGGER.warn("##========================================================================================##");
                    pairingSupportDisabled.set(true);
                }
                else {
                    LOGGER.warn("##========================================================================================##");
                    LOGGER.warn("No CalnevanPiConnector detected. The pairing support is provided by the tray application.");
                    LOGGER.warn("##========================================================================================##");

                    // connect() blocks until the tray exists, so acceptClient can be used once the
                    // server starts.
                    connector = new SwingPairingConnector(shutdownListener, pairingStore);
                    connector.connect();
                }
            }
        }
        else {
            if (GraphicsEnvironment.isHeadless()) {
                LOGGER.error("Must not start in headless mode.");
                // Exits before any tray, server or shutdown hook from this class exists.
                System.exit(1);
            }

            LOGGER.warn("##========================================================================================##");
            LOGGER.warn("Run as tray application is forced. Skip CalnevanPiConnector.");
            LOGGER.warn("The pairing support is provided by the tray application.");
            LOGGER.warn("##========================================================================================##");

            connector = new SwingPairingConnector(shutdownListener, pairingStore);
            connector.connect();

        }

        // Converts each outgoing message to its raw content bytes, matching the server's byte[]
        // type parameter.
        RxtxSerialHostAdapter serialAdapter = new RxtxSerialHostAdapter(message -> message.getContent());

        serverLinkData = new NetCalnevanLinkData(PartnerType.LOCAL_CLIENT);
        serverLinkData.setRequestorName("BiDiBnetbidib-simple-v2");

        final RoleTypeEnum roleType = RoleTypeEnum.INTERFACE;

        // The remote partner starts with unknown pairing and logged off; the server receives this
        // object and tracks the partner through it.
        final NetCalnevanLinkData pairedPartner = new NetCalnevanLinkData(PartnerType.REMOTE);
        pairedPartner.setPairingStatus(PairingStatus.UNKNOWN);
        pairedPartner.setLogonStatus(LogonStatus.LOGGED_OFF);

        // Skipped when pairing is disabled, since there is no connector to deliver button events.
        if (connector != null) {

            // Only logs; button handling is done by the handler registered below.
            final PairingButtonStateListener pairingButtonStateListener = new PairingButtonStateListener() {

                @Override
                public void pairingButtonStateChanged(boolean pressed) {
                    LOGGER.info("The pairing button state changed, pressed: {}", pressed);

                }
            };
            // SwingPairingConnector ignores listeners and returns false, so these registrations
            // take effect only with a connector that stores them.
            connector.addPairingButtonStateListener(pairingButtonStateListener);

            // The handler receives button changes once it is registered on the connector below;
            // its long-press callback runs the store-clearing lambda.
            PairingButtonHandler pairingButtonStateHandler = new PairingButtonHandler(connector, 5000, 12000);

            pairingButtonStateHandler.addLongPressedListener(() -> {
                LOGGER.info("The pairing button was pressed long. Clear the pairingStore.");

                // store() after clear() writes the empty store to the file; a failure is only
                // logged and the server keeps running.
                try {
                    pairingStore.clear();
                    pairingStore.store();
                }
                catch (Exception ex) {
                    LOGGER.warn("Clear the pairing store failed.", ex);
                }
            });
            connector.addPairingButtonStateListener(pairingButtonStateHandler);
        }

        netCalnevanServer = new NetCalnevanNettyServer<>(listenHost, listenPort, portName, serialAdapter, serverLinkData,
            roleType, pairedPartner, pairingStore, connector, pairingSupportDisabled);

        // Registered with the JVM below, so terminating the process, e.g. with Ctrl+C, still stops
        // the server and closes the connector.
        netCalnevanServer.setShutdownHook(new Thread(() -> {
            LOGGER.info("Run shutdown hook.");
            initShutdown(netCalnevanServer);
        }));

        Runtime.getRuntime().addShutdownHook(netCalnevanServer.getShutdownHook());

        LOGGER.info("Start the server.");
        netCalnevanServer.startServer(null);

        LOGGER.info("Wait for server startup.");

        try {
            // Short pause before waiting; an interrupt during the sleep or the wait lands in the
            // catch and ends call().
            Thread.sleep(500);

            LOGGER.info("Wait for shutdown.");
            final Object shutdownLock = netCalnevanServer.getShutdownLock();
            // wait() needs the lock's monitor; it returns when the lock is notified or on a
            // spurious wakeup, and either way control falls through to the shutdown.
            synchronized (shutdownLock) {
                shutdownLock.wait();
            }
        }
        catch (InterruptedException ex) {
            LOGGER.warn("The server was terminated.", ex);
        }
        finally {
            // Runs on every exit path, so initShutdown can repeat after the hook or tray listener
            // already ran it.
            initShutdown(netCalnevanServer);
        }
        LOGGER.info("Leave the main.");
        return 0;
    }

    /**
     * Stops the server, then closes the connector, each in its own try so a failing stop still
     * lets the connector close. Closing a SwingPairingConnector exits the tray, which calls the
     * shutdown listener and so reaches this method again; the tray clears its listener before
     * calling it, which stops a further loop.
     */
    public void initShutdown(final NetCalnevanNettyServer<byte[]> netCalnevanServer) {
        LOGGER.info("Initialize the shutdown: {}", netCalnevanServer);

        try {
            netCalnevanServer.stop();
        }
        catch (Exception ex) {
            LOGGER.warn("Stop the netCalnevanServer failed.", ex);
        }

        try {
            if (connector != null) {
                LOGGER.info("Close the connector.");
                connector.close();
            }
        }
        catch (Exception ex) {
            LOGGER.warn("Close the connector failed.", ex);
        }
    }

    /**
     * @return Init the pi connector.
     */
    private PairingConnector initializeCalnevanPiConnector() {
        LOGGER.info("Initialize the CalnevanPiConnector.");

        // Declared outside the try so the catch blocks can disconnect a connector that was created
        // but failed later.
        CalnevanPiConnector connector = null;
        try {

            // Checks the platform from /proc/cpuinfo before any hardware access; a failure goes to
            // the catch blocks below.
            CalnevanPiConnector.checkPlatform("file:/proc/cpuinfo");

            connector = new CalnevanPiConnector();
            connector.connect();

            return connector;
        }
        catch (Exception ex) {
            LOGGER.warn("Create and initialize the connector to the Pi failed.", ex);

            if (connector != null) {
                LOGGER.info("Disconnect and free the pi connector.");
                connector.disconnect();
                connector = null;
            }
            // Every failure, Exception or Error, is turned into InvalidPlatformException, which
            // call() catches to fall back to the tray or to disabled pairing.
            throw new InvalidPlatformException("Init the pi connector failed.");
        }
        catch (Error ex) {
            LOGGER.warn("Create and initialize the connector to the Pi failed.", ex);

            if (connector != null) {
                LOGGER.info("Disconnect and free the pi connector.");
                connector.disconnect();
                connector = null;
            }
            throw new InvalidPlatformException("Init the pi connector failed.");
        }
    }
}
