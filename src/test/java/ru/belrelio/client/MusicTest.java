/*
 * Checks the MusicLibrary plugin's pickFolder. A temporary folder holds two audio files, one of
 * them in a subfolder, plus a text file, and is handed back as the picked tree. The resolved
 * tracks must list only the audio files. A cancelled picker must still resolve, with an empty
 * track list.
 */
package ru.belrelio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    @Test
    public void pickedFolderIsScannedForAudioAndACancelGivesNoTracks() throws Exception {
        File music = Files.createTempDirectory("music").toFile();
        new File(music, "live").mkdir();
        // The expected count of 2 needs an upper-case extension to count as audio, notes.txt to be
        // skipped and the live subfolder to be walked.
        for (String name : new String[] {"Song.MP3", "notes.txt", "live/a.ogg"}) new File(music, name).createNewFile();
        MainActivity activity = AppHost.start();
        AppHost.Answer picked = AppHost.call(activity, "MusicLibrary", "pickFolder", new JSObject(), 0);
        Uri tree = AppHost.Storage.tree(music);
        AppHost.answer(activity, Activity.RESULT_OK, new Intent().setData(tree));
        AppHost.await(() -> picked.done, 10);
        JSONArray tracks = picked.resolved.getJSONArray("tracks");
        assertEquals(2, tracks.length());
        assertEquals("Song.MP3", tracks.getJSONObject(0).getString("name"));
        // The second track's uri is the document uri built from the tree and the file's absolute
        // path, so tracks are listed with the top-level file ahead of the subfolder's.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, music + "/live/a.ogg").toString(),
            tracks.getJSONObject(1).getString("uri"));
        assertFalse(picked.resolved.getBool("truncated"));

        AppHost.Answer cancelled = AppHost.call(activity, "MusicLibrary", "pickFolder", new JSObject(), 0);
        // A cancelled result with a null intent stands for the user backing out of the picker.
        AppHost.answer(activity, Activity.RESULT_CANCELED, null);
        AppHost.await(() -> cancelled.done, 10);
        assertEquals(0, cancelled.resolved.getJSONArray("tracks").length());
    }
}
