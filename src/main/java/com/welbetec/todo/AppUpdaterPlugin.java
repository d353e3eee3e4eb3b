/*
 * Downloads an APK from an http or https URL on a background thread and hands it to the system
 * package installer, reporting the outcome through the Capacitor call. install checks the URL and
 * the install permission, then claims the shared updating flag so that one job runs at a time.
 * downloadAndInstall retries downloadOnce with growing waits and keeps the partial file in the
 * cache directory, so each retry can resume with a Range request guarded by the validator from the
 * previous response. A finished file must match the announced size and contain a zip end record
 * before installApk starts the installer, and progress events reach JavaScript listeners on the UI
 * thread.
 */
package com.welbetec.todo;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Native in-app update for Android.
 *
 * The download streams straight to disk, retries with HTTP Range so an
 * interrupted download can resume, then validates the APK zip structure
 * before handing it to the system installer.
 */
@CapacitorPlugin(name = "AppUpdater")
public class AppUpdaterPlugin extends Plugin {

    /**
     * Total tries in downloadAndInstall, counting the first; with the 1000 ms times attempt
     * back-off, the waits between tries are 1, 2, 3, 4 and 5 seconds.
     */
    private static final int MAX_ATTEMPTS = 6;
    /**
     * Minimum gap between progress events while streaming, so the UI thread is not sent an event
     * for every 8 KiB chunk.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;
    /**
     * Files under 1 MiB (1,048,576 bytes) are rejected by validateApkStructure as incomplete or
     * empty.
     */
    private static final long MIN_APK_BYTES = 1024L * 1024L;
    /**
     * The 200 MiB cap is checked against the announced total and against the bytes actually
     * received, so a server that sends no length still cannot grow the file past it.
     */
    private static final long MAX_APK_BYTES = 200L * 1024L * 1024L;
    /**
     * How far before the last 22 bytes the end-of-central-directory search in validateApkStructure
     * reaches.
     */
    private static final int EOCD_MAX_LOOKBACK = 67584;
    /**
     * Set by install before the worker thread starts and cleared in that thread's finally block,
     * so a second install call during a download is rejected instead of writing to the same cache
     * file.
     */
    private final AtomicBoolean updating = new AtomicBoolean(false);

    /** Resolve this build's version code and name. */
    @PluginMethod
    public void getVersion(PluginCall call) {
        try {
            Context context = getContext();
            PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists only from Android 9 (P); older releases fall back to the
            // int versionCode field.
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode;
            JSObject ret = new JSObject();
            ret.put("versionCode", versionCode);
            // versionName can be null, and it is then sent as an empty string so JavaScript always
            // gets a string.
            ret.put("versionName", info.versionName != null ? info.versionName : "");
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("读取版本信息失败", e);
        }
    }

    /**
     * Validates the url option and the install permission before claiming the updating flag, so a
     * missing permission opens the settings page and rejects without blocking a later attempt. The
     * call resolves once the installer activity is started, not when installation completes.
     */
    @PluginMethod
    public void install(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("缺少安装包地址");
            return;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            call.reject("安装包地址不合法");
            return;
        }

        final Context context = getContext();
        // Android 8+ requires the "install unknown apps" permission for this app.
        // Open its settings page and ask the user to tap update again afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !context.getPackageManager().canRequestPackageInstalls()) {
            Intent settings = new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.getPackageName())
            );
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(settings);
            call.reject("请先允许安装未知来源应用，然后重新点击更新");
            return;
        }

        // compareAndSet makes the check and the claim one atomic step, so two quick calls cannot
        // both start a download.
        if (!updating.compareAndSet(false, true)) {
            call.reject("已有更新任务在进行中，请稍候");
            return;
        }
        // The network work runs off the calling thread, and the finally block releases the flag
        // even when downloadAndInstall throws.
        new Thread(() -> {
            try {
                downloadAndInstall(call, context, url);
            } finally {
                updating.set(false);
            }
        }).start();
    }

    private void downloadAndInstall(PluginCall call, Context context, String url) {
        // A fixed cache path, deleted first so a file left by an earlier update is never resumed
        // onto; later attempts within this loop do reuse it.
        File target = new File(context.getCacheDir(), "duo-todo-update.apk");
        if (target.exists() && !target.delete()) {
            call.reject("无法清理旧的安装包");
            return;
        }

        Exception lastError = null;
        boolean downloaded = false;
        // Holds the ETag or Last-Modified value from the latest response and is shared across
        // attempts, so a resume request can send If-Range.
        AtomicReference<String> validator = new AtomicReference<>(null);
        // Failures before the download completes are retried, but once downloaded is true a
        // failure in installApk ends the loop at once. Example: failures on attempts 1 and 2 wait
        // 1 s and then 2 s, and attempt 3 resumes from the bytes already on disk.
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            try {
                if (!downloaded) {
                    downloadOnce(url, target, validator);
                    downloaded = true;
                }
                installApk(context, target);
                call.resolve();
                return;
            } catch (Exception e) {
                lastError = e;
                if (downloaded) {
                    break;
                }
                if (attempt == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Thread.sleep(1000L * attempt);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        // The message depends on whether download or install failed, and lastError carries the
        // most recent exception.
        call.reject(downloaded ? "安装更新失败，请重试" : "下载安装包失败，请检查网络后重试", lastError);
    }

    private void downloadOnce(String url, File target, AtomicReference<String> validator)
        throws IOException {
        // The current file length is the resume offset; for example, 3,000,000 bytes on disk sends
        // "Range: bytes=3000000-".
        long resumeFrom = target.exists() ? target.length() : 0L;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(true);
        connection.setUseCaches(false);
        // Identity encoding keeps Content-Length and the byte count in terms of the file itself,
        // which the Range offset and the size check rely on.
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (resumeFrom > 0) {
            connection.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
            String previousValidator = validator.get();
            if (previousValidator != null) {
                connection.setRequestProperty("If-Range", previousValidator);
            }
        }

        boolean append = false;
        long downloaded = 0L;
        long total = -1L;
        try {
            int status = connection.getResponseCode();
            // 206 is accepted only when a range was requested; writing then appends and counting
            // starts at the offset. The total comes from Content-Range when it parses, otherwise
            // offset plus the remaining Content-Length: offset 3,000,000 with Content-Length
            // 2,000,000 gives 5,000,000.
            if (status == HttpURLConnection.HTTP_PARTIAL && resumeFrom > 0) {
                append = true;
                downloaded = resumeFrom;
                long rangeTotal = parseRangeTotal(connection.getHeaderField("Content-Range"));
                long remaining = connection.getContentLengthLong();
                if (rangeTotal > 0) {
                    total = rangeTotal;
                } else if (remaining >= 0) {
                    total = resumeFrom + remaining;
                }
            } else if (status == HttpURLConnection.HTTP_OK) {
                // A 200 reply sends the whole file, including when the server ignored Range or
                // If-Range no longer matched, so append stays false and the old partial bytes are
                // overwritten; total is -1 when no length is sent.
                total = connection.getContentLengthLong();
            } else if (status == 416) {
                // 416 means the offset cannot be satisfied; deleting the file makes the next
                // attempt start from zero.
                connection.disconnect();
                if (target.exists() && !target.delete()) {
                    throw new IOException("无法清理旧的安装包");
                }
                throw new IOException("下载内容已变化，需要重新下载");
            } else {
                throw new IOException("下载失败，HTTP " + status);
            }
            // The validator is recorded only after a usable status, so failed responses never
            // replace it.
            rememberValidator(connection, validator);
            if (total > MAX_APK_BYTES) {
                throw new IOException("安装包超过大小限制");
            }

            notifyProgress(downloaded, total);

            try (
                InputStream input = connection.getInputStream();
                FileOutputStream output = new FileOutputStream(target, append)
            ) {
                byte[] buffer = new byte[8192];
                int read;
                long lastReport = 0L;
                // The cap is checked before each write, so the file never grows past
                // MAX_APK_BYTES.
                while ((read = input.read(buffer)) != -1) {
                    downloaded += read;
                    if (downloaded > MAX_APK_BYTES) {
                        throw new IOException("安装包超过大小限制");
                    }
                    output.write(buffer, 0, read);
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first chunk always produces an event.
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        notifyProgress(downloaded, total);
                    }
                }
            }

            long finalSize = target.length();
            // With an unknown total of -1 the size comparison is skipped, and only the zip check
            // below guards completeness.
            if (total >= 0 && finalSize != total) {
                throw new IOException("下载不完整，已下载 " + finalSize + " / " + total);
            }
            validateApkStructure(target);
            // The final event reports received equal to total, which marks completion even when
            // total was unknown.
            notifyProgress(finalSize, finalSize);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Requires at least 1 MiB, then reads at most the last 22 + EOCD_MAX_LOOKBACK bytes and scans
     * backwards for the end record signature; a 5 MiB file reads its last 67,606 bytes. Finding no
     * signature throws, so a truncated download fails here.
     */
    private static void validateApkStructure(File target) throws IOException {
        long size = target.length();
        if (size < MIN_APK_BYTES) {
            throw new IOException("安装包不完整或为空");
        }
        try (RandomAccessFile file = new RandomAccessFile(target, "r")) {
            long length = file.length();
            int tailLength = (int) Math.min(length, 22L + EOCD_MAX_LOOKBACK);
            byte[] tail = new byte[tailLength];
            file.seek(length - tailLength);
            file.readFully(tail);

            // Look for the zip end-of-central-directory signature "PK\5\6".
            for (int i = tail.length - 22; i >= 0; i--) {
                // Starting at tail.length - 22 leaves at least 22 bytes after each candidate
                // position, the fixed size of that record.
                if ((tail[i] & 0xff) == 0x50
                        && (tail[i + 1] & 0xff) == 0x4b
                        && (tail[i + 2] & 0xff) == 0x05
                        && (tail[i + 3] & 0xff) == 0x06) {
                    return;
                }
            }
        }
        throw new IOException("安装包不完整，请重新下载");
    }

    /**
     * Returns the complete length after the last slash: "bytes 100-199/5000" gives 5000, while a
     * null header, a trailing slash or "*" gives -1.
     */
    private static long parseRangeTotal(String contentRange) {
        if (contentRange == null) {
            return -1L;
        }
        int slash = contentRange.lastIndexOf('/');
        if (slash < 0 || slash == contentRange.length() - 1) {
            return -1L;
        }
        try {
            return Long.parseLong(contentRange.substring(slash + 1).trim());
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * Prefers ETag and otherwise stores Last-Modified as a millisecond string; when neither is
     * present, the earlier value stays in place.
     */
    private static void rememberValidator(HttpURLConnection connection, AtomicReference<String> validator) {
        String etag = connection.getHeaderField("ETag");
        if (etag != null && !etag.isEmpty()) {
            validator.set(etag);
            return;
        }
        long lastModified = connection.getLastModified();
        if (lastModified > 0) {
            validator.set(String.valueOf(lastModified));
        }
    }

    private void installApk(Context context, File target) {
        // getUriForFile needs a FileProvider with authority package name + ".fileprovider" whose
        // paths include this file, otherwise it throws IllegalArgumentException, which
        // downloadAndInstall reports as an install failure.
        Uri uri = FileProvider.getUriForFile(
            context,
            context.getPackageName() + ".fileprovider",
            target
        );

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The read grant applies to the data URI and the ClipData entry, letting the installer
        // open the content URI without file access.
        intent.setClipData(ClipData.newRawUri("apk", uri));

        context.startActivity(intent);
    }

    /**
     * total is -1 when unknown; events are dropped while no activity is attached, since
     * runOnUiThread needs one.
     */
    private void notifyProgress(long received, long total) {
        JSObject payload = new JSObject();
        payload.put("received", received);
        payload.put("total", total);
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> notifyListeners("progress", payload));
        }
    }
}
