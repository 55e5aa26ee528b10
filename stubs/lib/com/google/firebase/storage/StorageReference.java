// Stand-in for Firebase Cloud Storage's StorageReference (firebase-storage is not served): a path in the
// local bucket folder of FirebaseStorage; putFile copies the file there.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(storage, path.isEmpty() ? child : path + "/" + child);
    }

    /** Uploads the local file named by a file: Uri to this path. */
    public UploadTask putFile(Uri uri) {
        File target = new File(storage.root, path);
        try {
            if (uri.getPath() == null) throw new IllegalArgumentException("not a file uri: " + uri);
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new java.io.IOException("cannot create " + parent);
            }
            long total = 0;
            try (InputStream in = new FileInputStream(uri.getPath()); OutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    total += n;
                }
            }
            return new UploadTask(this, total, null);
        } catch (Exception e) {
            return new UploadTask(this, 0, e);
        }
    }
}
