/*
 * Exposes a Capacitor plugin named MusicLibrary that lets the web layer pick a folder with the
 * system document-tree picker and get back the audio files found under it. pickFolder launches the
 * picker and routes its result to folderResult by name. folderResult takes persistable read
 * access, scans the tree on the bridge's executor, and resolves the call with a tracks array of
 * name and uri objects plus a truncated flag. A cancelled or empty pick resolves with an empty
 * tracks array instead of rejecting.
 */
package ru.belrelio.client;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;

@CapacitorPlugin(name = "MusicLibrary")
public class MusicLibraryPlugin extends Plugin {
  @PluginMethod
  public void pickFolder(PluginCall call) {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    // Requesting the persistable grant here is what lets folderResult call
    // takePersistableUriPermission on the returned tree.
    intent.addFlags(
      Intent.FLAG_GRANT_READ_URI_PERMISSION
      | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
    );
    // The string must match the name of the ActivityCallback method below, or the result never
    // reaches it.
    startActivityForResult(call, intent, "folderResult");
  }

  @ActivityCallback
  private void folderResult(PluginCall call, ActivityResult result) {
    // Without a saved call there is nothing to resolve, so the result is dropped.
    if (call == null) return;
    // This cancel path returns tracks only, with no truncated key.
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null
      || result.getData().getData() == null) {
      call.resolve(new JSObject().put("tracks", new JSONArray()));
      return;
    }
    Uri tree = result.getData().getData();
    // A failure to persist the grant is ignored, and the scan still runs with the grant from the
    // picker result.
    try {
      getContext().getContentResolver().takePersistableUriPermission(
        tree,
        Intent.FLAG_GRANT_READ_URI_PERMISSION
      );
    } catch (SecurityException ignored) {}
    // Walks the chosen tree breadth-first, bounded in folders and tracks.
    getBridge().execute(() -> {
      try {
        JSONArray tracks = new JSONArray();
        ArrayDeque<String> queue = new ArrayDeque<>();
        HashSet<String> visited = new HashSet<>();
        queue.add(DocumentsContract.getTreeDocumentId(tree));
        int directories = 0;
        // The post-increment counts every dequeue, including already-visited folders, so at most
        // 500 folders are taken from the queue, and the scan also stops once 1000 tracks are
        // collected.
        while (!queue.isEmpty() && tracks.length() < 1000 && directories++ < 500) {
          String parent = queue.removeFirst();
          // Skips a folder ID seen before, so a folder that is listed twice is read only once.
          if (!visited.add(parent)) continue;
          Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent);
          String[] projection = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE
          };
          try (Cursor cursor = getContext().getContentResolver().query(children, projection, null, null, null)) {
            // A provider can return no cursor; that folder is skipped rather than failing the
            // scan.
            if (cursor == null) continue;
            while (cursor.moveToNext() && tracks.length() < 1000) {
              String id = cursor.getString(0);
              String name = cursor.getString(1);
              String mime = cursor.getString(2);
              if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                // Subfolders found once 500 are already waiting are dropped.
                if (queue.size() < 500) queue.add(id);
                continue;
              }
              // Since && binds tighter than ||, a file counts as audio if its MIME type starts
              // with audio/ or its lowercased name has a listed extension, so "Song.MP3" with a
              // generic MIME type still matches.
              boolean audio = mime != null && mime.startsWith("audio/")
                || name != null && name.toLowerCase(Locale.ROOT).matches(".*\\.(mp3|wav|ogg|flac|m4a|aac|opus)$");
              if (!audio) continue;
              Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree, id);
              tracks.put(new JSObject().put("name", name != null ? name : "Audio").put("uri", uri.toString()));
            }
          }
        }
        // truncated is true when the track cap was reached or folders were left unscanned in the
        // queue.
        call.resolve(new JSObject().put("tracks", tracks).put("truncated", tracks.length() >= 1000 || !queue.isEmpty()));
      } catch (Exception e) {
        // Any failure during the scan rejects the call with a fixed user-facing message.
        call.reject("Не удалось прочитать аудиофайлы выбранной папки.");
      }
    });
  }
}
