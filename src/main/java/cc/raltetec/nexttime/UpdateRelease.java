/*
 * Fetches a JSON update manifest, turns it into a fully validated UpdateRelease, then downloads
 * and checks the APK it names. check() builds the release, download() stores the APK in a
 * directory under a name derived from the expected SHA-256, and verify() re-reads that same file
 * and compares its hash, package name, version, minSdk and signers with the installed package.
 * Every broken rule throws InvalidUpdate, an IOException carrying the user-facing message, so
 * callers handle validation and network failures the same way.
 */
package cc.raltetec.nexttime;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.IntConsumer;

import org.json.JSONException;
import org.json.JSONObject;

final class UpdateRelease {
  private static final String MANIFEST = System.getProperty("nexttime.manifest", "https://updates.example/latest.json");
  /**
   * Cap on manifest bytes buffered by check(): 131072.
   */
  private static final int MAX_MANIFEST = 128 * 1024;
  /**
   * 209715200 bytes still fits in an int, so size and the download counter can stay int without
   * overflow.
   */
  private static final int MAX_APK = 200 * 1024 * 1024;

  final int code;
  final int size;
  final int minSdk;
  final String name;
  final String notes;
  private final String sha256;
  private final URL url;

  /**
   * apkUrl must be a bare file name with no slash or colon, so resolving it against the manifest
   * URL keeps it in the manifest's directory. For example, "app-2.apk" against ".../latest.json"
   * gives ".../app-2.apk".
   */
  private UpdateRelease(JSONObject object, URL base, PackageInfo current) throws JSONException, IOException {
    require(object.getInt("schemaVersion") == 1, "更新清单版本不受支持");
    require(current.packageName.equals(object.getString("packageName")), "这份更新不属于 NextTime");
    code = positiveInt(object, "versionCode", 2_100_000_000);
    size = positiveInt(object, "sizeBytes", MAX_APK);
    minSdk = positiveInt(object, "minSdk", 1000);
    name = object.getString("versionName");
    notes = object.optString("notes", "");
    require(!name.trim().isEmpty() && name.length() <= 64 && notes.length() <= 16000, "版本说明格式有误");
    // Lowercased before the hex check, so an uppercase digest is accepted and later matches
    // verify's lowercase hex.
    sha256 = object.getString("sha256").toLowerCase(Locale.ROOT);
    require(sha256.matches("[0-9a-f]{64}"), "更新清单缺少有效的 SHA-256");
    String path = object.getString("apkUrl");
    require(path.matches("[A-Za-z0-9._-]+[.]apk"), "更新文件名有误，请稍后重试");
    url = new URL(base, path);
  }

  /**
   * Accepts only values held as Integer in 1..maximum, so a quoted number such as "5" is rejected.
   */
  private static int positiveInt(JSONObject object, String key, int maximum) throws JSONException, IOException {
    Object value = object.get(key);
    require(value instanceof Integer && ((Integer) value) > 0 && ((Integer) value) <= maximum, "更新清单数值有误");
    return (Integer) value;
  }

  private static void require(boolean condition, String message) throws IOException {
    if (!condition) throw new InvalidUpdate(message);
  }

  /**
   * Redirects are not followed, so any 3xx fails the 200-only check. Identity encoding keeps the
   * received byte count equal to the APK's real size. On success the caller owns the connection
   * and must disconnect it.
   */
  private static HttpURLConnection connect(URL url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setUseCaches(false);
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(12_000);
    connection.setReadTimeout(25_000);
    connection.setRequestProperty("Accept-Encoding", "identity");
    try {
      int status = connection.getResponseCode();
      require(status == HttpURLConnection.HTTP_OK, "更新服务返回 HTTP " + status + "，请稍后重试");
      return connection;
    } catch (IOException e) {
      connection.disconnect();
      throw e;
    }
  }

  /**
   * The manifest URL is also the base against which the relative apkUrl is resolved.
   */
  static UpdateRelease check(PackageInfo current) throws IOException, JSONException {
    URL url = new URL(MANIFEST);
    HttpURLConnection connection = connect(url);
    try {
      try (InputStream input = connection.getInputStream()) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
          // Checked before writing: 131000 buffered plus 1000 read exceeds the cap and throws, so
          // the buffer never grows past MAX_MANIFEST.
          require(output.size() + read <= MAX_MANIFEST, "更新清单过大");
          output.write(buffer, 0, read);
        }
        JSONObject object = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        return new UpdateRelease(object, url, current);
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Both download and verify derive this path from the expected digest, so they always agree on
   * it.
   */
  File file(File directory) { return new File(directory, sha256 + ".apk"); }

  /**
   * Bytes go to a temp .part file and are renamed only after exactly size bytes arrive and are
   * synced. The outer finally removes the part file on any failure. The hash is not checked here,
   * so verify must follow.
   */
  void download(File directory, IntConsumer progress) throws IOException {
    require(directory.isDirectory() || directory.mkdirs(), "无法创建更新目录");
    File partial = File.createTempFile("nexttime-", ".part", directory);
    try {
      HttpURLConnection connection = connect(url);
      try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(partial)) {
        long contentLength = connection.getContentLengthLong();
        // A negative length means the server sent none, and then only the counted bytes enforce
        // size.
        require(contentLength < 0 || contentLength == size, "安装包长度与清单不一致");
        byte[] buffer = new byte[64 * 1024];
        int transferred = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
          // Turns thread interruption into an IOException that also triggers part-file cleanup.
          if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
          transferred += read;
          // Checked before writing, so the file never grows beyond the declared size.
          require(transferred <= size, "下载内容超出声明大小");
          output.write(buffer, 0, read);
          progress.accept(transferred);
        }
        require(transferred == size, "下载中断，请重试");
        // Forces the bytes to storage before the rename makes the file visible under its final
        // name.
        output.getFD().sync();
      } finally {
        connection.disconnect();
      }
      require(partial.renameTo(file(directory)), "无法保存安装包");
    } finally {
      partial.delete();
    }
  }

  /**
   * Runs independently of download, so a file left from an earlier run is fully re-checked.
   */
  void verify(File directory, PackageManager manager, PackageInfo installed) throws IOException {
    File archive = file(directory);
    require(archive.length() == size, "安装包大小有误，请重新下载");
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new AssertionError(e);
    }
    try (InputStream input = new FileInputStream(archive)) {
      byte[] buffer = new byte[64 * 1024];
      int read;
      while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
    }
    StringBuilder actual = new StringBuilder();
    // Each byte is masked to 0..255 and written as two hex digits, for example -1 becomes "ff",
    // giving 64 characters.
    for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    require(sha256.contentEquals(actual), "安装包 SHA-256 校验失败，请重新检查更新");
    // Signing certificates are requested so that signingInfo is filled in for the signer
    // comparison.
    PackageInfo archiveInfo = manager.getPackageArchiveInfo(archive.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
    require(archiveInfo != null && installed.packageName.equals(archiveInfo.packageName), "APK 包名不匹配或文件损坏");
    // Requires a strictly newer version code, so reinstalling the current version fails.
    require(archiveInfo.getLongVersionCode() == code && code > installed.getLongVersionCode()
        && name.equals(archiveInfo.versionName), "版本与清单不匹配或已安装");
    require(archiveInfo.applicationInfo != null && archiveInfo.applicationInfo.minSdkVersion == minSdk
        && minSdk <= Build.VERSION.SDK_INT, "当前 Android 版本不支持此更新");
    // An empty installed signer list is rejected so that two empty arrays never count as a match.
    // The arrays are compared element by element, in order.
    require(archiveInfo.signingInfo != null && installed.signingInfo != null
        && installed.signingInfo.getApkContentsSigners().length > 0
        && Arrays.equals(archiveInfo.signingInfo.getApkContentsSigners(),
        installed.signingInfo.getApkContentsSigners()), "签名与已安装版本不同，已阻止更新");
  }

  /**
   * Subclassing IOException lets validation failures pass through IOException-only signatures
   * while staying distinguishable by type.
   */
  static final class InvalidUpdate extends IOException {
    InvalidUpdate(String message) { super(message); }
  }
}
