// Replacement of Firebase's com.google.firebase.storage.UploadTask for this build: the finished
// upload of bytes into the in-memory store.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    public class TaskSnapshot extends StorageTask<UploadTask.TaskSnapshot>.SnapshotBase {
        TaskSnapshot(StorageReference storage, long bytes) {
            super(storage);
        }
    }

    UploadTask(Task<TaskSnapshot> task) {
        super(task);
    }
}
