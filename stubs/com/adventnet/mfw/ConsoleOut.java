// Stand-in for the server framework's ConsoleOut: prints a message that the user must see on
// standard output.
package com.adventnet.mfw;

public class ConsoleOut {
    public static void println(String message) {
        System.out.println(message);
    }
}
