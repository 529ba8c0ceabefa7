/*
 * Fetches update metadata from a POS server, downloads the APK it names into the cache, checks the
 * file, and hands it to the system installer. The calls follow a fixed order: check validates the
 * metadata against this package and its signing certificate, newer compares version codes,
 * download streams and hashes the file into verified.apk, and install launches the installer.
 * verify can also be run again on a cached file. Every request passes through origin and
 * connection, so only an HTTPS server root is accepted and any status other than 200 fails.
 * Failures are thrown as Exceptions carrying user-facing messages.
 */
package sg.elvinix.inventoryposnative;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

final class NativeAppUpdater {
  /**
   * Upper bound of 80 MiB on the declared APK size.
   */
  private static final int LIMIT = 80 * 1024 * 1024;
  /**
   * Uses the long version code on API 28 and later and the int field before that, so installed and
   * archive versions are compared the same way.
   */
  private static long version(PackageInfo info) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
  }
  private static int flags() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES; }
  private static String hex(byte[] bytes) {
    StringBuilder s = new StringBuilder();
    // Masking with 0xff stops sign extension, so the byte -1 prints as "ff".
    for (byte b : bytes) s.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    return s.toString();
  }
  /**
   * Returns the SHA-256 hex of each signing certificate, and throws when none can be read.
   */
  private static Set<String> signers(PackageInfo info) throws Exception {
    Signature[] signatures = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      if (info.signingInfo != null) signatures = info.signingInfo.getApkContentsSigners();
    } else signatures = info.signatures;
    if (signatures == null || signatures.length == 0) throw new Exception("Cannot verify app signing certificate.");
    Set<String> values = new HashSet<>();
    for (Signature signature : signatures) values.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
    return values;
  }
  private static URL origin(String server) throws Exception {
    URL base = new URL(server);
    if (!base.getProtocol().equals("https") || base.getUserInfo() != null || base.getQuery() != null || base.getRef() != null || (!base.getPath().isEmpty() && !base.getPath().equals("/"))) throw new Exception("App updates require an HTTPS server address without a path.");
    return base;
  }
  private static HttpURLConnection connection(URL url) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    // With redirects disabled, a 3xx reply fails the status check below instead of being followed
    // to another host.
    conn.setInstanceFollowRedirects(false);
    conn.setConnectTimeout(15000);
    conn.setReadTimeout(20000);
    // Identity encoding keeps the response uncompressed, so Content-Length matches the byte count
    // that download compares against size.
    conn.setRequestProperty("Accept-Encoding", "identity");
    // getResponseCode sends the request, so returning from this method means a 200 reply is
    // already waiting.
    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) { conn.disconnect(); throw new Exception("Update server is unavailable. Try again later."); }
    return conn;
  }
  static JSONObject check(Activity activity, String server) throws Exception {
    HttpURLConnection conn = connection(new URL(origin(server), "/api/pos/native-app/update"));
    try (InputStream in = conn.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096]; int count;
      // The cap is checked before each write: 65000 buffered plus a 4096-byte read exceeds 65536
      // and throws.
      while ((count = in.read(buffer)) != -1) { if (out.size() + count > 65536) throw new Exception("Update information is too large."); out.write(buffer, 0, count); }
      JSONObject metadata = new JSONObject(out.toString("UTF-8"));
      // Missing keys make getString or getLong throw as well. apkPath must equal the fixed
      // downloads prefix followed by this very versionCode and sha256, so the download location is
      // fully determined by the validated fields.
      if (!activity.getPackageName().equals(metadata.getString("packageName")) || metadata.getInt("schemaVersion") != 1 || metadata.getLong("size") < 1 || metadata.getLong("size") > LIMIT || metadata.getLong("versionCode") < 1 || !metadata.getString("sha256").matches("[a-f0-9]{64}") || !metadata.getString("signerSha256").matches("[a-f0-9]{64}") || !metadata.getString("apkPath").equals("/downloads/acme-pos-native/acme-pos-" + metadata.getLong("versionCode") + "-" + metadata.getString("sha256") + ".apk")) throw new Exception("Invalid app update information.");
      if (metadata.getInt("minSdk") > Build.VERSION.SDK_INT) throw new Exception("This update requires a newer Android version.");
      Set<String> installed = signers(activity.getPackageManager().getPackageInfo(activity.getPackageName(), flags()));
      // The installed app must have exactly one signer, and its hash must equal signerSha256;
      // installs with several signers are refused.
      if (installed.size() != 1 || !installed.contains(metadata.getString("signerSha256"))) throw new Exception("This update uses a different signing key. Installation blocked.");
      return metadata;
    } finally { conn.disconnect(); }
  }
  /**
   * The comparison is strict, so an equal version code returns false.
   */
  static boolean newer(Activity activity, JSONObject metadata) throws Exception {
    return metadata.getLong("versionCode") > version(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
  }
  /**
   * Writes to download.part and renames it to verified.apk only after both hashing and verify
   * succeed.
   */
  static File download(Activity activity, String server, JSONObject metadata, Progress progress) throws Exception {
    File dir = new File(activity.getCacheDir(), "app-updates");
    if (!dir.exists() && !dir.mkdirs()) throw new Exception("Cannot prepare update storage.");
    File target = new File(dir, "verified.apk"), temp = new File(dir, "download.part");
    HttpURLConnection conn = connection(new URL(origin(server), metadata.getString("apkPath")));
    try {
      // The Content-Length must match the declared size exactly; an unknown length of -1 fails
      // here.
      if (conn.getContentLengthLong() != metadata.getLong("size")) throw new Exception("Update download size mismatch.");
      MessageDigest digest = MessageDigest.getInstance("SHA-256"); long total = 0, start = SystemClock.elapsedRealtime(); int lastPercent = -1;
      try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(temp)) {
        byte[] buffer = new byte[16384]; int count;
        while ((count = in.read(buffer)) != -1) {
          // Aborts as soon as bytes exceed the declared size or 300000 ms (five minutes) have
          // passed since the stream began.
          total += count; if (total > metadata.getLong("size") || SystemClock.elapsedRealtime() - start > 300000) throw new Exception("Update download exceeded its limit.");
          // For example, 5,000,000 of 20,000,000 bytes gives 25. progress fires only when the
          // whole percent changes, on the thread that runs download.
          out.write(buffer, 0, count); digest.update(buffer, 0, count); int percent = (int) (total * 100 / metadata.getLong("size"));
          if (percent != lastPercent) { lastPercent = percent; progress.changed(percent); }
        }
        // Flushes the file to disk before closing, because verify then reads it back from storage.
        out.getFD().sync();
      }
      // The total check catches a stream that ended early, which the in-loop limit cannot detect.
      if (total != metadata.getLong("size") || !hex(digest.digest()).equals(metadata.getString("sha256"))) throw new Exception("Update verification failed. Download again.");
      verify(activity, temp, metadata);
      // The old cached file is removed first, since File.renameTo onto an existing file can fail
      // depending on the platform.
      if (target.exists() && !target.delete()) throw new Exception("Cannot replace cached update.");
      if (!temp.renameTo(target)) throw new Exception("Cannot save verified update.");
      return target;
    } finally { conn.disconnect(); if (temp.exists()) temp.delete(); }
  }
  /**
   * Checks that the size is still right and the version still newer, rehashes the whole file, then
   * parses the archive to match package name, versionCode, versionName and the exact signer set of
   * the installed app.
   */
  static void verify(Activity activity, File file, JSONObject metadata) throws Exception {
    if (file.length() != metadata.getLong("size") || !newer(activity, metadata)) throw new Exception("Update is no longer applicable.");
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (FileInputStream in = new FileInputStream(file)) { byte[] buffer = new byte[16384]; int count; while ((count = in.read(buffer)) != -1) digest.update(buffer, 0, count); }
    if (!hex(digest.digest()).equals(metadata.getString("sha256"))) throw new Exception("Cached update failed verification.");
    PackageManager manager = activity.getPackageManager(); PackageInfo pending = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags());
    if (pending == null || !activity.getPackageName().equals(pending.packageName) || version(pending) != metadata.getLong("versionCode") || !metadata.getString("versionName").equals(pending.versionName) || !signers(pending).equals(signers(manager.getPackageInfo(activity.getPackageName(), flags())))) throw new Exception("APK identity or signing verification failed.");
  }
  /**
   * Without permission to install packages, opens the unknown-sources settings page for this app
   * and returns false so the caller can retry. Otherwise it shares the file through the
   * packageName + ".updates" FileProvider with read access granted.
   */
  static boolean install(Activity activity, File file) {
    if (!activity.getPackageManager().canRequestPackageInstalls()) { activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))); return false; }
    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", file);
    activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    return true;
  }
  /**
   * Receives whole-number percentages from download as bytes arrive.
   */
  interface Progress { void changed(int percent); }
}
