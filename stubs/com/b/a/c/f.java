package com.b.a.c;

import android.util.Log;

/**
 * Stand-in for the maker's crash reporter, which ships obfuscated and is served by no registry:
 * it writes the reported message to the log.
 */
public class f {

    private static final f INSTANCE = new f();

    public static f f() {
        return INSTANCE;
    }

    public void a(String message) {
        Log.e("CrashReport", message);
    }
}
