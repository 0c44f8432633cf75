package cloud.cysalia.stubs;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.reflect.Field;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stands in for the phone's launcher, which Robolectric lacks: it lists HostActivity as the app's
 * launcher activity, installs a home app that resolves the badge broadcast, and records and prints
 * the last count it received.
 */
public final class LauncherStandIn {
  private static final String ACTION = "android.intent.action.BADGE_COUNT_UPDATE";
  private static final String PACKAGE = "cloud.cysalia.stubs.launcher";

  /** The count the launcher last received; null until one comes. */
  public static Integer lastCount;

  private LauncherStandIn() {
  }

  public static void install(Context context) throws Exception {
    lastCount = null;
    // ShortcutBadger keeps the badger it picked in static fields, so each test picks afresh.
    for (String name : new String[] {"sShortcutBadger", "sComponentName"}) {
      Field field = ShortcutBadger.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, null);
    }

    ShadowPackageManager pm = Shadows.shadowOf(context.getPackageManager());
    ComponentName app = new ComponentName(context, HostActivity.class);
    pm.addActivityIfNotPresent(app);
    pm.addIntentFilterForActivity(app, filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER));
    ComponentName home = new ComponentName(PACKAGE, PACKAGE + ".Home");
    pm.addActivityIfNotPresent(home);
    IntentFilter homeFilter = filter(Intent.ACTION_MAIN, Intent.CATEGORY_HOME);
    homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
    pm.addIntentFilterForActivity(home, homeFilter);
    ComponentName receiver = new ComponentName(PACKAGE, PACKAGE + ".BadgeReceiver");
    pm.addReceiverIfNotPresent(receiver);
    pm.addIntentFilterForReceiver(receiver, new IntentFilter(ACTION));

    context.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        // A broadcast without badge_count records -1.
        lastCount = intent.getIntExtra("badge_count", -1);
        System.out.println("launcher: badge " + lastCount);
      }
    }, new IntentFilter(ACTION), Context.RECEIVER_EXPORTED);
  }

  private static IntentFilter filter(String action, String category) {
    IntentFilter filter = new IntentFilter(action);
    filter.addCategory(category);
    return filter;
  }
}
