/*
 * Checks that the long-press listener of PairingButtonHandler (built with null, 200 and 1000)
 * fires only for a press held between the two times. Of presses held 0, 400 and 1300 ms, only the
 * 400 ms press counts. Each press is a true state change, the hold, then a false state change.
 */
package org.calnevan.jbidibc.pi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * The rule that the Pi hat's long press (which clears and stores the pairing store) rests on.
 */
class PairingButtonHandlerTest {

    @Test
    void onlyAPressBetweenTheTwoTimesIsALongPress() throws Exception {
        PairingButtonHandler handler = new PairingButtonHandler(null, 200, 1000);
        AtomicInteger longPresses = new AtomicInteger();
        handler.addLongPressedListener(longPresses::incrementAndGet);

        for (long heldMillis : new long[] { 0, 400, 1300 }) {
            handler.pairingButtonStateChanged(true);
            Thread.sleep(heldMillis);
            handler.pairingButtonStateChanged(false);
        }

        assertEquals(1, longPresses.get());
    }
}
