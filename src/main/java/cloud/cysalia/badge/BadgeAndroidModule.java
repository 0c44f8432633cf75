/*
 * Exposes a React Native method that sets or clears the launcher-icon badge count through
 * ShortcutBadger. It then invokes the JavaScript callback with no arguments, whatever the outcome.
 */
package cloud.cysalia.badge;

import android.os.Build;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import javax.annotation.Nonnull;

import me.leolin.shortcutbadger.ShortcutBadger;

public class BadgeAndroidModule extends ReactContextBaseJavaModule {

  static class BadgeParams{
    /**
     * Default used when the options map has no "count" key, which makes setBadge clear the badge.
     */
    Integer count = 0;
  }

  BadgeAndroidModule(@Nonnull ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  private final ReactApplicationContext reactContext;

  @ReactMethod
  public void setBadge(ReadableMap options, Callback callback) {
    // Below API 26 this leaves the badge alone and only invokes the callback.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      callback.invoke();
      return;
    }
    BadgeParams params = new BadgeParams();

    if (options.hasKey("count")) {
      params.count = options.getInt("count");
    }

    // Zero or negative counts, e.g. {count: -3} or an empty map, remove the badge instead of
    // applying it.
    if (params.count > 0) {
      try {
        ShortcutBadger.applyCount(this.reactContext.getApplicationContext(), params.count);
      } catch (Exception e) {
        // A failure to apply the count is only printed; the callback below still runs.
        System.out.println(e.getMessage());
        System.out.println(e.getLocalizedMessage());
      }
    } else {
      ShortcutBadger.removeCount(this.reactContext.getApplicationContext());
    }
    callback.invoke();
  }

  @Nonnull
  @Override
  public String getName() {
    // JavaScript reaches this module as NativeModules.BadgeAndroid.
    return "BadgeAndroid";
  }

}
