/* Stand-in for the library org.calnevan.jbidibc, which can't be had; see README.md. */
package org.calnevan.jbidibc.pi;

public enum LedState {
    OFF, ON
}
