/*
 * The callbacks that the tray menu uses. Tray.init reads the two is...Enabled values once, when it
 * builds the menu.
 */
package org.calnevan.jbidib.netbidibsimple.tools.ui.tray;

/**
 * The actions that the tray menu calls, and whether Connect and Disconnect are enabled.
 */
public interface TrayActionExecutor {

    void exit();

    void showPreferences();

    void connect();

    void disconnect();

    boolean isConnectEnabled();

    boolean isDisconnectEnabled();
}
