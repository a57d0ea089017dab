package org.calnevan.jbidib.netbidibsimple.tools;

/**
 * Invalid platform, e.g. Pi Hat not found.
 */
public class InvalidPlatformException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked; call() catches it to fall back to the tray or to running without pairing.
     */
    public InvalidPlatformException(final String message) {
        super(message);
    }
}
