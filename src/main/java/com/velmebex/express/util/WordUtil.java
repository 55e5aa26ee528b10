package com.velmebex.express.util;

import android.content.Context;

public class WordUtil {

    // Loads the 'word-lib' native library when the class is first used.
    static {
        System.loadLibrary("word-lib");
    }

    /**
     * Implemented in word-lib. If loading fails, the first use of this class throws.
     */
    public static native String getKey(Context context);
}
