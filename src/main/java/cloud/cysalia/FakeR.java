/*
 * Looks up Android resource IDs by name and type through Resources.getIdentifier, using a context
 * and package name kept in static fields. The two-argument getId needs one of the init methods to
 * have run first.
 */
package cloud.cysalia;

import android.app.Activity;
import android.content.Context;

public class FakeR {

    private static Context context;
    private static String packageName;

    public static void init(Activity activity) {
        // Keeps the application context rather than the activity itself in the static field.
        context = activity.getApplicationContext();
        packageName = context.getPackageName();
    }
    public static void init(Context context) {
        FakeR.context = context;
        packageName = context.getPackageName();
    }

    public static int getId(String name, String group) {
        // getIdentifier returns 0 when no resource of that name and type exists.
        return context.getResources().getIdentifier(name,group, packageName);
    }

    public static int getId(Context context, String name, String group) {
        return context.getResources().getIdentifier(name, group, context.getPackageName());
    }

}
