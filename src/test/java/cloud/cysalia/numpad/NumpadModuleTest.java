/*
 * Drives NumpadModule under Robolectric: each test opens the numpad dialog with a map of options,
 * taps keys by label or id, and checks the display, which keys and the submit button are enabled,
 * and the value sent back. open makes a fresh callback recorder and keeps the newest dialog, so
 * every helper after it acts on that dialog. submit checks the button is enabled, clicks it, idles
 * the host and expects exactly one callback. Values come back as strings, and cancel answers with
 * an empty string.
 */
package cloud.cysalia.numpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cloud.cysalia.FakeR;
import cloud.cysalia.ReactHost;

import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NumpadModuleTest {
  private NumpadModule module;
  /**
   * Replaced on every open, so after a second open in one test only the second dialog's callbacks
   * are counted.
   */
  private ReactHost.Calls cb;
  private Dialog dialog;

  @Before
  public void setUp() {
    module = ReactHost.start().module(new NumpadPackage());
  }

  private void open(Object... options) {
    cb = new ReactHost.Calls();
    // Options alternate key and value, so open("type", "float", "scale", 2) gives the map {type:
    // float, scale: 2}.
    module.getNumber(JavaOnlyMap.of(options), cb);
    // Takes the most recently shown dialog, so the tests rely on getNumber having shown it before
    // returning.
    dialog = ShadowDialog.getLatestDialog();
  }

  private View view(String id) {
    return dialog.findViewById(FakeR.getId(id, "id"));
  }

  private String display() {
    return ((TextView) view("numpad_display")).getText().toString();
  }

  private boolean canSubmit() {
    return view("numpad_submit").isEnabled();
  }

  /** A key by its text, or by id when the name starts with "numpad_". */
  private View key(String name) {
    if (name.startsWith("numpad_")) return view(name);
    // Keys sit in rows: the buttons view holds row groups whose children are the keys, so the
    // search walks two levels and returns the first Button whose label equals name.
    ViewGroup rows = (ViewGroup) view("buttons");
    for (int i = 0; i < rows.getChildCount(); i++) {
      ViewGroup row = (ViewGroup) rows.getChildAt(i);
      for (int j = 0; j < row.getChildCount(); j++) {
        View k = row.getChildAt(j);
        if (k instanceof Button && ((Button) k).getText().toString().equals(name)) return k;
      }
    }
    // Throwing rather than returning null makes a missing or relabelled key fail at the tap that
    // names it.
    throw new AssertionError("no key " + name);
  }

  private void tap(String... keys) {
    for (String k : keys) key(k).performClick();
  }

  private Object submit() {
    assertTrue(canSubmit());
    view("numpad_submit").performClick();
    // Runs pending work through ReactHost before counting, so a callback delivered after the click
    // is still counted.
    ReactHost.idle();
    assertEquals(1, cb.calls.size());
    return cb.last();
  }

  /**
   * Opens a fresh dialog with only a type, so each call within one test starts from empty input.
   */
  private Object typed(String type, String... keys) {
    open("type", type);
    tap(keys);
    return submit();
  }

  @Test
  public void floatJob() {
    open("type", "float", "scale", 2);
    tap("1", "2", ".", "5");
    assertEquals("12.5", submit());
  }

  @Test
  public void timeJob() {
    open("type", "time", "defaultValue", "13:30");
    assertEquals("01:30 PM", display());
    assertEquals("13:30", submit());
  }

  @Test
  public void durationJob() {
    // 135 minutes shows as 02:15, two hours and fifteen minutes, but submits as the minute count.
    open("type", "duration", "defaultValue", 135);
    assertEquals("02:15", display());
    assertEquals("135", submit());
  }

  @Test
  public void cancelAnswersEmpty() {
    open("type", "float");
    tap("7");
    view("numpad_cancel").performClick();
    ReactHost.idle();
    assertEquals(1, cb.calls.size());
    assertEquals("", cb.last());
  }

  @Test
  public void integerMinAndMaxLockSubmitAndDigits() {
    // Here min and max bound the digit count: one digit keeps submit off, three reach the limit
    // and disable further digits, and deleting back to two enables them again; invert is off
    // without allowInvert.
    open("type", "integer", "min", 2, "max", 3);
    tap("1");
    assertFalse(canSubmit());
    tap("2", "3");
    assertTrue(canSubmit());
    assertFalse(key("4").isEnabled());
    tap("numpad_delete_button");
    assertTrue(key("4").isEnabled());
    assertFalse(key("numpad_invert_button").isEnabled());
    assertEquals("12", submit());
  }

  @Test
  public void defaultValueShowsAndScaleLocksDigits() {
    // The default 12.5 with scale 2 leaves room for one more decimal, so after 12.55 both the
    // digits and the point are locked.
    open("type", "float", "scale", 2, "defaultValue", 12.5);
    assertEquals("12.5", display());
    tap("5");
    assertFalse(key("3").isEnabled());
    assertFalse(key(".").isEnabled());
    assertEquals("12.55", submit());
  }

  @Test
  public void invertTogglesAndLoneSignOrPointSubmitsZero() {
    open("type", "float", "allowInvert", true);
    tap("5", "-/+");
    assertEquals("-5", display());
    tap("-/+");
    assertEquals("5", display());
    // Inverting "5" and deleting its digit leaves a lone sign, which submits as 0; a lone point
    // also gives 0 and a trailing point is dropped.
    tap("-/+", "numpad_delete_button");
    assertEquals("0", submit());
    assertEquals("0", typed("float", "."));
    assertEquals("12", typed("float", "1", "2", "."));
  }

  @Test
  public void timeConvertsTwelveHourToTwentyFour() {
    // Entry reads as a 12-hour clock, AM unless PM is tapped: 12:30 AM gives 00:30 and 3:00 PM
    // gives 15:00.
    assertEquals("09:30", typed("time", "9", "3", "0"));
    assertEquals("00:30", typed("time", "1", "2", "3", "0"));
    assertEquals("12:30", typed("time", "PM", "1", "2", "3", "0"));
    assertEquals("15:00", typed("time", "PM", "3", "0", "0"));
  }

  @Test
  public void timeKeepsSubmitOffOutOfRange() {
    open("type", "time");
    // 9:75 has impossible minutes and 13:30 an hour above 12, so submit stays off; with four
    // digits typed the 0 key is off too.
    tap("9", "7", "5");
    assertFalse(canSubmit());
    open("type", "time");
    tap("1", "3", "3", "0");
    assertFalse(canSubmit());
    assertFalse(key("0").isEnabled());
  }

  @Test
  public void durationLimitsAndDoubleZero() {
    // 24:00 is accepted as 1440 minutes while 24:30 is refused; the 00 key appends two zeros,
    // alone showing --:00 and submitting 0, after a 1 giving 60.
    assertEquals("1440", typed("duration", "2", "4", "0", "0"));
    open("type", "duration");
    tap("2", "4", "3", "0");
    assertFalse(canSubmit());
    open("type", "duration");
    tap("00");
    assertEquals("--:00", display());
    assertEquals("0", submit());
    assertEquals("60", typed("duration", "1", "00"));
  }
}
