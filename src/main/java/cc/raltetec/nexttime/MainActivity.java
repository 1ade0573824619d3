/*
 * The launcher: on a background thread it checks for an update, downloads it into the cache and
 * verifies it against the installed package, showing each step, the progress and the result, or
 * the message of whatever failed, in one TextView. It installs nothing.
 */
package cc.raltetec.nexttime;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

public final class MainActivity extends Activity {
  private TextView text;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    text = new TextView(this);
    setContentView(text);
    show("正在检查更新…");
    new Thread(this::update).start();
  }

  private void update() {
    try {
      PackageInfo installed = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
      UpdateRelease release = UpdateRelease.check(installed);
      File directory = new File(getCacheDir(), "updates");
      release.download(directory, received -> show("正在下载 " + release.name + "：" + received * 100L / release.size + "%"));
      show("正在校验安装包…");
      release.verify(directory, getPackageManager(), installed);
      show(release.name + " 已下载并通过校验\n" + release.notes);
    } catch (Exception e) {
      show(e.getMessage());
    }
  }

  private void show(String message) { runOnUiThread(() -> text.setText(message)); }
}
