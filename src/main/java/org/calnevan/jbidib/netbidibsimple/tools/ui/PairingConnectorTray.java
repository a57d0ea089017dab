/*
 * System tray front end for pairing. start() sets the look and feel, builds the tray and its
 * notification controller, registers a JVM hook that calls exit() and posts an info message.
 * exit() tears down the tray and calls the shutdown listener at most once, since both fields are
 * cleared after first use. showPreferences opens a dialog given the clear-store action, and
 * showAcceptClient shows a pairing dialog on the event thread and returns whether the user chose
 * OK. The connect and disconnect actions do nothing and report themselves as disabled.
 */
package org.calnevan.jbidib.netbidibsimple.tools.ui;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.calnevan.jbidib.netbidibsimple.tools.ShutdownListener;
import org.calnevan.jbidib.netbidibsimple.tools.ui.dialog.PairingPreferencesDialog;
import org.calnevan.jbidib.netbidibsimple.tools.ui.dialog.SwingPairingDialog;
import org.calnevan.jbidib.netbidibsimple.tools.ui.tray.ImageUtils;
import org.calnevan.jbidib.netbidibsimple.tools.ui.tray.Tray;
import org.calnevan.jbidib.netbidibsimple.tools.ui.tray.TrayActionExecutor;
import org.calnevan.jbidib.netbidibsimple.tools.ui.tray.TrayNotificationController;
import org.calnevan.jbidibc.pi.PairingConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PairingConnectorTray implements TrayActionExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(PairingConnectorTray.class);

    private Tray tray;

    private TrayNotificationController notificationController;

    /**
     * Not final: exit() sets it to null before calling it, so it is notified at most once.
     */
    private ShutdownListener shutdownListener;

    /**
     * Action handed to the preferences dialog; SwingPairingConnector's version clears the store
     * and writes it.
     */
    private final Callable<Void> clearPairingStore;

    public PairingConnectorTray(final ShutdownListener shutdownListener, final Callable<Void> clearPairingStore) {
        this.shutdownListener = shutdownListener;
        this.clearPairingStore = clearPairingStore;
    }

    /**
     * Called on the event thread from SwingPairingConnector.connect().
     */
    public void start() {
        try {
            // On failure the default look and feel stays in use and start continues.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception ex) {
            LOGGER.error("Change to use system look and feel failed.", ex);
        }
        tray = new Tray(this);
        tray.init();

        notificationController = new TrayNotificationController();
        notificationController.start(tray);

        // add a shutdown hook
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                // exit() clears tray and shutdownListener after first use, so a run from this hook
                // after an earlier exit skips both steps.
                LOGGER.info("Shutdown hook is executed.");
                exit();
            }
        });

        notificationController.addInfoNotification("Simple netCalneVan",
                "The pairing controller is starting. Use the tray menu to clear pairing store.");
    }

    @Override
    public void exit() {
        LOGGER.info("Exit is called.");

        // Null before start() and after a previous exit().
        if (tray != null) {
            LOGGER.info("Cleanup the tray.");
            tray.cleanup();
            tray = null;
        }

        try {
            if (this.shutdownListener != null) {
                LOGGER.info("Notify the shutdown listener.");
                // notify the listener only once
                ShutdownListener shutdownListener = this.shutdownListener;
                this.shutdownListener = null;

                // For the standalone command this runs initShutdown, which closes the connector
                // and calls exit() again; the field is already null, so that nested call skips
                // this block.
                shutdownListener.performShutdown();
            }
        }
        catch (Exception ex) {
            LOGGER.warn("Perform shutdown failed.", ex);
        }
        LOGGER.info("Exit has finished.");
    }

    @Override
    public void showPreferences() {
        // The frame is never shown; it only serves as owner of the dialog and is disposed with it.
        JFrame dummyFrame = new JFrame("SimpleNetCalnevan");

        // getFrameForComponent returns dummyFrame itself, as it is already a Frame.
        PairingPreferencesDialog pairingPreferencesDialog =
            new PairingPreferencesDialog(JOptionPane.getFrameForComponent(dummyFrame), true, clearPairingStore);

        pairingPreferencesDialog.setVisible(true);
        pairingPreferencesDialog.getResult();
        // The frame is disposed only after setVisible and getResult have returned.
        dummyFrame.dispose();
    }

    @Override
    public void connect() {
    }

    @Override
    public void disconnect() {
    }

    /**
     * Both connect actions report disabled, matching the empty connect and disconnect.
     */
    @Override
    public boolean isConnectEnabled() {
        return false;
    }

    @Override
    public boolean isDisconnectEnabled() {
        return false;
    }

    /**
     * Blocks the calling thread until the dialog code has finished on the event thread;
     * invokeAndWait throws an Error if called from the event thread itself. Returns false unless
     * the user chose OK.
     */
    public boolean showAcceptClient(final String uniqueId, final Integer pairingTimeout) {

        // A one-element array because the lambda can only capture effectively final locals but
        // must hand back a result.
        final boolean[] resultHolder = new boolean[1];
        resultHolder[0] = false;

        try {

            SwingUtilities.invokeAndWait(() -> {

                // setup the dummy frame
                JFrame dummyFrame = new JFrame("netCalneVan");
                dummyFrame.setIconImage(
                    ImageUtils.createImageIcon(PairingConnectorTray.class, "/icons/logo.png").getImage());
                dummyFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                dummyFrame.setAlwaysOnTop(true);
                dummyFrame.setLocationRelativeTo(null);
                // Shown, centred and always on top, so the dialog opened next appears in front
                // even when no other window is open.
                dummyFrame.setVisible(true);

                SwingPairingDialog swingPairingDialog =
                    new SwingPairingDialog(JOptionPane.getFrameForComponent(dummyFrame), true, uniqueId, pairingTimeout);
                swingPairingDialog.setLocationRelativeTo(dummyFrame);

                swingPairingDialog.setVisible(true);

                int result = swingPairingDialog.getResult();
                // Only OK_OPTION accepts; any other result leaves the holder false.
                if (result == JOptionPane.OK_OPTION) {
                    LOGGER.info("User accepted pairing request.");
                    resultHolder[0] = true;
                }

                // dispose the dummy frame and the dialog it owns
                dummyFrame.dispose();

                LOGGER.info("Finished show pairing dialog.");
            });

        }
        catch (InvocationTargetException | InterruptedException ex) {
            // An interrupt or an exception inside the dialog code leaves the result false.
            LOGGER.warn("Show pairing dialog failed.", ex);
        }

        LOGGER.info("Accept client with uniqueId: {}, result: {}", uniqueId, resultHolder[0]);
        return resultHolder[0];
    }

    /**
     * Forwards the port status to the tray; needs start() to have built the tray.
     */
    public void setPortStatus(PairingConnector.PortStatus status) {
        tray.setPortStatus(status);
    }
}
