/*
 * Exposes show(options, callback) to JavaScript as the native module SMXOverlay. Given options
 * override the OverlayParams defaults. The theme is resolved, and the dialog is then built and
 * shown on the UI thread. The callback runs with an empty string once the dialog dismisses itself
 * after its interval.
 */
package cloud.cysalia.smxoverlay;

import android.app.Activity;

import cloud.cysalia.FakeR;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.Objects;

import javax.annotation.Nonnull;

public class SMXOverlayModule extends ReactContextBaseJavaModule {
    /**
     * Defaults for keys missing from the options map; colors are hex digits without a leading
     * hash, and interval is in milliseconds.
     */
    static class OverlayParams {
        String textString;
        String textColor = "000000";
        float textSize = 22;
        Integer interval = 300;
        Double alpha = 0.5;
        String icon;
        String backgroundColor = "FFCA2B";
        float iconSize = 40;
    }

    SMXOverlayModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void show(ReadableMap options, Callback success) {
        // With no current activity this throws NullPointerException before any option is read.
        final Activity activity = Objects.requireNonNull(getCurrentActivity());

        // Runs before the FakeR.getId lookups below and in the dialog.
        FakeR.init(activity);

        OverlayParams params = new OverlayParams();

        // Each key is copied only when present, so a partial map like {textString: "Saved"} keeps
        // every other default.
        if(options.hasKey("textString")) {
            params.textString = options.getString("textString");
        }
        if(options.hasKey("textColor")) {
            params.textColor = options.getString("textColor");
        }
        if(options.hasKey("textSize")) {
            // JavaScript numbers arrive as doubles and are narrowed to the float that TextView
            // sizes take.
            params.textSize = (float) options.getDouble("textSize");
        }
        if(options.hasKey("interval")) {
            params.interval = options.getInt("interval");
        }
        if(options.hasKey("alpha")) {
            params.alpha = options.getDouble("alpha");
        }
        if(options.hasKey("backgroundColor")) {
            params.backgroundColor = options.getString("backgroundColor");
        }
        if(options.hasKey("icon")) {
            params.icon = options.getString("icon");
        }
        if(options.hasKey("iconSize")) {
            params.iconSize = (float) options.getDouble("iconSize");
        }

        final int theme = FakeR.getId("overlayTheme", "style");
        // React Native calls this on its native-modules thread; the dialog is built and shown on the
        // UI thread.
        activity.runOnUiThread(() -> {
            // The activity is fetched again when the runnable runs; if none is current by then,
            // requireNonNull throws.
            final SMXOverlayDialog dialog = new SMXOverlayDialog(Objects.requireNonNull(getCurrentActivity()), theme, params);
            // Back presses and outside touches do not close the dialog, so the timed dismiss is
            // what ends it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            dialog.setOnDismissListener(dialogInterface -> success.invoke(""));

            dialog.show();
        });
    }

    @Nonnull
    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.SMXOverlay.
        return "SMXOverlay";
    }
}
