/*
 * Holds the random source used when a request to the vehicle is signed on the local network.
 * Reading secureRandom initialises the class (AdbHelper relies on that).
 */
package app.rtc;

import java.security.SecureRandom;

public final class LanRequestSigner {
    public static final SecureRandom secureRandom = new SecureRandom();
}
