// Stand-in for Firebase Cloud Storage's UploadTask (firebase-storage is not served): the copy is done by
// StorageReference.putFile before the task is handed back; a success listener runs at once when it worked.
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnSuccessListener;

public class UploadTask {
    private final TaskSnapshot snapshot;
    private final Exception error;

    UploadTask(StorageReference reference, long bytes, Exception error) {
        this.snapshot = new TaskSnapshot(reference, bytes);
        this.error = error;
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        if (error == null) listener.onSuccess(snapshot);
        return this;
    }

    /** What was uploaded: the reference and the number of bytes. */
    public class TaskSnapshot {
        final StorageReference reference;
        final long bytes;

        TaskSnapshot(StorageReference reference, long bytes) {
            this.reference = reference;
            this.bytes = bytes;
        }
    }
}
