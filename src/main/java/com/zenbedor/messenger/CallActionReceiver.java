/*
 * Handles the decline action from an incoming-call notification: with a running VpgService and a
 * call id it declines through the service, otherwise it only removes the notification.
 */
package com.zenbedor.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Отклонение входящего звонка из уведомления. Если служба жива и id звонка
 * передан — отклоняем через неё, иначе просто убираем уведомление.
 */
public class CallActionReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String callId = intent.getStringExtra("vpg_call");
        VpgService s = VpgService.instance;
        if (s != null && callId != null) s.declineCall(callId);
        else VpgService.cancelCallNotification(context);
    }
}
