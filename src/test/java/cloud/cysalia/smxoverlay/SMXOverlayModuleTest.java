/*
 * Checks that SMXOverlayModule shows an overlay dialog styled from its options and closes it on
 * its own after an interval. show builds a fresh host and module, calls show from a separate
 * thread, waits for it, idles the host and keeps the newest dialog along with the clock reading
 * taken before the call. at advances Robolectric's main looper to a point measured from that
 * reading and checks whether the dialog still shows and whether its one callback has fired.
 */
package cloud.cysalia.smxoverlay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cloud.cysalia.FakeR;
import cloud.cysalia.ReactHost;

import com.facebook.react.bridge.JavaOnlyMap;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SMXOverlayModuleTest {
  private final ReactHost.Calls cb = new ReactHost.Calls();
  private Dialog dialog;
  /**
   * Uptime read before show; at measures every deadline from here, not from when the dialog
   * appeared.
   */
  private long shownAt;

  /** Calls show from a thread of its own, as React Native's native-modules thread does. */
  private void show(JavaOnlyMap options) throws InterruptedException {
    SMXOverlayModule module = ReactHost.start().module(new SMXOverlayPackage());
    shownAt = SystemClock.uptimeMillis();
    Thread nativeModules = new Thread(() -> module.show(options, cb));
    nativeModules.start();
    // join makes sure show has returned before idling, so whatever it handed to the main thread is
    // queued when idle runs.
    nativeModules.join();
    ReactHost.idle();
    dialog = ShadowDialog.getLatestDialog();
  }

  private TextView text(String id) {
    return dialog.findViewById(FakeR.getId(id, "id"));
  }

  private View overlay() {
    return dialog.findViewById(FakeR.getId("smxoverlay_overlay", "id"));
  }

  private int background() {
    return ((ColorDrawable) overlay().getBackground()).getColor();
  }

  /**
   * Converts sp to pixels with the dialog's own display metrics, the same conversion a TextView
   * applies to an sp size.
   */
  private float sp(float size) {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
        dialog.getContext().getResources().getDisplayMetrics());
  }

  /** Runs the clock to ms after show (showing moves it on a little), then checks the overlay. */
  private void at(long ms, boolean showing) {
    long now = SystemClock.uptimeMillis();
    // Only the rest of the delay is idled; max keeps the duration from going negative. Example:
    // shownAt 1000, now 1010, ms 500 idles 490 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, shownAt + ms - now)));
    assertEquals(showing, dialog.isShowing());
    // No callback while showing and exactly one once closed, so at(2000) after closing proves no
    // second one arrives.
    assertEquals(showing ? 0 : 1, cb.calls.size());
  }

  @Test
  public void showsLabelAndIconThenClosesAfterInterval() throws InterruptedException {
    show(JavaOnlyMap.of("textString", "Saved", "icon", "ic_checkbox1",
        "backgroundColor", "00AA00", "interval", 500));
    // The colour option is hex without a leading #, and half opacity comes from the view's alpha,
    // not the colour.
    assertEquals(Color.parseColor("#00AA00"), background());
    assertEquals(0.5f, overlay().getAlpha(), 0f);
    TextView label = text("smxoverlay_label");
    assertEquals("Saved", label.getText().toString());
    assertEquals(Color.BLACK, label.getCurrentTextColor());
    assertEquals(sp(22), label.getTextSize(), 0.01f);
    TextView icon = text("smxoverlay_icon");
    assertEquals("\ue95d", icon.getText().toString());
    assertEquals(sp(40), icon.getTextSize(), 0.01f);
    // With interval 500 the dialog still shows at 499 ms and is gone at 500, answering with an
    // empty string.
    at(499, true);
    at(500, false);
    assertEquals("", cb.last());
    at(2000, false);
  }

  @Test
  public void defaultsApplyWithoutOptions() throws InterruptedException {
    show(new JavaOnlyMap());
    // Without options: a fixed default background, empty label and icon, and a 300 ms interval.
    assertEquals(Color.parseColor("#FFCA2B"), background());
    assertEquals("", text("smxoverlay_label").getText().toString());
    assertEquals("", text("smxoverlay_icon").getText().toString());
    at(299, true);
    at(300, false);
  }
}
