/*
 * Plays the video file from the "mediaFile" extra in a VideoView, with its own play/pause button,
 * seek bar and time labels, and returns an "accept" result. handleVideo wires up the views; most
 * controls are set up in the prepared listener. There, a runnable refreshes the seek bar and the
 * current time every 100 ms while playback runs. play, pause and stop toggle the playing flag, the
 * button icon and that runnable, and the done, discard and back actions all finish through goBack.
 */
package cloud.cysalia.camera.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.res.ResourcesCompat;

import cloud.cysalia.FakeR;
import cloud.cysalia.camera.helper.CameraHelper;

import java.io.File;

public class VideoPlayerActivity extends Activity {
	private VideoView mVideoView;
	private SeekBar seekBar;
	private Handler mHandler;
	private ImageView playbackButton;
	/**
	 * True from play until the next pause or stop; the playback button uses it to choose between
	 * the two.
	 */
	private boolean playing =  false;
	/**
	 * Created in onPrepared; play starts it, and pause, stop and onDestroy remove it from
	 * mHandler.
	 */
	Runnable updateVideoData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hide the window title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(FakeR.getId("camera_video_player", "layout"));

		Intent intent = this.getIntent();
		// The extra must be a File; viewOnly defaults to false, and when true the done button is
		// hidden so only back remains.
		handleVideo((File) intent.getSerializableExtra("mediaFile"), intent.getBooleanExtra("viewOnly", false));
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the update runnable from reposting itself after the activity is gone.
		mHandler.removeCallbacks(updateVideoData);
	}

	private void handleVideo(File mediaFile, Boolean viewOnly) {
        findViewById(FakeR.getId("header_btns_container", "id")).setVisibility(View.VISIBLE);
        findViewById(FakeR.getId("viewer_seekbar_container", "id")).setVisibility(View.VISIBLE);

		seekBar = findViewById(FakeR.getId("media_seekbar", "id"));

		int color = ResourcesCompat.getColor(getResources(), FakeR.getId("camera_cysalia_yellow", "color"), null);
		Drawable progressDrawable = seekBar.getProgressDrawable();
		// Tints the seek bar progress with the yellow color resource.
		progressDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);

		mHandler = new Handler();

		mVideoView = findViewById(FakeR.getId("media_viewer_video", "id"));



		mVideoView.setVideoPath(mediaFile.getAbsolutePath());
		MediaController mediaController = new MediaController(this);
		mediaController.setMediaPlayer(mVideoView);

		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Seeking to 1 ms shows the first frame instead of a blank view before playback
				// starts.
				mVideoView.seekTo(1);
				int duration = mVideoView.getDuration();

				TextView durationView = findViewById(FakeR.getId("viewer_total_duration", "id"));
				String durationString = CameraHelper.msToMMSS(duration);
				durationView.setText(durationString);

				playbackButton = findViewById(FakeR.getId("playback_button", "id"));
				playbackButton.setClickable(true);
				playbackButton.setFocusable(false);

				// play and pause are called only from this button and the seek bar listener, both
				// installed here, so updateVideoData and playbackButton are set before either
				// runs.
				playbackButton.setOnClickListener(view -> {
					if (!playing)
						play();
					else
						pause();
				});

				seekBar = findViewById(FakeR.getId("media_seekbar", "id"));

				// The range equals the duration in milliseconds, so progress and playback position
				// share one unit.
				seekBar.setMax(duration);

				updateVideoData = new Runnable() {
					public void run() {
						int currentPos = mVideoView.getCurrentPosition();
						seekBar.setProgress(currentPos);

						TextView durationView = findViewById(FakeR.getId("viewer_current_duration", "id"));
						String durationString = CameraHelper.msToMMSS(currentPos);
						durationView.setText(durationString);
						// Reschedules itself every 100 ms until pause(), stop() or onDestroy()
						// removes it; it runs on the main thread through mHandler.
						mHandler.postDelayed(this, 100);
					}
				};

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Dragging pauses playback; on release the video seeks to the chosen
						// position and stays paused until the button is pressed.
						pause();
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						mVideoView.seekTo(seekBar.getProgress());
					}
				});
			}
		});

		// On completion, stop resets the position and the button icon.
		mVideoView.setOnCompletionListener(mp -> stop());

		mVideoView.setVisibility(View.VISIBLE);

		if(!viewOnly)
			initFinishButtons(FakeR.getId("camera_actionbar_done", "id"), getString( FakeR.getId("camera_accept_text", "string")), ReturnAction.FINISH);
		else
			findViewById(FakeR.getId("camera_actionbar_done", "id")).setVisibility(View.GONE);

		initFinishButtons(FakeR.getId("camera_actionbar_discard", "id"), getString(FakeR.getId("camera_back_text", "string")), ReturnAction.CANCEL);
	}

	private void initFinishButtons(int id, String text, ReturnAction returnAction) {
		Button button = findViewById(id);
		button.setText(text);
		button.setOnClickListener(view -> goBack(returnAction));
	}

	private void goBack(ReturnAction ret) {
		Intent result = new Intent();
		// accept is true only for the done button; the result code is RESULT_OK on every path,
		// including back, and mediaType is always 1.
		result.putExtra("accept", ret == ReturnAction.FINISH);
		result.putExtra("mediaType", 1);
		setResult(RESULT_OK, result);
		finish();
	}

	private void play() {
		// Running the runnable directly refreshes the labels at once and starts the 100 ms loop.
		updateVideoData.run();
		mVideoView.requestFocus();
		mVideoView.start();
		playbackButton.setImageResource(FakeR.getId("ic_video_pause", "drawable"));
		playing = true;
	}

	private void pause() {
		mVideoView.pause();
		mHandler.removeCallbacks(updateVideoData);
		playbackButton.setImageResource(FakeR.getId("ic_video_play", "drawable"));
		playing = false;
	}

	private void stop() {
		playing = false;
		mHandler.removeCallbacks(updateVideoData);
		SeekBar seekBar = findViewById(FakeR.getId("media_seekbar", "id"));
		// Both the seek bar and the video return to 1 ms, the same start position set on prepare.
		seekBar.setProgress(1);
		mVideoView.seekTo(1);
		playbackButton.setImageResource(FakeR.getId("ic_video_play", "drawable"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Build.VERSION.SDK is the API level as a string. A first back press goes to
		// onBackPressed, while repeats and other keys get the default handling.
		if (Integer.parseInt(Build.VERSION.SDK) > 5
				&& keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			onBackPressed();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Back returns the same result as the discard button.
		goBack(ReturnAction.CANCEL);
	}

	enum ReturnAction {
		CANCEL,
		FINISH
	}
}
