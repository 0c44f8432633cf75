/*
 * Shows elapsed recording time as MM:SS in a TextView, refreshing it about once a second through a
 * Handler, and leaves out time spent paused. run() starts or resumes counting, pause() stops the
 * reposting and notes when the pause began, and stop() resets the count and clears the display.
 * Once elapsed time passes maxDuration, the timer stops itself and notifies its Observers.
 */
package cloud.cysalia.camera.helper;

import android.os.Handler;
import android.os.SystemClock;
import android.widget.TextView;

import java.util.Observable;

public class MediaTimer extends Observable {

  private Handler handler;
  private Runnable updateTimerThread;
  private TextView mTextView;
  private long startTime;
  private long pauseStartTime;
  private long totalPausedTime;

  public MediaTimer(TextView textView, long maxDuration) {
    mTextView = textView;
    handler = new Handler();
    startTime = -1;
    pauseStartTime = -1;
    totalPausedTime = 0;
    updateTimerThread = new Runnable() {
      @Override
      public void run() {
        // Elapsed time excludes pauses: started at 1000 ms uptime, paused 3000 ms in total, now
        // 10000 gives 6000 ms. With no TextView nothing is reposted, so ticking ends.
        long timeMillis = SystemClock.uptimeMillis() - startTime - totalPausedTime;
        if (mTextView != null) {
          mTextView.setText(CameraHelper.msToMMSS(timeMillis));
          if (timeMillis > maxDuration) {
            MediaTimer.this.stop();
            MediaTimer.this.setChanged();
            MediaTimer.this.notifyObservers();
            return;
          }
          // Reposts every second until the limit is passed or a caller stops it.
          handler.postDelayed(this, 1000);
        }
      }
    };
  }

  public void run() {
    if (startTime < 0) {
      startTime = SystemClock.uptimeMillis();
    } else if (pauseStartTime >= 0) {
      totalPausedTime += (SystemClock.uptimeMillis() - pauseStartTime);
      pauseStartTime = -1;
    }
    updateTimerThread.run();
  }

  public void pause() {
    handler.removeCallbacks(updateTimerThread);
    pauseStartTime = SystemClock.uptimeMillis();
  }

  public void stop() {
    // A later run() starts fresh, without the pauses of this recording.
    startTime = -1;
    totalPausedTime = 0;
    handler.removeCallbacks(updateTimerThread);
    mTextView.setText(CameraHelper.msToMMSS(0L));
  }

}
