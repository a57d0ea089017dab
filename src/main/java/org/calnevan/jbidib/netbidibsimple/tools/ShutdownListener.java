/*
 * Callback asked to shut down the application when the tray exits.
 */
package org.calnevan.jbidib.netbidibsimple.tools;

@FunctionalInterface
public interface ShutdownListener {

    void performShutdown();
}
