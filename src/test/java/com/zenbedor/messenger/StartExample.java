package com.zenbedor.messenger;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

import com.getcapacitor.PluginHandle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * The README's start: launches the app under Robolectric and, when -Dmessages names a file, hands
 * its lines (one web-layer message each, as Capacitor's JavaScript posts them to "androidBridge")
 * to the bridge, printing each answer and event and the notifications the app shows. Without a
 * file it prints the loaded plugins. Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Map<String, PluginHandle> plugins = ReflectionHelpers.getField(host.activity.getBridge(), "plugins");
        System.out.println("plugins: " + plugins.keySet());
        String file = System.getProperty("messages", "");
        if (file.isEmpty()) { host.close(); return; }
        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(file))) {
            if (line.isBlank()) continue;
            JSONObject m = new JSONObject(line);
            System.out.println("> " + m.optString("pluginId") + "." + m.optString("methodName"));
            host.postMessage(line);
            host.idleFor(Long.getLong("wait", 1500));
            for (; printed < host.out.size(); printed++) System.out.println("< " + host.out.get(printed));
        }
        for (StatusBarNotification n : host.notifications().values()) {
            System.out.println("notification " + n.getId() + ": " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        host.close();
    }
}
