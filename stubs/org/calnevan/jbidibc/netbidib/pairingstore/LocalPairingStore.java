/* Stand-in for the library org.calnevan.jbidibc, which can't be had; see README.md. */
package org.calnevan.jbidibc.netbidib.pairingstore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A pairing store in a plain text file, one unique id a line.
 */
public class LocalPairingStore implements PairingStore {

    private final File file;

    private final Set<String> pairedUniqueIds = new LinkedHashSet<>();

    public LocalPairingStore(final File file) {
        this.file = file;
    }

    /**
     * Without a file the store is empty.
     */
    @Override
    public synchronized void load() throws IOException {
        pairedUniqueIds.clear();
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.US_ASCII)) {
                if (!line.isBlank()) {
                    pairedUniqueIds.add(line.trim());
                }
            }
        }
    }

    @Override
    public synchronized void store() throws IOException {
        Files.write(file.toPath(), pairedUniqueIds, StandardCharsets.US_ASCII);
    }

    @Override
    public synchronized void clear() {
        pairedUniqueIds.clear();
    }

    @Override
    public synchronized boolean isPaired(final String uniqueId) {
        return pairedUniqueIds.contains(uniqueId);
    }

    @Override
    public synchronized void addPaired(final String uniqueId) {
        pairedUniqueIds.add(uniqueId);
    }
}
