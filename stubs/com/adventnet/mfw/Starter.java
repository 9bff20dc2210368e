// Stand-in for the server framework's Starter, the host that AEStarter hands over to. The server
// itself is not rebuilt: this only says where it would start, with the arguments it was given,
// and returns.
package com.adventnet.mfw;

import java.util.Arrays;

public class Starter {
    public static void main(String[] args) {
        System.out.println("Starter stand-in: the server framework would start here with arguments " + Arrays.toString(args));
    }
}
