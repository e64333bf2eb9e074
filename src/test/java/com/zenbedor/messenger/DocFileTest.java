/*
 * Tests for the DocFile plugin. A file arrives as begin, which returns a token, followed by base64
 * chunks appended under that token. save or open then uses the token together with a MIME type.
 * The tests check the bytes and name stored in Downloads, the viewer intent and token checks for
 * open, and the removal of stale session folders at startup.
 */
package com.zenbedor.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;

/** The DocFile plugin. */
@RunWith(RobolectricTestRunner.class)
public class DocFileTest {
    /**
     * Returns the token from begin so later calls can name the session. Base64.DEFAULT inserts
     * line breaks in long chunks, so the plugin must decode those too.
     */
    private static String begin(AppHost host, String name, byte[]... chunks) throws Exception {
        String token = host.call("DocFile", "begin", new JSONObject().put("name", name)).getJSONObject("data").getString("token");
        for (byte[] c : chunks)
            host.call("DocFile", "append", new JSONObject().put("token", token).put("data", Base64.encodeToString(c, Base64.DEFAULT)));
        return token;
    }

    private static JSONObject call(AppHost host, String method, String token, String mime) throws Exception {
        return host.call("DocFile", method, new JSONObject().put("token", token).put("mime", mime));
    }

    @Test
    public void chunksAreJoinedAndSavedToDownloads() throws Exception {
        AppHost host = new AppHost();
        // "/" and ":" each become "_", so "../отчёт:1.pdf" is stored as ".._отчёт_1.pdf" and
        // cannot leave the folder. Bytes 0 and 255 must survive the join.
        String token = begin(host, "../отчёт:1.pdf", "%PDF-1.4 ".getBytes(), new byte[] {0, 1, 2, (byte) 255});
        // The reply gives the user-facing folder name, while the row stores "Download/Element" as
        // RELATIVE_PATH.
        assertEquals("Загрузки/Element", call(host, "save", token, "application/pdf").getJSONObject("data").getString("folder"));
        String[] cols = {MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.RELATIVE_PATH, MediaStore.Downloads.IS_PENDING};
        try (Cursor c = host.app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cols, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(".._отчёт_1.pdf", c.getString(1));
            assertEquals("Download/Element", c.getString(2));
            // IS_PENDING 0 shows that save cleared the pending flag once the bytes were written.
            assertEquals(0, c.getInt(3));
            try (InputStream in = host.app.getContentResolver().openInputStream(
                    android.content.ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0)))) {
                assertArrayEquals(new byte[] {'%', 'P', 'D', 'F', '-', '1', '.', '4', ' ', 0, 1, 2, (byte) 255}, in.readAllBytes());
            }
        }
        host.close();
    }

    @Test
    public void openNeedsAViewerAndAKnownToken() throws Exception {
        AppHost host = new AppHost();
        String token = begin(host, "a.pdf", new byte[] {1});
        // With no activity handling ACTION_VIEW for the MIME type, open fails with code no_app.
        assertEquals("no_app", call(host, "open", token, "application/pdf").getJSONObject("error").getString("code"));
        ComponentName viewer = new ComponentName("org.viewer", "org.viewer.View");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataType("application/pdf");
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(viewer, f);
        assertTrue(call(host, "open", token, "application/pdf").getBoolean("success"));
        // The started intent carries the actual view intent in EXTRA_INTENT.
        Intent view = shadowOf(host.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The file goes out as a content URI under the app's FileProvider authority, with a read
        // grant.
        assertEquals("com.zenbedor.messenger.fileprovider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Both a token that was never issued and a relative path give the same not-found message.
        for (String bad : new String[] {"00000000-0000-0000-0000-000000000000", "../../etc"})
            assertEquals("Файл не найден", call(host, "open", bad, "application/pdf").getJSONObject("error").getString("message"));
        host.close();
    }

    @Test
    public void loadRemovesSessionsOlderThanADay() throws Exception {
        // Each session has a folder under cache/docs. The two ages, 25 and 23 hours, fall on
        // either side of a one-day cutoff.
        File docs = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "docs");
        File old = new File(docs, "old"), fresh = new File(docs, "fresh");
        assertTrue(new File(old, "x").getParentFile().mkdirs() && fresh.mkdirs());
        old.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
        fresh.setLastModified(System.currentTimeMillis() - 23 * 3600 * 1000L);
        AppHost host = new AppHost();
        // Removal happens after startup rather than during it, so the test polls instead of
        // asserting at once.
        host.until("old session removed", () -> !old.exists());
        assertTrue(fresh.exists());
        host.close();
    }
}
