/*
 * Runs MainActivity under Robolectric against the local UpdateServer and checks the text it ends
 * on: the verified release with its notes, or the server's 404 message.
 */
package cc.raltetec.nexttime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Before
  public void serve() throws Exception {
    UpdateServer.serve(UpdateServer.manifest());
    File updates = new File(RuntimeEnvironment.getApplication().getCacheDir(), "updates");
    // Registers the path that download uses, the SHA-256 hex plus ".apk", as an archive signed by
    // the installed signer "0a", so verify can parse it.
    UpdateServer.sign(new File(updates, UpdateServer.sha256 + ".apk"), "0a");
  }

  /** Starts the app as Android does and returns its text once the background work has ended. */
  private static String finalText() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    TextView text = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    // Each in-progress message begins with "正在", so this polls every 20 ms, at most 500 times,
    // running the posted UI updates until some other text appears.
    for (int i = 0; i < 500 && text.getText().toString().startsWith("正在"); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return text.getText().toString();
  }

  @Test
  public void showsTheVerifiedUpdate() throws Exception {
    assertEquals("2.0 已下载并通过校验\n修复了提醒时间", finalText());
  }

  @Test
  public void showsTheServersRefusal() throws Exception {
    // With nothing served, fetching the manifest gets HTTP 404.
    UpdateServer.files.clear();
    assertEquals("更新服务返回 HTTP 404，请稍后重试", finalText());
  }
}
