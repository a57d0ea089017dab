/*
 * Puts one icon into the system tray and shows the port status in its tooltip. Its popup menu
 * sends Preferences, Connect, Disconnect and Exit to a TrayActionExecutor. init must run first:
 * until an icon has been added, trayIcon stays null, and then setPortStatus, cleanup and
 * TrayNotificationController do nothing. cleanup removes the icon and clears the field, so a later
 * init can add a fresh icon.
 */
package org.calnevan.jbidib.netbidibsimple.tools.ui.tray;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;

import org.calnevan.jbidibc.pi.PairingConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The system tray icon: its tooltip shows the port status, its popup menu calls the executor.
 */
public class Tray {

    private static final Logger LOGGER = LoggerFactory.getLogger(Tray.class);

    /**
     * The tooltip always starts with this prefix, both the first one and every one set by
     * setPortStatus; the tests expect "netCalneVan, port status: DISCONNECTED".
     */
    private static final String TOOLTIP_PREFIX = "netCalneVan, port status: ";

    private final TrayActionExecutor executor;

    /**
     * This is null before init, when there is no tray, when adding the icon failed, and after
     * cleanup.
     */
    private TrayIcon trayIcon;

    public Tray(final TrayActionExecutor executor) {
        this.executor = executor;
    }

    /**
     * Adds the icon to the system tray; without a system tray only a warning is logged.
     */
    public void init() {
        // isSupported is false in headless mode, so a headless run keeps no icon.
        if (!SystemTray.isSupported()) {
            LOGGER.warn("The system tray is not supported.");
            return;
        }
        PopupMenu popupMenu = new PopupMenu();
        popupMenu.add(createMenuItem("Preferences", true, executor::showPreferences));
        // The enabled state of Connect and Disconnect is read from the executor once, while the
        // menu is built. Nothing here updates it later.
        popupMenu.add(createMenuItem("Connect", executor.isConnectEnabled(), executor::connect));
        popupMenu.add(createMenuItem("Disconnect", executor.isDisconnectEnabled(), executor::disconnect));
        popupMenu.addSeparator();
        popupMenu.add(createMenuItem("Exit", true, executor::exit));

        // The tooltip shows DISCONNECTED until setPortStatus is first called.
        TrayIcon icon =
            new TrayIcon(ImageUtils.createImageIcon(Tray.class, "/icons/logo.png").getImage(),
                TOOLTIP_PREFIX + PairingConnector.PortStatus.DISCONNECTED, popupMenu);
        // Scales the logo image to the size that the tray gives the icon.
        icon.setImageAutoSize(true);
        try {
            SystemTray.getSystemTray().add(icon);
            // The field is assigned only after add succeeded, so a failed add leaves the icon null
            // everywhere.
            trayIcon = icon;
        }
        catch (AWTException ex) {
            LOGGER.warn("Add the tray icon failed.", ex);
        }
    }

    private static MenuItem createMenuItem(final String label, boolean enabled, final Runnable action) {
        MenuItem menuItem = new MenuItem(label);
        menuItem.setEnabled(enabled);
        // The item's label and the event are ignored; each click just runs the executor method.
        menuItem.addActionListener(e -> action.run());
        return menuItem;
    }

    public TrayIcon getTrayIcon() {
        return trayIcon;
    }

    /**
     * The status text comes from the enum's toString, for example "netCalneVan, port status:
     * CONNECTED".
     */
    public void setPortStatus(final PairingConnector.PortStatus status) {
        if (trayIcon != null) {
            trayIcon.setToolTip(TOOLTIP_PREFIX + status);
        }
    }

    /**
     * Removes the icon from the system tray.
     */
    public void cleanup() {
        if (trayIcon != null) {
            SystemTray.getSystemTray().remove(trayIcon);
            // Clearing the field makes a second cleanup call do nothing.
            trayIcon = null;
        }
    }
}
