package com.zenbedor.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Кнопки «Завершить» и «Выкл. микрофон» уведомления CallService: действие уходит в JS.
 * Если звонка в JS нет, завершение само гасит службу, чтобы уведомление не осталось висеть.
 */
public class OngoingCallReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String a = intent.getAction();
        if ("com.zenbedor.messenger.CALL_HANGUP".equals(a)) {
            if (!CallPlugin.emit("hangup")) context.stopService(new Intent(context, CallService.class));
        } else if ("com.zenbedor.messenger.CALL_MUTE".equals(a)) {
            CallPlugin.emit("mute");
        }
    }
}
