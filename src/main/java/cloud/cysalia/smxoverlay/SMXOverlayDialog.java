/*
 * Shows an overlay dialog styled from an OverlayParams, with a background, a text label and an
 * icon glyph drawn in an asset font, and dismisses it after params.interval milliseconds. The
 * Handler that posts the dismissal binds to the thread that builds the dialog, so that thread
 * needs a Looper.
 */
package cloud.cysalia.smxoverlay;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cloud.cysalia.FakeR;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SMXOverlayDialog extends Dialog {
    private SMXOverlayModule.OverlayParams params;

    private static final Map<String, String> ICON_MAP = new HashMap<String, String>(){{
        put("ic_checkbox1", "e95d");
        put("ic_close", "e900");
        put("ic_no", "e962");
    }};

    /**
     * create() runs here, so the views are built and the dismiss timer starts when the dialog is
     * constructed, not when show() is called.
     */
    SMXOverlayDialog(Context context, final int theme, SMXOverlayModule.OverlayParams params) {
        super(context, theme);
        this.params = params;
        create();
    }

    @Override
    public void create() {
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(FakeR.getId("smxoverlay", "layout"), null);

        View overlayView = dialogView.findViewById(FakeR.getId("smxoverlay_overlay", "id"));
        TextView textView = dialogView.findViewById(FakeR.getId("smxoverlay_label", "id"));
        TextView iconView = dialogView.findViewById(FakeR.getId("smxoverlay_icon", "id"));

        setContentView(dialogView);

        // Colors are stored without the hash: the default FFCA2B becomes #FFCA2B, and a malformed
        // value makes parseColor throw IllegalArgumentException.
        overlayView.setBackgroundColor(Color.parseColor("#" + params.backgroundColor));
        overlayView.setAlpha(params.alpha.floatValue());

        textView.setText(params.textString);
        textView.setTextColor(Color.parseColor("#" + params.textColor));
        textView.setTextSize(params.textSize);

        Typeface iconTypeface = Typeface.createFromAsset(Objects.requireNonNull(getContext()).getAssets(), "fonts/icomoon2.ttf");

        iconView.setTypeface(iconTypeface);
        iconView.setTextSize(params.iconSize);

        if (params.icon != null) {
            // The int from FakeR.getId is taken as a string resource id, so icon names a string
            // resource whose text is drawn in the icon font; with no icon, the layout's own text
            // stays.
            iconView.setText(FakeR.getId(params.icon, "string"));
        }

        // dismiss fires the listener that SMXOverlayModule sets, which reports back to JavaScript.
        new Handler().postDelayed(this::dismiss, params.interval);
    }
}
