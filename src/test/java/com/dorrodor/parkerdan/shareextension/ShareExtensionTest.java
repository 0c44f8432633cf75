/*
 * Checks how ShareModule reports the share intent its host activity holds. shared sets that intent
 * on the activity before building the module, calls data with a promise whose resolve and reject
 * each go to a recorder, and returns what was resolved. Text comes back as its type and string, a
 * file as its type and file Uri string, and close finishes the activity.
 */
package com.dorrodor.parkerdan.shareextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import cloud.cysalia.ReactHost;

import com.alinz.parkerdan.shareextension.ShareModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareExtensionTest {

  private ReadableMap shared(ReactHost host, Intent intent) {
    host.activity.setIntent(intent);
    ShareModule module = host.module(new SharePackage());
    ReactHost.Calls resolved = new ReactHost.Calls();
    module.data(new PromiseImpl(resolved, new ReactHost.Calls()));
    return (ReadableMap) resolved.last();
  }

  @Test
  public void sharedTextComesBackAndCloseFinishes() {
    ReactHost host = ReactHost.start();
    ReadableMap data = shared(host, new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "hello"));
    assertEquals("text/plain", data.getString("type"));
    assertEquals("hello", data.getString("value"));

    // A second module from the same host still finishes the activity, so close does not depend on
    // the module that read the data.
    ShareModule module = host.module(new SharePackage());
    module.close();
    assertTrue(host.activity.isFinishing());
  }

  @Test
  public void sharedImageComesBackAsItsPath() {
    ReactHost host = ReactHost.start();
    // The file is never written; only its path travels through the intent.
    File image = new File(host.activity.getCacheDir(), "shared.jpg");
    ReadableMap data = shared(host, new Intent(Intent.ACTION_SEND).setType("image/jpeg")
        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image)));
    assertEquals("image/jpeg", data.getString("type"));
    assertEquals("file://" + image.getAbsolutePath(), data.getString("value"));
  }
}
