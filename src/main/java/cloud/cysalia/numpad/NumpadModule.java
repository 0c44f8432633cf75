/*
 * Exposes a React Native module named "Numpad" whose getNumber opens NumpadDialog on the current
 * activity. Options are copied into NumpadParams, with missing keys keeping their defaults. The
 * callback gets the dialog's result string on dismissal, or "" when nothing was submitted.
 */
package cloud.cysalia.numpad;

import android.app.Activity;

import cloud.cysalia.FakeR;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.Objects;

import javax.annotation.Nonnull;

public class NumpadModule extends ReactContextBaseJavaModule {
  static final String TYPE_FLOAT = "float";
  static final String TYPE_INTEGER = "integer";
  static final String TYPE_TIME = "time";
  static final String TYPE_DURATION = "duration";

  NumpadModule(@Nonnull ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Nonnull
  @Override
  public String getName() {
    return "Numpad";
  }

  @ReactMethod
  public void getNumber(ReadableMap options, final Callback callback) {
    // Throws NullPointerException when no activity is current, before any dialog is built.
    final Activity activity = Objects.requireNonNull(this.getCurrentActivity());
    FakeR.init(activity);
    NumpadParams params = new NumpadParams();

    if (options.hasKey("type")) {
      params.type = options.getString("type");
    }

    if (options.hasKey("min")) {
      params.min = options.getInt("min");
    }
    if (options.hasKey("max")) {
      params.max = options.getInt("max");
    }
    if (options.hasKey("scale")) {
      params.scale = options.getInt("scale");
    }
    if (options.hasKey("allowInvert")) {
      params.allowInvert = options.getBoolean("allowInvert");
    }
    if (options.hasKey("defaultValue") && !options.isNull("defaultValue")) {
      // type is read before this, so the default is read in the type's own form; floats drop a
      // ".0" ending, so 5.0 becomes "5".
      if (params.type.equals(TYPE_INTEGER) || params.type.equals(TYPE_DURATION)) {
        params.defaultValue = String.valueOf(options.getInt("defaultValue"));
      } else if (params.type.equals(TYPE_FLOAT)) {
        params.defaultValue = String.valueOf(options.getDouble("defaultValue"));
        if (params.defaultValue.endsWith(".0")) {
          params.defaultValue = params.defaultValue.replace(".0", "");
        }
      } else if (params.type.equals(TYPE_TIME)) {
        params.defaultValue = options.getString("defaultValue");
      }
    }

    // defaultValue is never null when it reaches NumpadDialog, which calls isEmpty and length on
    // it.
    params.defaultValue = params.defaultValue != null ? params.defaultValue : "";

    int id = FakeR.getId("transparentTheme", "style");
    final NumpadDialog dialog = new NumpadDialog(Objects.requireNonNull(getCurrentActivity()), id, params);
    dialog.setOnDismissListener(dialogInterface -> {
      if (dialog.value != null) {
        callback.invoke(dialog.value);
      } else {
        callback.invoke("");
      }
    });

    dialog.show();

  }

  /**
   * Zero max and scale mean no limit in NumpadDialog; min 0 lets an empty number be submitted.
   */
  static class NumpadParams {
    String type = NumpadModule.TYPE_FLOAT;
    Integer min = 0;
    Integer max = 0;
    Integer scale = 0;
    String defaultValue = "";
    Boolean allowInvert = false;
  }
}
