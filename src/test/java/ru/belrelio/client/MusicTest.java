package ru.belrelio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    /** The user's storage as a document provider: a folder "music" with a subfolder. */
    public static class Storage extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(projection);
            if (DocumentsContract.getDocumentId(uri).equals("music")) {
                rows.addRow(new Object[] {"music/live", "live", DocumentsContract.Document.MIME_TYPE_DIR});
                rows.addRow(new Object[] {"music/Song.MP3", "Song.MP3", "application/octet-stream"});
                rows.addRow(new Object[] {"music/notes.txt", "notes.txt", "text/plain"});
            } else {
                rows.addRow(new Object[] {"music/live/a", "a", "audio/ogg"});
            }
            return rows;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void pickedFolderIsScannedForAudioAndACancelGivesNoTracks() throws Exception {
        Robolectric.buildContentProvider(Storage.class).create("storage");
        MainActivity activity = AppHost.start();
        AppHost.Answer picked = AppHost.call(activity, "MusicLibrary", "pickFolder", new JSObject(), 0);
        AppHost.answer(activity, Activity.RESULT_OK,
            new Intent().setData(DocumentsContract.buildTreeDocumentUri("storage", "music")));
        AppHost.await(() -> picked.done, 10);
        JSONArray tracks = picked.resolved.getJSONArray("tracks");
        assertEquals(2, tracks.length());
        assertEquals("Song.MP3", tracks.getJSONObject(0).getString("name"));
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(
            DocumentsContract.buildTreeDocumentUri("storage", "music"), "music/live/a").toString(),
            tracks.getJSONObject(1).getString("uri"));
        assertFalse(picked.resolved.getBool("truncated"));

        AppHost.Answer cancelled = AppHost.call(activity, "MusicLibrary", "pickFolder", new JSObject(), 0);
        AppHost.answer(activity, Activity.RESULT_CANCELED, null);
        AppHost.await(() -> cancelled.done, 10);
        assertEquals(0, cancelled.resolved.getJSONArray("tracks").length());
    }
}
