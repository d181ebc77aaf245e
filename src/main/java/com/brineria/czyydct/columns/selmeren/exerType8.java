/*
 * Shows one pronunciation exercise from the activity's bookList at listPosition2. The user can
 * play the reference audio, record their own reading within a time limit based on the sentence
 * length, replay the recording and see a five-shield score. onViewCreated binds the views,
 * restores any score already stored in the exercise map and wires the inner listeners.
 * RecordClickListener gets the microphone permission, then starts AudioRecorder and a
 * RecordCountdown; ScoreResultCallback writes the returned score into currentExercise and redraws
 * the shields. The shared playState field (0 idle, 1 recording, 3 playing) decides which listener
 * may act, and NavClickListener submits the stored score once per exercise before moving on.
 */
package com.brineria.czyydct.columns.selmeren;

import app.selmeren.listener.ModeMenuItemClickListener;
import app.selmeren.listener.NavigateClickListener;
import app.selmeren.listener.PcmConvertCallback;
import app.selmeren.listener.RecordCompletionListener;
import app.text.StringUtils;
import app.media.AppUtils;
import app.media.AudioRecorder;
import app.media.AudioScoreUploader;
import app.media.ContentFragment;
import app.media.JsonRequestTask;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;
import com.brineria.czyydct.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

// 试题类型08 ==== 针对语音发音评测的
public class exerType8 extends ContentFragment {
	/**
	 * The exercise map taken from activity.bookList. Keys read here are "ID", "Question",
	 * "Answer", "Media", "ExerciseScore" (a numeric string) and "ExerciseScore5" (an int). Scores
	 * and the "Submited" mark are written back into this same map.
	 */
	public HashMap<String, Object> currentExercise;

	public TextView wordEnText;
	public ImageView audioButton;
	public Button prevButton, nextButton;
	public LinearLayout shieldLayout, scoreLayout;
	public TextView recordText;
	public ImageView playRecordIcon, recordIcon;
	public TextView scoreText, commentText;
	public ImageView shield1Image, shield2Image, shield3Image, shield4Image, shield5Image;
	public ProgressBar scoreProgress;
	/**
	 * Id of the view whose playback PlayClickListener last started, so the playing source can be
	 * told apart from the other.
	 */
	public int clickedViewId;
	public ImageView ifdoImage;
	public MediaPlayer mediaPlayer;
	public int playState; // 0-空闲, 1-录音, 3-播放
	/**
	 * Tag of the latest add/remove wrong-book request; onDataReceived drops any case-77 response
	 * whose idflag differs from it.
	 */
	public String pendingRequestTag;
	public AudioRecorder recorder;
	public int recordSeconds; // 录音的最大时间，单位：秒
	public RecordCountdown recordTimer; // 录音倒计时
	public boolean answered; // 标记是否给出评分
	public boolean recordReady; // 标记录音是否完成
	/**
	 * Number of scores received while this view is shown. Recording is refused from three on, and
	 * a score is only submitted while this is at most three.
	 */
	public int recordCount;

	/**
	 * Reads the int "QType" of the exercise at pos and navigates to the fragment for that type.
	 * Types 11 and 13 share one destination. A type with no case, such as 10 or 12, leaves the
	 * screen unchanged. The cast requires "QType" to be stored as an Integer.
	 */
	public static void navigateToExercise(exerType8 fragment, int pos) {
		switch ((int) fragment.activity.bookList.get(pos).get("QType")) {
			case 1:
				fragment.activity.navController.navigate(R.id.id_exertype1);
				break;
			case 2:
				fragment.activity.navController.navigate(R.id.id_exertype2);
				break;
			case 3:
				fragment.activity.navController.navigate(R.id.id_exertype3);
				break;
			case 4:
				fragment.activity.navController.navigate(R.id.id_exertype4);
				break;
			case 5:
				fragment.activity.navController.navigate(R.id.id_exertype5);
				break;
			case 6:
				fragment.activity.navController.navigate(R.id.id_exertype6);
				break;
			case 7:
				fragment.activity.navController.navigate(R.id.id_exertype7);
				break;
			case 8:
				fragment.activity.navController.navigate(R.id.id_exertype8);
				break;
			case 9:
				fragment.activity.navController.navigate(R.id.id_exertype9);
				break;
			case 11:
			case 13:
				fragment.activity.navController.navigate(R.id.id_exertype11);
				break;
			case 14:
				fragment.activity.navController.navigate(R.id.id_exertype14);
				break;
			case 15:
				fragment.activity.navController.navigate(R.id.id_exertype15);
				break;
			case 16:
				fragment.activity.navController.navigate(R.id.id_exertype16);
				break;
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// These base-class fields are set before inflating, so the base class can use them once
		// the view exists.
		cachePath = "ExerType8";
		layoutResId = R.layout.fragment_exertype8;
		View rootView = inflater.inflate(R.layout.fragment_exertype8, container, false);
		return rootView;
	}

	@Override
	public void onDataReceived(int dataFlag, String idflag, JSONArray js, String str, byte[] buffer) {
		String actionString;
		// Only request code 77, the one given to the wrong-book button's JsonRequestTask, is
		// handled; other codes are ignored.
		switch (dataFlag) {
			// 77：加入或移出错题本的请求
			case 77:
				// A response whose tag doesn't match the saved one belongs to an older request and
				// is not shown.
				if (!idflag.equals(pendingRequestTag))
					return;
				// -200：当前在错题本中
				if (activity.dictationIndex == -200)
					actionString = "移出";
				else
					actionString = "添加";
				String msgString;
				// Only the exact reply "OK" counts as success; any other text, including an empty
				// one, gives the retry message.
				if (str.equals("OK"))
					msgString = StringUtils.startBuilder(actionString) + "错题本成功。";
				else
					msgString = StringUtils.builderOfTwo("未能正确", actionString) + "错题本，请稍后再试。";
				Toast.makeText(activity, msgString, Toast.LENGTH_SHORT).show();
				break;
		}
	}

	@Override
	public void onDestroyView() {
		// Releasing the player, recorder and timer, and setting them to null, lets the null checks
		// in onTick, onFinish and PlayClickListener stop early if a callback arrives after the
		// view is gone.
		super.onDestroyView();

		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		if (recorder != null) {
			recorder.release();
			recorder = null;
		}

		if (recordTimer != null) {
			recordTimer.cancel();
			recordTimer = null;
		}
	}

	// 响应点击事件---用户点击"上一题"，"继续"或"结束"按钮
	public class NavClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// The position is not lowered below 0, so a press on the first exercise just reloads
			// it.
			if (view == prevButton) {
				activity.playClickSound();
				if (activity.listPosition2 > 0)
					activity.listPosition2 -= 1;
				exerType8.navigateToExercise(exerType8.this, activity.listPosition2);
			} else if (view == nextButton) {
				activity.playClickSound();
				// The score is submitted at most once per exercise, because the "Submited" key is
				// set after the first pass whether or not a request was sent.
				if (recordCount <= 3 && !currentExercise.containsKey("Submited")) {
					// 将得分提交给服务器
					int score5 = -1;
					if (currentExercise.containsKey("ExerciseScore5"))
						score5 = (int) currentExercise.get("ExerciseScore5");
					String score100 = "-1";
					if (currentExercise.containsKey("ExerciseScore")) {
						String stemp = (String) currentExercise.get("ExerciseScore");
						if (stemp != null) {
							// ExerciseScore is scaled by ten and rounded, e.g. "8.56" → 85.6 →
							// "86"; a negative value is sent as "-1".
							if (Double.parseDouble(stemp) < 0)
								score100 = "-1";
							else
								score100 = String.format(Locale.CHINESE, "%.0f", Double.parseDouble(stemp) * 10);
						}
					}
					// 标记当前单元的数据需要更新
					if (activity.recordsG != null && activity.listPosition >= 0 && activity.dictationIndex > 0) {
						activity.recordsG.get(activity.listPosition).put("DataUpdate", 1);
					}

					// With no positive unit index nothing is sent, but the exercise is still
					// marked as submitted below.
					if (activity.dictationIndex > 0) {
						String idstring = String.valueOf((int) currentExercise.get("ID"));
						String answerStr = "";
						HashMap<String, String> params = new HashMap<>();
						params.put("unitid", String.valueOf(activity.dictationIndex));
						params.put("exerindex", String.valueOf(activity.listPosition2));
						params.put("exerid", idstring);
						params.put("score5", String.valueOf(score5));
						params.put("score100", score100);
						params.put("answer", answerStr);

						// Request code 29 has no case in this fragment's onDataReceived, so its
						// reply is not handled here.
						JsonRequestTask task = new JsonRequestTask("https://api.example/v3/exerdata/submitexer", 29, params, activity);
						task.executeOnExecutor(cachedThreadPool);
					}

					// 标记为已经提交给服务器
					currentExercise.put("Submited", 1);
				}
				// 按钮上的文本是"继续"，更新题目
				if (nextButton.getText().equals("继续")) {
					// The position is advanced before navigating, so the shared index already
					// points at the new exercise when the next fragment reads it.
					exerType8.navigateToExercise(exerType8.this, ++activity.listPosition2);
				}
				// 按钮上的文本是"结束"，跳转到结束页面
				else if (nextButton.getText().equals("结束")) {
					// The button label set in onViewCreated decides the action; "结束" marks the
					// last exercise in the list.
					activity.navController.navigate(R.id.id_exerfinish);
				}
			}
		}
	}

	// 用来接收评分的结果
	public class ScoreResultCallback implements AudioScoreUploader.ScoreCallback {
		@Override
		public void onScore(int error_code, String cost, int score5, String comment) {
			// 没有异常发生，正确接收了服务器的评分
			if (error_code == 0) {
				// Storing the score in the shared map lets NavClickListener submit it and lets a
				// reopened view show it again.
				currentExercise.put("ExerciseScore", cost);
				currentExercise.put("ExerciseScore5", score5);

				// One shield is filled per point of score5; e.g. 3 fills shields 1–3 with the _d
				// image and leaves 4–5 with _u.
				if (score5 >= 1)
					shield1Image.setImageResource(R.drawable.ic_shield_full_d);
				else
					shield1Image.setImageResource(R.drawable.ic_shield_full_u);

				if (score5 >= 2)
					shield2Image.setImageResource(R.drawable.ic_shield_full_d);
				else
					shield2Image.setImageResource(R.drawable.ic_shield_full_u);

				if (score5 >= 3)
					shield3Image.setImageResource(R.drawable.ic_shield_full_d);
				else
					shield3Image.setImageResource(R.drawable.ic_shield_full_u);

				if (score5 >= 4)
					shield4Image.setImageResource(R.drawable.ic_shield_full_d);
				else
					shield4Image.setImageResource(R.drawable.ic_shield_full_u);

				if (score5 >= 5)
					shield5Image.setImageResource(R.drawable.ic_shield_full_d);
				else
					shield5Image.setImageResource(R.drawable.ic_shield_full_u);

				shieldLayout.setVisibility(View.VISIBLE);

				// Level 1 on ifdoImage marks a pass (score5 of 3 or more) and level 0 marks a
				// fail; onViewCreated uses level 2 when no score exists.
				if (score5 >= 3)
					ifdoImage.setImageLevel(1);
				else
					ifdoImage.setImageLevel(0);
			} else {
				// On an error only the shields are hidden; the score text and comment below are
				// still filled from cost and comment.
				shieldLayout.setVisibility(View.INVISIBLE);
			}
			answered = true; // 已经给出评分了
			// Incremented on errors too, so a failed scoring still uses up one of the three
			// attempts.
			recordCount += 1; // 已录音的次数
			commentText.setVisibility(View.VISIBLE);
			scoreProgress.setVisibility(View.INVISIBLE);
			String scoreString = String.format(Locale.CHINESE, "得分：%s", cost);
			scoreText.setText(scoreString);
			commentText.setText(comment);
			// 如果录音也完成了
			if (recordReady && (String) currentExercise.get("Question") != null) {
				if (recordCount >= 3) {
					recordText.setText("您的录音机会已用完。");
				} else {
					String textString = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
					recordText.setText(textString);
				}
				recordIcon.setImageResource(R.drawable.ic_record);
				applyImageLevel(playRecordIcon);
			}
		}
	}

	// 用来记录录音时的剩余时间
	public class RecordCountdown extends CountDownTimer {
		/**
		 * Length of the countdown in whole seconds, e.g. 4000 ms gives 4; onTick ignores any
		 * reading above it.
		 */
		public final int totalSeconds;

		public RecordCountdown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			totalSeconds = (int) (millisInFuture / 1000);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Ticks do nothing once the activity is finishing, the recorder is gone or recording
			// has stopped.
			if (activity.isFinishing()) return;
			if (recorder == null) return;
			if (playState != 1) {   // 1--表示"录音"
				return;
			}

			// Integer division drops the fraction, e.g. 3999 ms left shows as 3.
			int left = (int) (millisUntilFinished / 1000);
			if (left < 0 || left > totalSeconds) {
				return;
			}
			String stemp = String.format(Locale.CHINESE, "点击停止或%d秒后结束", left);
			recordText.setText(stemp);
		}

		@Override
		public void onFinish() {
			if (activity.isFinishing()) return;
			// Stops recording when time runs out; an IllegalStateException from stop is printed
			// and the reference is still cleared.
			if (recorder != null) {
				try {
					recorder.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				// The recorder is a singleton, which PermissionCallback fetches again before the
				// next recording.
				recorder = null;
			}
		}
	}

	public class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Playback starts only from the idle state, so it cannot overlap recording or another
			// playback.
			if (playState != 0) // 0--空闲, 1--录音, 3--播放
				return;
			// The file path comes from the view's tag, set in onViewCreated; a view with no tag or
			// no file on disk does nothing.
			String fileString = (String) view.getTag();
			if (fileString == null)
				return;
			if (!StringUtils.fileExists(fileString))
				return;
			if (mediaPlayer == null) {
				return;
			}

			// playState is set before preparing so a second click is blocked; it returns to 0 if
			// loading fails.
			playState = 3;

			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();

			// A MediaPlayer accepts setDataSource only in its idle state, so reset is needed
			// before reusing it.
			mediaPlayer.reset(); // 把各项参数恢复到初始状态
			try {
				mediaPlayer.setDataSource(fileString); // 该音频文件的位置
				mediaPlayer.prepare(); // 加载流媒体文件
			} catch (IOException e) {
				e.printStackTrace();
				playState = 0;
				return;
			}
			if (!mediaPlayer.isPlaying()) {
				clickedViewId = view.getId();
				// The clicked source's icon gets level 0 and the other icon gets its normal level
				// through applyImageLevel.
				if (clickedViewId == R.id.ivAudio0) {
					audioButton.setImageLevel(0);
					applyImageLevel(playRecordIcon);
				} else if (clickedViewId == R.id.ivPlayrecord || clickedViewId == R.id.rlPlayRecord || clickedViewId == R.id.tvPlayrecordText) {
					playRecordIcon.setImageLevel(0);
					applyImageLevel(audioButton);
				}
				mediaPlayer.start();
			}
		}
	}

	// 用户点击了录音图标
	public class RecordClickListener implements View.OnClickListener {
		public exerType8 exercise = exerType8.this;

		@Override
		public void onClick(View view) {
			// At most three recordings per showing of the exercise.
			if (recordCount >= 3)
				return;
			if (playState == 2)
				return;
			// 正在播放读音
			if (playState == 3) {
				// Starting a recording first stops any reference or recorded audio that is
				// playing.
				if (mediaPlayer != null && mediaPlayer.isPlaying())
					mediaPlayer.stop();
			}
			// 正在录音，说明点击了"结束录音"
			if (playState == 1) {
				// A click while recording is the stop action: it stops the recorder and cancels
				// the countdown early.
				if (recorder != null) {
					try {
						recorder.stop();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
					recorder = null;
				}
				if (recordTimer != null) {
					recordTimer.cancel();
					recordTimer = null;
				}
			} else {
				// playState becomes 1 before the permission answer, so clicks on play buttons are
				// ignored while the request is pending; denial sets it back to 0.
				playState = 1;
				// Request code 9 is the one PermissionCallback checks for.
				activity.requestAppPermissions(9, new PermissionCallback(), "android.permission.RECORD_AUDIO");
			}
		}

		public class PermissionCallback implements BaseActivity.PermissionResultCallback {
			@Override
			public void onPermissionResult(int requestCode, @NonNull int[] grantResults) {
				switch (requestCode) {
					case 9:
						// Only the first grant result is checked, because just one permission is
						// requested.
						if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
							playRecordIcon.setImageLevel(0);
							recordIcon.setImageResource(R.drawable.ic_record_u);
							int id = (int) currentExercise.get("ID");
							// The recording is named userId_ID; the replay buttons in
							// onViewCreated look for this name followed by ".wav" in the same
							// folder.
							String recordfile = MainApp.lessonState.userId + "_" + id;
							String recordwavfile = MainApp.filesDir +
									"/book" + MainApp.lessonState.selectedId + "/audio/" + recordfile;
							if (recorder == null)
								recorder = AudioRecorder.SingletonHolder.INSTANCE;
							recorder.setup(recordwavfile, new PcmConvertCallback(RecordClickListener.this, recordwavfile, recordfile));
							// 超过规定时间就自动停止录音
							recordTimer = new RecordCountdown(recordSeconds * 1000, 1000);
							recordTimer.start();
							recorder.start2(null);
						} else {
							playState = 0;
							Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
						}
						break;
				}
			}
		}
	}

	public class MenuClickListener implements View.OnClickListener {
		public exerType8 exercise = exerType8.this;

		@Override
		public void onClick(View view) {
			// With no exercise list there is nothing to offer in the menu.
			if (activity.bookList == null)
				return;
			activity.playClickSound();
			PopupMenu popupMenu = new PopupMenu(activity, view);
			final Menu menu = popupMenu.getMenu();
			int n = activity.bookList.size();
			for (int i = 0; i < n; i++) {
				String titleString = (String) activity.bookList.get(i).get("Title");
				// Item ids are list index plus one, and the order follows the list, so the first
				// exercise has id 1.
				menu.add(0, i + 1, i, titleString);
			}
			popupMenu.setOnMenuItemClickListener(new ModeMenuItemClickListener(this));
			popupMenu.show();
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		int n = activity.bookList.size();
		String descString, textString;

		// The position is checked before reading. If it is past the list or the entry is null, the
		// user returns to the wrong-book page (-200) or the start page.
		if (activity.listPosition2 < n) {
			currentExercise = activity.bookList.get(activity.listPosition2);
		}
		if (activity.listPosition2 >= n || currentExercise == null) {
			if (activity.dictationIndex == -200)
				activity.navController.navigate(R.id.id_exerbook);
			else
				activity.navController.navigate(R.id.id_exerstart);
			return;
		}
		// The player is created only after the checks pass, so an early return leaves mediaPlayer
		// null.
		mediaPlayer = new MediaPlayer(); // 用来播放音频文件

		// 用来提示目前做第几题
		TextView tvTitle = rootView.findViewById(R.id.tvTitle);
		wordEnText = rootView.findViewById(R.id.tvWorden);
		TextView wordcnText = rootView.findViewById(R.id.tvWordcn);
		audioButton = rootView.findViewById(R.id.ivAudio0);
		prevButton = rootView.findViewById(R.id.btPre);
		nextButton = rootView.findViewById(R.id.btNxt);
		Button backButton = rootView.findViewById(R.id.btGoback);
		shieldLayout = rootView.findViewById(R.id.llShield);
		scoreLayout = rootView.findViewById(R.id.llScore);
		RelativeLayout playRecordLayout = rootView.findViewById(R.id.rlPlayRecord);
		RelativeLayout recordLayout = rootView.findViewById(R.id.rlRecord);
		TextView playRecordText = rootView.findViewById(R.id.tvPlayrecordText);
		recordText = rootView.findViewById(R.id.tvRecordText);
		playRecordIcon = rootView.findViewById(R.id.ivPlayrecord);
		recordIcon = rootView.findViewById(R.id.ivRecord);
		scoreText = rootView.findViewById(R.id.tvScore);
		commentText = rootView.findViewById(R.id.tvComment);

		shield1Image = rootView.findViewById(R.id.ivShield1);
		shield2Image = rootView.findViewById(R.id.ivShield2);
		shield3Image = rootView.findViewById(R.id.ivShield3);
		shield4Image = rootView.findViewById(R.id.ivShield4);
		shield5Image = rootView.findViewById(R.id.ivShield5);
		ifdoImage = rootView.findViewById(R.id.ivIfdo);
		scoreProgress = rootView.findViewById(R.id.pbGetscore);

		PlayClickListener playclicklistener = new PlayClickListener();
		NavClickListener navclicklistener = new NavClickListener();

		// 注册事件管理器
		ImageView imageView = rootView.findViewById(R.id.ivBack);
		imageView.setOnClickListener(new NavigateClickListener(this));
		imageView = rootView.findViewById(R.id.ivMenu);
		imageView.setOnClickListener(new MenuClickListener());

		// The counter is one-based, e.g. position 0 in a list of 10 shows "1/10".
		descString = String.format(Locale.CHINESE, "同步测验（语音测评） %d/%d", activity.listPosition2 + 1, n);
		tvTitle.setText(descString);

		prevButton.setText("上一题");
		if (activity.listPosition2 == 0)
			prevButton.setVisibility(View.INVISIBLE);
		else
			prevButton.setVisibility(View.VISIBLE);
		if (activity.listPosition2 == n - 1) {
			nextButton.setText("结束");
		} else {
			nextButton.setText("继续");
		}
		Space spShield = rootView.findViewById(R.id.spGoback);
		// When pageFlag is 0, the back-to-finish button and its spacer take no space at all.
		if (activity.pageFlag == 0) {
			backButton.setVisibility(View.GONE);
			spShield.setVisibility(View.GONE);
		} else {
			backButton.setVisibility(View.VISIBLE);
			spShield.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					activity.navController.navigate(R.id.id_exerfinish);
				}
			});
		}

		// Copied into a final local so the click handler below can use it.
		final int exerciseId = (int) currentExercise.get("ID");
		// 加入或移出错题本的按钮
		Button button = (Button) rootView.findViewById(R.id.btAddexercise);
		Resources resources = getResources();
		Drawable drawable1;
		if (activity.dictationIndex == -200) {
			button.setText("移出错题本");
			drawable1 = resources.getDrawable(R.drawable.ic_remove_word);
		} else {
			button.setText("加入错题本");
			drawable1 = resources.getDrawable(R.drawable.ic_add_word);
		}
		// setCompoundDrawables uses the drawable's own bounds, so the 24dp size has to be set on
		// the drawable first.
		int dpIconSize = resources.getDimensionPixelSize(R.dimen.App_size_dp24);
		drawable1.setBounds(0, 0, dpIconSize, dpIconSize);
		button.setCompoundDrawables(null, drawable1, null, null);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Requests are sent only for a positive exercise id.
				if (exerciseId > 0) {
					activity.showIntro = true;
					HashMap<String, String> params = new HashMap<>();
					params.put("exerid", String.valueOf(exerciseId));
					params.put("unitid", String.valueOf(activity.dictationIndex));
					JsonRequestTask jsonRequestTask = new JsonRequestTask("https://api.example/v3/exerdata/addexercise", 77, params, activity);
					// 保存标记，用于onDataReceived里过滤
					pendingRequestTag = jsonRequestTask.requestTag;
					jsonRequestTask.executeOnExecutor(cachedThreadPool);
				}
			}
		});

		prevButton.setOnClickListener(navclicklistener);
		nextButton.setOnClickListener(navclicklistener);

		textString = (String) currentExercise.get("Question");
		// Without a question text the rest of the setup is skipped: no recording listeners are
		// attached and recordSeconds stays 0.
		if (textString != null) {
			wordEnText.setText(textString);
			String wordcnString = (String) currentExercise.get("Answer");
			wordcnText.setText(wordcnString);
			playState = 0;
			// 记录句子的发音音频文件名
			String audioFile = (String) currentExercise.get("Media");
			String audioPath = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/audio/" + audioFile;
			// 检查文件是否存在
			File file = new File(audioPath);
			// The reference audio button is enabled only for an existing, non-empty file;
			// otherwise it has no tag and cannot play.
			if (file.exists() && file.isFile() && file.length() > 0) {
				audioButton.setTag(audioPath);
				audioButton.setImageLevel(1);
				audioButton.setOnClickListener(playclicklistener);
				audioButton.setEnabled(true);
			} else {
				audioButton.setImageLevel(0);
				audioButton.setEnabled(false);
			}

			// 播放录音文件的名字
			int idx = (int) currentExercise.get("ID");
			// Replay is bound to three views, all tagged with the expected recording path.
			String recordPath = MainApp.filesDir +
					"/book" + MainApp.lessonState.selectedId + "/audio/" + MainApp.lessonState.userId + "_" + idx + ".wav";
			playRecordLayout.setTag(recordPath);
			playRecordLayout.setOnClickListener(playclicklistener);
			playRecordText.setTag(recordPath);
			playRecordText.setOnClickListener(playclicklistener);
			playRecordIcon.setOnClickListener(playclicklistener);
			playRecordIcon.setTag(recordPath);
			applyImageLevel(playRecordIcon);

			// Attempts restart from zero each time the exercise is shown.
			recordCount = 0;
			if (currentExercise.containsKey("ExerciseScore5") && (int) currentExercise.get("ExerciseScore5") >= 0) {
				int score = (int) currentExercise.get("ExerciseScore5");
				if (score >= 0) {
					if (score >= 3)
						ifdoImage.setImageLevel(1);
					else
						ifdoImage.setImageLevel(0);
				} else
					ifdoImage.setImageLevel(2);

				String scoreString = (String) currentExercise.get("ExerciseScore");
				String commentString;
				if (scoreString != null) {
					// The comment text is rebuilt from the numeric score, since only the score is
					// kept in the map.
					commentString = AppUtils.scoreComment(Double.parseDouble(scoreString));
					commentText.setVisibility(View.VISIBLE);
					scoreProgress.setVisibility(View.INVISIBLE);
					scoreString = String.format(Locale.CHINESE, "得分：%s", scoreString);
					scoreText.setText(scoreString);
					commentText.setText(commentString);

					if (score >= 1)
						shield1Image.setImageResource(R.drawable.ic_shield_full_d);
					else
						shield1Image.setImageResource(R.drawable.ic_shield_full_u);

					if (score >= 2)
						shield2Image.setImageResource(R.drawable.ic_shield_full_d);
					else
						shield2Image.setImageResource(R.drawable.ic_shield_full_u);

					if (score >= 3)
						shield3Image.setImageResource(R.drawable.ic_shield_full_d);
					else
						shield3Image.setImageResource(R.drawable.ic_shield_full_u);

					if (score >= 4)
						shield4Image.setImageResource(R.drawable.ic_shield_full_d);
					else
						shield4Image.setImageResource(R.drawable.ic_shield_full_u);

					if (score >= 5)
						shield5Image.setImageResource(R.drawable.ic_shield_full_d);
					else
						shield5Image.setImageResource(R.drawable.ic_shield_full_u);

					shieldLayout.setVisibility(View.VISIBLE);
				}

			} else {
				// With no stored score, the score area is hidden and the reference audio plays at
				// once. If the file is missing, the button has no tag and nothing plays.
				ifdoImage.setImageLevel(2);
				shieldLayout.setVisibility(View.INVISIBLE);
				scoreLayout.setVisibility(View.INVISIBLE);
				playclicklistener.onClick(audioButton);
			}

			RecordClickListener recordClickListener = new RecordClickListener();
			recordLayout.setOnClickListener(recordClickListener);
			recordText.setOnClickListener(recordClickListener);

			// The time limit grows by one second per 12 characters, plus two, e.g. 30 characters →
			// 30/12 = 2 → 4 seconds; fewer than 12 characters gives 2.
			recordSeconds = textString.length() / 12 + 2;
			if (recordCount >= 3) {
				recordText.setText("您的录音机会已用完。");
			} else {
				textString = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
				recordText.setText(textString);
			}

			// Set last, after any automatic playback above has already started.
			mediaPlayer.setOnCompletionListener(new RecordCompletionListener(this));
		}
	}

}
