/* Stand-in for the library org.calnevan.jbidibc, which can't be had; see README.md. */
package org.calnevan.jbidibc.pi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Times each press of the pairing button of a connector. A press held at least longPressMillis
 * (5000 in the program) and released before maxPressMillis (12000) is a long press and runs the
 * long pressed listeners; a press held longer is taken for a stuck button and ignored.
 */
public class PairingButtonHandler implements PairingButtonStateListener {

    private final long longPressMillis;

    private final long maxPressMillis;

    private final List<Runnable> longPressedListeners = new CopyOnWriteArrayList<>();

    private long pressedAtNanos = -1;

    /**
     * @param connector the connector whose button state is given to this handler
     */
    public PairingButtonHandler(final PairingConnector connector, long longPressMillis, long maxPressMillis) {
        this.longPressMillis = longPressMillis;
        this.maxPressMillis = maxPressMillis;
    }

    public void addLongPressedListener(final Runnable listener) {
        longPressedListeners.add(listener);
    }

    @Override
    public synchronized void pairingButtonStateChanged(boolean pressed) {
        if (pressed) {
            pressedAtNanos = System.nanoTime();
            return;
        }
        if (pressedAtNanos < 0) {
            return;
        }
        long heldMillis = (System.nanoTime() - pressedAtNanos) / 1_000_000;
        pressedAtNanos = -1;
        if (heldMillis >= longPressMillis && heldMillis < maxPressMillis) {
            longPressedListeners.forEach(Runnable::run);
        }
    }
}
