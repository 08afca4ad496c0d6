// Stands in for Google Play Licensing (LVL)'s ServerManagedPolicy (obfuscated as m). It would
// cache a granted licence; the stand-in licence server grants none, so it holds nothing.
package com.google.android.vending.licensing;

import android.content.Context;

public class m {
    public m(Context context, AESObfuscator obfuscator) {
    }
}
