/* Stand-in for the library org.calnevan.jbidibc, which can't be had; see README.md. */
package org.calnevan.jbidibc.netbidib.pairingstore;

import java.io.IOException;

/**
 * The unique ids (14 hex digits) of the paired partners.
 */
public interface PairingStore {

    void load() throws IOException;

    void store() throws IOException;

    void clear();

    boolean isPaired(String uniqueId);

    void addPaired(String uniqueId);
}
