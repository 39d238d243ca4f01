// Replacement of Firebase's com.google.firebase.storage.FileDownloadTask for this build: the
// finished copy of a stored object into a local file.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    public class TaskSnapshot extends StorageTask<FileDownloadTask.TaskSnapshot>.SnapshotBase {
        TaskSnapshot(StorageReference storage, long bytes) {
            super(storage);
        }
    }

    FileDownloadTask(Task<TaskSnapshot> task) {
        super(task);
    }
}
