package cloud.cysalia.stubs;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's native bridge maps, which need the bridge's native library: on the
 * JVM, Arguments hands out React Native's own Java-only map instead.
 */
@Implements(Arguments.class)
public class ShadowArguments {

  @Implementation
  protected static WritableMap createMap() {
    // A JavaOnlyMap, where React Native returns a WritableNativeMap.
    return new JavaOnlyMap();
  }
}
