/*
 * Downloads an HTTP resource into a file, resuming from the file's current length with a Range
 * request, and checks a file against a hex SHA-256 digest. transfer gets one connection from the
 * caller's ConnectionFactory and validates either a 206 Content-Range or a 200 length. It then
 * appends to the file or overwrites it, and reports progress through the Progress callback. LIMIT
 * caps the file size, the announced total and the streamed byte count. verified is independent and
 * never calls transfer.
 */
package ru.belrelio.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Resumable, size-limited HTTP download with SHA-256 verification. */
final class ResumableDownload {
  /**
   * This is 400 MiB, or 419,430,400 bytes, and both methods use it.
   */
  private static final long LIMIT = 400L * 1024L * 1024L;

  interface ConnectionFactory {
    /**
     * The connection must not be connected yet, because transfer sets request headers on it before
     * reading the response code.
     */
    HttpURLConnection open() throws IOException;
  }

  interface Progress {
    /**
     * total is -1 when a 200 response gives no length, and bytesPerSecond is 0 in the first and
     * last reports.
     */
    void report(long downloaded, long total, long bytesPerSecond);
  }

  static boolean verified(File file, String expected) throws Exception {
    // Empty, missing or oversized files fail without being hashed.
    if (!file.isFile() || file.length() == 0 || file.length() > LIMIT) return false;
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[64 * 1024];
      int read;
      while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
    }
    StringBuilder actual = new StringBuilder();
    // This builds 64 lowercase hex characters, and equalsIgnoreCase also accepts an uppercase
    // expected digest.
    for (byte value : digest.digest()) actual.append(String.format("%02x", value & 0xff));
    return actual.toString().equalsIgnoreCase(expected);
  }

  static void transfer(File target, ConnectionFactory opener, Progress progress)
      throws IOException {
    long existing = target.length();
    if (existing > LIMIT) {
      // A partial file already over the limit is discarded.
      if (!target.delete()) throw new IOException("Cannot reset oversized download");
      existing = 0L;
    }
    HttpURLConnection connection = opener.open();
    try {
      // Asking for no content encoding keeps the streamed byte count equal to the length checks
      // and to the bytes on disk.
      connection.setRequestProperty("Accept-Encoding", "identity");
      long offset = 0L;
      long total;
      // For example, a 1,048,576-byte partial file sends "bytes=1048576-".
      if (existing > 0L) connection.setRequestProperty("Range", "bytes=" + existing + "-");
      int status = connection.getResponseCode();
      if (status == HttpURLConnection.HTTP_PARTIAL) {
        Matcher range = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)")
            .matcher(String.valueOf(connection.getHeaderField("Content-Range")));
        if (!range.matches()) throw new IOException("Invalid download range");
        try {
          long start = Long.parseLong(range.group(1));
          long end = Long.parseLong(range.group(2));
          total = Long.parseLong(range.group(3));
          // With 1000 bytes on disk, "bytes 1000-4999/5000" passes and sets total to 5000; any
          // other start or end, or a total over LIMIT, is refused.
          if (start != existing || end < start || end != total - 1 || total > LIMIT) {
            throw new IOException("Unexpected download range");
          }
          offset = existing;
        } catch (NumberFormatException e) {
          throw new IOException("Invalid range size", e);
        }
      } else if (status == HttpURLConnection.HTTP_OK) {
        // A 200 response to a range request means the server sent the whole body, so offset stays
        // 0 and the file is rewritten. This value is -1 if no length was given.
        total = connection.getContentLengthLong();
      } else if (status == 416) {
        // The server rejected the range: drop the partial file so the next
        // attempt starts from the beginning.
        if (!target.delete()) throw new IOException("Cannot reset stale download");
        throw new IOException("Download reset; retry required");
      } else {
        throw new IOException("HTTP " + status);
      }
      if (total > LIMIT) throw new IOException("Download exceeds size limit");
      long done = offset;
      long startedNs = System.nanoTime();
      long previousNs = startedNs;
      long previousReported = done;
      progress.report(done, total, 0L);
      try (InputStream input = connection.getInputStream();
           FileOutputStream output = new FileOutputStream(target, offset > 0L)) {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
          // When total is unknown (-1), only LIMIT bounds the stream.
          if (done + read > LIMIT || total >= 0L && done + read > total) {
            throw new IOException("Unexpected download size");
          }
          output.write(buffer, 0, read);
          done += read;
          long now = System.nanoTime();
          // Progress is reported at most every 250 ms.
          if (now - previousNs >= 250_000_000L) {
            // For example, 5,000,000 bytes written over 500,000,000 ns gives 10,000,000 bytes per
            // second.
            long speed = (long) ((done - previousReported) * 1_000_000_000d / (now - previousNs));
            progress.report(done, total, speed);
            previousReported = done;
            previousNs = now;
          }
          // The partial file is kept after this ten-minute cap, so the next call resumes from its
          // length.
          if (now - startedNs > 10L * 60L * 1_000_000_000L) {
            throw new IOException("Download time limit; retry required");
          }
        }
      }
      progress.report(done, total, 0L);
      // With an unknown total, any length up to LIMIT is accepted as complete.
      if (total >= 0L && done != total) throw new IOException("Incomplete download");
    } finally {
      // The connection is released on success and on every thrown error.
      connection.disconnect();
    }
  }
}
