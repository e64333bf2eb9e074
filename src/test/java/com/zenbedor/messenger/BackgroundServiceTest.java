/*
 * Runs the BgService plugin, VpgService and Creds end to end under Robolectric, with a fresh
 * AppHost and MessengerServer for each test. A test logs in through the plugin, waits for the
 * foreground notification to report the connection, and usually pauses the activity so the service
 * treats the app as hidden. It then has the server emit socket events and checks the notifications
 * by their slot id, title, text, channel and the extras of their intents. Because the events
 * arrive on other threads, every check first waits through host.until or shown.
 */
package com.zenbedor.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The BgService plugin, VpgService against the server stand-in, and Creds. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    /**
     * The session token for the server. The first test checks that the token reaches the server
     * and never appears in plain text among the stored preference values.
     */
    private static final String TOKEN = "secret-token-1";
    /**
     * The logged-in user's id. Messages sent from this id must produce no notification.
     */
    private static final int ME = 5;
    private MessengerServer server;
    private AppHost host;

    /**
     * Each test gets a new server and host. The AppHost constructor resets the app's statics that
     * would otherwise carry over from the previous test.
     */
    @Before public void setUp() throws Exception { server = new MessengerServer(TOKEN); host = new AppHost(); }
    @After public void tearDown() { host.close(); server.close(); }

    /**
     * A login through the plugin resolves as soon as Creds is saved and the service is started, so
     * it does not mean the socket has connected.
     */
    private void login(String token) throws Exception {
        assertTrue(host.call("BgService", "setSession",
            new JSONObject().put("server", server.url).put("token", token).put("userId", ME)).getBoolean("success"));
    }

    /** Logged in and connected, with the app in the background unless it stays visible. */
    private void online(boolean visible) throws Exception {
        login(TOKEN);
        // The "Подключено" text on the foreground notification is the only sign a test has that
        // the socket is up. Emitting events any earlier could lose them.
        host.until("connected", () -> host.notifications().containsKey(VpgService.ID_FOREGROUND)
            && text(host.notifications().get(VpgService.ID_FOREGROUND).getNotification()).startsWith("Подключено"));
        // Pausing triggers handleOnPause, which clears appVisible. VpgService then shows
        // notifications that a visible app would have shown itself.
        if (!visible) host.controller.pause();
    }

    /**
     * The extra string is spliced into the message object. For example ",\"support\":true" marks a
     * support message, and a second "text" key, as used for user 19, is expected to replace the
     * default text.
     */
    private static String message(int from, String extra) {
        return "{\"message\":{\"from\":" + from + ",\"text\":\"текст " + from + "\"" + extra + "},\"sender\":{\"displayName\":\"U" + from + "\"}}";
    }

    /**
     * This waits up to 10 s for the slot, because notifications are posted from the socket thread.
     */
    private Notification shown(int id) throws Exception {
        host.until("notification " + id, () -> host.notifications().containsKey(id));
        return host.notifications().get(id).getNotification();
    }

    /** Events are handled in order, so once a later marker message shows, the ones before it were handled. */
    private void handled() throws Exception {
        // The marker comes from user 99, so it lands in slot 1099 and cannot clash with any chat
        // the tests use.
        server.emit("message:new", message(99, ""));
        shown(1099);
        // The marker is cancelled so that later size and absence checks count only the
        // notifications under test.
        host.app.getSystemService(android.app.NotificationManager.class).cancel(1099);
    }

    private static String title(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)); }
    private static String text(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)); }
    /**
     * This returns the EXTRA_CHAT key stored in the tap intent, such as "17", "s17", "g42" or
     * "sys". It is the same key that SoundPrefs uses for muting.
     */
    private static String chatOf(Notification n) { return shadowOf(n.contentIntent).getSavedIntent().getStringExtra(VpgService.EXTRA_CHAT); }
    /**
     * This counts the messages kept in the notification's MessagingStyle, which is the chat
     * history the notification shows.
     */
    private static int historyOf(Notification n) {
        return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n).getMessages().size();
    }

    @Test
    public void sessionCallStoresItEncryptedAndTheServiceConnectsWithIt() throws Exception {
        online(true);
        // The first client the server recorded must carry the session token and identify itself as
        // the "bg" client.
        JSONObject auth = server.get("/clients").getJSONObject(0);
        assertEquals(TOKEN, auth.getString("token"));
        assertEquals("bg", auth.getString("client"));
        assertEquals(ME, Creds.userId(host.app));
        // Creds stores its values encrypted, so no value in the "vpg_secure" file may contain the
        // token.
        for (Object v : host.app.getSharedPreferences("vpg_secure", 0).getAll().values())
            assertFalse(String.valueOf(v).contains(TOKEN));
        // Logout clears Creds and stops the service. The service's static instance must then be
        // null.
        host.call("BgService", "logout", null);
        assertFalse(Creds.has(host.app));
        assertNull(VpgService.instance);
    }

    @Test
    public void messageNotificationsKeepChatsApartWithLabelsLengthAndHistory() throws Exception {
        online(false);
        server.emit("message:new", message(17, ""));
        // The same sender, marked as support, goes to a separate slot, ID_MSG_BASE + SUPPORT_KEY +
        // 17. Its media hint replaces the text with the photo label.
        server.emit("message:new", message(17, ",\"support\":true,\"mediaHint\":\"photo\""));
        // An "enc" field hides the text behind the lock label.
        server.emit("message:new", message(18, ",\"enc\":\"x\""));
        // A 301-character text is cut to 300 characters, and an ellipsis is added.
        server.emit("message:new", message(19, ",\"text\":\"" + "ж".repeat(301) + "\""));
        Notification personal = shown(1017), support = shown(VpgService.ID_MSG_BASE + VpgService.SUPPORT_KEY + 17);
        assertEquals("U17", title(personal));
        assertEquals("текст 17", text(personal));
        assertEquals("17", chatOf(personal));
        assertEquals("\uD83D\uDCF7 Фото", text(support));
        assertEquals("s17", chatOf(support));
        assertEquals("\uD83D\uDD12 Новое сообщение", text(shown(1018)));
        assertEquals("ж".repeat(300) + "…", text(shown(1019)));
        // Chat 17 now holds 1 + 7 = 8 personal messages, but the notification is expected to keep
        // only the last 6.
        for (int i = 0; i < 7; i++) server.emit("message:new", message(17, ""));
        host.until("history of 6", () -> historyOf(host.notifications().get(1017).getNotification()) == 6);
        // Own and already-read messages give none.
        server.emit("message:new", message(ME, ""));
        // A message that already carries readAt is expected to produce no notification.
        server.emit("message:new", message(21, ",\"readAt\":\"2026-12-01T10:00:00Z\""));
        handled();
        assertFalse(host.notifications().containsKey(VpgService.ID_MSG_BASE + ME));
        assertFalse(host.notifications().containsKey(1021));
    }

    @Test
    public void visibleAppShowsNoOpenChatCallsOrFriendsButStillAnnouncements() throws Exception {
        // The app stays visible here, so only the events that a visible app does not cover itself
        // may notify.
        online(true);
        // Chat 17 is marked as open, so its new message must not notify.
        host.call("BgService", "setActiveChat", new JSONObject().put("chat", 17));
        server.emit("message:new", message(17, ""));
        server.emit("message:new", message(18, ",\"kind\":\"call\""));
        server.emit("call:ring", "{\"callId\":\"c1\",\"from\":{\"username\":\"ann\"}}");
        server.emit("friend:request", "{\"from\":{\"id\":7,\"username\":\"ann\"}}");
        server.emit("social:notify", "{\"type\":\"like\",\"postId\":3,\"by\":{\"username\":\"ann\"}}");
        // Only the announcement's first line is expected in the notification text. The part after
        // the newline is dropped.
        server.emit("announcement", "{\"announcement\":{\"text\":\"Обновление\\nподробности\"}}");
        Notification a = shown(700000);
        assertEquals("📢 Element: Обновление", text(a));
        assertEquals("sys", chatOf(a));
        handled();
        // The two expected notifications are the announcement and the foreground one. The marker
        // from handled() was cancelled, and the message, call record, ring, friend request and
        // like were all suppressed.
        assertEquals("only the announcement and the service", 2, host.notifications().size());
        // The system chat on screen takes the announcement's place.
        host.call("BgService", "setActiveChat", new JSONObject().put("chat", VpgService.ACTIVE_SYSTEM));
        assertFalse(host.notifications().containsKey(700000));
        // With the system chat open, a new announcement must not notify, even one with empty text.
        server.emit("announcement", "{\"announcement\":{\"text\":\"\"}}");
        handled();
        assertFalse(host.notifications().containsKey(700000));
    }

    @Test
    public void groupFriendReportSocialAndAnnouncementEventsNotifyInTheirSlots() throws Exception {
        online(false);
        server.emit("group:message", "{\"message\":{\"groupId\":42,\"from\":8,\"mediaHint\":\"voice\"},\"group\":{\"name\":\"Дом\"},\"sender\":{\"username\":\"bob\"}}");
        // A group message from the user themself gives nothing in slot 600043.
        server.emit("group:message", "{\"message\":{\"groupId\":43,\"from\":" + ME + "}}");
        // A system-kind group message gives nothing in slot 600044.
        server.emit("group:message", "{\"message\":{\"groupId\":44,\"from\":8,\"kind\":\"system\"}}");
        server.emit("friend:request", "{\"from\":{\"id\":7,\"displayName\":\"Аня\"}}");
        server.emit("report:new", "{\"report\":{\"id\":10003,\"reasonText\":\"спам\",\"reporter\":{\"username\":\"a\"},\"target\":{\"username\":\"b\"}}}");
        server.emit("social:notify", "{\"type\":\"comment\",\"postId\":12345,\"text\":\"класс\",\"by\":{\"username\":\"c\"}}");
        // A follow is expected to give no notification, while the comment above gives one.
        server.emit("social:notify", "{\"type\":\"follow\",\"postId\":7,\"by\":{\"username\":\"c\"}}");
        // An announcement with empty text falls back to the photo label after the announcement
        // prefix.
        server.emit("announcement", "{\"announcement\":{\"text\":\"\"}}");
        Notification g = shown(600042);
        assertEquals("bob в «Дом»", title(g));
        assertEquals("\uD83C\uDFA4 Голосовое сообщение", text(g));
        assertEquals("g42", chatOf(g));
        assertEquals("Аня хочет добавить вас в друзья", text(shown(500007)));
        assertEquals("Новая жалоба: спам", title(shown(760003)));
        assertEquals("a → b", text(shown(760003)));
        assertEquals("прокомментировал(а): класс", text(shown(782345)));
        assertEquals("📢 Element: \uD83D\uDCF7 Фото", text(shown(700000)));
        // Acceptance by user 7 reuses the request's slot, 500007, so the request's text is
        // replaced instead of a second notification appearing.
        server.emit("friend:accepted", "{\"by\":{\"id\":7,\"displayName\":\"Аня\"}}");
        host.until("acceptance replaces the request", () -> text(host.notifications().get(500007).getNotification()).contains("принял"));
        handled();
        assertFalse(host.notifications().containsKey(600043));
        assertFalse(host.notifications().containsKey(600044));
        assertFalse(host.notifications().containsKey(780007));
    }

    @Test
    public void soundSettingsAndMutedChatsPickTheChannel() throws Exception {
        online(false);
        // Muting uses EXTRA_CHAT keys. Here "s17" mutes the support chat with user 17 and "g42"
        // mutes group 42, while personal chat 17 stays audible.
        host.call("BgService", "setSoundPrefs", new JSONObject().put("sound", true).put("vibrate", true)
            .put("muted", new JSONArray().put("s17").put("g42")));
        server.emit("message:new", message(17, ""));
        server.emit("message:new", message(17, ",\"support\":true"));
        server.emit("group:message", "{\"message\":{\"groupId\":42,\"from\":8}}");
        // With both sound and vibration on and the chat not muted, the full messages channel is
        // used.
        assertEquals(VpgService.CH_MESSAGES, shown(1017).getChannelId());
        assertEquals(VpgService.CH_MESSAGES_QUIET, shown(201017).getChannelId());
        assertEquals(VpgService.CH_MESSAGES_QUIET, shown(600042).getChannelId());
        // No muted array is sent here, so setSoundPrefs stores an empty set and the earlier mutes
        // are cleared.
        host.call("BgService", "setSoundPrefs", new JSONObject().put("sound", true).put("vibrate", false));
        server.emit("message:new", message(18, ""));
        // Sound without vibration selects the sound-only channel.
        assertEquals(VpgService.CH_MESSAGES_SOUND, shown(1018).getChannelId());
        host.call("BgService", "setSoundPrefs", new JSONObject().put("sound", false).put("vibrate", true));
        server.emit("message:new", message(19, ""));
        // With sound off, the quiet channel is used even though vibration is on.
        assertEquals(VpgService.CH_MESSAGES_QUIET, shown(1019).getChannelId());
    }

    @Test
    public void openingAChatClearsItsNotificationAndHistoryAndTapsReachTheWebLayer() throws Exception {
        online(false);
        server.emit("message:new", message(17, ""));
        server.emit("message:new", message(17, ""));
        server.emit("group:message", "{\"message\":{\"groupId\":42,\"from\":8}}");
        host.until("two messages", () -> host.notifications().containsKey(1017)
            && historyOf(host.notifications().get(1017).getNotification()) == 2);
        shown(600042);
        // A positive chat id makes the plugin cancel the chat's notification by key.
        host.call("BgService", "setActiveChat", new JSONObject().put("chat", 17));
        // A negative id, -42 for group 42, goes through cancelOtherNotification and clears slot
        // 600042.
        host.call("BgService", "setActiveChat", new JSONObject().put("chat", -42));
        assertFalse(host.notifications().containsKey(1017));
        assertFalse(host.notifications().containsKey(600042));
        // Setting chat 0 clears the open chat, so chat 17 can notify again.
        host.call("BgService", "setActiveChat", new JSONObject().put("chat", 0));
        server.emit("message:new", message(17, ""));
        // The new message starts a history of 1, which shows that opening the chat also dropped
        // the two earlier messages.
        assertEquals(1, historyOf(shown(1017)));
        // The tap on it, as the system delivers its content intent to the running activity.
        String taps = host.listen("BgService", "notificationTap");
        // This delivers the notification's saved content intent to the running activity, as a tap
        // would. handleOnNewIntent then emits the chat and name.
        host.controller.newIntent(shadowOf(shown(1017).contentIntent).getSavedIntent());
        host.idle();
        JSONObject tap = host.events(taps).get(0);
        assertEquals("17", tap.getString("chat"));
        assertEquals("U17", tap.getString("name"));
    }

    @Test
    public void ringingCallIsDeclinedThroughTheServerEndedOnlyForItselfAndTimesOut() throws Exception {
        online(false);
        // A video ring is expected to show the video call text and to carry the call id in its
        // full-screen intent.
        server.emit("call:ring", "{\"callId\":\"c1\",\"video\":true,\"from\":{\"displayName\":\"Аня\"}}");
        Notification ring = shown(VpgService.ID_CALL);
        assertEquals("Входящий видеозвонок", text(ring));
        assertEquals("c1", shadowOf(ring.fullScreenIntent).getSavedIntent().getStringExtra(VpgService.EXTRA_CALL));
        assertEquals("Отклонить", ring.actions[0].title.toString());
        assertEquals("answer", shadowOf(ring.actions[1].actionIntent).getSavedIntent().getStringExtra(VpgService.EXTRA_ACTION));
        // Sending the decline action is expected to make the server record a decline for c1 and to
        // clear the ringing slot.
        ring.actions[0].actionIntent.send();
        host.until("decline reaches the server", () -> {
            try { return server.get("/declines").length() == 1; } catch (Exception e) { throw new AssertionError(e); }
        });
        assertEquals("c1", server.get("/declines").getJSONObject(0).getString("callId"));
        assertFalse(host.notifications().containsKey(VpgService.ID_CALL));
        server.emit("call:ring", "{\"callId\":\"c2\",\"from\":{\"username\":\"ann\"}}");
        shown(VpgService.ID_CALL);
        // Ending c1 must not remove the ring for c2, which now holds the same ID_CALL slot.
        server.emit("call:ended", "{\"callId\":\"c1\"}");
        handled();
        assertTrue(host.notifications().containsKey(VpgService.ID_CALL));
        server.emit("call:ended", "{\"callId\":\"c2\"}");
        host.until("ended", () -> !host.notifications().containsKey(VpgService.ID_CALL));
        server.emit("call:ring", "{\"callId\":\"c3\",\"from\":{\"username\":\"ann\"}}");
        shown(VpgService.ID_CALL);
        // This makes sure the ring for c3 has been handled before the clock is advanced.
        handled();
        // Advancing the main looper by 50 s is expected to let the unanswered ring time out and
        // its notification disappear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertFalse(host.notifications().containsKey(VpgService.ID_CALL));
    }

    @Test
    public void declineWithoutTheServiceOnlyRemovesTheNotification() throws Exception {
        // A ringing notification is posted directly, with no VpgService running.
        host.app.getSystemService(android.app.NotificationManager.class).notify(VpgService.ID_CALL,
            new Notification.Builder(host.app, VpgService.CH_CALLS).setSmallIcon(R.drawable.ic_stat_vpg).build());
        // The receiver is called directly with the call id. With no service running, it is
        // expected only to cancel the notification.
        new CallActionReceiver().onReceive(host.app, new Intent().putExtra(VpgService.EXTRA_CALL, "c1"));
        assertFalse(host.notifications().containsKey(VpgService.ID_CALL));
    }

    @Test
    public void blockedAccountAndRefusedTokenEndTheSession() throws Exception {
        online(false);
        // A blocked account is expected to stop the service and erase the session.
        server.emit("account:blocked", "{}");
        host.until("service stopped", () -> VpgService.instance == null);
        assertFalse(Creds.has(host.app));
        // The server refuses this token, and the session is expected to end the same way.
        login("wrong-token");
        host.until("refused", () -> VpgService.instance == null && !Creds.has(host.app));
    }

    @Test
    public void credsStoreThatCannotOpenIsResetEmpty() throws Exception {
        // The session is stored while the test keystore still holds the key.
        Creds.save(host.app, server.url, TOKEN, ME);
        // The keystore key behind the store is gone, as after a restore on another device.
        com.zenbedor.messenger.stubs.AndroidKeyStoreProvider.install();
        // Clearing the cache forces the next read to open the store from disk.
        org.robolectric.util.ReflectionHelpers.setStaticField(Creds.class, "cached", null);
        // A store that can no longer be decrypted is expected to read as empty, with user id 0.
        assertFalse(Creds.has(host.app));
        assertEquals(0, Creds.userId(host.app));
        // Saving again after the reset must work with a new key.
        Creds.save(host.app, server.url, TOKEN, ME);
        assertEquals(TOKEN, Creds.token(host.app));
    }
}
