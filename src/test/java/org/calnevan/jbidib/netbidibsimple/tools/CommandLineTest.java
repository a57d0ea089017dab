/*
 * Checks the picocli command line of CalneVanPiStandalone. When only -port is given, the listen
 * host, listen port and forceTray values come from defaults. When -port is missing or a value
 * cannot be converted, execute returns exit code 2 and prints the usage text to the error writer.
 */
package org.calnevan.jbidib.netbidibsimple.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import picocli.CommandLine;

class CommandLineTest {

    @Test
    void defaultsComeFromTheDefaultValueProvider() {
        CommandLine commandLine = new CommandLine(new CalneVanPiStandalone());
        commandLine.parseArgs("-port", "/dev/ttyAMA0");

        // Only parseArgs runs here, so the option values are read without starting the program.
        assertEquals("0.0.0.0", commandLine.getCommandSpec().findOption("-listenHost").getValue());
        assertEquals(62875, (Integer) commandLine.getCommandSpec().findOption("-listenPort").getValue());
        assertEquals(false, commandLine.getCommandSpec().findOption("-forceTray").getValue());
    }

    @Test
    void missingPortOrBadValuePrintsUsageAndGivesTwo() {
        // Three cases: no arguments at all, so the required -port is missing; "abc" for the
        // integer -listenPort; and "yes", which picocli does not accept as a boolean.
        for (String[] args : new String[][] { {}, { "-port", "x", "-listenPort", "abc" },
            { "-port", "x", "-forceTray", "yes" } }) {
            StringWriter err = new StringWriter();
            CommandLine commandLine = new CommandLine(new CalneVanPiStandalone());
            // Captures the usage text that picocli prints on a parameter error, so it can be
            // checked.
            commandLine.setErr(new PrintWriter(err));

            // Exit code 2 is the code picocli returns for usage errors.
            assertEquals(2, commandLine.execute(args));
            assertEquals(true, err.toString().contains("Usage: CalneVanPiStandalone"), err.toString());
        }
    }
}
