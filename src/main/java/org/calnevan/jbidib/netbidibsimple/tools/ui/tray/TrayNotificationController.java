/*
 * Shows info balloons at the tray icon of the Tray passed to start. start must be called before
 * addInfoNotification.
 */
package org.calnevan.jbidib.netbidibsimple.tools.ui.tray;

import java.awt.TrayIcon;

/**
 * Shows notifications at the icon of the tray it was started with.
 */
public class TrayNotificationController {

    private Tray tray;

    public void start(final Tray tray) {
        this.tray = tray;
    }

    public void addInfoNotification(final String caption, final String text) {
        TrayIcon trayIcon = tray.getTrayIcon();
        // When there is no icon (tray not supported, add failed, or after cleanup), the
        // notification is dropped without any error.
        if (trayIcon != null) {
            trayIcon.displayMessage(caption, text, TrayIcon.MessageType.INFO);
        }
    }
}
