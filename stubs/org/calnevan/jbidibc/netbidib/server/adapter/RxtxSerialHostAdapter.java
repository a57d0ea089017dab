/* Stand-in for the library org.calnevan.jbidibc, which can't be had; see README.md. */
package org.calnevan.jbidibc.netbidib.server.adapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

/**
 * Bridges messages to a serial port (115200 baud, 8N1). A frame is FE, the escaped bytes of one or
 * more messages and of their CRC, FE; FE and FD inside are sent as FD and the byte XOR 20. The CRC
 * is CRC-8 Dallas/Maxim over the unescaped bytes.
 */
public class RxtxSerialHostAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(RxtxSerialHostAdapter.class);

    private static final int FRAME = 0xFE;

    private static final int ESCAPE = 0xFD;

    private final Function<SerialMessage, byte[]> contentProvider;

    private SerialPort serialPort;

    public RxtxSerialHostAdapter(final Function<SerialMessage, byte[]> contentProvider) {
        this.contentProvider = contentProvider;
    }

    /**
     * Opens the port; the content of each message received is given to the receiver.
     */
    public synchronized void open(final String portName, final Consumer<byte[]> receiver) throws IOException {
        SerialPort port;
        try {
            port = SerialPort.getCommPort(portName);
        }
        catch (SerialPortInvalidPortException ex) {
            throw new IOException("The serial port is invalid: " + portName, ex);
        }
        port.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        if (!port.openPort()) {
            throw new IOException("Open the serial port failed: " + portName);
        }
        port.addDataListener(new SerialPortDataListener() {
            private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

            private boolean escaped;

            @Override
            public int getListeningEvents() {
                return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
            }

            @Override
            public void serialEvent(final SerialPortEvent event) {
                byte[] data = new byte[Math.max(port.bytesAvailable(), 0)];
                int count = port.readBytes(data, data.length);
                for (int index = 0; index < count; index++) {
                    int value = data[index] & 0xFF;
                    if (value == FRAME) {
                        receiveFrame(frame.toByteArray(), receiver);
                        frame.reset();
                        escaped = false;
                    }
                    else if (value == ESCAPE) {
                        escaped = true;
                    }
                    else {
                        frame.write(escaped ? value ^ 0x20 : value);
                        escaped = false;
                    }
                }
            }
        });
        serialPort = port;
        LOGGER.info("Opened the serial port: {}", portName);
    }

    private void receiveFrame(final byte[] frame, final Consumer<byte[]> receiver) {
        if (frame.length == 0) {
            return;
        }
        if (crc(frame) != 0) {
            LOGGER.warn("Drop a frame with a wrong CRC: {}", Arrays.toString(frame));
            return;
        }
        int end = frame.length - 1;
        for (int index = 0; index < end;) {
            int next = index + 1 + (frame[index] & 0xFF);
            if (next > end) {
                LOGGER.warn("Drop the rest of a frame with a wrong length: {}", Arrays.toString(frame));
                return;
            }
            receiver.accept(contentProvider.apply(new SerialMessage(Arrays.copyOfRange(frame, index, next))));
            index = next;
        }
    }

    /**
     * Writes the message in a frame of its own.
     */
    public synchronized void send(final byte[] message) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(FRAME);
        byte[] crc = { (byte) crc(message) };
        for (byte[] part : new byte[][] { message, crc }) {
            for (byte value : part) {
                int unsigned = value & 0xFF;
                if (unsigned == FRAME || unsigned == ESCAPE) {
                    out.write(ESCAPE);
                    unsigned ^= 0x20;
                }
                out.write(unsigned);
            }
        }
        out.write(FRAME);
        if (serialPort == null || serialPort.writeBytes(out.toByteArray(), out.size()) != out.size()) {
            throw new IOException("Write to the serial port failed.");
        }
    }

    /**
     * CRC-8 Dallas/Maxim (reflected polynomial 8C, start 0).
     */
    private static int crc(final byte[] bytes) {
        int crc = 0;
        for (byte value : bytes) {
            crc ^= value & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        return crc;
    }

    public synchronized void close() {
        if (serialPort != null) {
            serialPort.removeDataListener();
            serialPort.closePort();
            LOGGER.info("Closed the serial port: {}", serialPort.getSystemPortPath());
            serialPort = null;
        }
    }
}
