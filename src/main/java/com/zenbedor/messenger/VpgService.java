/*
 * Keeps a socket.io connection to the server open inside a foreground service and turns server
 * events into system notifications for direct and group messages, friend events, reports, social
 * activity, announcements and incoming calls. onStartCommand pins the service in the foreground,
 * then connect() builds the socket from the stored credentials and wires each event name to a
 * handler, while a network callback forces a reconnect when connectivity returns. Handlers read
 * BgServicePlugin.appVisible and activeChat to skip notifications for what is already on screen,
 * and each kind posts under its own fixed id or id range so a newer notification replaces an older
 * one. Per-chat message history and the ringing call id live on the instance, and static helpers
 * reach the running service through instance to cancel notifications from outside. Channels are
 * created in onCreate, before anything is posted.
 */
package com.zenbedor.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import org.json.JSONObject;

/**
 * Foreground-сервис Element на связи. Держит отдельное socket.io-соединение с
 * сервером и показывает нативные уведомления о
 * новых сообщениях и вызовах, даже когда приложение свёрнуто/закрыто.
 */
public class VpgService extends Service {

  private static final String TAG = "VPG";

  /**
   * Channel ids below fix each channel's sound and vibration at creation time, so a channel with
   * different signalling needs a different id; CH_MESSAGES_OLD is only ever deleted, never posted
   * to.
   */
  public static final String ACTION_STOP = "com.zenbedor.messenger.STOP";
  public static final String CH_SERVICE = "vpg_service";
  public static final String CH_MESSAGES = "vpg_messages_v2";
  public static final String CH_MESSAGES_SOUND = "vpg_messages_v2_sound";
  public static final String CH_MESSAGES_QUIET = "vpg_messages_v2_quiet";
  static final String CH_MESSAGES_OLD = "vpg_messages";
  public static final String CH_CALLS = "vpg_calls_v1";
  /**
   * Extra keys put on the intents that reopen MainActivity from a notification, naming the chat to
   * open, its title, a call id and a call action.
   */
  public static final String EXTRA_CHAT = "vpg_chat";
  public static final String EXTRA_NAME = "vpg_name";
  public static final String EXTRA_CALL = "vpg_call";
  public static final String EXTRA_ACTION = "vpg_action";

  /**
   * Notification ids: the foreground and call notifications use single fixed ids, while the bases
   * are added to a chat, group, user or post number so each target gets its own slot that later
   * events replace.
   */
  public static final int ID_FOREGROUND = 1;
  public static final int ID_CALL = 2;
  public static final int ID_MSG_BASE = 1000;
  private static final int ID_FRIEND_BASE = 500000;
  private static final int ID_GROUP_BASE = 600000;
  /** Синтетические chat-id для системных чатов в notification-стеке. */
  static final int SUPPORT_KEY = 200000;
  /**
   * Sentinel for BgServicePlugin.activeChat meaning the system chat is open; onAnnouncement and
   * cancelOtherNotification compare against it.
   */
  static final int ACTIVE_SYSTEM = -999999;
  /** Объявления — под постоянным id, чтобы обновлялись, а не плодились. */
  private static final int ID_ANNOUNCE = 700000;
  /** Жалобы — под id репорта по модулю 10000. */
  private static final int ID_REPORT_BASE = 760000;


  /**
   * Volatile because other classes and threads read these while the service thread writes them in
   * onCreate, onStartCommand and onDestroy; instance is null whenever the service is not alive.
   */
  static volatile VpgService instance;
  static volatile boolean running;


  /**
   * startForegroundService obliges the service to call startForeground promptly, which
   * onStartCommand does as its first step.
   */
  public static void start(Context ctx) {
    androidx.core.content.ContextCompat
      .startForegroundService(ctx, new Intent(ctx, VpgService.class));
  }

  /**
   * The call notification is cancelled separately because stopping the service does not remove
   * that notification.
   */
  public static void stop(Context ctx) {
    ctx.stopService(new Intent(ctx, VpgService.class));
    cancelCallNotification(ctx);
  }

  @Override public IBinder onBind(Intent i) {
    return null;
  }

  /**
   * Channels must exist before startInForeground posts to CH_SERVICE, so they are created here
   * rather than lazily.
   */
  @Override public void onCreate() {
    super.onCreate();
    instance = this;
    createChannels(this);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs before the credentials check so the foreground promise made by startForegroundService
    // is kept even when the service stops itself straight away.
    startInForeground("Подключение…");
    if (!Creds.has(this)) {
      stopSelf();
      return START_NOT_STICKY;
    }
    running = true;
    // onStartCommand can run many times for one service; an existing socket is reused and only
    // reconnected, so handlers are not registered twice.
    if (socket == null) connect();
    else if (!socket.connected()) socket.connect();
    registerNetworkCallback();
    // START_STICKY asks the system to recreate the service after it is killed, while
    // START_NOT_STICKY above keeps a logged-out service from coming back.
    return START_STICKY;
  }

  private void startInForeground(String status) {
    int type = 0;

    // Below API 34 type 0 is passed; from API 34 a foreground service type is required and must be
    // one declared for this service in the manifest.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) type = ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING;
    try {
      ServiceCompat.startForeground(this, ID_FOREGROUND, buildForegroundNotification(status), type);
    } catch (Exception e) {
      Log.e(TAG, "startForeground failed", e);
    }
  }

  private Notification buildForegroundNotification(String status) {
    Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pi = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Minimum priority, silent and ongoing so the persistent status entry never alerts;
    // FOREGROUND_SERVICE_IMMEDIATE asks the system to show it without the usual deferral.
    return new NotificationCompat.Builder(this, CH_SERVICE).setSmallIcon(R.drawable.ic_stat_vpg).setContentTitle("Element на связи")
      .setContentText(status).setPriority(NotificationCompat.PRIORITY_MIN).setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setOngoing(true).setShowWhen(false).setSilent(true).setContentIntent(pi).setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE).build();
  }

  /**
   * Reposting under ID_FOREGROUND replaces the status text in place; a SecurityException from a
   * missing notification permission is ignored.
   */
  private void updateForeground(String status) {
    try {
      androidx.core.app.NotificationManagerCompat.from(this).notify(ID_FOREGROUND, buildForegroundNotification(status));
    } catch (SecurityException ignored) {
    }
  }

  // ─── socket.io ──────────────────────────────────────────────

  private io.socket.client.Socket socket;

  private void connect() {
    String server = Creds.server(this);
    String token = Creds.token(this);
    try {
      // The token authenticates the socket, and the "bg" client marker travels with it in the
      // handshake.
      java.util.Map<String, String> auth = new java.util.HashMap<>();
      auth.put("token", token);
      auth.put("client", "bg");
      // WebSocket transport only; reconnection waits start at 2 s and grow to at most 60 s with
      // ±50% jitter, and a connect attempt times out after 20 s.
      io.socket.client.IO.Options o = io.socket.client.IO.Options.builder().setTransports(new String[] {"websocket"}).setAuth(auth)
        .setReconnection(true).setReconnectionDelay(2000).setReconnectionDelayMax(60000).setRandomizationFactor(0.5)
        .setTimeout(20000).build();
      socket = io.socket.client.IO.socket(server, o);
    } catch (Exception e) {
      Log.e(TAG, "bad server url", e);
      stopSelf();
      return;
    }
    socket.on(io.socket.client.Socket.EVENT_CONNECT, a -> updateForeground("Подключено. Сообщения и звонки придут, даже если приложение закрыто."));
    socket.on(io.socket.client.Socket.EVENT_DISCONNECT, a -> updateForeground("Нет связи с сервером, переподключение…"));
    // The error argument is optional, so a missing or null one becomes an empty string and falls
    // into the reconnecting branch.
    socket.on(io.socket.client.Socket.EVENT_CONNECT_ERROR, a -> {
      String msg = a.length > 0 && a[0] != null ? String.valueOf(a[0]) : "";
      // An error text containing "unauthorized" or "blocked" means the stored login is no longer
      // usable, so credentials are wiped and the service stops; clearing and stopping are posted
      // to the main thread because socket callbacks arrive on the socket's own thread.
      if (msg.contains("unauthorized") || msg.contains("blocked")) {
        main.post(() -> {
          Creds.clear(this);
          stopSelf();
        });
      } else updateForeground("Нет связи с сервером, переподключение…");
    });
    // A block pushed over a live connection also wipes credentials; listeners are removed before
    // disconnecting so the disconnect handler does not rewrite the status notification during
    // shutdown.
    socket.on("account:blocked", a -> main.post(() -> {
      Creds.clear(this);
      try {
        if (socket != null) {
          socket.off();
          socket.disconnect();
        }
      } catch (Exception ignored) {
      }
      stopSelf();
    }));
    // Each handler casts the first event argument to JSONObject and parses it inside its own
    // try/catch, so a malformed payload only logs a warning.
    socket.on("message:new", a -> onMessage((JSONObject) a[0]));
    socket.on("friend:request", a -> onFriend((JSONObject) a[0], "from", "хочет добавить вас в друзья"));
    socket.on("friend:accepted", a -> onFriend((JSONObject) a[0], "by", "принял(а) заявку в друзья"));
    socket.on("group:message", a -> onGroupMessage((JSONObject) a[0]));
    socket.on("report:new", a -> onReport((JSONObject) a[0]));
    socket.on("social:notify", a -> onSocial((JSONObject) a[0]));
    socket.on("announcement", a -> onAnnouncement((JSONObject) a[0]));
    socket.on("call:ring", a -> onRing((JSONObject) a[0]));
    socket.on("call:ended", a -> onCallEnded((JSONObject) a[0]));
    socket.connect();
  }

  /** Административное объявление: уведомление «Element: …». */
  private void onAnnouncement(JSONObject data) {
    try {
      JSONObject a = data.getJSONObject("announcement");
      // Skipped only when the app is on screen with the system chat open; in every other state the
      // announcement is posted.
      boolean focused = BgServicePlugin.appVisible && BgServicePlugin.activeChat == ACTIVE_SYSTEM;
      if (focused) return;
      String text = a.optString("text", "");
      // An empty text gets the same placeholder that onGroupMessage and onMessage use for a photo.
      if (text.isEmpty()) text = "\uD83D\uDCF7 Фото";
      boolean muted = SoundPrefs.isMuted(this, "sys");
      Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(EXTRA_CHAT, "sys").putExtra(EXTRA_NAME, "Element");
      // The fixed request code together with FLAG_UPDATE_CURRENT keeps a single PendingIntent
      // whose extras are refreshed each time.
      PendingIntent pi = PendingIntent.getActivity(this, ID_ANNOUNCE, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // Collapsed view shows only the first line, and BigTextStyle shows the whole text when
      // expanded; a text with no newline is used whole.
      String first = text.split("\n")[0];
      Notification n = new NotificationCompat.Builder(this, messageChannel(muted)).setSmallIcon(R.drawable.ic_stat_vpg).setColor(0xFFD4A62A).setSilent(muted)
        .setContentTitle("📢 Element").setContentText("📢 Element: " + first).setStyle(new NotificationCompat.BigTextStyle().bigText(text))
        .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION).setPriority(NotificationCompat.PRIORITY_DEFAULT).setAutoCancel(true).setContentIntent(pi).build();
      try {
        androidx.core.app.NotificationManagerCompat.from(this).notify(ID_ANNOUNCE, n);
      } catch (SecurityException ignored) {
      }
    } catch (Exception e) {
      Log.w(TAG, "announce parse", e);
    }
  }

  /**
   * Reports are posted on an unmuted channel with high priority, with no visibility or active-chat
   * check, so they appear even while the app is open.
   */
  private void onReport(JSONObject data) {
    try {
      JSONObject r = data.getJSONObject("report");
      int id = r.getInt("id");
      JSONObject from = r.optJSONObject("reporter"), on = r.optJSONObject("target");
      // Falls back from displayName to username to an empty string; a missing reporter or target
      // object yields an empty name on that side of the arrow.
      String a = from != null ? from.optString("displayName", from.optString("username", "")) : "";
      String b = on != null ? on.optString("displayName", on.optString("username", "")) : "";
      Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(EXTRA_CHAT, "reports").putExtra(EXTRA_NAME, "Жалобы");
      // Report id 12345 gives slot 760000 + 2345 = 762345 for both the PendingIntent and the
      // notification, so ids that differ by a multiple of 10000 replace each other.
      PendingIntent pi = PendingIntent.getActivity(this, ID_REPORT_BASE + (id % 10000), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification n = new NotificationCompat.Builder(this, messageChannel(false)).setSmallIcon(R.drawable.ic_stat_vpg).setColor(0xFFD4A62A)
        .setContentTitle("Новая жалоба: " + r.optString("reasonText", "")).setContentText(a + " → " + b)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(a + " → " + b + "\n" + r.optString("text", "")))
        .setCategory(NotificationCompat.CATEGORY_MESSAGE).setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true).setContentIntent(pi).build();
      try {
        androidx.core.app.NotificationManagerCompat.from(this).notify(ID_REPORT_BASE + (id % 10000), n);
      } catch (SecurityException ignored) {
      }
    } catch (Exception e) {
      Log.w(TAG, "report parse", e);
    }
  }

  /** Соцсобытия на свёрнутом экране: лайк/комментарий/репост публикации. */
  private void onSocial(JSONObject d) {
    try {
      // Social events are shown only while the app is hidden; any type other than like, comment or
      // repost returns without posting.
      if (BgServicePlugin.appVisible) return;
      String type = d.optString("type", "");
      JSONObject by = d.optJSONObject("by");
      String name = by != null ? by.optString("displayName", by.optString("username", "")) : "";
      String text = d.optString("text", "");
      String what;
      if ("like".equals(type)) what = "оценил(а) вашу публикацию ♥";
      else if ("comment".equals(type)) what = "прокомментировал(а): " + text;
      else if ("repost".equals(type)) what = "поделился(-ась) вашей публикацией";
      else return;
      // Keyed by post, so repeated activity on one post updates a single entry: postId 12345 gives
      // 780000 + 2345 = 782345, and a missing postId gives 780000.
      int key = ID_SOCIAL_BASE + (d.optInt("postId", 0) % 10000);
      Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(EXTRA_CHAT, "feed").putExtra(EXTRA_NAME, "Лента");
      PendingIntent pi = PendingIntent.getActivity(this, key, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification n = new NotificationCompat.Builder(this, messageChannel(false)).setSmallIcon(R.drawable.ic_stat_vpg).setColor(0xFF0B6B3A)
        .setContentTitle(name).setContentText(what).setStyle(new NotificationCompat.BigTextStyle().bigText(what))
        .setCategory(NotificationCompat.CATEGORY_SOCIAL).setPriority(NotificationCompat.PRIORITY_DEFAULT).setAutoCancel(true).setContentIntent(pi).build();
      try {
        androidx.core.app.NotificationManagerCompat.from(this).notify(key, n);
      } catch (SecurityException ignored) {
      }
    } catch (Exception e) {
      Log.w(TAG, "social parse", e);
    }
  }

  /**
   * Declared after its use in onSocial; being a static constant, it is already set when the method
   * runs.
   */
  private static final int ID_SOCIAL_BASE = 780000;

  /**
   * Shared by friend:request and friend:accepted; key names the payload field holding the other
   * user ("from" or "by"), and what is the phrase appended after that user's name.
   */
  private void onFriend(JSONObject data, String key, String what) {
    try {
      if (BgServicePlugin.appVisible) return;
      JSONObject u = data.getJSONObject(key);
      int id = u.getInt("id");
      String name = u.optString("displayName", u.optString("username", "Element"));
      Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // Using the user id as request code gives each user a separate PendingIntent and
      // notification slot, e.g. user 42 uses 500042 for both.
      PendingIntent pi = PendingIntent.getActivity(this, ID_FRIEND_BASE + id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification n = new NotificationCompat.Builder(this, messageChannel(false)).setSmallIcon(R.drawable.ic_stat_vpg).setColor(0xFFD4A62A)
        .setContentTitle("Друзья").setContentText(name + " " + what).setCategory(NotificationCompat.CATEGORY_SOCIAL)
        .setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true).setContentIntent(pi).build();
      try {
        androidx.core.app.NotificationManagerCompat.from(this).notify(ID_FRIEND_BASE + id, n);
      } catch (SecurityException ignored) {
      }
    } catch (Exception e) {
      Log.w(TAG, "friend parse", e);
    }
  }

  // ─── сообщения / звонки ─────────────────────────────────────

  private final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());

  /**
   * Per-chat list of recent messages, keyed like ID_MSG_BASE offsets, that is rebuilt into a
   * MessagingStyle on each new message and dropped by cancelChatNotification.
   */
  private final java.util.Map<Integer, java.util.List<NotificationCompat.MessagingStyle.Message>> history = new java.util.HashMap<>();
  private final java.util.Map<Integer, androidx.core.app.Person> people = new java.util.HashMap<>();

  /**
   * Group messages never show their body: the text is always a media placeholder or the generic
   * locked-message placeholder.
   */
  private void onGroupMessage(JSONObject data) {
    try {
      JSONObject m = data.getJSONObject("message");
      JSONObject g = data.optJSONObject("group");
      JSONObject sender = data.optJSONObject("sender");
      int gid = m.getInt("groupId");
      // Own messages and system-kind group messages never notify; a missing "from" reads as 0.
      if (m.optInt("from") == Creds.userId(this) || "system".equals(m.optString("kind"))) return;
      // Groups are stored in activeChat as negative ids, so group 7 being open means activeChat ==
      // -7.
      if (BgServicePlugin.appVisible && BgServicePlugin.activeChat == -gid) return;
      String gname = g != null ? g.optString("name", "Беседа") : "Беседа";
      String who = sender != null ? sender.optString("displayName", sender.optString("username", "")) : "";
      String hint = m.optString("mediaHint", ""), text;
      if ("photo".equals(hint)) text = "\uD83D\uDCF7 Фото";
      else if ("video".equals(hint)) text = "\uD83C\uDFAC Видео";
      else if ("voice".equals(hint)) text = "\uD83C\uDFA4 Голосовое сообщение";
      else if ("file".equals(hint)) text = "\uD83D\uDCC4 Документ";
      else text = "\uD83D\uDD12 Новое сообщение";
      boolean muted = SoundPrefs.isMuted(this, "g" + gid);
      Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(EXTRA_CHAT, "g" + gid).putExtra(EXTRA_NAME, gname);
      PendingIntent pi = PendingIntent.getActivity(this, ID_GROUP_BASE + gid, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification n = new NotificationCompat.Builder(this, messageChannel(muted)).setSmallIcon(R.drawable.ic_stat_vpg).setColor(0xFFD4A62A).setSilent(muted)
        .setContentTitle(who + " в «" + gname + "»").setContentText(text).setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true).setContentIntent(pi).build();
      try {
        androidx.core.app.NotificationManagerCompat.from(this).notify(ID_GROUP_BASE + gid, n);
      } catch (SecurityException ignored) {
      }
    } catch (Exception e) {
      Log.w(TAG, "group parse", e);
    }
  }

  /**
   * Direct and support messages go through here; after the filters the text is reduced to a
   * placeholder or trimmed and passed to showMessageNotification.
   */
  private void onMessage(JSONObject data) {
    try {
      JSONObject m = data.getJSONObject("message");
      JSONObject sender = data.optJSONObject("sender");
      int me = Creds.userId(this);
      int from = m.getInt("from");
      if (from == me) return;
      // A message that already carries a non-null readAt is treated as read and produces nothing.
      if (!m.isNull("readAt")) return;
      boolean support = m.optBoolean("support", false);
      // Support messages are offset by SUPPORT_KEY so they stack apart from an ordinary chat with
      // the same sender: sender 42 is key 42 normally and 200042 as support, giving notification
      // ids 1042 and 201042.
      int key = support ? SUPPORT_KEY + from : from;
      if (BgServicePlugin.appVisible && BgServicePlugin.activeChat == key) return;
      // While the app is visible, call-kind messages are left to the app even when a different
      // chat is open.
      if (BgServicePlugin.appVisible && "call".equals(m.optString("kind"))) return;
      String name = sender != null ? sender.optString("displayName", sender.optString("username", "Element")) : "Element";
      String text = m.optString("text", "");
      String hint = m.optString("mediaHint", "");
      // A media hint wins over any text; an encrypted message with no hint gets the locked
      // placeholder instead of its text.
      if ("photo".equals(hint)) text = "\uD83D\uDCF7 Фото";
      else if ("video".equals(hint)) text = "\uD83C\uDFAC Видео";
      else if ("voice".equals(hint)) text = "\uD83C\uDFA4 Голосовое сообщение";
      else if ("file".equals(hint)) text = "\uD83D\uDCC4 Документ";
      else if (m.has("enc")) text = "\uD83D\uDD12 Новое сообщение"; // защищённое сообщение
      // A 350-character text becomes its first 300 characters plus an ellipsis, 301 characters in
      // all.
      if (text.length() > 300) text = text.substring(0, 300) + "…";
      // The chat key sent to MainActivity is "s42" for support sender 42 and "42" otherwise,
      // matching the numeric key chosen above.
      showMessageNotification(key, name, text, m.optLong("createdAt", System.currentTimeMillis()), support ? "s" + from : String.valueOf(from));
    } catch (Exception e) {
      Log.w(TAG, "message parse", e);
    }
  }

  private void showMessageNotification(int key, String name, String text, long ts, String chatKey) {
    // The person key is derived from the chat key, so messages in one chat are attributed to the
    // same sender in the style.
    androidx.core.app.Person person = new androidx.core.app.Person.Builder().setName(name).setKey("u" + key).build();
    people.put(key, person);
    java.util.List<NotificationCompat.MessagingStyle.Message> list = history.get(key);
    if (list == null) {
      list = new java.util.ArrayList<>();
      history.put(key, list);
    }
    // With a seventh message the loop below removes the oldest entry, so the list, and the count
    // set by setNumber, stay at six.
    list.add(new NotificationCompat.MessagingStyle.Message(text, ts, person));
    // в уведомлении держим только последние 6 сообщений
    while (list.size() > 6) list.remove(0);
    // The style's user is only the local "you" label; every stored message carries the sender
    // Person instead.
    NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(new androidx.core.app.Person.Builder().setName("Вы").build());
    for (NotificationCompat.MessagingStyle.Message x : list) style.addMessage(x);
    Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(EXTRA_CHAT, chatKey).putExtra(EXTRA_NAME, name);
    // A distinct request code per chat keeps each notification's PendingIntent separate, because
    // intents differing only in extras would otherwise share one and carry the same chat.
    PendingIntent pi = PendingIntent.getActivity(this, ID_MSG_BASE + key, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Заглушённый чат уходит в тихий канал — без сигнала.
    boolean muted = SoundPrefs.isMuted(this, key);
    Notification n = new NotificationCompat.Builder(this, messageChannel(muted)).setSmallIcon(R.drawable.ic_stat_vpg).setColor(0xFFD4A62A).setSilent(muted)
      .setStyle(style).setContentTitle(name).setContentText(text).setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true).setContentIntent(pi).setNumber(list.size()).build();
    try {
      androidx.core.app.NotificationManagerCompat.from(this).notify(ID_MSG_BASE + key, n);
    } catch (SecurityException ignored) {
      // нет разрешения POST_NOTIFICATIONS — уведомление просто не покажется
    }
  }

  /** Открытый чат/беседа гасят уведомление своего id. */
  static void cancelOtherNotification(Context ctx, int active) {
    // For a group, active is the negative group id, so group 7 cancels 600000 - (-7) = 600007, the
    // id onGroupMessage posted; ACTIVE_SYSTEM cancels the announcement instead.
    androidx.core.app.NotificationManagerCompat.from(ctx).cancel(active == ACTIVE_SYSTEM ? ID_ANNOUNCE : ID_GROUP_BASE - active);
  }

  /**
   * Static so callers outside the service can clear a chat; history is only touched when the
   * service is running, and removing it makes the next message start a fresh stack.
   */
  static void cancelChatNotification(Context ctx, int key) {
    androidx.core.app.NotificationManagerCompat.from(ctx).cancel(ID_MSG_BASE + key);
    VpgService s = instance;
    if (s != null) s.history.remove(key);
  }

  /**
   * Id of the call whose notification is on screen, or null; onCallEnded, declineCall and the
   * 50-second timer only cancel when their id matches it.
   */
  private String ringingCallId;

  private void onRing(JSONObject d) {
    try {
      if (BgServicePlugin.appVisible) return; // открытое приложение само показывает экран звонка
      String callId = d.getString("callId");
      JSONObject from = d.getJSONObject("from");
      boolean video = d.optBoolean("video");
      String name = from.optString("displayName", from.optString("username"));
      // Recorded before posting, so a later ring overwrites it and the earlier ring's timer and
      // end event no longer match.
      ringingCallId = callId;
      showCallNotification(callId, name, video);
      // страховка: если call:ended потерялся — погасить уведомление само через 50 секунд
      // The fallback delay matches setTimeoutAfter(50000). The id check stops an older call's
      // timer from cancelling the notification of a newer call that replaced it.
      main.postDelayed(() -> {
        if (callId.equals(ringingCallId)) {
          ringingCallId = null;
          cancelCallNotification(this);
        }
      }, 50000);
    } catch (Exception e) {
      Log.w(TAG, "ring parse", e);
    }
  }

  private void showCallNotification(String callId, String name, boolean video) {
    Intent full = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(EXTRA_CALL, callId);
    // Fixed request codes 1, 2 and 3 with FLAG_UPDATE_CURRENT mean a new ring rewrites the callId
    // extras of the same three PendingIntents.
    PendingIntent fullPi = PendingIntent.getActivity(this, 1, full, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Intent answer = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(EXTRA_CALL, callId).putExtra(EXTRA_ACTION, "answer");
    PendingIntent answerPi = PendingIntent.getActivity(this, 2, answer, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Decline is a broadcast to CallActionReceiver rather than an activity launch, so declining
    // does not open the app.
    Intent decline = new Intent(this, CallActionReceiver.class).putExtra(EXTRA_CALL, callId);
    PendingIntent declinePi = PendingIntent.getBroadcast(this, 3, decline, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Ongoing with a full-screen intent and public lockscreen visibility so the call can take over
    // a locked screen; setTimeoutAfter removes it after 50 s even if the timer in onRing never
    // runs.
    Notification n = new NotificationCompat.Builder(this, CH_CALLS).setSmallIcon(R.drawable.ic_stat_vpg).setColor(0xFF0B6B3A)
      .setContentTitle(name).setContentText(video ? "Входящий видеозвонок" : "Входящий звонок").setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_MAX).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setOngoing(true)
      .setAutoCancel(true).setTimeoutAfter(50000).setContentIntent(fullPi).setFullScreenIntent(fullPi, true)
      .addAction(0, "Отклонить", declinePi).addAction(0, "Ответить", answerPi).build();
    // Set on the built Notification's flags because FLAG_INSISTENT is applied directly to the
    // flags field here.
    n.flags |= Notification.FLAG_INSISTENT; // звук повторяется, пока не погасишь уведомление
    try {
      androidx.core.app.NotificationManagerCompat.from(this).notify(ID_CALL, n);
    } catch (SecurityException ignored) {
    }
  }

  /**
   * Runs on the socket thread, while cancelling is posted to the main thread like the timer in
   * onRing; an end event for any call other than the ringing one is ignored.
   */
  private void onCallEnded(JSONObject d) {
    String id = d.optString("callId");
    if (id.equals(ringingCallId)) {
      ringingCallId = null;
      main.post(() -> cancelCallNotification(this));
    }
  }

  /** Отклонить звонок: погасить уведомление и сообщить серверу напрямую. */
  void declineCall(String callId) {
    // The notification is cancelled first whatever callId is, and ringingCallId is cleared only
    // when it matches.
    cancelCallNotification(this);
    if (callId.equals(ringingCallId)) ringingCallId = null;
    try {
      JSONObject o = new JSONObject();
      o.put("callId", callId);
      // The decline is emitted only when a socket exists; it is not queued for later if the socket
      // is null.
      if (socket != null) socket.emit("call:decline", o);
    } catch (Exception ignored) {
    }
  }

  /**
   * Static so stop() and other callers can clear the call notification without a live service.
   */
  static void cancelCallNotification(Context ctx) {
    androidx.core.app.NotificationManagerCompat.from(ctx).cancel(ID_CALL);
  }

  // ─── смена сети на лету ─────────────────────────────────────
  // При появлении сети через 1,5 с переподключаем сокет, если он не подключён.

  private android.net.ConnectivityManager.NetworkCallback netCb;

  private void registerNetworkCallback() {
    // Registered only once per service life; repeated onStartCommand calls return here and
    // onDestroy clears netCb.
    if (netCb != null) return;
    android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
    netCb = new android.net.ConnectivityManager.NetworkCallback() {
      @Override public void onAvailable(android.net.Network network) {
        // onAvailable arrives on a system callback thread, so the work is posted to the main
        // thread and delayed 1.5 s to give the new network time to settle.
        main.postDelayed(() -> {
          if (socket != null && !socket.connected()) {
            // Disconnecting and connecting again starts an attempt now instead of waiting out the
            // pending reconnection delay, which can be up to 60 s.
            socket.disconnect();
            socket.connect();
          }
        }, 1500);
      }
    };
    try {
      // If registration throws, netCb is reset so a later onStartCommand tries again.
      cm.registerDefaultNetworkCallback(netCb);
    } catch (Exception e) {
      netCb = null;
    }
  }

  /**
   * Clears the static state first so other classes stop treating the service as live, then
   * unregisters the network callback and tears down the socket.
   */
  @Override public void onDestroy() {
    running = false;
    instance = null;
    if (netCb != null) {
      try {
        ((android.net.ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(netCb);
      } catch (Exception ignored) {
      }
      netCb = null;
    }
    if (socket != null) {
      // Listeners go before disconnect so the disconnect handler does not update a notification of
      // a service that is being destroyed.
      socket.off();
      socket.disconnect();
      socket = null;
    }
    super.onDestroy();
  }

  // ─── каналы уведомлений ─────────────────────────────────────

  /**
   * Канал сообщений по текущим настройкам «Звук и вибрация». У NotificationChannel
   * звук/вибрация фиксируются при создании, поэтому три варианта под разные комбинации,
   * а {@link NotificationCompat.Builder#setSilent} страхует разницу канал↔переключатель.
   */
  private String messageChannel(boolean mutedChat) {
    // Besides choosing a channel, this can vibrate the device itself, so every call to it may have
    // a side effect.
    boolean sound = SoundPrefs.sound(this), vib = SoundPrefs.vibrate(this);
    // заглушённый чат всегда идёт в тихий канал
    if (mutedChat) return CH_MESSAGES_QUIET;
    // Full sound and vibration use CH_MESSAGES, sound alone uses CH_MESSAGES_SOUND, and every
    // other case ends on the quiet channel.
    if (sound && vib) return CH_MESSAGES;
    if (sound) return CH_MESSAGES_SOUND;
    // без звука приложение само вибрирует через Vibrator и шлёт в тихий канал
    if (vib)
      try {
        android.os.Vibrator v = (android.os.Vibrator) getSystemService(android.content.Context.VIBRATOR_SERVICE);
        // Vibration-only setups get the same 0, 120, 90, 160 ms pattern as CH_MESSAGES, played
        // once (-1 means no repeat); below API 26 nothing vibrates.
        if (v != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) v.vibrate(android.os.VibrationEffect.createWaveform(new long[] {0, 120, 90, 160}, -1));
      } catch (Exception ignored) {
      }
    return CH_MESSAGES_QUIET;
  }

  /**
   * Static so it can run without a service instance; creating a channel whose id already exists
   * keeps the sound and vibration it was first given.
   */
  static void createChannels(Context ctx) {
    // Notification channels exist only from API 26; on older versions the builders' channel ids
    // are ignored.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    NotificationChannel svc = new NotificationChannel(CH_SERVICE, "Работа в фоне", NotificationManager.IMPORTANCE_MIN);
    svc.setDescription("Постоянное уведомление «Element на связи»");
    svc.setShowBadge(false);
    // Звук сообщений Element из res/raw.
    android.net.Uri snd = android.net.Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.vpg_message);
    // The message sound is tagged as instant-communication notification audio, shared by the loud
    // and sound-only channels.
    android.media.AudioAttributes aa = new android.media.AudioAttributes.Builder().setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT).setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    NotificationChannel msg = new NotificationChannel(CH_MESSAGES, "Сообщения", NotificationManager.IMPORTANCE_HIGH);
    msg.setDescription("Новые сообщения: звук Element и вибрация");
    msg.setSound(snd, aa);
    msg.enableVibration(true);
    // Pattern values alternate wait and vibrate times in milliseconds: no wait, 120 on, 90 off,
    // 160 on.
    msg.setVibrationPattern(new long[] {0, 120, 90, 160});
    // Тот же звук, но без вибрации — когда в приложении выключена вибрация сообщений
    NotificationChannel msgSound = new NotificationChannel(CH_MESSAGES_SOUND, "Сообщения (без вибрации)", NotificationManager.IMPORTANCE_HIGH);
    msgSound.setDescription("Используется, если в приложении выключена вибрация");
    msgSound.setSound(snd, aa);
    msgSound.enableVibration(false);
    // Тихий канал: уведомление без звука и вибрации (заглушённые чаты и выключенный звук).
    NotificationChannel msgQuiet = new NotificationChannel(CH_MESSAGES_QUIET, "Сообщения без звука", NotificationManager.IMPORTANCE_LOW);
    msgQuiet.setDescription("Беззвучные чаты и выключенный звук");
    msgQuiet.setSound(null, null);
    msgQuiet.enableVibration(false);
    // старый канал сообщений удаляем, иначе копится в настройках
    try {
      nm.deleteNotificationChannel(CH_MESSAGES_OLD);
    } catch (Exception ignored) {
    }
    // Calls use the system default ringtone with ringtone audio usage and a longer pattern of two
    // 800 ms pulses separated by 600 ms pauses.
    NotificationChannel calls = new NotificationChannel(CH_CALLS, "Входящие звонки", NotificationManager.IMPORTANCE_HIGH);
    calls.setDescription("Звонок с мелодией и на весь экран");
    calls.setSound(android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE), new android.media.AudioAttributes.Builder().setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
    calls.enableVibration(true);
    calls.setVibrationPattern(new long[] {0, 800, 600, 800, 600});
    calls.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    // Channel objects only take effect once registered here; the old message channel has already
    // been deleted above.
    nm.createNotificationChannel(svc);
    nm.createNotificationChannel(msg);
    nm.createNotificationChannel(msgSound);
    nm.createNotificationChannel(msgQuiet);
    nm.createNotificationChannel(calls);
  }
}
