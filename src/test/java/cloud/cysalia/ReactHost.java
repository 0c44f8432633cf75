package cloud.cysalia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import cloud.cysalia.stubs.HostActivity;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does React Native's part for the tests: a host activity with a React context on it, the modules
 * of a package, callbacks that record their calls, and activity results handed back to the host.
 */
public class ReactHost {
  public final ActivityController<HostActivity> controller;
  public final HostActivity activity;
  public final ReactApplicationContext context;
  /**
   * The intent of the activity launched last through launchStarted; deliverResult answers it.
   */
  private Intent started;

  private ReactHost() {
    // Background work (AsyncTask) runs in line, so a test sees its result after idle().
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    controller = Robolectric.buildActivity(HostActivity.class).setup();
    activity = controller.get();
    context = new ReactApplicationContext(activity);
    // Resuming the host makes the activity the context's current one, which modules start
    // activities from.
    context.onHostResume(activity);
  }

  public static ReactHost start() {
    return new ReactHost();
  }

  @SuppressWarnings("unchecked")
  public <T extends NativeModule> T module(ReactPackage reactPackage) {
    // Only the package's first module; a wrong T fails with ClassCastException where the caller
    // assigns it.
    return (T) reactPackage.createNativeModules(context).get(0);
  }

  /** Starts, as Android would, the activity that the module started for result. */
  public <A extends Activity> ActivityController<A> launchStarted(Class<A> type) {
    // Throws NullPointerException when the host started nothing for result.
    started = shadowOf(activity).getNextStartedActivityForResult().intent;
    return Robolectric.buildActivity(type, started).setup();
  }

  /** Hands the finished activity's result to the host's onActivityResult. */
  public void deliverResult(Activity finished) {
    // Matched by the recorded intent, so onActivityResult gets the request code the module used.
    shadowOf(activity).receiveResult(started, shadowOf(finished).getResultCode(),
        shadowOf(finished).getResultIntent());
    // Work that onActivityResult posts has run before the test checks anything.
    idle();
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A JavaScript callback: records each call's arguments. */
  public static class Calls implements Callback {
    public final List<Object[]> calls = new ArrayList<>();

    @Override
    public void invoke(Object... args) {
      calls.add(args);
    }

    public Object last() {
      // The first argument of the last call; null with no calls or no arguments.
      Object[] args = calls.isEmpty() ? new Object[0] : calls.get(calls.size() - 1);
      return args.length > 0 ? args[0] : null;
    }
  }
}
