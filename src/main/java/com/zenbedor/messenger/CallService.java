/*
 * Runs the ongoing-call notification as a foreground service, driven by static fields that callers
 * set before calling startOrUpdate. The first start command promotes the service to the
 * foreground, then takes audio focus, switches to communication mode and holds a partial wake
 * lock. Later commands only re-post the rebuilt notification under the same id. The running flag
 * decides which path startOrUpdate and onStartCommand take, and onDestroy clears it and undoes the
 * focus, mode and wake lock. Notification buttons send broadcasts to OngoingCallReceiver, and
 * tapping the notification reopens MainActivity with EXTRA_OPEN_CALL.
 */
package com.zenbedor.messenger;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * Foreground-сервис «идёт звонок»: постоянное уведомление со статусом
 * (Вернуться в звонок / Выкл. микрофон / Завершить). Типы: PHONE_CALL и
 * MICROPHONE, CAMERA только при видеозвонке. На время звонка держит
 * аудио-фокус и частичный CPU-wakelock.
 */
public class CallService extends Service {
    /**
     * Set true only after a foreground start succeeds and reset in onDestroy; volatile because
     * startOrUpdate reads it on the caller's thread.
     */
    static volatile boolean running = false;
    /**
     * Each build() reads name, video, muted, connected and startTs fresh, so callers must change
     * them before startOrUpdate for the notification to show the new state.
     */
    static String name = "";
    static boolean video = false, muted = false, connected = false;
    /**
     * Start time in epoch milliseconds; 0 means no timer, and it is shown only once connected is
     * true.
     */
    static long startTs = 0;

    static final String CH_ONGOING = "vpg_call_ongoing";
    static final String ACTION_UPDATE = "com.zenbedor.messenger.CALL_UPDATE";
    static final String EXTRA_OPEN_CALL = "vpg_open_call";
    /**
     * The same id is used for startForeground and for notify, so updates replace the foreground
     * notification instead of adding a second one.
     */
    static final int ID_ONGOING = 3;

    private AudioManager am;
    private AudioFocusRequest focusReq;
    private PowerManager.WakeLock cpuLock;

    // Запуск/обновление уведомления снаружи. При уже поднятом сервисе —
    // обычным startService (а не startForegroundService).
    static void startOrUpdate(Context ctx) {
        // Both paths deliver ACTION_UPDATE to onStartCommand, which does not inspect the action.
        Intent i = new Intent(ctx, CallService.class).setAction(ACTION_UPDATE);
        // startForegroundService obliges the service to call startForeground promptly; once
        // running, the service is already foreground, so a plain startService is enough.
        if (!running) ContextCompat.startForegroundService(ctx, i);
        else ctx.startService(i);
    }

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On Android 8+ the channel must exist before the notification is posted.
        createChannel();
        Notification n = build();
        if (!running) {
            // Если полный набор типов отклонён, пробуем только MICROPHONE.
            int mic = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0;
            // First attempt: PHONE_CALL and MICROPHONE, plus CAMERA only for a video call with the
            // CAMERA permission granted; on Android 10 this is PHONE_CALL alone and below 10 it is
            // 0.
            boolean ok = startFg(n, types(true, video && hasPerm(Manifest.permission.CAMERA)));
            if (!ok) {
                // mic is 0 below Android 11, so there the retry starts with no type at all.
                ok = startFg(n, mic);
            }
            // If both attempts fail, running stays false, so the next startOrUpdate tries a
            // foreground start again.
            if (!ok) { stopSelf(); return START_NOT_STICKY; }
            running = true;
            requestFocus();
            acquireCpu();
        } else {
            // Без разрешения на уведомления notify может бросить SecurityException.
            try { NotificationManagerCompat.from(this).notify(ID_ONGOING, n); }
            catch (SecurityException ignored) {}
        }
        return START_NOT_STICKY;
    }

    /**
     * Builds the type bitmask; on Android 11+ with mic and cam true it yields
     * PHONE_CALL|MICROPHONE|CAMERA, and on Android 10 only PHONE_CALL, because the microphone and
     * camera types are added from Android 11.
     */
    private static int types(boolean mic, boolean cam) {
        int t = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) t |= ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (mic) t |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            if (cam) t |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
        }
        return t;
    }

    static final String TAG = "VPGCall";
    /**
     * Returns false instead of throwing, treating any exception as a refusal, so the caller can
     * retry with narrower types.
     */
    private boolean startFg(Notification n, int types) {
        try {
            ServiceCompat.startForeground(this, ID_ONGOING, n, types);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "startForeground types=" + types, e);
            return false;
        }
    }

    // Частичный CPU-lock на весь звонок. Тайм-аут 4ч страхует от забытого
    // wake-lock, если onDestroy по какой-то причине не отработал.
    private void acquireCpu() {
        try {
            if (cpuLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                // With reference counting off, one release frees the lock no matter how many times
                // acquire ran.
                cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "vpg:call");
                cpuLock.setReferenceCounted(false);
            }
            // 4 * 60 * 60 * 1000 = 14,400,000 ms, which is four hours; the isHeld check skips
            // acquiring again while the lock is held.
            if (!cpuLock.isHeld()) cpuLock.acquire(4 * 60 * 60 * 1000L);
        } catch (Exception e) { Log.w(TAG, "cpu wake lock", e); }
    }

    private void releaseCpu() {
        // Releases only a held lock, and swallows errors so onDestroy still goes on to restore
        // audio.
        try { if (cpuLock != null && cpuLock.isHeld()) cpuLock.release(); } catch (Exception ignored) {}
    }

    private boolean hasPerm(String p) {
        return ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED;
    }

    // Аудио-фокус на всё время звонка и режим MODE_IN_COMMUNICATION.
    @SuppressWarnings("deprecation")
    private void requestFocus() {
        // Kept in a field so onDestroy can abandon focus and reset the mode; it stays null if
        // requestFocus never ran.
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The request object is kept because abandonAudioFocusRequest needs the same instance;
            // the no-op listener means focus changes are ignored.
            focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                    .setOnAudioFocusChangeListener(fc -> {})
                    .build();
            // The focus result is not checked, and communication mode is set either way.
            am.requestAudioFocus(focusReq);
        } else {
            am.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN);
        }
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    @SuppressWarnings("deprecation")
    private Notification build() {
        // With SINGLE_TOP, an existing MainActivity on top receives this in onNewIntent, where
        // EXTRA_OPEN_CALL makes CallPlugin reopen the call screen.
        Intent open = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_OPEN_CALL, true);
        PendingIntent pOpen = PendingIntent.getActivity(this, 7001, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pHang = PendingIntent.getBroadcast(this, 7002,
                new Intent(this, OngoingCallReceiver.class).setAction("com.zenbedor.messenger.CALL_HANGUP"),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pMute = PendingIntent.getBroadcast(this, 7003,
                new Intent(this, OngoingCallReceiver.class).setAction("com.zenbedor.messenger.CALL_MUTE"),
                PendingIntent.FLAG_IMMUTABLE);
        // Before connection the title reads "Call:", and after connection "Call in progress with".
        String title = (connected ? "Идёт звонок с " : "Звонок: ") + name;
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_ONGOING)
            .setSmallIcon(R.drawable.ic_stat_vpg)
            .setColor(0xFFD4A62A)
            .setContentTitle(title)
            .setContentText((video ? "Видеозвонок" : "Аудиозвонок")
                + (muted ? " · микрофон выключен" : "") + " · нажмите, чтобы вернуться")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setContentIntent(pOpen)
            .addAction(0, muted ? "Вкл. микрофон" : "Выкл. микрофон", pMute)
            .addAction(0, "Завершить", pHang);
        // Таймер после соединения — штатным секундомером уведомления.
        if (connected && startTs > 0) {
            // setWhen(startTs) makes the chronometer count from the call start, so elapsed time
            // stays correct across rebuilt notifications.
            b.setWhen(startTs).setUsesChronometer(true).setShowWhen(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12+ this shows the foreground notification at once instead of letting the
            // system defer it.
            b.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return b.build();
    }

    private void createChannel() {
        // Notification channels do not exist before Android 8.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Канал создаётся один раз.
        if (nm.getNotificationChannel(CH_ONGOING) != null) return;
        NotificationChannel ch = new NotificationChannel(CH_ONGOING,
            "Текущий звонок", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Уведомление во время разговора: вернуться, выключить"
            + " микрофон, завершить");
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDestroy() {
        // Cleared first so the next startOrUpdate performs a foreground start again.
        running = false;
        releaseCpu();
        if (am != null) {
            // Abandons focus through the same request object on Android 8+; otherwise it uses the
            // legacy call with a null listener, matching requestAudioFocus(null, ...).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusReq != null) am.abandonAudioFocusRequest(focusReq);
            else am.abandonAudioFocus(null);
            // Leaves communication mode so other audio returns to normal routing.
            am.setMode(AudioManager.MODE_NORMAL);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent i) { return null; }
}
