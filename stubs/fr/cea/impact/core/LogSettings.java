/*
 * Stand-in for the logging helper of the host application, which can't be had here: only the
 * member that ProtocolServer calls, printing the line on standard output.
 */
package fr.cea.impact.core;

public final class LogSettings {

    private LogSettings() {
    }

    public static void printLn(String line) {
        System.out.println(line);
    }
}
