/*
 * One Robolectric test checking that launching MainActivity registers the eight plugins on the
 * Capacitor bridge by id, and that the WebView has overscroll and both scrollbars turned off.
 */
package com.zenbedor.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsTheEightPluginsAndTunesTheWebView() {
        AppHost host = new AppHost();
        // getPlugin gives null for an id that is not registered, and the id doubles as the failure
        // message.
        for (String id : new String[] {"BgService", "AudioRoute", "Updater", "Theme", "MediaSave", "Call", "Biometric", "DocFile"})
            assertNotNull(id, host.activity.getBridge().getPlugin(id));
        assertEquals(View.OVER_SCROLL_NEVER, host.webView.getOverScrollMode());
        assertFalse(host.webView.isVerticalScrollBarEnabled());
        assertFalse(host.webView.isHorizontalScrollBarEnabled());
        host.close();
    }
}
