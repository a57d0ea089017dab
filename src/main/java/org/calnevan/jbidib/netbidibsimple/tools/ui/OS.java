/*
 * Reports whether the os.name system property starts with Windows; if the property is unset, the
 * answer is false.
 */
package org.calnevan.jbidib.netbidibsimple.tools.ui;

public final class OS {

    private OS() {
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }
}
