import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cloud.cysalia.badge.BadgeAndroidPackage;
import cloud.cysalia.camera.CameraPackage;
import cloud.cysalia.numpad.NumpadPackage;
import cloud.cysalia.smxoverlay.SMXOverlayPackage;
import cloud.cysalia.stubs.HostActivity;
import cloud.cysalia.stubs.LauncherStandIn;

import com.dorrodor.parkerdan.shareextension.SharePackage;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does React Native's part, as far as the JVM allows: a host activity with a React context on it,
 * the launcher stand-in, the modules of the five packages, and one call made as JavaScript would
 * make it, given as -Dcall="Module method jsonArg1, jsonArg2". Callbacks and promises print what
 * they get.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  /**
   * Set by any printer callback, so the looper loop in run stops early once a callback, resolve or
   * reject fires.
   */
  private boolean answered;

  @Test
  public void run() throws Exception {
    HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
    ReactApplicationContext context = new ReactApplicationContext(activity);
    // Marks the host as resumed, so the React context has a current activity when modules start
    // activities or read it.
    context.onHostResume(activity);
    LauncherStandIn.install(activity.getApplicationContext());

    // When two modules share a name, the one created later replaces the earlier one.
    Map<String, NativeModule> modules = new HashMap<>();
    for (ReactPackage reactPackage : Arrays.asList(new BadgeAndroidPackage(), new NumpadPackage(),
        new SMXOverlayPackage(), CameraPackage.getInstance(), new SharePackage())) {
      for (NativeModule module : reactPackage.createNativeModules(context)) {
        System.out.println("module: " + module.getName());
        modules.put(module.getName(), module);
      }
    }

    // The limit of 3 keeps spaces inside the arguments together. The default "SMXOverlay show
    // {\"textString\":\"Saved\"}" gives ["SMXOverlay", "show", "{\"textString\":\"Saved\"}"].
    String[] call = System.getProperty("call", "SMXOverlay show {\"textString\":\"Saved\"}").split(" ", 3);
    NativeModule module = modules.get(call[0]);
    // Wrapping the text in brackets turns "a, b" into a two-item array. A call with no third part
    // gives an empty array.
    JSONArray json = new JSONArray("[" + (call.length > 2 ? call[2] : "") + "]");
    // Every public overload with the name and the @ReactMethod annotation is invoked, each with
    // its own argument list.
    for (Method method : module.getClass().getMethods()) {
      if (method.getName().equals(call[1]) && method.isAnnotationPresent(ReactMethod.class)) {
        System.out.println("call: " + String.join(" ", call));
        method.invoke(module, arguments(method.getParameterTypes(), json));
      }
    }
    // Runs what the module posted to the main thread before any time passes.
    shadowOf(Looper.getMainLooper()).idle();
    // Fifty steps of 100 ms bound the wait at 5 s of looper time; the loop ends early as soon as
    // answered is set.
    for (int i = 0; i < 50 && !answered; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
    if (!answered) System.out.println("no answer within 5 s");
  }

  /**
   * Consumes the JSON arguments in order, one for each parameter that is not a Callback or a
   * Promise. If there are fewer JSON values than such parameters, json.get throws.
   */
  private Object[] arguments(Class<?>[] types, JSONArray json) throws Exception {
    List<Object> args = new ArrayList<>();
    int next = 0;
    for (Class<?> type : types) {
      if (type == Callback.class) {
        args.add(printer("callback"));
      } else if (type == Promise.class) {
        // Resolve and reject are printers too, so a promise prints "resolve: …" or "reject: …".
        args.add(new PromiseImpl(printer("resolve"), printer("reject")));
      } else {
        args.add(value(json.get(next++)));
      }
    }
    return args.toArray();
  }

  private Callback printer(String name) {
    return values -> {
      answered = true;
      StringBuilder printed = new StringBuilder(name + ":");
      for (Object value : values) {
        // Strings are quoted so that "3" and 3 print differently.
        printed.append(' ').append(value instanceof String ? "\"" + value + "\"" : value);
      }
      System.out.println(printed);
    };
  }

  /**
   * Converts org.json values to bridge values recursively. {"textString":"Saved"} gives the items
   * ["textString", "Saved"], which become a JavaOnlyMap of key-value pairs, and nested objects and
   * arrays convert the same way. Numbers, strings and booleans pass through as org.json parsed
   * them.
   */
  private static Object value(Object json) throws Exception {
    List<Object> items = new ArrayList<>();
    if (json instanceof JSONObject) {
      for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
        String key = keys.next();
        items.add(key);
        items.add(value(((JSONObject) json).get(key)));
      }
      return JavaOnlyMap.of(items.toArray());
    }
    if (json instanceof JSONArray) {
      for (int i = 0; i < ((JSONArray) json).length(); i++) {
        items.add(value(((JSONArray) json).get(i)));
      }
      return JavaOnlyArray.of(items.toArray());
    }
    // JSONObject.NULL becomes a Java null, which is how the bridge carries a JavaScript null.
    return json == JSONObject.NULL ? null : json;
  }
}
