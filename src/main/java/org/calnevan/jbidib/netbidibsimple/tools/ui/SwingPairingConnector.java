/*
 * PairingConnector for machines with a display but no Pi hardware: pairing requests are answered
 * through PairingConnectorTray's dialog. connect() builds and starts the tray on the event thread,
 * acceptClient and setPortStatus delegate to it, and close() exits it, which calls the shutdown
 * listener. Listener registration is not supported, and the LED and status display methods do
 * nothing.
 */
package org.calnevan.jbidib.netbidibsimple.tools.ui;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import org.calnevan.jbidib.netbidibsimple.tools.ShutdownListener;
import org.calnevan.jbidibc.netbidib.pairingstore.PairingStore;
import org.calnevan.jbidibc.pi.LedState;
import org.calnevan.jbidibc.pi.PairingButtonStateListener;
import org.calnevan.jbidibc.pi.PairingConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwingPairingConnector implements PairingConnector {

    private static final Logger LOGGER = LoggerFactory.getLogger(SwingPairingConnector.class);

    /**
     * Set by connect(); stays null if connect() was never called or failed.
     */
    private PairingConnectorTray pairingConnectorTray;

    private final ShutdownListener shutdownListener;

    private final PairingStore pairingStore;

    public SwingPairingConnector(final ShutdownListener shutdownListener, final PairingStore pairingStore) {
        this.shutdownListener = shutdownListener;
        this.pairingStore = pairingStore;
    }

    @Override
    public void close() throws Exception {
        if (this.pairingConnectorTray != null) {
            this.pairingConnectorTray.exit();
        }
    }

    @Override
    public void connect() {
        LOGGER.info("Connect the SwingPairingConnector.");

        // The tray is built on the event thread, and connect() waits for it, so pairingConnectorTray
        // is set before the server can ask for a pairing.
        try {
            // Must be called from a thread other than the event thread, as invokeAndWait throws an
            // Error when called on it.
            SwingUtilities.invokeAndWait(() -> {
                LOGGER.info("Create the PairingConnectorTray.");

                // Clears the store and stores it, so the pairings stay cleared after a restart.
                pairingConnectorTray = new PairingConnectorTray(shutdownListener, () -> {

                    pairingStore.clear();
                    pairingStore.store();

                    return null;
                });

                pairingConnectorTray.start();
            });
        }
        catch (InvocationTargetException | InterruptedException ex) {
            // After a failure pairingConnectorTray may be null, and the delegating methods below
            // depend on it.
            LOGGER.warn("Create the PairingConnectorTray failed.", ex);
        }
    }

    @Override
    public void disconnect() {

    }

    @Override
    public boolean addPairingButtonStateListener(PairingButtonStateListener listener) {
        return false;
    }

    @Override
    public boolean removePairingButtonStateListener(PairingButtonStateListener listener) {
        return false;
    }

    /**
     * Blocks until the user answers the dialog; connect() must have created the tray.
     */
    @Override
    public boolean acceptClient(final String uniqueId, final Integer pairingTimeout) {

        LOGGER.info("Accept client with uniqueId: {}, pairingTimeout: {}", uniqueId, pairingTimeout);

        boolean result = pairingConnectorTray.showAcceptClient(uniqueId, pairingTimeout);

        LOGGER.info("Accept client with uniqueId: {}, result: {}", uniqueId, result);
        return result;
    }

    @Override
    public void showWaitForClient() {

    }

    @Override
    public void showAcceptedClient(String remoteHost) {

    }

    @Override
    public void setPairingLedState(LedState ledState) {

    }

    @Override
    public void blinkPairingLed(long blinkPeriod, long duration, LedState ledState) {

    }

    @Override
    public LedState getPairingLedState() {
        return null;
    }

    @Override
    public void setPortStatus(PairingConnector.PortStatus status) {
        // Delegates to the tray, which shows the status.
        pairingConnectorTray.setPortStatus(status);
    }
}
