/* Stand-in for the library org.calnevan.jbidibc, which can't be had; see README.md. */
package org.calnevan.jbidibc.netbidib.server.adapter;

/**
 * One message received from the serial port: LEN, ADDR..., NUM, TYPE, DATA...
 */
public class SerialMessage {

    private final byte[] content;

    public SerialMessage(final byte[] content) {
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }
}
