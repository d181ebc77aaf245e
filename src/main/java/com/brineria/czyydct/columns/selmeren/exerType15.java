/*
 * Shows one reading-comprehension exercise taken from activity.bookList at listPosition2: the
 * prompt, an optional local image, then, for each '^'-separated sub-question, a stem, lettered
 * options and an analysis that stays hidden until grading, all appended to questionContainer. Each
 * option group is a LinearLayout tagged with a QuestionTag. OptionTouchListener writes the chosen
 * index into that tag, and gradeAnswers reads every tag back to mark answers, compute scores,
 * store them in exerciseData and, when dictationIndex is above 0, upload them. jumpToQuestion, the
 * popup menu and the prev/next buttons move between exercises by QType. A saved
 * ExerciseScore5/ExerciseAnswer pair redraws the graded state when the page is reopened.
 */
package com.brineria.czyydct.columns.selmeren;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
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
import android.widget.PopupMenu;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;

import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.JsonRequestTask;
import app.text.StringUtils;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

//	功能描述:	同步测验（阅读理解）
public class exerType15 extends ContentFragment
{
	/**
	 * Per-sub-question state, set as the tag of that sub-question's options LinearLayout;
	 * OptionTouchListener updates selectedIndex and gradeAnswers reads every field.
	 */
	public static class												QuestionTag
	{
		/**
		 * Option views in display order, so a list index equals the Integer tag of the view and is
		 * compared directly with answerIndex and selectedIndex.
		 */
		public ArrayList<TextView>								options = new ArrayList<>();
		/**
		 * Stays -1 when the answer text does not parse, so no option is marked as right or shown
		 * as the key.
		 */
		public int												answerIndex = -1;
		/**
		 * -1 means nothing chosen; grading then counts the question as wrong and records -1 in the
		 * answer string.
		 */
		public int												selectedIndex = -1;
		/**
		 * Left null when the analysis section is missing or 3 characters or fewer, so grading has
		 * nothing to reveal for that question.
		 */
		public TextView											analysisView = null;
	}
	/**
	 * The same map object held in bookList, so values put here by gradeAnswers stay in the list
	 * entry and are found again when the page is rebuilt.
	 */
	public HashMap<String, Object>							exerciseData;
	/**
	 * Tag of the most recent add/remove request; onDataReceived drops task-77 replies whose URL
	 * differs from it.
	 */
	public String											pendingUrl;
	public Button											prevButton, nextButton;
	public LinearLayout										questionContainer;
	public ImageView										resultIcon;

	/**
	 * Reads QType from the bookList entry and navigates to the matching destination; 11 and 13
	 * share one destination, and any other value such as 10 or 12 leaves the page unchanged.
	 * nPosition is not range-checked here.
	 */
	public static void jumpToQuestion(exerType15 thisFragment, int nPosition)
	{
		// 根据bookList下标跳转到对应的题型。
		HashMap<String, Object> recordsM = thisFragment.activity.bookList.get(nPosition);
		// Unboxing a missing QType throws a NullPointerException.
		int                                                                     nQType = (Integer) recordsM.get("QType");

		switch (nQType)
		{
		case 1:		thisFragment.activity.navController.navigate(R.id.id_exertype1);		break;
		case 2:		thisFragment.activity.navController.navigate(R.id.id_exertype2);		break;
		case 3:		thisFragment.activity.navController.navigate(R.id.id_exertype3);		break;
		case 4:		thisFragment.activity.navController.navigate(R.id.id_exertype4);		break;
		case 5:		thisFragment.activity.navController.navigate(R.id.id_exertype5);		break;
		case 6:		thisFragment.activity.navController.navigate(R.id.id_exertype6);		break;
		case 7:		thisFragment.activity.navController.navigate(R.id.id_exertype7);		break;
		case 8:		thisFragment.activity.navController.navigate(R.id.id_exertype8);		break;
		case 9:		thisFragment.activity.navController.navigate(R.id.id_exertype9);		break;
		case 11:	case 13:
					thisFragment.activity.navController.navigate(R.id.id_exertype11);		break;
		case 14:	thisFragment.activity.navController.navigate(R.id.id_exertype14);		break;
		case 15:	thisFragment.activity.navController.navigate(R.id.id_exertype15);		break;
		case 16:	thisFragment.activity.navController.navigate(R.id.id_exertype16);		break;
		}
	}


	/**
	 * Handles raw touches on the confirm button: pressed background on down, normal on cancel and
	 * up, and grading on up. Returning true consumes every event, so no click listener on the
	 * button would run.
	 */
	public class													ConfirmTouchListener implements View.OnTouchListener
	{
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)					v.setBackgroundResource(R.drawable.gradual_yellow_d);
			else if (event.getAction() == MotionEvent.ACTION_CANCEL)				v.setBackgroundResource(R.drawable.gradual_yellow);
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				v.setBackgroundResource(R.drawable.gradual_yellow);
				// Dispatches on the button label, so only the "确认" text leads to grading; any
				// other label only resets the background.
				String sText = ((Button) v).getText().toString();
				switch (sText)
				{
				case "确认":
					activity.playClickSound();
					// Passing true plays the right or wrong sound; the next button grades with
					// false and stays silent.
					gradeAnswers(exerType15.this, true);
					break;
				}
			}
			return true;
		}
	}
	/**
	 * Handles taps on one option: pressed look on down, restores the look on cancel, and on up
	 * records the choice and repaints the whole group.
	 */
	public class													OptionTouchListener implements View.OnTouchListener
	{
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// The parent is the group layout that carries the QuestionTag; a detached view or
			// untagged parent makes the touch a no-op that is still consumed.
			LinearLayout  llOptions = (LinearLayout) v.getParent();
			if (llOptions == null)															return true;
	
			QuestionTag  questionTag = (QuestionTag) llOptions.getTag();
			if (questionTag == null)														return true;
	
			if (event.getAction() == MotionEvent.ACTION_DOWN)					v.setBackgroundResource(R.drawable.gradual_blue_d);
			else if (event.getAction() == MotionEvent.ACTION_CANCEL)				v.setBackgroundResource((Integer) v.getTag() == questionTag.selectedIndex ? R.drawable.gradual_lblue : R.drawable.gradual_blue);
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				// The tag was set to the option index m, so tapping option C gives nSelect 2.
				int                                                                 nSelect = (Integer) v.getTag();
				// The choice can be changed any number of times, even after grading; only the next
				// gradeAnswers call reads it.
				questionTag.selectedIndex = nSelect;
				// One blank drawable with 20x32dp bounds is shared by all options of the group and
				// keeps their text aligned.
				Drawable  dw_key = ContextCompat.getDrawable(activity, R.drawable.shape_none);
				if (dw_key != null)	dw_key.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
				int                                                                 nIndex = -1;
				// Repaints every option in the group, so the right/wrong and key icons from an
				// earlier grading are cleared as soon as the user picks again.
				for (TextView tvView : questionTag.options)
				{
					++nIndex;
					tvView.setBackgroundResource((nIndex != nSelect ? R.drawable.gradual_blue : R.drawable.gradual_lblue));
					tvView.setCompoundDrawablePadding(0);
					// CompoundDrawable的图标空间为一个矩形，即使我的图标是一个圆形，那么在请求图标大小前，也必须事先准备一个圆外接矩形图片，Bounds设置为这个矩形大小。
					// 不然，显示出来的图标将不是预期的设计，而是被CompoundDrawable矩形外接大小改变了。
					tvView.setCompoundDrawables(dw_key, null, dw_key, null);
				}
			}
			return true;
		}
	}

	//	MENU菜单的选择响应。
	public class													MenuClickListener implements View.OnClickListener
	{
		/**
		 * Lists every bookList title in a popup and jumps to the chosen one; item ids start at 1
		 * and the order equals the list index.
		 */
		@Override
		public void onClick(View v)
		{											if (activity.bookList == null)		return;
			activity.playClickSound();
	
			PopupMenu												bookPopupMenu;
			bookPopupMenu = new PopupMenu(activity, v);
	
			Menu                                                                    todoMenu = bookPopupMenu.getMenu();
			int                                                                     nSize = activity.bookList.size();
			for (int i = 0; i < nSize; ++i)
			{
				HashMap<String, Object> recordsM = activity.bookList.get(i);
				String                                                                      sTitle = ((String) recordsM.get("Title"));
				todoMenu.add(Menu.NONE, i + 1, i, sTitle);
			}
			bookPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{												int nPointAt = StringUtils.menuIndexOf(activity, item, 1);
					activity.listPosition2 = nPointAt;
					jumpToQuestion(exerType15.this, nPointAt);
					return true;
				}
			});
			bookPopupMenu.show();
		}
	}

	// 上一题
	// 下一题
	public class													NavClickListener implements View.OnClickListener
	{
		/**
		 * Handles both bottom buttons, which are told apart by identity against prevButton and
		 * nextButton.
		 */
		@Override
		public void onClick(View v)
		{
			if (v == prevButton)
			{
				activity.playClickSound();
				// At position 0 the index is not lowered and the same exercise is reloaded; the
				// button is hidden there anyway.
				int                                                                 nP = activity.listPosition2;
				if (nP > 0)														activity.listPosition2 = --nP;
				jumpToQuestion(exerType15.this, nP);
			}
			else if (v == nextButton)
			{		gradeAnswers(exerType15.this, false);
					if (nextButton.getText().equals("继续"))
					{
						++activity.listPosition2;
						jumpToQuestion(exerType15.this, activity.listPosition2);
					}
					else if (nextButton.getText().equals("结束"))
					{
						activity.navController.navigate(R.id.id_exerfinish);
					}
			}
		}
	}

	//	做题完毕，评分。
	public static void gradeAnswers(exerType15 t_this, boolean bShowToast)
	{
		// 确认提交，或者题目已完成，按下继续或者结束时，根据情况执行1次。
       	StringBuilder                                                           seAnswers = new StringBuilder();
		// Counts every group, including groups left without options, which count as wrong and add
		// -1 to the answers.
		int                                                                     nItemCount = 0;
		int                                                                     nRight = 0;
		int                                                                     nChildCount = t_this.questionContainer.getChildCount();
		for (int i = 0; i < nChildCount; ++i)
		{
			View view = t_this.questionContainer.getChildAt(i);
			if (view instanceof LinearLayout == false)									continue;
			++nItemCount;
			LinearLayout                                                                llOptions = (LinearLayout) view;
			QuestionTag questionTag = (QuestionTag) llOptions.getTag();
			Drawable                                                                    dw = ContextCompat.getDrawable(t_this.activity, R.drawable.shape_none);
			// Blank placeholder used as the right-side drawable of every option and as the left
			// drawable of options that carry no icon, so the text stays aligned.
			if (dw != null)													dw.setBounds(0, 0, t_this.getResources().getDimensionPixelSize(R.dimen.App_size_dp20), t_this.getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
			int                                                                         nOptionCount = questionTag.options.size();
			for (int j = 0; j < nOptionCount; ++j)
			{
				Drawable dw_key;
				TextView tvOption = questionTag.options.get(j);
				if (questionTag.selectedIndex == j)									
				{
					if (questionTag.selectedIndex == questionTag.answerIndex)
					{
						dw_key = ContextCompat.getDrawable(t_this.activity, R.drawable.ic_right);
						++nRight;
					}
					else															dw_key = ContextCompat.getDrawable(t_this.activity, R.drawable.ic_wrong);
					// The right/wrong icon is 16dp square and drawn 4dp in from the left, giving
					// bounds (4dp, 0, 20dp, 16dp).
					if (dw_key != null)												dw_key.setBounds(t_this.getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, t_this.getResources().getDimensionPixelSize(R.dimen.App_size_dp4) + t_this.getResources().getDimensionPixelSize(R.dimen.App_size_dp16), t_this.getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
					tvOption.setCompoundDrawablePadding(t_this.getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
				}
				else
				{
					if (questionTag.answerIndex == j)							
					{
						dw_key = ContextCompat.getDrawable(t_this.activity, R.drawable.ic_key_answer);
						if (dw_key != null)												dw_key.setBounds(0, 0, t_this.getResources().getDimensionPixelSize(R.dimen.App_size_dp20), t_this.getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
					}
					else															dw_key = dw;
					tvOption.setCompoundDrawablePadding(0);
				}
				// The right side always gets the blank drawable; only the left side changes with
				// the result.
				tvOption.setCompoundDrawables(dw_key, null, dw, null);

			}
			// 不管对错，是否选择，显示解析时。
			if (questionTag.analysisView != null)							questionTag.analysisView.setVisibility(View.VISIBLE);
			// Picks 0, -1 and 2 build "0^-1^2^", and the trailing separator is cut off further
			// down to give "0^-1^2".
			seAnswers.append(questionTag.selectedIndex);
			seAnswers.append("^");
		}
		// n5Score is on a 0-5 scale; n100Score is multiplied by 100 and then by 10. With 3 groups
		// and 2 right: round(5*2/3) = 3 and round(1000*2/3) = 667.
		int                                                                         n5Score = (nItemCount > 0 ? (int) Math.round(5.0 * nRight / nItemCount) : 0);
		int                                                                         n100Score = (nItemCount > 0 ? (int) Math.round(100.0 * 10 * nRight / nItemCount) : 0);
		// A score of 3 to 5 sets icon level 1 and plays the right sound; 0 to 2 sets level 0 and
		// plays the wrong sound, with sounds only when bShowToast is true.
		if (n5Score >= 0)
		{
			if (n5Score >= 3)
			{
				t_this.resultIcon.setImageLevel(1);
				if (bShowToast == true)												t_this.activity.playRightSound();
			}
			else            {
				t_this.resultIcon.setImageLevel(0);
				if (bShowToast == true)												t_this.activity.playWrongSound();
			}
		}
		else															t_this.resultIcon.setImageLevel(2);
		String sAnswer = (seAnswers.length() > 0 ? seAnswers.substring(0, seAnswers.length() - 1) : "");
		// Stored in the shared bookList entry so onViewCreated can restore the graded view on the
		// next visit.
		t_this.exerciseData.put("ExerciseScore5", n5Score);
		t_this.exerciseData.put("ExerciseAnswer", sAnswer);
		// Flags the recordsG row at listPosition as updated, only when there are records, a valid
		// position and a positive dictationIndex.
		if (t_this.activity.recordsG != null && t_this.activity.listPosition >= 0 && t_this.activity.dictationIndex > 0)
		{
			HashMap<String, Object> recordsM = t_this.activity.recordsG.get(t_this.activity.listPosition);
			recordsM.put("DataUpdate", 1);
		}
		// Uploads only for a positive dictationIndex, sending unit, position, exercise id, both
		// scores and the answer string on cachedThreadPool; onDataReceived here handles only task
		// 77, so the reply to task 29 is not shown.
		if (t_this.activity.dictationIndex > 0)
		{
			// Unboxing a missing ID throws a NullPointerException.
			int                                                                     nId = (Integer) t_this.exerciseData.get("ID");
			final                                                                   HashMap<String, String> map = new HashMap<String, String>();
			map.put("unitid", String.valueOf(t_this.activity.dictationIndex));
			map.put("exerindex", String.valueOf(t_this.activity.listPosition2));
			map.put("exerid", String.valueOf(nId));
			map.put("score5", String.valueOf(n5Score));
			map.put("score100", String.valueOf(n100Score));
			map.put("answer", sAnswer);
			final                                                                   JsonRequestTask jsonRequestTask = new JsonRequestTask("https://quiz.service.example/v3/exerdata/submitexer", 29, map, t_this.activity);
			jsonRequestTask.executeOnExecutor(cachedThreadPool);                                                                                
		}
		// Set on every grading call, whether or not an upload was sent.
		t_this.exerciseData.put("Submited", 1);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Base-class fields are set before the layout is inflated.
		cachePath = "ExerType15";
		layoutResId  = R.layout.fragment_exertype15;
		return inflater.inflate(R.layout.fragment_exertype15, container, false);
	}

	@SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		// An index past the end of bookList or a null entry sends the user to id_exerbook when
		// dictationIndex is -200 and to id_exerstart otherwise. The method returns before
		// super.onViewCreated, so no view is wired.
		boolean                                                                 bError = false;
		if (activity.listPosition2 >= activity.bookList.size())								bError = true;
		else
		{
			exerciseData = activity.bookList.get(activity.listPosition2);
			if (exerciseData == null)																	bError = true;
		}
		if (bError == true)
		{
			int                                                                     nDictation = activity.dictationIndex;
			activity.navController.navigate(nDictation == -200 ? R.id.id_exerbook : R.id.id_exerstart);
			return;
		}
		// rootView, used below, comes from the base class and is read only after this call.
		super.onViewCreated(view, savedInstanceState);
		final                                                                   TextView tvTitle = rootView.findViewById(R.id.tvTitle);
		prevButton  = rootView.findViewById(R.id.btPre);
		nextButton  = rootView.findViewById(R.id.btNxt);
		final                                                                   Button btGoback = rootView.findViewById(R.id.btGoback);
		resultIcon   = rootView.findViewById(R.id.ivIfdo);
		final                                                                   ImageView ivBack = rootView.findViewById(R.id.ivBack);
		final                                                                   ImageView ivMenu = rootView.findViewById(R.id.ivMenu);
		questionContainer = rootView.findViewById(R.id.llQuestions);
		ivBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{											activity.playClickSound();
				NavController navController;
				int                                                                     navId;
				// With pageFlag 0, back leads to id_exerbook when dictationIndex is -200 and to
				// id_selmeren otherwise; any other pageFlag leads to the finish page.
				if (activity.pageFlag == 0)
				{
					int                                                                     nDictation = activity.dictationIndex;
					navController = activity.navController;
					navId = (nDictation == -200 ? R.id.id_exerbook : R.id.id_selmeren);
				}
				else
				{										navController = activity.navController;
															navId = R.id.id_exerfinish;
				}
				navController.navigate(navId);
			}
		});
		ivMenu.setOnClickListener(new MenuClickListener());
		// 上方题目数量，第几题
		int                                                                     nTotal = activity.bookList.size();
		// Shows a 1-based position, so listPosition2 2 out of 5 exercises reads "3/5".
		tvTitle.setText(String.format(Locale.CHINESE, "同步测验（阅读理解） %d/%d", activity.listPosition2 + 1, nTotal /*活动中题目总数量*/));
		// 上一题，下一题
		prevButton.setText("上一题");
		// INVISIBLE rather than GONE keeps the button's space, so the next button does not move on
		// the first exercise.
		if (activity.listPosition2 == 0)												prevButton.setVisibility(View.INVISIBLE);
		else																prevButton.setVisibility(View.VISIBLE);
		// NavClickListener compares against these exact labels, so the text decides whether next
		// advances or finishes.
		nextButton.setText(activity.listPosition2 == nTotal - 1 ? "结束" : "继续");
		// 返回按钮，取消按钮
		final                                                                   Space spGoback = rootView.findViewById(R.id.spGoback);
		// The goback button and its spacer appear only when pageFlag is not 0, and lead to the
		// finish page.
		if (activity.pageFlag == 0)
		{													btGoback.setVisibility(View.GONE);
															spGoback.setVisibility(View.GONE);
		}
		else
		{													btGoback.setVisibility(View.VISIBLE);
															spGoback.setVisibility(View.VISIBLE);
															btGoback.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
																NavController navController = activity.navController;
																int                                                                     navId = R.id.id_exerfinish;
																navController.navigate(navId);
				}
			});
		}
		//	做题提示
		TextView tvExerciseInfo = rootView.findViewById(R.id.tvExerciseInfo);
		tvExerciseInfo.setText("    请仔细阅读材料，然后做题。");
		NavClickListener navClickListener = new NavClickListener();
		prevButton.setOnClickListener(navClickListener);
		nextButton.setOnClickListener(navClickListener);
		ConfirmTouchListener confirmTouchListener = new ConfirmTouchListener();
		final                                                                   Button btOK = rootView.findViewById(R.id.btOK);
		btOK.setText("确认");
		btOK.setOnTouchListener(confirmTouchListener);
		// Read once here and captured for the add/remove click; a missing ID throws while the page
		// is being built.
		final                                                                   int nId = (Integer) exerciseData.get("ID");
		final                                                                   Button btAddexercise = rootView.findViewById(R.id.btAddexercise);
		// The -200 check here matches the one in onDataReceived, so the label, icon and result
		// toast all say remove or add together; the same request is sent either way.
		if (activity.dictationIndex == -200)
		{
			btAddexercise.setText("移出错题本");
			Drawable dw_add = getResources().getDrawable(R.drawable.ic_remove_word);
			dw_add.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
			btAddexercise.setCompoundDrawables(null, dw_add, null, null);
		}
		else
		{
			btAddexercise.setText("加入错题本");
			Drawable dw_add = getResources().getDrawable(R.drawable.ic_add_word);
			dw_add.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
			btAddexercise.setCompoundDrawables(null, dw_add, null, null);
		}
		btAddexercise.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// An id of 0 or less sends nothing and shows no toast.
				if (nId > 0)
				{
					activity.showIntro = true;

					HashMap<String, String> map = new HashMap<>();
					map.put("exerid", String.valueOf(nId));
					map.put("unitid", String.valueOf(activity.dictationIndex));
					JsonRequestTask jsonRequestTask = new JsonRequestTask("https://quiz.service.example/v3/exerdata/addexercise", 77, map, activity);
					// The tag is kept so that only this request's reply produces a toast.
					pendingUrl = jsonRequestTask.requestTag;
					jsonRequestTask.executeOnExecutor(cachedThreadPool);
				}
			}
		});
		//	进入题目页面，首先正文显示
		TextView tvPrompt = rootView.findViewById(R.id.tvPrompt);
		String     sPrompt = (String) exerciseData.get("Prompt");
		tvPrompt.setText(Html.fromHtml(sPrompt));
		//	图片读取，是读取本地文件。
		String sMedia = (String) exerciseData.get("Media");
		ImageView ivExercise = rootView.findViewById(R.id.ivExercise);
		// Media names of 2 characters or fewer are treated as no image and the view is removed.
		if (sMedia == null || sMedia.length() <= 2)														ivExercise.setVisibility(View.GONE);
		else																{
			// Width is the screen minus 32dp rounded, and height is 3/4 of it; at 1080px and
			// density 3, 32*3+0.5 = 96.5 gives 96, so the width is 984 and the height 738.
			int nImageWidth = MainApp.screenWidth - (int) (32 * MainApp.density + 0.5f);
			int nImageHeight = (int) (nImageWidth * 0.75);
			LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) ivExercise.getLayoutParams();
			lp.height = nImageHeight;
			ivExercise.setLayoutParams(lp);
															// The image file is looked up under the selected
															// book's img folder; if it is absent, a failure
															// placeholder is drawn at the same size.
															File imgFile = new File(MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/img/" + sMedia);
															if (imgFile.exists())
															{
																Uri imgUri = Uri.fromFile(imgFile);
																ivExercise.setImageURI(imgUri);
															}
															else
															{			Bitmap bitmap = AppUtils.createDrawableBitmap(activity, R.drawable.img_load_failure, nImageWidth, nImageHeight, false);
																		ivExercise.setImageBitmap(bitmap);
															}
		}
		String sStem = (String) exerciseData.get("Question");
		String      sOption = (String) exerciseData.get("Items");
		String      sAnswer = (String) exerciseData.get("Answer");
		String      sAnalysis = (String) exerciseData.get("Note");
		// If the stem, options or answer is empty, or the note is null, only the prompt and image
		// are built; grading then finds no groups and scores 0.
		if (TextUtils.isEmpty(sStem) || TextUtils.isEmpty(sOption))	return;
		if (TextUtils.isEmpty(sAnswer) || sAnalysis == null)											return;
		// 获取存储答题记录
		boolean                                                             bFoundExerciseResult = false;
		String[] sPicks = null;
		// A stored score of 0 or more means the exercise was graded before: the icon is set, and
		// the saved picks are split per sub-question. Without a stored score, icon level 2 is
		// used.
		if (exerciseData.containsKey("ExerciseScore5") && (Integer) exerciseData.get("ExerciseScore5") >= 0)
		{
			int                                                                     n5Score = (Integer) exerciseData.get("ExerciseScore5");
			if (n5Score >= 0)
			{
				if (n5Score >= 3)														resultIcon.setImageLevel(1);
				else																	resultIcon.setImageLevel(0);
				String sExerciseAnswer = (String) exerciseData.get("ExerciseAnswer");
				// With a score but no saved answer string, the icon shows the result while the
				// options are drawn as a fresh attempt.
				if (sExerciseAnswer != null)
				{
					sPicks = sExerciseAnswer.split("\\^");
					bFoundExerciseResult = true;
				}
			}
		}
		else																	resultIcon.setImageLevel(2);
		final                                                               int  nMargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
		OptionTouchListener optionTouchListener = new OptionTouchListener();
		/// 首先显示题目。然后显示分支选项。有的还带分析。
		String[] stems;
		String[] options;
		String[] answers;
		String[] analysises;
		// The four strings are split in parallel, so index n picks the same sub-question in each;
		// Question "s1^s2" with Answer "1^0" gives two sub-questions whose keys are B and A.
		stems = sStem.split("\\^");
		options = sOption.split("\\^");
		answers = sAnswer.split("\\^");
		analysises = sAnalysis.split("\\^");
		// The stem count sets the number of sub-questions; extra option or answer sections are
		// ignored.
		for (int nSelect, n = 0; n < stems.length; ++n)
		{
			//	另起一个分支前，先绘制一条平滑线，明确界限。用线条和留白。
			if (n > 0)
			{
				// A 1dp divider between sub-questions, with 8dp above and 12dp below.
				View vDivider = new View(activity);
				LinearLayout.LayoutParams lp32 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
				lp32.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp8), getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp12));
				vDivider.setLayoutParams(lp32);
				vDivider.setBackgroundColor(getResources().getColor(R.color.colorLightText));
				questionContainer.addView(vDivider);
			}
			String  sContent;
			sContent = stems[n];
			QuestionTag  questionTag = new QuestionTag();
			TextView tvStem = new TextView(activity);
			tvStem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			llParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
			tvStem.setLayoutParams(llParams);
			tvStem.setTextColor(getResources().getColor(R.color.colorAndroidText));
			// Each "___" in the stem becomes a highlighted five-underscore blank through an HTML
			// span.
			tvStem.setText(Html.fromHtml(sContent.replace("___", "<span style=\"background-color: #BDFD60;\">_____</span>")));
			questionContainer.addView(tvStem);
			LinearLayout llOption = new LinearLayout(activity);
			llOption.setOrientation(LinearLayout.VERTICAL);
			llOption.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// The tag is set before any early continue, so every group, even one without options,
			// has a QuestionTag when gradeAnswers casts it.
			llOption.setTag(questionTag);
			llOption.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp48), 0);
			questionContainer.addView(llOption);
			// A missing option or answer section leaves the group empty after its stem.
			if (n >= options.length || n >= answers.length)	continue;
			sContent = options[n];
			if (TextUtils.isEmpty(sContent))					continue;
			// An answer that does not parse gives -1, so no option is marked as the key.
			questionTag.answerIndex = AppUtils.parseIntOrDefault(answers[n], -1);
			nSelect = -1;
			// The saved pick is used only if the saved string has an entry for this sub-question;
			// otherwise the sub-question shows as unanswered.
			if (bFoundExerciseResult == true && n < sPicks.length) 	nSelect = AppUtils.parseIntOrDefault(sPicks[n], -1);
			questionTag.selectedIndex = nSelect;
			Drawable dw = ContextCompat.getDrawable(activity, R.drawable.shape_none);
			Drawable dw_key_answer = null;
			if (dw != null)							dw.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
			// Options within a section are separated by CRLF and lettered from 0x41, so m 0 gives
			// "A. " and m 2 gives "C. ".
			String[] items = sContent.split("\r\n");
			for (int m = 0; m < items.length; ++m)
			{
				sContent = "" + (char) (m + 0x41) + ". " + items[m];
				TextView tvOption = new TextView(activity);
				LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp2.setMargins(0, nMargin, 0, nMargin);
				tvOption.setLayoutParams(lp2);
				tvOption.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
				tvOption.setText(sContent);
				tvOption.setTextColor(0xFF000000);
				tvOption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				tvOption.setPadding(0, nMargin, nMargin, nMargin);
				tvOption.setOnTouchListener(optionTouchListener);
				// OptionTouchListener reads this index back as the choice.
				tvOption.setTag(m);
				questionTag.options.add(tvOption);
				llOption.addView(tvOption);
				///	切换页面保存上次选择结果时的样式。当然，这是已经固化答案之后的显示方式。
				if (bFoundExerciseResult == true)
				{
					if (nSelect == m)
					{
						tvOption.setBackgroundResource(R.drawable.gradual_lblue);
						Drawable dw_right = ContextCompat.getDrawable(activity, (nSelect == questionTag.answerIndex ? R.drawable.ic_right : R.drawable.ic_wrong));
						if (dw_right != null)							dw_right.setBounds(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4) + getResources().getDimensionPixelSize(R.dimen.App_size_dp16), getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
						tvOption.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
						tvOption.setCompoundDrawables(dw_right, null, dw, null);
					}
					else
					{
						tvOption.setBackgroundResource(R.drawable.gradual_blue);
						if (m == questionTag.answerIndex)
						{
							dw_key_answer = ContextCompat.getDrawable(activity, R.drawable.ic_key_answer);
							if (dw_key_answer != null)	dw_key_answer.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
						}
						else                                                        dw_key_answer = dw;
						tvOption.setCompoundDrawablePadding(0);
						tvOption.setCompoundDrawables(dw_key_answer, null, dw, null);
					}
				}
				///	此处是全新选择时的显示方式。
				else
				{
					// A fresh attempt puts blank drawables on both sides, matching what
					// OptionTouchListener sets, so the text does not shift when an option is
					// tapped.
					tvOption.setBackgroundResource(R.drawable.gradual_blue);
					tvOption.setCompoundDrawablePadding(0);
					tvOption.setCompoundDrawables(dw, null, dw, null);
				}
			}
			// Analysis sections that are missing or 3 characters or fewer are skipped; the
			// analysis is shown at once only when a saved result exists, and otherwise is revealed
			// by gradeAnswers.
			if (n >= analysises.length)								continue;
			String sAnalysisSection = analysises[n];
			if (sAnalysisSection.length() <= 3)					continue;
			TextView tvSection = new TextView(activity);
			if (bFoundExerciseResult == true)						tvSection.setVisibility(View.VISIBLE);
			else                                                                    tvSection.setVisibility(View.GONE);
			LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp3.setMargins(0, nMargin, 0, nMargin);
			tvSection.setLayoutParams(lp3);
			tvSection.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			tvSection.setText(Html.fromHtml(sAnalysisSection));
			tvSection.setPadding(0, nMargin, nMargin, nMargin);
			questionTag.analysisView = tvSection;
			questionContainer.addView(tvSection);
		}
	}

	/////	收到json结果数据时，处理各个界面数据显示。
	@Override
	public void onDataReceived(int nTask, String sUrl, JSONArray jsonArray, String sResult, byte[] bytes_data)
	{
		// Only task 77, the add/remove request, is handled here; replies to other tasks are
		// ignored.
		if (nTask == 77)						// 加入或移出错题本
		{	
			// Replies whose URL is not the latest pendingUrl are dropped, so only the most recent
			// add/remove request shows a toast.
			if (sUrl.equals(pendingUrl) == false)		return;
			String sWord = (activity.dictationIndex == -200 ? "移出" : "添加");
			// Only the exact result "OK" counts as success; any other text shows the retry message
			// with the same add or remove wording.
			String sToast = (sResult.equals("OK") ? "" + sWord + "错题本成功。" : "未能正确" + sWord + "错题本，请稍后再试。");
			Toast.makeText(activity, sToast, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Only calls the base class; the fragment releases nothing of its own here.
	 */
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}
}
