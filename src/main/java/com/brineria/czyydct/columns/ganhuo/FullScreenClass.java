/*
 * Full-screen player for the current lesson's media. When lessonType is 0 it plays audio through
 * its own MediaPlayer and shows timed slide images; other types play video in the custom view.
 * onCreate reads the media URL, slide list, exercise list and start time from the intent extras
 * and starts playback, and each prepared listener then calls seekAndPlay to jump to that start
 * time. ProgressTicker reposts itself every 27 ms on the main-looper handler to advance slides,
 * pause for an ExerciseDialog when the position passes nextExerciseTime, and refresh the time
 * labels. The seeking flag set by the seek bar listener suspends that loop while the user drags,
 * and the full-screen button returns the current position as the result code.
 */
package com.brineria.czyydct.columns.ganhuo;

import app.lesson.exercise.ui.dialog.ExerciseDialog;
import app.media.ContentFragment;
import app.media.ImageLoadTask;
import app.text.StringUtils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.userdata.BookInfo;
import com.brineria.czyydct.userdata.ExerciseInfo;
import com.brineria.czyydct.userdata.SlideItem;
import com.brineria.czyydct.utilitis.BaseActivity;
import com.brineria.czyydct.utilitis.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

//度视频播放全屏
public class FullScreenClass extends BaseActivity {

	public TextView endTimeText;
	public TextView currentTimeText;
	public SeekBar seekBar;
	public ImageView playButton;
	public TextView startTimeText;
	public CustomVideoView videoView;
	public ProgressBar loadingBar;
	/**
	 * Created once in onCreate and scheduled on handler; onDestroy removes its pending callbacks
	 * and clears it so the loop stops.
	 */
	public ProgressTicker progressTicker;
	public Handler handler;

	public ImageView slideView;
	public String lessonDir;
	/**
	 * slideIndex is the index of the next slide to show, and nextSlideTime is that slide's start
	 * time in ms; the ticker shows slides[slideIndex] once the position passes nextSlideTime.
	 */
	public int slideIndex;
	public int nextSlideTime;
	/**
	 * Path of the slide image last shown, compared before loading so the same file is not decoded
	 * or downloaded again.
	 */
	public String currentSlidePath;

	public ArrayList<SlideItem> slides;
	public ArrayList<ExerciseInfo> exercises;
	public String mediaUrl;
	public int lessonType;

	public boolean finished;
	/**
	 * True between onStartTrackingTouch and a completed onStopTrackingTouch; the ticker skips its
	 * work while it is set.
	 */
	public boolean seeking;
	/**
	 * Read once when the activity object is constructed; onCreate uses it to find the lesson type
	 * of the studying entry.
	 */
	public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
	public int startTime;
	public int mediaDuration;

	public ExerciseDialog exerciseLoader;
	/**
	 * exerciseIndex is the next exercise to show: -1 means not yet located, and exercises.size()
	 * means none are left. nextExerciseTime is the playback time in ms that triggers it.
	 */
	public int exerciseIndex;
	public int nextExerciseTime;
	public MediaPlayer audioPlayer;
	/**
	 * Video position stored on pause and before an exercise dialog opens; it stays -1 until then,
	 * so onResume does not seek on first start.
	 */
	public int savedPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_fullscreenclass);
		playButton = (ImageView) this.findViewById(R.id.ivPalyAudio);
		currentTimeText = (TextView) this.findViewById(R.id.tvProgress);
		endTimeText = (TextView) this.findViewById(R.id.tvEnd);
		seekBar = (SeekBar) this.findViewById(R.id.sbVideo);
		startTimeText = (TextView) this.findViewById(R.id.tvStart);
		videoView = (CustomVideoView) this.findViewById(R.id.vvVideo);
		slideView = (ImageView) this.findViewById(R.id.ivSlide);
		loadingBar = (ProgressBar) this.findViewById(R.id.pbLoading);

		TextView fullScreen = (TextView) this.findViewById(R.id.tvFullScreen);
		videoView.loadingBar = loadingBar;
		loadingBar.setVisibility(View.GONE);
		// Slide file names are appended to this directory to find slide images already on disk.
		lessonDir = StringUtils.appendIntAndText(new StringBuilder()
								.append(MainApp.filesDir).append("/book"),
								MainApp.lessonState.selectedId,
								"/lesson/");
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.containsKey("url")) {
					mediaUrl = extras.getString("url");
				}
				if (extras.containsKey("slidlist")) {
					slides = (ArrayList<SlideItem>) extras.getSerializable("slidlist");
				}
				if (extras.containsKey("exerlist")) {
					exercises = (ArrayList<ExerciseInfo>) extras.getSerializable("exerlist");
				}
				// Playback starts from 0 when no start time is passed.
				startTime = extras.getInt("currenttime", 0);
			}
		}
		// With both at -1, the first tick sees position > -1 and moves exerciseIndex to 0 and
		// nextExerciseTime to the first exercise's time, unless seekAndPlay has already located an
		// exercise.
		exerciseIndex = -1;
		nextExerciseTime = -1;
			// Type 0 means audio with slides; any other value means video.
			lessonType = (Integer) unitInfo.m_classlist
							.get(unitInfo.StudyingIndex).get("LessonType");
		// Finishes before any player or handler is created; onDestroy checks both for null, so it
		// still works on this path.
		if (TextUtils.isEmpty(mediaUrl)) {
			Toast.makeText(this, "没有媒体文件。",
							Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		//初始化视频播放。
		slideIndex = 0;
		nextSlideTime = 0;
		savedPosition = -1;
			playButton.setTag(-1);
			if (lessonType == 0) {
				slideView.setVisibility(View.VISIBLE);
				videoView.setVisibility(View.GONE);
			} else {
				slideView.setVisibility(View.GONE);
				videoView.setVisibility(View.VISIBLE);
			}
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					if (FullScreenClass.this.isFinishing()) {
						return;
					}
					// Makes the ticker stop reading the position, and the labels stay at the full
					// duration.
					finished = true;
					updateTimeLabels(FullScreenClass.this, mediaDuration, mediaDuration);
				}
			});
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Deletes the file at the view's temp path and resets the player; returning
					// false makes MediaPlayer call the completion listener next.
					File file = new File(videoView.mTempPath);
					if (file.isFile() && file.exists()) {
						file.delete();
					}
					mp.reset();
					return false;
				}
			});
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					// Only video lessons use the view's prepared event; the duration must be set
					// before seekAndPlay so the labels and seek bar get the right maximum.
					if (lessonType > 0) {
						mediaDuration = videoView.durationMs;
						seekAndPlay(FullScreenClass.this, startTime);
						loadingBar.setVisibility(View.GONE);
					}
				}
			});

			if (lessonType == 0) {
				audioPlayer = new MediaPlayer();
				audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						finished = false;
					}
				});
				audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						mp.reset();
						return false;
					}
				});
				audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						mediaDuration = mp.getDuration();
						seekAndPlay(FullScreenClass.this, startTime);
					}
				});
			}
		handler = new Handler(Looper.getMainLooper());

		finished = false;

			if (lessonType == 0) {
				videoView.setVisibility(View.GONE);
				slideView.setVisibility(View.VISIBLE);
				// prepare() blocks until the audio is ready; on IOException the error is only
				// printed and the player is left unprepared.
				try {
					audioPlayer.setDataSource(mediaUrl);
					audioPlayer.prepare();
					audioPlayer.start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				loadingBar.setVisibility(View.VISIBLE);
				videoView.setVideoPath(mediaUrl);
				videoView.requestFocus();
				videoView.start();
			}
		playButton.setImageResource(R.drawable.ic_pause_accent);
		playButton.setTag(0);
		// Zero delay starts the 27 ms polling loop on the next main-looper pass.
		if (progressTicker == null) {
			progressTicker = new ProgressTicker();
			handler.postDelayed(progressTicker, 0);
		}
		playButton.setOnClickListener(new FullScreenPlayListener(this));
		seekBar.setOnSeekBarChangeListener(new SeekBarListener());

		fullScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position;
				if (lessonType == 0) {
					audioPlayer.pause();
					position = audioPlayer.getCurrentPosition();
				} else {
					videoView.pause();
					position = videoView.getCurrentPosition();
				}
				// The playback position is passed back as the result code, and no data intent is
				// sent.
				setResult(position, null);
				finish();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the polling loop before the audio player is released so that no tick reads a
		// released player.
		if (handler != null) {
			if (progressTicker != null) {
				handler.removeCallbacks(progressTicker);
				progressTicker = null;
			}
		}
		if (audioPlayer != null) {
			if (audioPlayer.isPlaying()) {
				audioPlayer.stop();
			}
			audioPlayer.release();
			audioPlayer = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// savedPosition is positive only after onPause or an exercise has stored it; this seeks
		// back but does not call start.
		if (lessonType > 0 && savedPosition > 0) {
			playButton.setImageResource(R.drawable.ic_pause_accent);
			playButton.setTag(0);
			videoView.seekTo(savedPosition);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only video is paused here; audio lessons keep playing in the background.
		if (lessonType > 0) {
			savedPosition = videoView.getCurrentPosition();
			playButton.setImageResource(R.drawable.ic_play_accent);
			playButton.setTag(1);
			videoView.pause();
		}
	}

	/**
	 * Finds the first exercise in [start, end] whose time is later than the given time. For
	 * example, with times 5000 and 12000 and time 8000, it sets index 1 and next time 12000; for
	 * time 15000 it sets index 2 (size) and leaves nextExerciseTime unchanged. An empty list gives
	 * index 0, which equals size.
	 */
	public final void locateExercise(int start, int end, int time) {
		if (exercises == null) {
			return;
		}
		for (int i = start; i <= end; ++i) {
			ExerciseInfo ex = exercises.get(i);
			int time2 = ex.time;
			if (time2 > time) {
				exerciseIndex = i;
				nextExerciseTime = time2;
				return;
			}
		}
		exerciseIndex = exercises.size();
	}

	/**
	 * Audio: seeks and plays, shows the last slide whose time is at or before newPosition, and
	 * points slideIndex at the following slide. For example, with slides at 0, 10000 and 20000 and
	 * newPosition 15000, it shows the second slide and sets slideIndex 2 and nextSlideTime 20000.
	 * Past the last slide, slideIndex stays unchanged. Video: it only seeks, and only while the
	 * player exists and the surface is live.
	 */
	public static void seekAndPlay(FullScreenClass activity, int newPosition) {
			if (activity.lessonType == 0) {
				activity.playButton.setImageResource(R.drawable.ic_pause_accent);
				activity.playButton.setTag(0);
				activity.audioPlayer.seekTo(newPosition);
				activity.audioPlayer.start();
				if (activity.slides != null) {
					SlideItem slide = null;
					for (int i = 0; i < activity.slides.size(); ++i) {
						SlideItem slide2 = activity.slides.get(i);
						if (slide2.time > newPosition) {
							activity.slideIndex = i;
							activity.nextSlideTime = slide2.time;
							break;
						}
						slide = slide2;
					}
					if (slide != null) {
						if (activity.currentSlidePath == null ||
										!activity.currentSlidePath.equals(activity.lessonDir + slide.fileName)) {
							activity.currentSlidePath = activity.lessonDir + slide.fileName;
							File file = new File(activity.currentSlidePath);
							if (file.exists()) {
								activity.slideView.setImageURI(Uri.fromFile(file));
							} else {
								final FullScreenClass owner = activity;
								new ImageLoadTask(new ImageLoadTask.ImageCallback() {

									@Override
									public void onImageLoaded(Bitmap bitmap) {
										owner.slideView.setImageBitmap(bitmap);
									}
								}, true).executeOnExecutor(ContentFragment.cachedThreadPool,
												slide.url,
												activity.currentSlidePath);
							}
						}
					}
				}
				if (activity.exercises != null) {
					activity.locateExercise(0, activity.exercises.size() - 1, newPosition);
				}
			} else {
				if (activity.videoView.mediaPlayer != null && !activity.videoView.surfaceReleased) {
					activity.playButton.setImageResource(R.drawable.ic_pause_accent);
					activity.playButton.setTag(0);
					activity.videoView.seekTo(newPosition);
					if (activity.exercises != null) {
						activity.locateExercise(0, activity.exercises.size() - 1, activity.videoView
										.getCurrentPosition());
					}
				}
			}
	}

	// Polls the playback position to switch slides, open exercises and refresh the time labels.
	public class ProgressTicker implements Runnable {
		@Override
		public void run() {
			int position;
			// For audio, the slide switch and the exercise check both use the player position; for
			// video, only the exercise check runs.
			if (lessonType == 0) {
				if (finished || seeking) {
					handler.postDelayed(this, 27);
					return;
				}
				position = audioPlayer.getCurrentPosition();
				if (position > nextSlideTime) {
					if (slides != null) {
						// The index is advanced only when a new image was shown. On the last
						// slide, nextSlideTime stays fixed, so later ticks find the same path and
						// do nothing.
						SlideItem slide = slides.get(slideIndex);
						if (currentSlidePath == null ||
										!currentSlidePath.equals(lessonDir + slide.fileName)) {
							currentSlidePath = lessonDir + slide.fileName;
							File file = new File(currentSlidePath);
							if (file.exists()) {
								slideView.setImageURI(Uri.fromFile(file));
							} else {
								new ImageLoadTask(new ImageLoadTask.ImageCallback() {

									@Override
									public void onImageLoaded(Bitmap bitmap) {
										slideView.setImageBitmap(bitmap);
									}
								}, true).executeOnExecutor(ContentFragment.cachedThreadPool,
												slide.url,
												currentSlidePath);
							}
							if (slideIndex + 1 < slides.size()) {
								slide = slides.get(++slideIndex);
								nextSlideTime = slide.time;
							}
						}
					}
				}
			} else {
				if (videoView.mediaPlayer == null || finished || videoView.surfaceReleased || seeking) {
					handler.postDelayed(this, 27);
					return;
				}
				position = videoView.getCurrentPosition();
			}
			// Opens at most one dialog at a time, because exerciseLoader stays non-null until the
			// dialog's callback clears it. When exerciseIndex equals size, no dialog opens even
			// though the time test keeps passing.
			if (position > nextExerciseTime && exercises != null) {
				if (exerciseIndex >= 0) {
					if (exerciseLoader == null &&
									exerciseIndex < exercises.size()) {
						if (lessonType == 0) {
							audioPlayer.pause();
						} else {
							savedPosition = videoView.getCurrentPosition();
							videoView.pause();
						}
						ExerciseInfo ex = exercises.get(exerciseIndex);
						exerciseLoader = new ExerciseDialog(FullScreenClass.this, ex,
										new ExerciseFinishCallback(), 1);
(exerciseLoader).show();
					}
				} else if (++exerciseIndex < exercises.size() && exerciseIndex >= 0) {
					ExerciseInfo ex = exercises.get(exerciseIndex);
					nextExerciseTime = ex.time;
				}
			}
			// The seek bar progress set here also fires onProgressChanged, which redraws the same
			// labels.
			updateTimeLabels(FullScreenClass.this, mediaDuration, position);
			handler.postDelayed(this, 27);
		}
	}

	/**
	 * Runs when an exercise dialog closes. It resumes audio, or seeks video back to savedPosition,
	 * and then arms the next exercise. If none remains, nextExerciseTime keeps its old value and
	 * exerciseIndex reaches size.
	 */
	public class ExerciseFinishCallback implements ExerciseDialog.ExerciseCallback {
		@Override
		public void onClosed(int score) {
			exerciseLoader = null;
			if (lessonType == 0) {
				audioPlayer.start();
			} else {
				videoView.seekTo(savedPosition);
			}
			if (++exerciseIndex < exercises.size()
							&& exerciseIndex >= 0) {
				ExerciseInfo ex = exercises.get(exerciseIndex);
				nextExerciseTime = ex.time;
			}
		}
	}

	/**
	 * Formats milliseconds as m:ss.t; for example, 125300 gives 125 s, 2 min, 5 s and tenths 3, so
	 * "2:05.3". Sets the seek bar maximum to duration before setting progress.
	 */
	public static void updateTimeLabels(FullScreenClass activity, int duration, int progress) {
		activity.seekBar.setMax(duration);
		activity.startTimeText.setText("0:00.0");
		int seconds = duration / 1000;
		int minutes = seconds / 60;
		String time = String.format(Locale.CHINESE,
						"%d:%02d.%01d",
						minutes, seconds - minutes * 60, duration / 100 % 10);
		activity.endTimeText.setText(time);

		activity.seekBar.setProgress(progress);

		seconds = progress / 1000;
		minutes = seconds / 60;
		time = String.format(Locale.CHINESE, "%d:%02d.%01d",
						minutes, seconds - minutes * 60, progress / 100 % 10);
		activity.currentTimeText.setText(time);
	}

	public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
			// fromUser is ignored, so ticker-driven progress changes also redraw the labels; video
			// is skipped until its player and surface exist.
			if (lessonType != 0) {
				if (videoView.mediaPlayer == null) {
					return;
				}
				if (videoView.surfaceReleased) {
					return;
				}
			}
			updateTimeLabels(FullScreenClass.this, mediaDuration, progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			if (lessonType != 0) {
				if (videoView.mediaPlayer == null) {
					return;
				}
				if (videoView.surfaceReleased) {
					return;
				}
			}
			seeking = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Ignores a drag whose start was rejected because the video was not ready.
			if (!seeking) {
				return;
			}
			int progress = seekBar.getProgress();
			// Repeats seekAndPlay's audio branch inline, using the released seek bar position.
			if (lessonType == 0) {
				seeking = false;
				playButton.setImageResource(R.drawable.ic_pause_accent);
				playButton.setTag(0);
				audioPlayer.seekTo(progress);
				audioPlayer.start();
				if (slides != null) {
					SlideItem slide = null;
					for (int i = 0; i < slides.size(); ++i) {
						SlideItem slide2 = slides.get(i);
						if (slide2.time > progress) {
							slideIndex = i;
							nextSlideTime = slide2.time;
							break;
						}
						slide = slide2;
					}
					if (slide != null) {
						if (currentSlidePath == null ||
										!currentSlidePath.equals(lessonDir + slide.fileName)) {
							currentSlidePath = lessonDir + slide.fileName;
							File file = new File(currentSlidePath);
							if (file.exists()) {
								slideView.setImageURI(Uri.fromFile(file));
							} else {
								new ImageLoadTask(new ImageLoadTask.ImageCallback() {

									@Override
									public void onImageLoaded(Bitmap bitmap) {
										slideView.setImageBitmap(bitmap);
									}
								} , true).executeOnExecutor(ContentFragment.cachedThreadPool,
												slide.url,
												currentSlidePath);
							}
						}
					}
				}
				if (exercises != null) {
					locateExercise(0, exercises.size() - 1, progress);
				}
			} else {
				// These checks return early with seeking still set, so the ticker stays paused
				// until a later drag completes.
				if (videoView.mediaPlayer == null) {
					return;
				}
				if (videoView.surfaceReleased) {
					return;
				}
				seeking = false;
				playButton.setImageResource(R.drawable.ic_pause_accent);
				playButton.setTag(0);
				videoView.seekTo(progress);
				if (exercises != null) {
					locateExercise(0, exercises.size() - 1,
									videoView.getCurrentPosition());
				}
			}
		}
	}

}
