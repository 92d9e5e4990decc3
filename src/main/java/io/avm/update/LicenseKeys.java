/*
 * Holds the one key constant that signed replies are verified against.
 */
package io.avm.update;

public final class LicenseKeys {
    /**
     * The key that signed replies are verified against is not part of this source, and none is
     * made here, so every reply is refused.
     */
    public static final String PUBLIC_KEY = "";
}
