/*
 * A Capacitor plugin that lets JS assemble a file in the app cache chunk by chunk and then hand it
 * off. begin creates a directory named by a random UUID, holding one empty file with a sanitized
 * name, and returns the UUID as a token. append decodes a base64 chunk and adds it to the end of
 * that file, and open and save locate the file by the token. The file's content is the chunks in
 * the order the append calls ran, so appends for one token must not overlap. load removes session
 * directories older than 24 hours on a background thread.
 */
package com.zenbedor.messenger;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Файл собирается из base64-чанков во временном каталоге кэша, а JS держит лишь
 * токен. Готовый файл можно открыть другим приложением или сохранить в «Загрузки».
 */
@CapacitorPlugin(name = "DocFile")
public class DocFilePlugin extends Plugin {

    private File dir() {
        File d = new File(getContext().getCacheDir(), "docs");
        // The mkdirs result is ignored, since an existing directory is fine.
        d.mkdirs();
        return d;
    }

    private static String safeName(String n) {
        // Replaces backslash, slash, colon, * ? " < > | and control characters 0–31 with
        // underscores, then trims; for example, "a/b:c.pdf" becomes "a_b_c.pdf".
        n = (n == null ? "" : n).replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
        // A null, empty, "." or ".." name becomes "file", so it cannot point at the directory or
        // its parent.
        if (n.isEmpty() || n.equals(".") || n.equals("..")) n = "file";
        // Keeps the last 120 characters so the extension survives; a 130-character name loses its
        // first 10.
        return n.length() > 120 ? n.substring(n.length() - 120) : n;
    }

    private File fileOf(PluginCall call) {
        String t = call.getString("token", "");
        // A UUID string is 36 lowercase hex digits and hyphens; anything else, including path
        // separators, gives null.
        if (t == null || !t.matches("[a-f0-9-]{36}")) return null;
        File[] l = new File(dir(), t).listFiles();
        // Exactly one file is expected, as begin creates; a missing or empty directory gives null.
        return (l != null && l.length == 1) ? l[0] : null;
    }

    /** Чистим подкаталоги осиротевших сессий (>24ч), чтобы не копить место. */
    @Override
    public void load() {
        new Thread(() -> {
            File[] all = dir().listFiles();
            if (all == null) return;
            // The cutoff is now minus 86,400,000 ms, which is 24 hours, compared against each
            // directory's own modification time.
            long old = System.currentTimeMillis() - 24L * 3600 * 1000;
            for (File d : all) {
                if (d.lastModified() >= old) continue;
                File[] f = d.listFiles();
                if (f != null) for (File x : f) x.delete();
                // The directory is deleted after its files, because a non-empty directory cannot
                // be removed.
                d.delete();
            }
        }).start();
    }

    @PluginMethod
    public void begin(PluginCall call) {
        String token = UUID.randomUUID().toString();
        File d = new File(dir(), token);
        d.mkdirs();
        File f = new File(d, safeName(call.getString("name", "file")));
        // Creating the empty file up front lets fileOf find it before the first append.
        try { new FileOutputStream(f).close(); }
        catch (Exception e) { call.reject("Нет места на устройстве"); return; }
        JSObject r = new JSObject();
        r.put("token", token);
        call.resolve(r);
    }

    @PluginMethod
    public void append(PluginCall call) {
        File f = fileOf(call);
        String data = call.getString("data");
        if (f == null || data == null) { call.reject("Файл не найден"); return; }
        // Append mode adds each chunk after the existing bytes; the stream is reopened and closed
        // for every call.
        try (FileOutputStream os = new FileOutputStream(f, true)) {
            // Any failure here, including undecodable base64, goes to the catch below.
            os.write(Base64.decode(data, Base64.DEFAULT));
            call.resolve();
        } catch (Exception e) { call.reject("Нет места на устройстве"); }
    }

    @PluginMethod
    public void open(PluginCall call) {
        File f = fileOf(call);
        if (f == null) { call.reject("Файл не найден"); return; }
        String mime = call.getString("mime", "application/octet-stream");
        try {
            // The authority must match the app's FileProvider declaration; a file outside the
            // provider's paths makes this throw, which lands in the generic catch.
            Uri uri = FileProvider.getUriForFile(getContext(),
                getContext().getPackageName() + ".fileprovider", f);
            Intent i = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent chooser = Intent.createChooser(i, "Открыть с помощью");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The inner view intent is checked because a chooser intent resolves even when no app
            // can handle the file.
            if (i.resolveActivity(getContext().getPackageManager()) == null) {
                call.reject("Нет приложения, чтобы открыть этот файл", "no_app");
                return;
            }
            getActivity().startActivity(chooser);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject("Нет приложения, чтобы открыть этот файл", "no_app");
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "Не удалось открыть файл");
        }
    }

    @PluginMethod
    public void save(PluginCall call) {
        File f = fileOf(call);
        if (f == null) { call.reject("Файл не найден"); return; }
        String mime = call.getString("mime", "application/octet-stream");
        // Copying runs on a new thread, and the call is resolved or rejected from that thread.
        new Thread(() -> {
            try (InputStream in = new FileInputStream(f)) {
                String name = f.getName();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver cr = getContext().getContentResolver();
                    ContentValues v = new ContentValues();
                    v.put(MediaStore.Downloads.DISPLAY_NAME, name);
                    v.put(MediaStore.Downloads.MIME_TYPE, mime);
                    v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Element");
                    // IS_PENDING = 1 hides the entry from other apps until the copy finishes and
                    // the flag is cleared.
                    v.put(MediaStore.Downloads.IS_PENDING, 1);
                    Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                    if (uri == null) throw new Exception("Папка «Загрузки» недоступна");
                    try (OutputStream os = cr.openOutputStream(uri)) { copy(in, os); }
                    catch (Exception e) { cr.delete(uri, null, null); throw e; }
                    v.clear(); v.put(MediaStore.Downloads.IS_PENDING, 0);
                    cr.update(uri, v, null, null);
                } else {
                    File d = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), "Element");
                    d.mkdirs();
                    File out = new File(d, name);
                    // Looks for a free name: "a.pdf" becomes "a (1).pdf", then "a (2).pdf", for at
                    // most 99 numbered tries; a name without a dot, or starting with one, like
                    // ".env", gets the suffix at the end: ".env (1)".
                    for (int k = 1; out.exists() && k < 100; k++) {
                        int dot = name.lastIndexOf('.');
                        out = new File(d, dot > 0
                            ? name.substring(0, dot) + " (" + k + ")" + name.substring(dot)
                            : name + " (" + k + ")");
                    }
                    try (OutputStream os = new FileOutputStream(out)) { copy(in, os); }
                    catch (Exception e) { out.delete(); throw e; }
                    // The scan adds the file to the media index so other apps can see it.
                    MediaScannerConnection.scanFile(getContext(),
                        new String[]{ out.getAbsolutePath() }, new String[]{ mime }, null);
                }
                JSObject r = new JSObject();
                // The same fixed folder label is returned on both branches.
                r.put("folder", "Загрузки/Element");
                call.resolve(r);
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : "Не удалось сохранить файл");
            }
        }).start();
    }

    private static void copy(InputStream in, OutputStream os) throws IOException {
        // 64 KiB buffer; the loop ends when read returns -1 at end of stream.
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
    }
}
