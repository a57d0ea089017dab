/*
 * Callback for opening or closing a server socket and connecting or disconnecting a client.
 */
package org.calnevan.jbidib.netbidibsimple.tools;

public interface ActionCallback {
    void openServerSocket();

    void closeServerSocket();

    void connectClient(String ipAddress);

    void disconnectClient();
}
