/*
 * Drives UpdateRelease's check, download and verify against the local UpdateServer, asserting each
 * failure as an InvalidUpdate with its exact message. Each test begins with the valid manifest and
 * APK served again and an empty temporary folder, so no change carries over from another test.
 */
package cc.raltetec.nexttime;

import static cc.raltetec.nexttime.UpdateServer.apk;
import static cc.raltetec.nexttime.UpdateServer.files;
import static cc.raltetec.nexttime.UpdateServer.manifest;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.function.ThrowingRunnable;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateReleaseTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private final PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
  private File directory;

  @Before
  public void serve() throws Exception {
    UpdateServer.serve(manifest());
    directory = folder.getRoot();
  }

  /**
   * Asks for signing certificates so that signingInfo is filled, as MainActivity does, for
   * verify's signer comparison.
   */
  private PackageInfo installed() throws Exception {
    return manager.getPackageInfo(UpdateServer.PACKAGE, PackageManager.GET_SIGNING_CERTIFICATES);
  }

  private static void assertInvalid(String message, ThrowingRunnable job) {
    assertEquals(message, assertThrows(UpdateRelease.InvalidUpdate.class, job).getMessage());
  }

  private void assertCheckFails(String message, JSONObject manifest) throws Exception {
    UpdateServer.serve(manifest);
    PackageInfo installed = installed();
    assertInvalid(message, () -> UpdateRelease.check(installed));
  }

  @Test
  public void checkReadsTheRelease() throws Exception {
    UpdateRelease release = UpdateRelease.check(installed());
    assertEquals(2, release.code);
    assertEquals(apk.length, release.size);
    assertEquals(28, release.minSdk);
    assertEquals("2.0", release.name);
    assertEquals("修复了提醒时间", release.notes);
  }

  @Test
  public void checkRejectsBrokenRules() throws Exception {
    // Each line changes one field of the valid manifest, so only the rule that field breaks can
    // fail.
    assertCheckFails("更新清单版本不受支持", manifest().put("schemaVersion", 2));
    assertCheckFails("这份更新不属于 NextTime", manifest().put("packageName", "cc.raltetec.other"));
    assertCheckFails("更新清单数值有误", manifest().put("versionCode", "2"));
    assertCheckFails("版本说明格式有误", manifest().put("versionName", " "));
    assertCheckFails("更新清单缺少有效的 SHA-256", manifest().put("sha256", "abc"));
    assertCheckFails("更新文件名有误，请稍后重试", manifest().put("apkUrl", "old/app-2.apk"));
    PackageInfo installed = installed();
    // A zero-filled body of 128 * 1024 + 1 = 131073 bytes is expected to be refused for its size.
    files.put("/latest.json", new byte[128 * 1024 + 1]);
    assertInvalid("更新清单过大", () -> UpdateRelease.check(installed));
    files.clear();
    assertInvalid("更新服务返回 HTTP 404，请稍后重试", () -> UpdateRelease.check(installed));
  }

  @Test
  public void downloadStoresTheApk() throws Exception {
    UpdateRelease release = UpdateRelease.check(installed());
    List<Integer> progress = new ArrayList<>();
    release.download(directory, progress::add);
    assertArrayEquals(apk, Files.readAllBytes(release.file(directory).toPath()));
    // The last callback value equals the APK length, so progress reports the total bytes received
    // so far, not the size of each chunk.
    assertEquals(apk.length, (int) progress.get(progress.size() - 1));
    // The APK is stored under its SHA-256 hex plus ".apk", and nothing else is left in the folder.
    assertArrayEquals(new String[] {UpdateServer.sha256 + ".apk"}, directory.list());
  }

  @Test
  public void downloadOfAnotherSizeLeavesNoFile() throws Exception {
    UpdateRelease release = UpdateRelease.check(installed());
    // The server answers chunked, so only the counted bytes reveal the size: one byte short reads
    // as an interrupted download, one byte over as exceeding the declared size.
    files.put("/app-2.apk", Arrays.copyOf(apk, apk.length - 1));
    assertInvalid("下载中断，请重试", () -> release.download(directory, received -> {}));
    files.put("/app-2.apk", Arrays.copyOf(apk, apk.length + 1));
    assertInvalid("下载内容超出声明大小", () -> release.download(directory, received -> {}));
    assertEquals(0, directory.list().length);
  }

  private UpdateRelease downloaded(String signer) throws Exception {
    UpdateRelease release = UpdateRelease.check(installed());
    release.download(directory, received -> {});
    // Robolectric can't read signers from the file, so sign registers the parsed update under this
    // path with the given signer.
    UpdateServer.sign(release.file(directory), signer);
    return release;
  }

  @Test
  public void verifyAcceptsTheDownloadedApk() throws Exception {
    downloaded("0a").verify(directory, manager, installed());
  }

  @Test
  public void verifyRejectsAnotherSignerAnOldVersionAndAChangedByte() throws Exception {
    UpdateRelease release = downloaded("0b");
    PackageInfo installed = installed();
    assertInvalid("签名与已安装版本不同，已阻止更新", () -> release.verify(directory, manager, installed));
    UpdateServer.sign(release.file(directory), "0a");
    // Re-signed with the installed signer, the only fault left is the version: 2 equals the
    // manifest's versionCode, so the update counts as already installed.
    installed.setLongVersionCode(2);
    assertInvalid("版本与清单不匹配或已安装", () -> release.verify(directory, manager, installed));
    try (RandomAccessFile file = new RandomAccessFile(release.file(directory), "rw")) {
      // ~apk[0] differs in every bit of its low byte, which is all that write stores, so the
      // file's hash no longer matches the manifest; the version fault remains, so the hash failure
      // is expected to be reported first.
      file.write(~apk[0]);
    }
    assertInvalid("安装包 SHA-256 校验失败，请重新检查更新", () -> release.verify(directory, manager, installed));
  }
}
