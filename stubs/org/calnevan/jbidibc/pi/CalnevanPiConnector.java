/*
 * Stand-in for the library org.calnevan.jbidibc, which can't be had; see README.md. The Pi hat is
 * a device: this plain stand-in drives no hat, it only logs.
 */
package org.calnevan.jbidibc.pi;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalnevanPiConnector implements PairingConnector {

    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanPiConnector.class);

    private LedState pairingLedState = LedState.OFF;

    /**
     * @param url
     *            the cpu info, e.g. "file:/proc/cpuinfo"
     * @throws IOException
     *             when it can't be read or names no Raspberry Pi
     */
    public static void checkPlatform(final String url) throws IOException {
        if (!Files.readString(Path.of(URI.create(url)), StandardCharsets.ISO_8859_1).contains("Raspberry Pi")) {
            throw new IOException("The platform is no Raspberry Pi: " + url);
        }
    }

    @Override
    public void connect() {
        LOGGER.info("Connect: no Pi hat is driven here.");
    }

    @Override
    public void disconnect() {
        LOGGER.info("Disconnect: no Pi hat is driven here.");
    }

    @Override
    public void close() {
        disconnect();
    }

    @Override
    public boolean addPairingButtonStateListener(final PairingButtonStateListener listener) {
        LOGGER.info("No Pi hat is driven here, the pairing button is never pressed.");
        return false;
    }

    @Override
    public boolean removePairingButtonStateListener(final PairingButtonStateListener listener) {
        return false;
    }

    @Override
    public boolean acceptClient(final String uniqueId, final Integer pairingTimeout) {
        LOGGER.info("No Pi hat is driven here, the pairing of {} is not accepted.", uniqueId);
        return false;
    }

    @Override
    public void showWaitForClient() {
        LOGGER.info("Wait for client: no Pi hat is driven here.");
    }

    @Override
    public void showAcceptedClient(final String remoteHost) {
        LOGGER.info("Accepted client {}: no Pi hat is driven here.", remoteHost);
    }

    @Override
    public void setPairingLedState(final LedState ledState) {
        LOGGER.info("Pairing LED {}: no Pi hat is driven here.", ledState);
        pairingLedState = ledState;
    }

    @Override
    public void blinkPairingLed(long blinkPeriod, long duration, final LedState ledState) {
        LOGGER.info("Blink the pairing LED: no Pi hat is driven here.");
    }

    @Override
    public LedState getPairingLedState() {
        return pairingLedState;
    }

    @Override
    public void setPortStatus(final PortStatus status) {
        LOGGER.info("Port status {}: no Pi hat is driven here.", status);
    }
}
