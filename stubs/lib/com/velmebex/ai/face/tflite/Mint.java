// Stand-in for the liveness SDK's model unpacker (com.velmebex.ai.face.tflite.Mint), whose native decoder and
// encrypted model package are not in the tree: extraction always fails (no model).
package com.velmebex.ai.face.tflite;

import java.io.IOException;

/**
 * Extracts the face-box model and the landmark model from the SDK's encrypted model package,
 * unlocked with the detection token. The model package and its native decoder are not part of this
 * build, so extraction always fails.
 */
public final class Mint {
    private Mint() {
    }

    /**
     * @param token     valid detection token
     * @param tempPath  scratch file for the decrypted package
     * @param facePath  where the face-box model is written
     * @param alignPath where the landmark model is written
     */
    public static void extractModel(String token, String tempPath, String facePath, String alignPath) throws IOException {
        throw new IOException("face model package is not available");
    }
}
