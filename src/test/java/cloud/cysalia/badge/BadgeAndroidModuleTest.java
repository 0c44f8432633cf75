package cloud.cysalia.badge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Build;

import cloud.cysalia.ReactHost;
import cloud.cysalia.stubs.LauncherStandIn;

import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BadgeAndroidModuleTest {
  /**
   * Records every callback call across all setBadge calls in one test, so its size counts how many
   * times setBadge answered.
   */
  private final ReactHost.Calls cb = new ReactHost.Calls();
  private BadgeAndroidModule module;

  @Before
  public void setUp() throws Exception {
    // module takes the first module that the package creates.
    module = ReactHost.start().module(new BadgeAndroidPackage());
    LauncherStandIn.install(RuntimeEnvironment.getApplication());
  }

  private void setBadge(JavaOnlyMap options) {
    module.setBadge(options, cb);
    // Runs any work the module posted to the main looper, so the assertions see its effects.
    ReactHost.idle();
  }

  @Test
  public void countReachesLauncher() {
    setBadge(JavaOnlyMap.of("count", 3));
    assertEquals(Integer.valueOf(3), LauncherStandIn.lastCount);
    assertEquals(1, cb.calls.size());
  }

  @Test
  public void zeroOrNoCountClearsBadge() {
    setBadge(JavaOnlyMap.of("count", 3));
    setBadge(JavaOnlyMap.of("count", 0));
    assertEquals(Integer.valueOf(0), LauncherStandIn.lastCount);
    setBadge(JavaOnlyMap.of("count", 3));
    setBadge(new JavaOnlyMap());
    // A map without "count" is expected to clear the badge the same way a count of 0 does.
    assertEquals(Integer.valueOf(0), LauncherStandIn.lastCount);
    // One answer for each of the four setBadge calls.
    assertEquals(4, cb.calls.size());
  }

  @Test
  public void belowApi26AnswersWithoutBadge() {
    // Setting SDK_INT to 25 takes the code path for devices below Android 8.0. The finally block
    // restores the field, because this static field is not reset for each test.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
    try {
      setBadge(JavaOnlyMap.of("count", 3));
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }
    assertNull(LauncherStandIn.lastCount);
    assertEquals(1, cb.calls.size());
  }
}
