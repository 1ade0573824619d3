/*
 * The update server of the whole test run: one HttpServer on 127.0.0.1, started before
 * UpdateRelease is first used, serving a manifest and the version 2 APK that aapt made during the
 * build, chunked, so that only the bytes counted by download() tell its size. Also does the
 * device's part that Robolectric can't: the APK signers.
 */
package cc.raltetec.nexttime;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

final class UpdateServer {
  static final String PACKAGE = "cc.raltetec.nexttime";
  static final String UPDATE = "target/update.apk";
  static final Map<String, byte[]> files = new ConcurrentHashMap<>();
  static final byte[] apk;
  static final String sha256;

  static {
    try {
      apk = Files.readAllBytes(Paths.get(UPDATE));
      sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
        byte[] body = files.get(exchange.getRequestURI().getPath());
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : 0);
        if (body != null) exchange.getResponseBody().write(body);
        exchange.close();
      });
      server.start();
      System.setProperty("nexttime.manifest", "http://127.0.0.1:" + server.getAddress().getPort() + "/latest.json");
    } catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  static JSONObject manifest() throws Exception {
    return new JSONObject().put("schemaVersion", 1).put("packageName", PACKAGE).put("versionCode", 2)
        .put("sizeBytes", apk.length).put("minSdk", 28).put("versionName", "2.0").put("notes", "修复了提醒时间")
        .put("sha256", sha256.toUpperCase()).put("apkUrl", "app-2.apk");
  }

  static void serve(JSONObject manifest) {
    files.clear();
    files.put("/latest.json", manifest.toString().getBytes(StandardCharsets.UTF_8));
    files.put("/app-2.apk", apk);
  }

  /** The installed app is signed by "0a"; the archive at path parses as the update APK, signed by signer. */
  static void sign(File archive, String signer) {
    PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
    shadowOf(manager).getInternalMutablePackageInfo(PACKAGE).signingInfo = signers("0a");
    PackageInfo parsed = manager.getPackageArchiveInfo(UPDATE, 0);
    parsed.signingInfo = signers(signer);
    shadowOf(manager).setPackageArchiveInfo(archive.getPath(), parsed);
  }

  private static SigningInfo signers(String signer) {
    SigningInfo info = new SigningInfo();
    shadowOf(info).setSignatures(new Signature[] {new Signature(signer)});
    return info;
  }
}
