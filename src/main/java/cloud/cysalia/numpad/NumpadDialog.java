/*
 * Bottom-sheet keypad for entering a float, an integer, a 12-hour clock time or a duration, with
 * the mode taken from params.type. create() seeds the display from params.defaultValue and wires
 * every key. Numbers are edited in the display text itself, while time and duration keep their raw
 * digits in timeString and redraw them through getFormattedTimeString. After each key press the
 * check methods decide which digit keys are enabled and whether submit is enabled. submit() turns
 * the input into the result string in value and dismisses, which is when NumpadModule's dismiss
 * listener reads it.
 */
package cloud.cysalia.numpad;

import static cloud.cysalia.numpad.NumpadModule.TYPE_DURATION;
import static cloud.cysalia.numpad.NumpadModule.TYPE_FLOAT;
import static cloud.cysalia.numpad.NumpadModule.TYPE_INTEGER;
import static cloud.cysalia.numpad.NumpadModule.TYPE_TIME;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import cloud.cysalia.FakeR;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.apache.commons.lang3.StringUtils;

public class NumpadDialog extends BottomSheetDialog {
  private static final String ZERO_STRING = "0";
  private static final String TIME_DIGIT_PLACEHOLDER = "-";

  private static final String TIME_DIVIDER = ":";
  private static final String AM_STRING = "AM";
  private static final String PM_STRING = "PM";

  private static final String DECIMAL_POINT = ".";
  private static final String DECIMAL_SUFFIX = ".00";

  private static final String NEGATIVE_SIGN = "-";
  private static final String DOUBLE_PLACEHOLDER = "--";
  private static final String DOUBLE_ZERO = "00";
  private static final String INVERT = "-/+";
  private final int HOURS_LENGTH = 2;
  private final int MINUTES_LENGTH = 2;
  private final int MAX_HOURS = 12;
  private final int MAX_MINUTES = 59;

  /**
   * Set only in submit(), just before dismiss(); closing with the cancel button leaves it null.
   */
  String value = null;
  private NumpadModule.NumpadParams params;
  private View view;

  private TextView closeButton;
  private TextView submitButton;
  private Button functionButton;
  private AppCompatImageButton deleteButton;
  private Button invertButton;
  private EditText displayView;

  /**
   * timeString holds the typed digits for time and duration, hours before the last two minute
   * digits, with no divider, e.g. "930" for 9:30. periodString is set only for the time type, so
   * the other types show no AM/PM suffix.
   */
  private String timeString = null;
  private String periodString = null;

  NumpadDialog(Context context, int themeResId, NumpadModule.NumpadParams params) {
    super(context, themeResId);
    if (params != null)
      this.params = params;
    create();
  }

  NumpadDialog(Context context, NumpadModule.NumpadParams params) {
    super(context);
    if (params != null)
      this.params = params;
    create();
  }

  @Override
  public void create() {
    view = this.getLayoutInflater().inflate(FakeR.getId("numpad", "layout"), null);
    displayView = view.findViewById(FakeR.getId("numpad_display", "id"));
    this.setContentView(view);

    submitButton = view.findViewById(FakeR.getId("numpad_submit", "id"));
    closeButton = view.findViewById(FakeR.getId("numpad_cancel", "id"));
    functionButton = view.findViewById(FakeR.getId("numpad_function_button", "id"));
    deleteButton = view.findViewById(FakeR.getId("numpad_delete_button", "id"));
    invertButton = view.findViewById(FakeR.getId("numpad_invert_button", "id"));
    StringBuilder hintString = new StringBuilder();

    switch (params.type) {
      case TYPE_FLOAT:
      case TYPE_INTEGER:
        // The hint is min zeros, e.g. min 3 gives "000", or "000.00" for floats; min 0 gives "0".
        if (params.min == 0) {
          hintString = new StringBuilder(ZERO_STRING);
        } else {
          for (int i = 0; i < params.min; i++) {
            hintString.append(ZERO_STRING);
          }
        }
        if (params.type.equals(TYPE_FLOAT)) {
          hintString.append(DECIMAL_SUFFIX);
        }
        if (!params.defaultValue.isEmpty()) {
          displayView.setText(params.defaultValue);
        }
        setUpButtons();
        setUpHeaderButtons();
        // With a default already present, checkMin decides whether submit starts enabled, and
        // checkScale locks the digit keys if the default already has scale decimals.
        checkMin();
        checkScale();
        break;
      case TYPE_TIME: {
        periodString = AM_STRING;
        String text = DOUBLE_PLACEHOLDER + TIME_DIVIDER + DOUBLE_PLACEHOLDER + " " +
          periodString;
        hintString.append(text);
        timeString = "";
        // A four-character default such as "9:30" is padded to "09:30" so the hours are always the
        // first two characters; any length other than five is then ignored.
        if (params.defaultValue.length() == 4)
          params.defaultValue = "0" + params.defaultValue;

        if (!params.defaultValue.isEmpty() && params.defaultValue.length() == 5) {
          // Example: "14:05" gives hours 14, so PM and hourString "02", timeString "0205", display
          // "02:05 PM"; "12:00" keeps "12" with PM and "00:30" keeps "00" with AM.
          String hourString = StringUtils.substring(params.defaultValue, 0, HOURS_LENGTH);
          String minuteString =
            StringUtils.substring(params.defaultValue, params.defaultValue.length() - MINUTES_LENGTH);

          int hours = Integer.parseInt(hourString);

          // out-of-range hours leave the display empty
          if (hours < 24) {
            periodString = AM_STRING;
            if (hours >= MAX_HOURS) {
              periodString = PM_STRING;
              if (hours > MAX_HOURS)
                hourString = String.format("%02d", hours - MAX_HOURS);
            }

            text = hourString + TIME_DIVIDER + minuteString + " " + periodString;
            timeString = hourString + minuteString;
            displayView.setText(text);
          }
        }
        setUpButtons();
        setUpHeaderButtons();
        // Submit starts disabled; checkTimeSubmit enables it again only if the seeded digits form
        // a valid time.
        submitButton.setEnabled(false);
        checkTimeSubmit();
        break;
      }
      case TYPE_DURATION: {
        hintString.append(DOUBLE_PLACEHOLDER + TIME_DIVIDER + DOUBLE_PLACEHOLDER);
        timeString = "";
        if (!params.defaultValue.isEmpty()) {
          // The default is a count of minutes, cast to int before dividing, so 135.7 gives hour 2
          // and minute 15, display "02:15", timeString "0215". Only the last two hour digits are
          // kept, so 6000 gives hour 100 and shows "00:00".
          float value = Float.parseFloat(params.defaultValue);
          int hour = (int) value / 60;
          String hourString = String.format("%02d", hour);
          if (hourString.length() > HOURS_LENGTH) {
            hourString = StringUtils.substring(hourString, hourString.length() - HOURS_LENGTH);
          }
          int minute = (int) value % 60;
          String minuteString = String.format("%02d", minute);

          String durationText = hourString + TIME_DIVIDER + minuteString;
          timeString = hourString + minuteString;

          displayView.setText(durationText);
        }
        setUpButtons();
        setUpHeaderButtons();
        submitButton.setEnabled(false);
        checkTimeSubmit();
        break;
      }
    }

    // The hint shows only while the display is empty, e.g. "--:-- AM" for time.
    displayView.setHint(hintString.toString());
  }

  private void submit() {
    switch (params.type) {
      case TYPE_FLOAT:
      case TYPE_INTEGER:
        value = displayView.getText().toString();
        // a trailing decimal point is dropped, so "12." submits "12"; a lone minus sign is submitted as 0
        if (value.endsWith(DECIMAL_POINT))
          value = value.substring(0, value.length() - 1);
        // Because the point is stripped first, "-." also ends as "-" and is sent as 0.
        if (value.length() > 0 && Character.toString(value.charAt(value.length() - 1)).equals(NEGATIVE_SIGN))
          value = ZERO_STRING;
        break;
      case TYPE_TIME: {
        // Hours are all digits before the last two; checkTimeSubmit keeps submit disabled until at
        // least three are typed. The 12-hour value becomes 24-hour: "230" with PM gives 14, "1230"
        // with AM gives 0, and the result is zero-padded, e.g. "00:30".
        int hour = Integer
          .parseInt(timeString.substring(0, timeString.length() - MINUTES_LENGTH));

        String minutes = getMinutesString();

        if (periodString.equals(PM_STRING) && hour != MAX_HOURS) {
          hour += MAX_HOURS;
        } else if (periodString.equals(AM_STRING) && hour == MAX_HOURS) {
          hour = 0;
        }

        StringBuilder hourString = new StringBuilder(String.valueOf(hour));

        while (hourString.length() < HOURS_LENGTH) {
          hourString.insert(0, ZERO_STRING);
        }

        value = hourString + TIME_DIVIDER + minutes;
        break;
      }
      case TYPE_DURATION:
        // A duration is sent as total minutes: "215" gives hour 2 and minutes "15", so "135"; a
        // single digit "5" gives minutes "05" and "5".
        int hour = 0;
        if (timeString.length() > MINUTES_LENGTH)
          hour = Integer.parseInt(timeString.substring(0, timeString.length() - MINUTES_LENGTH));
        String minutes = getMinutesString();

        int time = hour * 60 + Integer.parseInt(minutes);
        value = "" + time;
        break;
    }
    this.dismiss();
  }

  private void setUpHeaderButtons() {
    // Cancel dismisses without setting value, so the dismiss listener sees null.
    closeButton.setOnClickListener(view -> this.dismiss());
    submitButton.setOnClickListener(view -> submit());
  }

  /**
   * Every child of the "buttons" layout must be a LinearLayout row, since each is cast. Each key
   * in each row gets a listener that routes by params.type, and the function and invert keys are
   * relabelled or disabled for that type here.
   */
  private void setUpButtons() {
    LinearLayout buttonsLayout = view.findViewById(FakeR.getId("buttons", "id"));
    // Check if the main view is not null
    if (buttonsLayout != null) {
      for (int i = 0; i < buttonsLayout.getChildCount(); i++) {
        LinearLayout linearLayout = (LinearLayout) buttonsLayout.getChildAt(i);
        // Check if the child view is not null
        if (linearLayout != null) {
          for (int j = 0; j < linearLayout.getChildCount(); j++) {
            View button = linearLayout.getChildAt(j);
            if (button.equals(functionButton)) {
              // The float function key keeps its layout label; integer mode blanks and disables
              // it, duration shows "00", and time shows the period a press would switch to.
              switch (params.type) {
                case TYPE_FLOAT:
                  break;
                case TYPE_INTEGER:
                  button.setEnabled(false);
                  ((Button) button).setText("");
                  break;
                case TYPE_DURATION:
                  ((Button) button).setText(DOUBLE_ZERO);
                  break;
                case TYPE_TIME:
                  String text;
                  if (periodString.equals(AM_STRING)) {
                    text = PM_STRING;
                  } else {
                    text = AM_STRING;
                  }
                  ((Button) button).setText(text);
                  break;
              }
            } else if (button.equals(invertButton)) {

              // The invert key works only for number types with allowInvert; every other type
              // blanks and disables it.
              switch (params.type) {

                case TYPE_FLOAT:
                case TYPE_INTEGER:
                  if (!params.allowInvert) {
                    button.setEnabled(false);
                    ((Button) button).setText(
                      "");
                  } else {
                    ((Button) button).setText(INVERT);
                  }
                  break;

                default:
                  button.setEnabled(false);
                  ((Button) button).setText("");
              }

            }
            button.setOnClickListener(v -> {
              switch (params.type) {
                case TYPE_FLOAT:
                case TYPE_INTEGER:
                  handleNumberButton(button);
                  break;
                case TYPE_DURATION:
                  handleDurationButton(button);
                  break;
                case TYPE_TIME:
                  handleTimeButton(button);
                  break;
              }
            });
          }
        }
      }
    }
  }

  /**
   * Pads the digits on the left with "-" to four and puts the divider before the last two, then
   * adds the period if set: "93" becomes "--:93", and "930" becomes "-9:30 AM". An empty string is
   * returned as is, so the display clears and the hint shows.
   */
  private String getFormattedTimeString() {
    if (!timeString.isEmpty() && timeString.length() <= 4) {
      StringBuilder sb = new StringBuilder(timeString);

      while (sb.length() < (HOURS_LENGTH + MINUTES_LENGTH)) {
        sb.insert(0, TIME_DIGIT_PLACEHOLDER);
      }
      sb.insert(sb.length() - MINUTES_LENGTH, TIME_DIVIDER);
      while (sb.length() < (HOURS_LENGTH + MINUTES_LENGTH + 1)) {
        sb.insert(0, TIME_DIGIT_PLACEHOLDER);
      }
      if (periodString != null) {
        sb.append(" ");
        sb.append(periodString);
      }
      return sb.toString();
    }
    return timeString;
  }

  private void handleNumberButton(View button) {
    String display = displayView.getText().toString();
    if (button.equals(deleteButton)) {
      if (display.length() > 0)
        displayView.setText(display.substring(0, display.length() - 1));
    } else if (button.equals(invertButton)) {
      invertNumberString();
    } else if (!(button.equals(functionButton) && display.contains(DECIMAL_POINT))) {
      String buttonString = ((Button) button).getText().toString();
      String outputString = display + buttonString;
      if (display.length() == 0 && buttonString.equals(DECIMAL_POINT))
        outputString = ZERO_STRING + outputString;

      displayView.setText(outputString);
    }

    // Validation runs after every key: checkMin sets submit, while checkMax and checkScale set the
    // digit keys from the integer and fraction lengths.
    checkMin();
    checkMax();

    // With a point present the function key is disabled, which keeps the number to one point.
    if (displayView.getText().toString().contains(DECIMAL_POINT)) {
      checkScale();
      functionButton.setEnabled(false);
    }
    else {
      functionButton.setEnabled(true);
    }
  }

  private void handleDurationButton(View button) {
    if (button.equals(deleteButton)) {
      // StringUtils.substring with end -1 drops the last digit and returns an empty string
      // unchanged.
      timeString = StringUtils.substring(timeString, 0, -1);
      if (timeString == null || timeString.length() == 0) {
        submitButton.setEnabled(false);
      }
    } else if (button.equals(functionButton)) {
      // The "00" key turns input into whole hours: empty gives "00", "5" is padded to "05" and
      // becomes "0500", and "12" and "123" both become "1200".
      boolean wasEmpty = timeString.length() == 0;

      while (timeString.length() < MINUTES_LENGTH) {
        timeString = ZERO_STRING + timeString;
      }

      if (!wasEmpty) {
        timeString = StringUtils.substring(timeString, 0, HOURS_LENGTH) + DOUBLE_ZERO;
      }

    } else {
      String buttonString = ((Button) button).getText().toString();
      timeString = timeString + buttonString;
    }

    displayView.setText(getFormattedTimeString());
    checkTimeSubmit();
  }

  private void handleTimeButton(View button) {
    if (button.equals(deleteButton)) {
      // An end index of -1 on an empty string makes StringUtils return "", so deleting with
      // nothing typed does nothing.
      timeString = StringUtils.substring(timeString, 0, timeString.length() - 1);
    } else if (button.equals(functionButton)) {

      // Toggling the period also updates the hint and flips the key label to the other period; the
      // display is then redrawn with the new suffix.
      if (periodString.equals(AM_STRING)) {
        periodString = PM_STRING;
        functionButton.setText(AM_STRING);

      } else if (periodString.equals(PM_STRING)) {
        periodString = AM_STRING;
        functionButton.setText(PM_STRING);
      }

      StringBuilder sb = new StringBuilder(DOUBLE_PLACEHOLDER);
      sb.append(TIME_DIVIDER);
      sb.append(DOUBLE_PLACEHOLDER);
      sb.append(" ");
      sb.append(periodString);
      displayView.setHint(sb.toString());


    } else {
      String buttonString = ((Button) button).getText().toString();
      timeString = timeString + buttonString;
    }

    displayView.setText(getFormattedTimeString());
    checkTimeSubmit();
  }

  /**
   * Toggles a leading minus sign: "5" becomes "-5" and "-5" becomes "5"; "0" and an empty display
   * are left unchanged.
   */
  private void invertNumberString() {
    String display = displayView.getText().toString();
    String output = "0";
    if (!display.equals("0") && !display.isEmpty()) {
      if (display.substring(0, 1).equals(null) || display.substring(0, 1).equals("-")
        || display.equals("-")) {
        output = display.substring(1);
      } else {
        output = "-" + display;
        if (output != "0") {
          output = "-" + display;
        } else {
          output = "0";
        }
      }
      displayView.setText(output);
    }
  }

  private void checkMin() {
    // check length of first part of string (need to split it if it includes decimalPoint)
    String display = displayView.getText().toString();
    // Only the integer part counts: with min 3, "12.5" gives "12" and keeps submit disabled. An
    // empty display splits to one empty part, so it passes only when min is 0.
    String[] parts = display.split("\\.");
    if ((parts.length > 0 ? parts[0] : display).length() < params.min) {
      submitButton.setEnabled(false);
    } else {
      submitButton.setEnabled(true);
    }
  }

  private void checkMax() {
    // A max of 0 means no limit. Once the integer part has max digits the digit keys are disabled,
    // but delete, invert and the function key stay usable, so a point can still be added.
    if (params.max > 0) {
      String display = displayView.getText().toString();
      String[] parts = display.split("\\.");
      if ((parts.length > 0 ? parts[0] : display).length() >= params.max) {
        disableButtons(false);
      } else {
        enableButtons(false);
      }
    }
  }

  private void checkScale() {
    // check length of second part of string
    if (params.scale > 0) {
      String display = displayView.getText().toString();
      String[] parts = display.split("\\" + DECIMAL_POINT);
      if ((parts.length > 1 ? parts[1] : "").length() >= params.scale) {
        disableButtons(true);
      } else {
        enableButtons(false);
      }
    }
  }

  /**
   * Hours are the digits before the last two, and minutes come from getMinutesString. Minutes must
   * be at most 59, and hours at most 12 for time or 24 for duration. Duration "2400" may submit
   * but "2401" may not; time "1260" may not, and time needs at least three digits. With nothing
   * typed, the submit state is left as it was.
   */
  private void checkTimeSubmit() {

    if (timeString.length() == 0) {
      enableButtons(false);
    } else {

      String hour = "0";

      if (timeString.length() > MINUTES_LENGTH) {
        hour = timeString.substring(0, timeString.length() - MINUTES_LENGTH);
      }

      String minutes = getMinutesString();

      int upperTimeLimit;

      if (params.type.equals(TYPE_TIME)) {
        upperTimeLimit = MAX_HOURS;
      } else {
        upperTimeLimit = MAX_HOURS * 2;
      }

      if (Integer.parseInt(minutes) < (MAX_MINUTES + 1)
        && Integer.parseInt(hour) <= upperTimeLimit) {

        if (params.type.equals(TYPE_DURATION) && Integer.parseInt(hour) == upperTimeLimit
          && Integer.parseInt(minutes) > 0) {
          submitButton.setEnabled(false);
        } else if (params.type.equals(TYPE_TIME) && timeString.length() <= MINUTES_LENGTH) {
          submitButton.setEnabled(false);
        } else {
          submitButton.setEnabled(true);
        }

      } else
        submitButton.setEnabled(false);

    }

    // Four digits fill the field, so the digit keys stay locked until one is deleted.
    if (timeString.length() == HOURS_LENGTH + MINUTES_LENGTH)
      disableButtons(false);
    else
      enableButtons(false);
  }

  /**
   * Returns the last two digits, or pads a lone digit, so "5" becomes "05"; two digits or an empty
   * string come back unchanged.
   */
  private String getMinutesString() {
    String minutes;
    StringBuilder sb;

    if (timeString.length() > MINUTES_LENGTH) {
      minutes = StringUtils.substring(timeString, timeString.length() - MINUTES_LENGTH);
    } else if (timeString.length() == 1) {
      sb = new StringBuilder(timeString);
      sb.insert(0, "0");
      minutes = sb.toString();
    } else {
      minutes = timeString;
    }

    return minutes;
  }

  /**
   * Enables each key except delete and function only if its label, after trailingString and
   * right-padded with zeros to padLeft, parses to at most max; a label that does not parse counts
   * as 0. Example: max 23, padLeft 2, trailingString "2": key "4" gives 24 and is disabled, while
   * key "3" gives 23 and stays on.
   */
  private void disableButtons(int max, int padLeft, String trailingString) {
    LinearLayout buttonsLayout = view.findViewById(FakeR.getId("buttons", "id"));
    // Check if the main view is not null
    if (buttonsLayout != null) {
      for (int i = 0; i < buttonsLayout.getChildCount(); i++) {
        LinearLayout linearLayout = (LinearLayout) buttonsLayout.getChildAt(i);
        // Check if the child view is not null
        if (linearLayout != null) {
          for (int j = 0; j < linearLayout.getChildCount(); j++) {
            View button = linearLayout.getChildAt(j);
            if (!button.equals(deleteButton) && !button.equals(functionButton)) {
              String buttonString = ((Button) button).getText().toString();
              StringBuilder outputString = new StringBuilder(trailingString + buttonString);

              while (outputString.length() < padLeft) {
                outputString.append("0");
              }

              int timeDigit;
              try {
                timeDigit = Integer.parseInt(outputString.toString());

              } catch (NumberFormatException e) {
                timeDigit = 0;
              }

              if (timeDigit > max)
                button.setEnabled(false);
              else
                button.setEnabled(true);
            }
          }
        }
      }
    }
  }

  /**
   * Delete and invert are never disabled here; the function key is disabled only when
   * specialFunction is true.
   */
  private void disableButtons(boolean specialFunction) {
    LinearLayout buttonsLayout = view.findViewById(FakeR.getId("buttons", "id"));
    // Check if the main view is not null
    if (buttonsLayout != null) {
      for (int i = 0; i < buttonsLayout.getChildCount(); i++) {
        LinearLayout linearLayout = (LinearLayout) buttonsLayout.getChildAt(i);
        // Check if the child view is not null
        if (linearLayout != null) {
          for (int j = 0; j < linearLayout.getChildCount(); j++) {
            View button = linearLayout.getChildAt(j);
            if (!button.equals(deleteButton) && !button.equals(invertButton)
              && (!button.equals(functionButton) || specialFunction))
              button.setEnabled(false);
          }
        }
      }
    }
  }

  /**
   * Every call in this class passes false, so these calls re-enable the digit and delete keys but
   * leave the function and invert keys as setUpButtons and handleNumberButton set them.
   */
  private void enableButtons(boolean specialFunction) {
    LinearLayout buttonsLayout = view.findViewById(FakeR.getId("buttons", "id"));
    // Check if the main view is not null
    if (buttonsLayout != null) {
      for (int i = 0; i < buttonsLayout.getChildCount(); i++) {
        LinearLayout linearLayout = (LinearLayout) buttonsLayout.getChildAt(i);
        // Check if the child view is not null
        if (linearLayout != null) {
          for (int j = 0; j < linearLayout.getChildCount(); j++) {
            View button = linearLayout.getChildAt(j);
            if (!button.equals(invertButton)
              && (!button.equals(functionButton) || specialFunction)) {
              button.setEnabled(true);
            }
          }
        }
      }
    }
  }

}
