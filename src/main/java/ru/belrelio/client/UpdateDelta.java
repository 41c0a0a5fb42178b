/*
 * Rebuilds an update file from a base file plus a downloaded binary patch, and moves the result
 * into place only if every check passes. apply first checks the patch size and the base file's
 * size and SHA-256 against the JSON descriptor. It then downloads the patch through the given
 * connection factory into a ".delta" sidecar, verifies its hash, and replays its copy and insert
 * operations into a ".rebuilt" sidecar. The rebuilt file must match finalSha before it is renamed
 * over target. Any exception or failed check returns false, and the finally block deletes both
 * sidecars on every path.
 */
package ru.belrelio.client;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

import org.json.JSONObject;

final class UpdateDelta {
    /**
     * Largest accepted patch in bytes (32 MiB), checked before anything is downloaded.
     */
    static final int PATCH_LIMIT = 32 * 1024 * 1024;
    /**
     * Largest accepted rebuilt output in bytes (400 MiB), checked against the length declared in
     * the patch header.
     */
    static final int LIMIT = 400 * 1024 * 1024;

    static boolean apply(File base, File target, JSONObject descriptor,
                         ResumableDownload.ConnectionFactory opener,
                         String finalSha) {
        File patch = new File(target.getPath() + ".delta");
        File rebuilt = new File(target.getPath() + ".rebuilt");
        try {
            int patchSize = descriptor.getInt("size");
            // Cheap size checks come first, so the base file is hashed only when its length
            // already matches.
            if (patchSize <= 0 || patchSize > PATCH_LIMIT ||
                    base.length() != descriptor.getLong("baseSize") ||
                    !ResumableDownload.verified(base, descriptor.getString("baseSha256")))
                return false;
            HttpURLConnection connection = opener.open();
            try {
                // The body must be exactly the announced size; a response without Content-Length
                // reports -1 and is rejected here.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK ||
                        connection.getContentLengthLong() != patchSize) return false;
                try (InputStream in = connection.getInputStream();
                     FileOutputStream out = new FileOutputStream(patch)) {
                    // copy reads exactly patchSize bytes and throws EOFException on a short body,
                    // which the outer catch turns into false.
                    copy(in, out, patchSize, new byte[65536]);
                }
            } finally {
                connection.disconnect();
            }
            if (!ResumableDownload.verified(patch, descriptor.getString("sha256")))
                return false;
            try (DataInputStream delta = new DataInputStream(
                    new BufferedInputStream(new FileInputStream(patch)))) {
                try (RandomAccessFile old = new RandomAccessFile(base, "r");
                     FileOutputStream out = new FileOutputStream(rebuilt)) {
                    // Header: magic, output length, operation count; then (offset, length) pairs,
                    // where offset -1 means the bytes follow inline in the patch.
                    if (delta.readInt() != 0x4D565531) return false;
                    // written counts the output bytes promised by the operations read so far.
                    int outputLength = delta.readInt(), ops = delta.readInt(), written = 0;
                    if (outputLength <= 0 || outputLength > LIMIT || ops <= 0 || ops > 20000) return false;
                    byte[] io = new byte[65536];
                    for (int i = 0; i < ops; i++) {
                        int offset = delta.readInt(), len = delta.readInt();
                        // Comparing against the remaining space keeps written from passing
                        // outputLength or overflowing; with outputLength 100 and written 90, a len
                        // of 20 is rejected.
                        if (len <= 0 || len > outputLength - written) return false;
                        written += len;
                        if (offset == -1) {
                            copy(delta, out, len, io);
                            continue;
                        }
                        // The long cast stops offset + len from overflowing; copying 20 bytes from
                        // offset 10 needs a base of at least 30 bytes.
                        if (offset < 0 || (long) offset + len > old.length()) return false;
                        old.seek(offset);
                        // Copies in buffer-sized chunks; readFully throws EOFException if the base
                        // ends early.
                        while (len > 0) {
                            int n = Math.min(len, io.length);
                            old.readFully(io, 0, n);
                            out.write(io, 0, n);
                            len -= n;
                        }
                    }
                    // The declared length must be met exactly, and no bytes may trail the last
                    // operation.
                    if (written != outputLength || delta.read() != -1) return false;
                }
            }
            return ResumableDownload.verified(rebuilt, finalSha) &&
                    rebuilt.renameTo(target);
        } catch (Exception e) {
            return false;
        } finally {
            // After a successful rename the rebuilt sidecar no longer exists, so this delete has
            // nothing to remove.
            patch.delete();
            rebuilt.delete();
        }
    }

    /**
     * Moves exactly length bytes, looping because read may return fewer than requested.
     */
    private static void copy(InputStream in, OutputStream out,
                             int length, byte[] io) throws IOException {
        while (length > 0) {
            int n = in.read(io, 0, Math.min(length, io.length));
            if (n < 0) throw new EOFException();
            out.write(io, 0, n);
            length -= n;
        }
    }
}
