/*
 * Robolectric tests that drive the Call plugin through AppHost.call, as the web layer would, and
 * then check what the app does: the ongoing-call notification that CallService posts, the audio
 * mode and audio focus, the wake locks, the picture-in-picture parameters, and the lock-screen
 * flags. The helpers fetch the ongoing notification by CallService.ID_ONGOING, read its text
 * extras, and read the auto-enter flag that PipShadow records. Each test builds its own AppHost
 * and closes it at the end.
 */
package com.zenbedor.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.view.WindowManager.LayoutParams;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The Call plugin, CallService and its notification, PiP and the call intents. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallTest.PipShadow.class)
public class CallTest {
    /** Records the PiP parameters, which Robolectric's activity drops. */
    @Implements(Activity.class)
    public static class PipShadow extends ShadowActivity {
        /**
         * Stays null until the activity sets PiP parameters once, so autoEnter fails on a fresh
         * activity.
         */
        PictureInPictureParams params;
        @Implementation protected void setPictureInPictureParams(PictureInPictureParams p) { params = p; }
    }

    private Notification ongoing(AppHost host) {
        // The map is keyed by notification id and has no entry before Call.start, so calling this
        // earlier throws.
        return host.notifications().get(CallService.ID_ONGOING).getNotification();
    }

    /**
     * String.valueOf turns a missing extra into the string "null" instead of throwing.
     */
    private static String text(Notification n, String key) { return String.valueOf(n.extras.getCharSequence(key)); }

    private static boolean autoEnter(AppHost host) {
        return ((PipShadow) shadowOf(host.activity)).params.isAutoEnterEnabled();
    }

    @Test
    public void startUpdateAndStopDriveTheCallService() throws Exception {
        AppHost host = new AppHost();
        AudioManager am = host.app.getSystemService(AudioManager.class);
        // update answers success even with no call running.
        assertTrue(host.call("Call", "update", new JSONObject().put("name", "x")).getBoolean("success"));
        assertNull("update before start starts nothing", host.services.get(CallService.class));
        // start with video true gives the "Звонок: …" title. After the update with muted and
        // startTs, the title becomes "Идёт звонок с …" and a chronometer appears.
        assertTrue(host.call("Call", "start", new JSONObject().put("name", "Аня").put("video", true)).getBoolean("success"));
        Notification n = ongoing(host);
        assertEquals(CallService.CH_ONGOING, n.getChannelId());
        assertEquals("Звонок: Аня", text(n, Notification.EXTRA_TITLE));
        assertEquals("Видеозвонок · нажмите, чтобы вернуться", text(n, Notification.EXTRA_TEXT));
        // Action 0 toggles the microphone and its label flips with muted. Action 1 hangs up.
        assertEquals("Выкл. микрофон", n.actions[0].title.toString());
        assertEquals("Завершить", n.actions[1].title.toString());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertNotNull(shadowOf(am).getLastAudioFocusRequest());
        // getLatestWakeLock returns the lock created most recently, which start acquired.
        PowerManager.WakeLock cpu = ShadowPowerManager.getLatestWakeLock();
        assertTrue(cpu.isHeld());
        host.call("Call", "update", new JSONObject().put("muted", true).put("startTs", 1700000000000L));
        n = ongoing(host);
        assertEquals("Идёт звонок с Аня", text(n, Notification.EXTRA_TITLE));
        assertEquals("Видеозвонок · микрофон выключен · нажмите, чтобы вернуться", text(n, Notification.EXTRA_TEXT));
        assertEquals("Вкл. микрофон", n.actions[0].title.toString());
        assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        // when is set to the given startTs, so the chronometer counts from the call's start rather
        // than from the update.
        assertEquals(1700000000000L, n.when);
        host.call("Call", "setPip", new JSONObject().put("enabled", true));
        assertTrue(autoEnter(host));
        // stop reverses each effect of start: the service is gone, the lock is released, the mode
        // is back to normal, focus is abandoned and auto-enter is cleared.
        host.call("Call", "stop", null);
        assertNull(host.services.get(CallService.class));
        assertFalse(cpu.isHeld());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertNotNull(shadowOf(am).getLastAbandonedAudioFocusRequest());
        assertFalse(autoEnter(host));
        assertTrue(host.call("Call", "update", new JSONObject().put("name", "после")).getBoolean("success"));
        assertNull("update after stop is ignored", host.services.get(CallService.class));
        // With no call running, setPip leaves auto-enter off.
        host.call("Call", "setPip", new JSONObject().put("enabled", true));
        assertFalse("no auto-enter without a call", autoEnter(host));
        host.close();
    }

    @Test
    public void proximityLockFollowsSetProximityWhereSupported() throws Exception {
        AppHost host = new AppHost();
        PowerManager pm = host.app.getSystemService(PowerManager.class);
        // Robolectric reports the proximity level unsupported unless told otherwise, so without
        // this no lock would be created.
        shadowOf(pm).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        host.call("Call", "setProximity", new JSONObject().put("on", true));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        host.call("Call", "setProximity", new JSONObject().put("on", false));
        assertFalse(lock.isHeld());
        host.close();
    }

    @Test
    public void notificationButtonsTapAndPipReachTheWebLayer() throws Exception {
        AppHost host = new AppHost();
        String actions = host.listen("Call", "action"), pip = host.listen("Call", "pip");
        host.call("Call", "start", new JSONObject().put("name", "Аня"));
        Notification n = ongoing(host);
        // Sending the actions' PendingIntents stands in for tapping the buttons. idle then runs
        // the queued work.
        n.actions[0].actionIntent.send();
        n.actions[1].actionIntent.send();
        host.idle();
        // Delivering the content intent's saved Intent as a new intent produces the "open" action.
        host.controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        host.activity.onPictureInPictureModeChanged(true, new Configuration());
        host.idle();
        List<JSONObject> got = host.events(actions);
        assertEquals("mute", got.get(0).getString("action"));
        assertEquals("hangup", got.get(1).getString("action"));
        assertEquals("open", got.get(2).getString("action"));
        assertTrue(host.events(pip).get(0).getBoolean("active"));
        // Leaving the app during the call keeps the WebView running.
        ReflectionHelpers.setField(shadowOf(host.webView), "onResumeCalled", false);
        // onResumeCalled was cleared beforehand, so true here means the WebView was resumed again
        // after pause and stop.
        host.controller.pause().stop();
        host.idle();
        assertTrue(shadowOf(host.webView).wasOnResumeCalled());
        // With no call on the web side, Hang-up removes the service itself.
        CallPlugin.active = false;
        // With CallPlugin.active false, the hang-up adds no event (the count stays at 3) but still
        // removes the service.
        n.actions[1].actionIntent.send();
        host.idle();
        assertEquals(3, host.events(actions).size());
        assertNull(host.services.get(CallService.class));
        host.close();
    }

    @Test
    public void callIntentShowsOverTheLockScreenAndAPlainOneClearsIt() {
        // The "vpg_call" extra makes the activity show over the lock screen and turn the screen
        // on. A plain MAIN intent turns both off.
        AppHost host = new AppHost(new Intent(Intent.ACTION_MAIN).putExtra("vpg_call", "c1"));
        assertTrue(shadowOf(host.activity).getShowWhenLocked());
        assertTrue(shadowOf(host.activity).getTurnScreenOn());
        host.controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertFalse(shadowOf(host.activity).getShowWhenLocked());
        assertFalse(shadowOf(host.activity).getTurnScreenOn());
        // Below Android 8.1 the same goes through the window's flags.
        int sdk = Build.VERSION.SDK_INT, flags = LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_TURN_SCREEN_ON;
        // With SDK_INT faked as O, the code takes the window-flag path. finally restores the real
        // value for the other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O);
        try {
            host.controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("vpg_call", "c2"));
            // Masking with both flags checks that both are set, whatever other flags the window
            // has.
            assertEquals(flags, host.activity.getWindow().getAttributes().flags & flags);
            host.controller.newIntent(new Intent(Intent.ACTION_MAIN));
            assertEquals(0, host.activity.getWindow().getAttributes().flags & flags);
        } finally { ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk); }
        host.close();
    }
}
