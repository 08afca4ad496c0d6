// Stands in for Google Play Licensing (LVL)'s AESObfuscator, which would encrypt the policy's
// cached values; the stand-in policy caches none.
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
