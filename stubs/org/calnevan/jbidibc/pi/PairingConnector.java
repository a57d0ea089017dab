/* Stand-in for the library org.calnevan.jbidibc, which can't be had; see README.md. */
package org.calnevan.jbidibc.pi;

/**
 * The pairing support that the server asks: accepts clients, shows the state, and gives the
 * pairing button's state to its listeners.
 */
public interface PairingConnector {

    enum PortStatus {
        CONNECTED, DISCONNECTED
    }

    void connect();

    void disconnect();

    void close() throws Exception;

    boolean addPairingButtonStateListener(PairingButtonStateListener listener);

    boolean removePairingButtonStateListener(PairingButtonStateListener listener);

    /**
     * @return true when the partner with the uniqueId (14 hex digits) is accepted within the
     *         pairingTimeout in seconds
     */
    boolean acceptClient(String uniqueId, Integer pairingTimeout);

    void showWaitForClient();

    void showAcceptedClient(String remoteHost);

    void setPairingLedState(LedState ledState);

    void blinkPairingLed(long blinkPeriod, long duration, LedState ledState);

    LedState getPairingLedState();

    void setPortStatus(PortStatus status);
}
