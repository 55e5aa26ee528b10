// Stand-in for the liveness SDK's native licence check (com.velmebex.ai.face.tflite.NativeUtil), whose native
// library is not in the tree: the word is always "-1" (no key, not authorised).
package com.velmebex.ai.face.tflite;

import android.content.Context;

/**
 * Authorisation word of the face SDK. The SDK's native library, which checks that this app is
 * licensed for the face models, is not part of this build, so the app cannot be verified as
 * licensed and the word is always "-1" (not authorised).
 */
public final class NativeUtil {
    /** The word returned when the app is not authorised. */
    public static final String NOT_AUTHORIZED = "-1";

    private NativeUtil() {
    }

    public static String word(Context context) {
        return NOT_AUTHORIZED;
    }
}
