// Stand-in for Firebase Storage's StorageReference (com.google.firebase.storage), written from this app's callers.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * One object name in a bucket. Uploads write the local file (and its content type, found from the
 * name), downloads copy it out; the tasks report on the main thread.
 */
public class StorageReference {

    private final FirebaseStorage storage;
    private final String bucket;
    private final String path;

    StorageReference(FirebaseStorage storage, String bucket, String path) {
        this.storage = storage;
        this.bucket = bucket;
        this.path = path;
    }

    static String normalize(String path) {
        StringBuilder normalized = new StringBuilder();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                if (normalized.length() > 0) {
                    normalized.append('/');
                }
                normalized.append(segment);
            }
        }
        return normalized.toString();
    }

    public StorageReference child(String pathString) {
        return new StorageReference(storage, bucket, normalize(path + "/" + pathString));
    }

    @Override
    public String toString() {
        return "gs://" + bucket + "/" + path;
    }

    public UploadTask putBytes(byte[] bytes) {
        UploadTask task = new UploadTask();
        try {
            // The object is written on the calling thread before putBytes or putFile returns;
            // Firebase uploads in the background and completes the task later.
            store(bytes);
            task.succeed(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            task.fail(e);
        }
        return task;
    }

    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask();
        try {
            InputStream in = storage.getContext().getContentResolver().openInputStream(uri);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                copy(in, bytes);
            } finally {
                in.close();
            }
            store(bytes.toByteArray());
            task.succeed(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            task.fail(e);
        }
        return task;
    }

    public FileDownloadTask getFile(File destination) {
        FileDownloadTask task = new FileDownloadTask();
        try {
            InputStream in = new FileInputStream(objectFile());
            try {
                OutputStream out = new FileOutputStream(destination);
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            task.succeed(new FileDownloadTask.TaskSnapshot());
        } catch (IOException e) {
            // A missing object fails here, as in getMetadata, with FileNotFoundException; Firebase
            // fails with a StorageException whose code is ERROR_OBJECT_NOT_FOUND.
            task.fail(e);
        }
        return task;
    }

    public Task<StorageMetadata> getMetadata() {
        TaskCompletionSource<StorageMetadata> source = new TaskCompletionSource<>();
        try {
            ByteArrayOutputStream type = new ByteArrayOutputStream();
            InputStream in = new FileInputStream(typeFile());
            try {
                copy(in, type);
            } finally {
                in.close();
            }
            source.setResult(new StorageMetadata(new String(type.toByteArray(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    private File objectFile() {
        return storage.fileFor(bucket, path);
    }

    private File typeFile() {
        return storage.fileFor(bucket, path + ".contentType");
    }

    private void store(byte[] bytes) throws IOException {
        File file = objectFile();
        file.getParentFile().mkdirs();
        String contentType = URLConnection.guessContentTypeFromName(path);
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        write(file, bytes);
        write(typeFile(), contentType.getBytes(StandardCharsets.UTF_8));
    }

    private static void write(File file, byte[] bytes) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
