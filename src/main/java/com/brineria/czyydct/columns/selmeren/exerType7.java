/*
 * Shows one fill-in-the-blank exercise, taken from activity.bookList at listPosition2, and lets
 * the user spell the answer on an on-screen letter keypad. onViewCreated lays out the question
 * words and the blank in rows that wrap at the screen width. It also builds a shuffled keypad from
 * the answer's letters plus extra letters, restores any earlier result stored in the exercise map,
 * and starts the audio if its file exists. Letter taps append to answerView, and the action
 * buttons clear it, delete from it or grade it through submitAnswer. submitAnswer writes the score
 * and the input back into the shared map and posts them when dictationIndex is positive. The
 * navigation buttons and the menu change activity.listPosition2 before jumpToQuestion picks the
 * next destination by QType.
 */
package com.brineria.czyydct.columns.selmeren;

import app.text.StringUtils;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupMenu;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.media.ContentFragment;
import app.media.JsonRequestTask;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * The public fields hold the views and state that the inner listeners and the static submitAnswer
 * read after onViewCreated has returned.
 */
public class exerType7 extends ContentFragment {
	public Button prevButton;
	public Button nextButton;
	public ImageView audioButton;
	public TextView tipsView;
	public TextView answerView;

	/**
	 * Image level 1 marks a score of 3 or more, level 0 a lower score, and level 2 no stored
	 * score.
	 */
	public ImageView resultIcon;

	/**
	 * Holds the request tag of the latest add/remove request; onDataReceived drops type-77 replies
	 * whose tag differs.
	 */
	public String pendingTag;

	/**
	 * Length of the longest slash-separated answer alternative; LetterTouchListener caps the input
	 * at this length plus 2 characters.
	 */
	public int maxAnswerLength;

	/**
	 * The very map object held in bookList, so values that submitAnswer puts here stay in the list
	 * when this screen is opened again.
	 */
	public HashMap<String, Object> exerciseData;

	/**
	 * Created only when the audio file exists, and released in onDestroyView.
	 */
	public MediaPlayer mediaPlayer;
	/**
	 * Resets the revealed hint back to the placeholder text after a delay.
	 */
	public HintTimer hintTimer;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		cachePath = "ExerType7";
		layoutResId = R.layout.fragment_exertype7;
		return inflater.inflate(R.layout.fragment_exertype7, container, false);
	}

	@SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// The do/while(false) only gives a single exit with break; returnFlag ends up true when
		// listPosition2 is past the end of bookList or the entry there is null.
		boolean returnFlag = false;

		do {
			if (activity.listPosition2 < activity.bookList.size() &&
				(exerciseData = activity.bookList.get(activity.listPosition2)) != null) break;

			returnFlag = true;
		} while (false);

		if (returnFlag) {
			// Leaves before super.onViewCreated, so none of the views below are set up for a
			// missing entry.
			activity.navController.navigate(activity.dictationIndex == -200 ? R.id.id_exerbook : R.id.id_exerstart);
			return;
		}

		super.onViewCreated(view, savedInstanceState);

		TextView tvTitle = rootView.findViewById(R.id.tvTitle);
		prevButton = rootView.findViewById(R.id.btPre);
		nextButton = rootView.findViewById(R.id.btNxt);
		Button btGoback = rootView.findViewById(R.id.btGoback);
		resultIcon = rootView.findViewById(R.id.ivIfdo);
		LinearLayout llQuestion = rootView.findViewById(R.id.llQuestions);
		audioButton = rootView.findViewById(R.id.ivAudio);
		tipsView = rootView.findViewById(R.id.tvTips);
		LinearLayout llLetters = rootView.findViewById(R.id.llLetters);

		View ivBack = rootView.findViewById(R.id.ivBack);
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.playClickSound();
				// pageFlag 0 goes back to a list screen; any other value goes to the finish
				// screen.
				if (activity.pageFlag == 0) {
					activity.navController.navigate(activity.dictationIndex == -200 ? R.id.id_exerbook : R.id.id_selmeren);
				} else {
					activity.navController.navigate(R.id.id_exerfinish);
				}
			}
		});

		View ivMenu = rootView.findViewById(R.id.ivMenu);
		ivMenu.setOnClickListener(new MenuClickListener());

		int total = activity.bookList.size();
		// Shows the 1-based position, e.g. index 2 of 10 gives "3/10".
		tvTitle.setText(String.format(Locale.CHINESE, "同步测验（单空格填空） %d/%d", activity.listPosition2 + 1, total));

		prevButton.setText("上一题");
		if (activity.listPosition2 == 0) {
			prevButton.setVisibility(View.INVISIBLE);
		} else {
			prevButton.setVisibility(View.VISIBLE);
		}

		// NavClickListener reads this label back, so on the last question "next" finishes instead
		// of advancing.
		nextButton.setText(activity.listPosition2 == total - 1 ? "结束" : "继续");

		Space spGoback = rootView.findViewById(R.id.spGoback);
		if (activity.pageFlag == 0) {
			btGoback.setVisibility(View.GONE);
			spGoback.setVisibility(View.GONE);
		} else {
			btGoback.setVisibility(View.VISIBLE);
			spGoback.setVisibility(View.VISIBLE);
			btGoback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					activity.navController.navigate(R.id.id_exerfinish);
				}
			});
		}

		TextView tvExerciseInfo = rootView.findViewById(R.id.tvExerciseInfo);
		tvExerciseInfo.setText("    请在空格处填空。完成后点击确认按钮。");

		NavClickListener ncl = new NavClickListener();
		prevButton.setOnClickListener(ncl);
		nextButton.setOnClickListener(ncl);

		// ActionTouchListener tells the three buttons apart by their text, so these labels must
		// match its switch cases exactly.
		ActionTouchListener atl = new ActionTouchListener();
		Button btClearAnswer = rootView.findViewById(R.id.btClear);
		Button btDelAnswer = rootView.findViewById(R.id.btDel);
		Button btConfirm = rootView.findViewById(R.id.btOK);
		btClearAnswer.setText("清空");
		btConfirm.setText("确定");
		btDelAnswer.setText("删除");
		btClearAnswer.setOnTouchListener(atl);
		btDelAnswer.setOnTouchListener(atl);
		btConfirm.setOnTouchListener(atl);

		TextView tvText;

		// Answer holds alternatives separated by "/"; for "colour/color" maxAnswerLength becomes 6
		// and longestAnswer "colour", which sizes the blank.
		String sAnswer = (String) exerciseData.get("Answer");
		if (sAnswer != null) {
			maxAnswerLength = 0;
			String longestAnswer = "";
			String[] sArray = sAnswer.split("/");
			for (String s : sArray) {
				if (s.length() > maxAnswerLength) {
					maxAnswerLength = s.length();
					longestAnswer = s;
				}
			}

			// The text before the first "##" is the sentence and the text after it is the hint,
			// e.g. "I ___ a cat.##have" gives "I ___ a cat." and "have".
			String sTmp = (String) exerciseData.get("Question");
			if (sTmp != null && sTmp.trim().length() > 0) {
				int idx = sTmp.indexOf("##");
				String sQuestion = sTmp.substring(0, idx);
				String sTips = sTmp.substring(idx + 2);
				if (sTips.length() > 0) {
					tipsView.setVisibility(View.VISIBLE);
					tipsView.setText("点击提示");
					// The hint is kept in the tag while the view shows the placeholder;
					// HintClickListener swaps it in on tap.
					tipsView.setTag(sTips);
					tipsView.setOnClickListener(new HintClickListener());
				} else {
					tipsView.setVisibility(View.GONE);
				}

				// screen width minus 64dp of horizontal margins
				int pxMaxWidth = MainApp.screenWidth - (int) (MainApp.density * 64.0F + 0.5F);

				LinearLayout layout = null;
				int width = 0;
				// Each space-separated token is placed on the current row until the running width
				// would pass pxMaxWidth, and then a new row is started.
				for (String s : sQuestion.split(" ")) {
					s = s.trim();
					int idx2 = s.indexOf("___");
					if (idx2 >= 0) {
						// answerView is reassigned for every blank token, so with several blanks
						// only the last one receives input.
						answerView = new TextView(activity);
						answerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
						answerView.setTextColor(getResources().getColor(R.color.colorLightBlack));
						answerView.setPadding(
								getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
								getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
								getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
								getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
						answerView.setGravity(Gravity.CENTER);
						answerView.setTextColor(getResources().getColor(R.color.colorAndroidText));
						// Four extra X characters leave room beyond the longest alternative.
						int pxWidth = (int) answerView.getPaint().measureText(longestAnswer + "XXXX");
						LayoutParams layoutParams = new LayoutParams(pxWidth, LayoutParams.WRAP_CONTENT);
						layoutParams.setMargins(
								getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
								0,
								getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
								0);
						layoutParams.gravity = Gravity.CENTER;
						answerView.setLayoutParams(layoutParams);
						answerView.setBackgroundResource(R.drawable.layer_edit);
						// Adds the 4dp margins on both sides, so row accounting uses the blank's
						// full footprint.
						int blankWidth = pxWidth + (getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2);
						// On the first item layout is null, so width is not added before the
						// reset. Example: pxMaxWidth 1000, width 900 and blank 150 gives 1050, so
						// a new row starts with width 150.
						if (layout == null || (width += blankWidth) > pxMaxWidth) {
							width = blankWidth;
							layout = new LinearLayout(activity);
							layout.setOrientation(LinearLayout.HORIZONTAL);
							layout.setGravity(Gravity.LEFT);
							LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							llParams.gravity = Gravity.LEFT;
							layout.setLayoutParams(llParams);
							llQuestion.addView(layout);
						}
						layout.addView(answerView);
						// Only the last character of a blank token is kept, and only when it is
						// one of these eight punctuation marks; it is drawn as its own view after
						// the blank.
						String sPunctuation = s.substring(s.length() - 1);
						if (sPunctuation.equals(".") || sPunctuation.equals("?") || sPunctuation.equals("!") || sPunctuation.equals(",") ||
							sPunctuation.equals("。") || sPunctuation.equals("？") || sPunctuation.equals("！") || sPunctuation.equals("，")) {
							tvText = new TextView(activity);
							tvText.setGravity(Gravity.CENTER);
							tvText.setPadding(0, 0, 0, 0);
							LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							tvText.setLayoutParams(params);
							tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
							tvText.setText(sPunctuation);
							tvText.setTextColor(getResources().getColor(R.color.colorAndroidText));
							int width2 = (int) (tvText.getPaint().measureText(sPunctuation) + tvText.getPaddingLeft() + tvText.getPaddingRight());
							// The punctuation may wrap onto a new row; width is reset to 0 here
							// and then gets width2 added below.
							if (width + width2 > pxMaxWidth) {
								width = 0;
								layout = new LinearLayout(activity);
								layout.setOrientation(LinearLayout.HORIZONTAL);
								layout.setGravity(Gravity.LEFT);
								LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								llParams.gravity = Gravity.LEFT;
								layout.setLayoutParams(llParams);
								llQuestion.addView(layout);
							}
							layout.addView(tvText);
							width += width2;
						}
					} else {
						tvText = new TextView(activity);
						tvText.setGravity(Gravity.CENTER);
						tvText.setPadding(0, 0, 0, 0);
						LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						params.setMargins(
								getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
								0,
								getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
								0);
						tvText.setLayoutParams(params);
						tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
						tvText.setText(s);
						tvText.setTextColor(getResources().getColor(R.color.colorAndroidText));
						// Counts the word's padding (zero) and both 4dp margins, as for the blank.
						int width2 = (int) (tvText.getPaint().measureText(s) + tvText.getPaddingLeft() + tvText.getPaddingRight() + (getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2));
						if (layout == null || (width += width2) > pxMaxWidth) {
							width = width2;
							layout = new LinearLayout(activity);
							layout.setOrientation(LinearLayout.HORIZONTAL);
							layout.setGravity(Gravity.LEFT);
							LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							llParams.gravity = Gravity.LEFT;
							layout.setLayoutParams(llParams);
							llQuestion.addView(layout);
						}
						layout.addView(tvText);
					}
				}
			}

			LinearLayout layout = null;
			// Keys come from every alternative joined with the "/" removed, de-duplicated in order
			// of first appearance.
			String sLetters = sAnswer.trim().replace("/", "");
			int len = sLetters.length();
			if (len > 0) {
				ArrayList<String> letterList = new ArrayList<>();
				String s;
				for (int i = 0; i < len; i++) {
					s = sLetters.substring(i, i + 1);
					if (!letterList.contains(s)) {
						letterList.add(s);
					}
				}
				// Aims for addLetter extra keys. Example: 4 distinct letters with addLetter 6
				// gives 10, below 20, so random lowercase letters are drawn until there are 10.
				// With 15 distinct letters, 21 is not below 20, so every missing a–z letter is
				// added.
				len = letterList.size() + MainApp.lessonState.addLetter;
				// When addLetter is not negative, this bound leaves more than addLetter unused
				// lowercase letters, so the random loop below can finish.
				if (len < (26 - MainApp.lessonState.addLetter)) {
					while (letterList.size() < len) {
						s = String.valueOf((char) (Math.random() * 26 + 'a'));
						if (!letterList.contains(s)) {
							letterList.add(s);
						}
					}
				} else {
					for (int i = 0; i < 26; i++) {
						s = String.valueOf((char) (i + 'a'));
						if (!letterList.contains(s)) {
							letterList.add(s);
						}
					}
				}
				// Shuffling keeps the answer's letters from appearing in order.
				Collections.shuffle(letterList);
				// Each key cell is a 44dp square plus its 1dp margins on both sides.
				int pxWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp44) +
						(getResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2);
				// The number of rows is chosen first and then the columns are spread evenly.
				// Example: 10 keys with maxColumn 7 gives 2 rows and 5 columns, not rows of 7 and
				// 3.
				int maxColumn = (int) ((MainApp.screenWidth -
						getResources().getDimensionPixelSize(R.dimen.App_size_dp12) * 2) / pxWidth);
				int rows = (int) Math.ceil((double) letterList.size() / (double) maxColumn);
				int columns = (int) Math.ceil((double) letterList.size() / (double) rows);
				LetterTouchListener ltl = new LetterTouchListener();
				for (int i = 0; i < letterList.size(); i++) {
					// A new centered row starts every `columns` keys.
					if (i % columns == 0) {
						layout = new LinearLayout(activity);
						layout.setOrientation(LinearLayout.HORIZONTAL);
						layout.setGravity(Gravity.CENTER);
						LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						llParams.gravity = Gravity.CENTER;
						layout.setLayoutParams(llParams);
						llLetters.addView(layout);
					}
					tvText = new TextView(activity);
					tvText.setGravity(Gravity.CENTER);
					LayoutParams params = new LayoutParams(
							getResources().getDimensionPixelSize(R.dimen.App_size_dp44),
							getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
					params.gravity = Gravity.CENTER;
					params.setMargins(
							getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
							getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
							getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
							getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
					tvText.setLayoutParams(params);
					tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					tvText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
					tvText.setText(letterList.get(i));
					tvText.setTextColor(getResources().getColor(R.color.colorAndroidText));
					tvText.setBackgroundResource(R.drawable.gradual_blue);
					tvText.setOnTouchListener(ltl);
					layout.addView(tvText);
				}
			}

			// Restores an earlier attempt: the stored answer is shown again in the right or wrong
			// color, and the hint line is replaced by the full answer text.
			if (exerciseData.containsKey("ExerciseScore5") && (Integer) exerciseData.get("ExerciseScore5") >= 0) {
				int score = (Integer) exerciseData.get("ExerciseScore5");
				if (score >= 0) {
					if (score >= 3) {
						resultIcon.setImageLevel(1);
					} else {
						resultIcon.setImageLevel(0);
					}
				} else {
					resultIcon.setImageLevel(2);
				}
				if (answerView != null) {
					String sInputed = (String) exerciseData.get("ExerciseAnswer");
					if (sInputed != null) {
						answerView.setText(sInputed);
						// len is reused as a match flag; a stored input counts as right when it
						// equals a trimmed alternative.
						len = 0;
						for (String s : sArray) {
							s = s.trim();
							if (sInputed.equals(s)) {
								len = 1;
								break;
							}
						}
						answerView.setTextColor(getResources().getColor(len != 0 ? R.color.colorRight : R.color.colorWrong));
						// sArray[0] is reused only as scratch for the display text.
						sArray[0] = String.format(Locale.CHINESE, "正确答案：%s", sAnswer.trim());
						tipsView.setText(sArray[0]);
					}
				}
			} else {
				resultIcon.setImageLevel(2);
			}
		}


		// With equal duration and interval the timer runs once and calls onFinish after 3 seconds.
		hintTimer = new HintTimer(3000, 3000);

		// sAnswer is reused for the audio file name.
		sAnswer = (String) exerciseData.get("Media");

		AudioClickListener acl = new AudioClickListener();

		String sPath = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/audio/" + sAnswer;
		File file = new File(sPath);
		// Audio is enabled only for a non-empty regular file; the icon shows level 1 until the
		// prepared listener sets level 0.
		if (file.exists() && file.isFile() && file.length() > 0) {
			audioButton.setVisibility(View.VISIBLE);
			audioButton.setTag(sPath);
			audioButton.setImageLevel(1);
			audioButton.setOnClickListener(acl);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					audioButton.setImageLevel(0);
				}
			});
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (audioButton != null) {
						applyImageLevel(audioButton);
					}
				}
			});
			// Plays the clip once when the screen opens by calling the listener directly.
			acl.onClick(audioButton);
		} else {
			audioButton.setImageLevel(0);
			audioButton.setVisibility(View.GONE);
		}

		int exerciseID = (Integer) exerciseData.get("ID");
		Button buttonAdd = rootView.findViewById(R.id.btAddexercise);
		Drawable drawable;
		// dictationIndex -200 switches both the label and icon and, in onDataReceived, the toast
		// wording to the remove form.
		if (activity.dictationIndex == -200) {
			buttonAdd.setText("移出错题本");
			drawable = getResources().getDrawable(R.drawable.ic_remove_word);
		} else {
			buttonAdd.setText("加入错题本");
			drawable = getResources().getDrawable(R.drawable.ic_add_word);
		}
		drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
		buttonAdd.setCompoundDrawables(null, drawable, null, null);
		buttonAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Posts only for positive IDs; the reply comes back as task type 77, and
				// pendingTag makes sure only the reply to the latest request shows a toast.
				if (exerciseID > 0) {
					activity.showIntro = true;
					HashMap<String, String> params = new HashMap<>();
					params.put("exerid", String.valueOf(exerciseID));
					params.put("unitid", String.valueOf(activity.dictationIndex));

					JsonRequestTask task = new JsonRequestTask("https://api.exercise-host.example/v3/exerdata/addexercise",
							77, params, activity);
					pendingTag = task.requestTag;
					task.executeOnExecutor(cachedThreadPool);
				}
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Stops only a playing player, then releases it and clears the field, so later null checks
		// see no player.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}

		// Cancelling keeps onFinish from writing to tipsView after the view is gone.
		if (hintTimer != null) {
			hintTimer.cancel();
		}
	}

	@Override
	public void onDataReceived(int taskType, String tag, JSONArray array, String str, byte[] bytes) {
		// Only add/remove replies are handled; a reply text of "OK" gives the success toast and
		// any other text the retry message.
		if (taskType == 77) {
			if (!tag.equals(pendingTag)) {
				return;
			}
			String sOperation = activity.dictationIndex == -200 ? "移出" : "添加";
			str = (str.equals("OK") ?
					StringUtils.startBuilder(sOperation).append("错题本成功。").toString() :
					StringUtils.builderOfTwo("未能正确", sOperation).append("错题本，请稍后再试。").toString());
			Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Maps the QType of bookList entry idx to its exercise screen; types 11 and 13 share a screen,
	 * and an unlisted type leaves the current screen as it is.
	 */
	public static void jumpToQuestion(exerType7 fragment, int idx) {
		switch ((Integer) fragment.activity.bookList.get(idx).get("QType")) {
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

	/**
	 * status stays -1 when there is no Answer and becomes 5 for a right answer or 0 for a wrong
	 * one. The match is exact and case-sensitive on trimmed text, e.g. Answer "am/'m" with input
	 * "am" gives 5. showAnswer only controls the sounds.
	 */
	public static void submitAnswer(exerType7 fragment, boolean showAnswer) {
		int status = -1;
		String sCorrect;
		// With no blank the input is the empty string.
		String sInputed = fragment.answerView != null ? fragment.answerView.getText().toString().trim() : "";
		String sAnswer = (String) fragment.exerciseData.get("Answer");
		if (sAnswer != null) {
			boolean correct = false;
			sCorrect = sAnswer;
			for (String s : sCorrect.split("/")) {
				s = s.trim();
				if (sInputed.equals(s)) {
					correct = true;
					break;
				}
			}
			status = correct ? 5 : 0;
			if (showAnswer) {
				if (correct) {
					fragment.activity.playRightSound();
				} else {
					fragment.activity.playWrongSound();
				}
			}
			if (fragment.answerView != null) {
				fragment.answerView.setTextColor(fragment.getResources().getColor(correct ? R.color.colorRight : R.color.colorWrong));
			}
			// Written into the shared map so that onViewCreated can restore the result later.
			fragment.exerciseData.put("ExerciseScore5", status);
			fragment.exerciseData.put("ExerciseAnswer", sInputed);
			sCorrect = String.format(Locale.CHINESE, "正确答案：%s", sAnswer.trim());
			fragment.tipsView.setText(sCorrect);
		}

		// Uses the same icon rule as onViewCreated, here with the fresh status.
		if (status >= 0) {
			if (status >= 3) {
				fragment.resultIcon.setImageLevel(1);
			} else {
				fragment.resultIcon.setImageLevel(0);
			}
		} else {
			fragment.resultIcon.setImageLevel(2);
		}

		// Flags the recordsG entry at listPosition for update only when the list exists,
		// listPosition is not negative and dictationIndex is positive.
		ArrayList<HashMap<String, Object>> recordsG = fragment.activity.recordsG;
		if (recordsG != null &&
			fragment.activity.listPosition >= 0 &&
			fragment.activity.dictationIndex > 0) {
			recordsG.get(fragment.activity.listPosition).put("DataUpdate", 1);
		}

		// Posts the attempt as task type 29 only for a positive unit id; score100 is always "0"
		// and answer is the trimmed input.
		int unitID = fragment.activity.dictationIndex;
		if (unitID > 0) {
			int exerciseID = (int) fragment.exerciseData.get("ID");
			HashMap<String, String> params = new HashMap<>();
			params.put("unitid", String.valueOf(unitID));
			params.put("exerindex", String.valueOf(fragment.activity.listPosition2));
			params.put("exerid", String.valueOf(exerciseID));
			params.put("score5", String.valueOf(status));
			params.put("score100", "0");
			params.put("answer", sInputed); // 提交答案
			JsonRequestTask task = new JsonRequestTask("https://api.exercise-host.example/v3/exerdata/submitexer",
					29, params, fragment.activity);
			task.executeOnExecutor(cachedThreadPool);
		}

		// Marked as submitted even when status is -1 and nothing was posted.
		fragment.exerciseData.put("Submited", 1);
	}

	/**
	 * Lists every bookList Title in a popup, with item ids starting at 1. On a pick, listPosition2
	 * is set before jumpToQuestion so the new screen reads the chosen index.
	 */
	public class MenuClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			if (activity.bookList == null) {
				return;
			}

			activity.playClickSound();

			PopupMenu popupMenu = new PopupMenu(activity, view);
			Menu menu = popupMenu.getMenu();
			for (int i = 0, len = activity.bookList.size(); i < len; i++) {
				String title = (String) activity.bookList.get(i).get("Title");
				// groupId= 0，itemId=i+1，order=i，title=title
				menu.add(0, i + 1, i, title);
			}

			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					int idx = StringUtils.menuIndexOf(activity, menuItem, 1);
					activity.listPosition2 = idx;
					jumpToQuestion(exerType7.this, idx);
					return true;
				}
			});

			popupMenu.show();
		}

	}

	/**
	 * Reveals the hint only while the placeholder is shown; after grading tipsView shows the
	 * answer, so taps do nothing. Cancelling before start restarts the full 3 seconds.
	 */
	public class HintClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			if (tipsView.getText().equals("点击提示")) {
				String s = (String) view.getTag();
				tipsView.setText(s);
				hintTimer.cancel();
				hintTimer.start();
			}
		}

	}

	/**
	 * Only onFinish matters; it checks getActivity so a fragment that has left its activity does
	 * not change its text.
	 */
	public class HintTimer extends CountDownTimer {

		public HintTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {
			if (getActivity() != null && tipsView != null) {
				tipsView.setText("点击提示");
			}
		}

	}

	/**
	 * Ignores taps while a clip is playing; otherwise it resets the player and prepares the tagged
	 * file synchronously before starting. An IOException leaves it silent.
	 */
	public class AudioClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			String path = (String) view.getTag();

			do {
				if (path == null) break;
				if (!StringUtils.fileExists(path)) break;

				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						break;
					}
					mediaPlayer.reset();
					try {
						mediaPlayer.setDataSource(path);
						mediaPlayer.prepare();
					} catch (IOException e) {
						e.printStackTrace();
						break;
					}

					mediaPlayer.start();
				}
			} while (false);
		}

	}

	/**
	 * Consumes every event and swaps the pressed background on down; on up it restores the
	 * background and appends the key's text to answerView. Example: with maxAnswerLength 5 a
	 * letter is accepted while the input is under 7 characters, so at most 7 can be entered. With
	 * no blank all events are swallowed.
	 */
	public class LetterTouchListener implements View.OnTouchListener {

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if (answerView == null) return true;
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				view.setBackgroundResource(R.drawable.gradual_blue_d);
			} else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
				view.setBackgroundResource(R.drawable.gradual_blue);
			} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				view.setBackgroundResource(R.drawable.gradual_blue);
				String s = ((TextView) view).getText().toString();
				String sInputed = answerView.getText().toString();
				int lenInputed = sInputed.length();
				if (lenInputed < (maxAnswerLength + 2)) {
					activity.playClickSound();
					sInputed += s;
					answerView.setText(sInputed);
				} else {
					activity.playWrongSound();
				}
			}
			return true;
		}

	}

	/**
	 * Acts on ACTION_UP by button text: "清空" empties the input, "删除" removes its last character
	 * and "确定" grades it with sounds.
	 */
	public class ActionTouchListener implements View.OnTouchListener {

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				view.setBackgroundResource(R.drawable.gradual_yellow_d);
			} else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
				view.setBackgroundResource(R.drawable.gradual_yellow);
			} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				view.setBackgroundResource(R.drawable.gradual_yellow);
				String s = ((Button) view).getText().toString();
				switch (s) {
					case "清空":
						activity.playClickSound();
						if (answerView != null) answerView.setText("");
						break;
					case "删除":
						activity.playClickSound();
						s = answerView != null ? answerView.getText().toString() : "";
						if (s.length() > 0) {
							s = s.substring(0, s.length() - 1);
							answerView.setText(s);
						}
						break;
					case "确定":
						submitAnswer(exerType7.this, true);
						break;
				}
			}
			return true;
		}

	}

	/**
	 * "Previous" steps back unless already at 0 and then reloads by QType. "Next" first grades
	 * silently, then advances on "继续" or goes to the finish screen on "结束".
	 */
	public class NavClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			int pos;
			if (view == prevButton) {
				activity.playClickSound();
				pos = activity.listPosition2;
				if (pos > 0) {
					pos--;
					activity.listPosition2 = pos;
				}
				jumpToQuestion(exerType7.this, activity.listPosition2);
			} else if (view == nextButton) {
				submitAnswer(exerType7.this, false);
				if (nextButton.getText().equals("继续")) {
					pos = ++activity.listPosition2;
					jumpToQuestion(exerType7.this, pos);
				} else if (nextButton.getText().equals("结束")) {
					activity.navController.navigate(R.id.id_exerfinish);
				}
			}
		}

	}

}
