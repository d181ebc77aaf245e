/*
 * Shows the result sheet of a listening quiz from the entries in activity.homeList, laying out one
 * coloured tile per question, five to a row, and showing the total score, the right rate and a
 * random animation. On the first showing of a pass, while activity.pageFlag is below 10, each
 * entry not yet marked "Submited" is posted to the server in the background and marked; afterwards
 * pageFlag is raised by 10 so revisits don't resend. Tiles and the popup menu open a chosen
 * question by setting activity.listPosition2. Retry resets every entry's score fields, clears the
 * marks and lowers pageFlag by 10 so the next pass submits again.
 */
package com.brineria.czyydct.columns.Listening;

import app.media.AudioConstants;
import app.media.ContentFragment;
import app.media.JsonRequestTask;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.R;
import com.brineria.czyydct.utilitis.GifView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class listeningFinish extends ContentFragment {
	public Button returnButton;
	public Button retryButton;
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Set before inflating; attachToRoot is false because the container adds the returned view
		// itself.
		cachePath = "ListeningFinish";
		layoutResId = R.layout.fragment_listenfinish;

		return inflater.inflate(layoutResId, container, false);
	}

	/**
	 * Only delegates; no view state is released here.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		//初始化
		if((activity.homeList == null) || (activity.homeList.size() <= 0)) {
			// With no questions there is nothing to score, so leave at once, before any view
			// lookup; a wordCardIndex of -200 picks the exercise book instead of the listening
			// unit list.
			activity.navController.navigate((activity.wordCardIndex == -200) ? (R.id.id_exerbook) :(R.id.id_listeningunit));
			return;
		}
		TextView tvTitle = rootView.findViewById(R.id.tvTitle);
		TextView tvWord = rootView.findViewById(R.id.tvWorden);
		returnButton = rootView.findViewById(R.id.btPre);
		retryButton = rootView.findViewById(R.id.btNxt);
		TextView tvScore = rootView.findViewById(R.id.tvScore);
		TextView tvRightrate = rootView.findViewById(R.id.tvRightrate);
		LinearLayout llResult = rootView.findViewById(R.id.llResult);

		//顶部标题栏
		tvTitle.setText(activity.bookTitle);
		rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.playClickSound();
				activity.navController.navigate((activity.wordCardIndex == -200) ? (R.id.id_exerbook) :(R.id.id_listenstart));
			}
		});
		rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuButtonClickListener());

		//生成分数单
		tvWord.setText("测验成绩单");
		// score sums the non-negative ListeningScore5 values, and right counts entries scoring 3
		// or more.
		int score = 0, right = 0;
		LinearLayout ll = null;
		TextView tvItem = null;
		int listLength = activity.homeList.size();
		if (listLength > 0) {
			View.OnClickListener tileClickListener = new QuestionTileClickListener();
			for (int i = 0; i < listLength; i++) {
				// Every fifth index starts a new row: a container, a separator line, then a label
				// that assumes a full row of five.
				if ((i % 5) == 0) {
					ll = new LinearLayout(activity);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					layoutParams.gravity = Gravity.CENTER;
					ll.setLayoutParams(layoutParams);
					ll.setOrientation(LinearLayout.HORIZONTAL);
					ll.setGravity(Gravity.CENTER);
					ll.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
							getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
							getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
							getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
					ll.setBackgroundColor(getResources().getColor(R.color.colorPrimaryBK));
					llResult.addView(ll);

					View line = new View(activity);
					LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
					lineParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
							getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
					line.setLayoutParams(lineParams);
					line.setBackgroundColor(getResources().getColor(R.color.colorLightText));
					llResult.addView(line);

					// Adding 100 and dropping the first digit gives a two-digit zero-padded
					// number, e.g. i = 5 gives 106 and 110, so the label reads "06到10题：".
					String itemTitle = String.valueOf(100 + (5 * (i / 5)) + 1).substring(1) + "到" +
							String.valueOf(100 + (5 * (i / 5 + 1))).substring(1) + "题：";
					tvItem = new TextView(activity);
					LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					itemParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
							getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
							getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
							getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
					tvItem.setLayoutParams(itemParams);
					tvItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					tvItem.setText(itemTitle);
					tvItem.setTextColor(getResources().getColor(R.color.colorAndroidText));
					ll.addView(tvItem);
				}

				TextView tvTile = new TextView(activity);
				LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
						getResources().getDimensionPixelSize(R.dimen.App_size_dp32),
						getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
				itemParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
						getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
						getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
						getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
				tvTile.setLayoutParams(itemParams);
				tvTile.setTextColor(getResources().getColor(R.color.colorAndroidText));
				HashMap<String, Object> hashMap = activity.homeList.get(i);
				// These unboxing casts need both keys present as Integer; a missing key throws
				// NullPointerException.
				int score5 = (Integer) hashMap.get("ListeningScore5");
				int score100 = (Integer) hashMap.get("ListeningScore100");
				String listeningAnswer = (String) hashMap.get("ListeningAnswer");
				// A negative score5, which retry writes as -1, adds nothing and shows gray; 0 to 2
				// shows as wrong.
				score += Math.max(score5, 0);
				if (score5 < 0)
					tvTile.setBackgroundResource(R.drawable.shape_oval_gray);
				else if (score5 >= 3) {
					right++;
					tvTile.setBackgroundResource(R.drawable.shape_oval_right);
				} else {
					tvTile.setBackgroundResource(R.drawable.shape_oval_wrong);
				}
				// The tag holds the list index that QuestionTileClickListener reads back.
				tvTile.setTag(i);
				tvTile.setOnClickListener(tileClickListener);
				ll.addView(tvTile);

				// The "Submited" mark is set as soon as the task is queued, not when the server
				// answers, so a failed request is not resent on this pass.
				if ((activity.pageFlag < 10) && (!hashMap.containsKey("Submited"))) {
					//更新服务器上的用户进度
					int id = (Integer) hashMap.get("ListenID");
					HashMap<String, String> paramsMap = new HashMap<>();
					paramsMap.put("unitid", String.valueOf(activity.wordCardIndex));
					paramsMap.put("exerindex", String.valueOf(i));
					paramsMap.put("exerid", String.valueOf(id));
					paramsMap.put("score5", String.valueOf(score5));
					paramsMap.put("score100", String.valueOf(score100));
					paramsMap.put("answer", listeningAnswer);
					JsonRequestTask task = new JsonRequestTask("https://app.studyserver.example/v3/userdata/submitlisten",
							86, paramsMap, activity);
					// Runs off the main thread, so the layout is built without waiting for the
					// network.
					task.executeOnExecutor(cachedThreadPool);
					hashMap.put("Submited", 1);
				}
			}

			// Relabels the last row with its true end; e.g. 12 questions give 100+10+1 = 111 and
			// 100+10+1+1 = 112, so "11到12题：". tvItem is still that last row's label.
			String startId = String.valueOf(100 + (5 * ((listLength - 1) / 5)) + 1).substring(1);
			String endId = String.valueOf(100 + (5 * ((listLength - 1) / 5)) + ((listLength - 1) % 5) + 1).substring(1);
			tvItem.setText(startId + "到" + endId + "题：");
		}
		// Caps the total at 5 points per question so the score can't exceed 100.
		if (score > (listLength * 5)) score = listLength * 5;
		// listLength is above zero here because of the early return; e.g. 45 points over 12
		// questions gives 100*45/60 = 75.0.
		Double fScore = 100.0 * score / (5 * listLength);
		// Locale.US fixes '.' as the decimal separator, which the Double.parseDouble call below
		// needs to read strScore back.
		DecimalFormat decimalFormat = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
		String strScore = decimalFormat.format(fScore);
		tvScore.setText(strScore);

		// Uses the default locale; e.g. 9 right out of 12 gives 0.75, shown as "75.0%".
		DecimalFormat percentFormat=new DecimalFormat("0.0%");
		String strRight = percentFormat.format(1.0 * right / listLength);
		tvRightrate.setText(strRight);

		//根据成绩随机选择动画
		GifView imageView = rootView.findViewById(R.id.ivPass);
		int iconId;
		// Only a rounded score strictly above 80.0 picks from iconIdsC; 80.0 itself picks from
		// iconIdsD.
		if (Double.parseDouble(strScore) > 80.0) {
			Random random=new Random();
			iconId = AudioConstants.iconIdsC[random.nextInt(AudioConstants.iconIdsC.length)];
		} else {
			Random random=new Random();
			iconId = AudioConstants.iconIdsD[random.nextInt(AudioConstants.iconIdsD.length)];
		}
		imageView.setMovieResource(iconId);

		// Marks the results as shown for this pass; the guard keeps repeated visits from adding 10
		// more than once.
		if(activity.pageFlag < 10) activity.pageFlag += 10;

		//添加下面的返回键、重来键
		retryButton.setText("重来");
		returnButton.setText("返回");
		BottomButtonClickListener buttonClickListener = new BottomButtonClickListener();
		returnButton.setOnClickListener(buttonClickListener);
		retryButton.setOnClickListener(buttonClickListener);
	}

	public class QuestionTileClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			activity.playClickSound();
			// Opens the question whose index was stored as the tile's tag.
			activity.listPosition2 = (Integer)(v.getTag());
			activity.navController.navigate(R.id.id_listenmain);
			return;
		}
	}

	//顶部工具栏的菜单按钮的监听
	public class MenuButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Guards against a list cleared after the view was built.
			if(activity.homeList == null) return;
			activity.playClickSound();
			PopupMenu popup = new PopupMenu(activity, v);
			Menu menu = popup.getMenu();
			int menuSize = activity.homeList.size();
			for(int i = 0; i < menuSize; i++) {
				String text = (String)(activity.homeList.get(i).get("Title"));
				// Item id is the list index plus one and the order is the index, so the titles
				// appear in quiz order.
				menu.add(0, i + 1, i, text);
			}
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					activity.playClickSound();
					// Undoes the plus one from the item id to get the list index back.
					activity.listPosition2 = item.getItemId() - 1;
					activity.navController.navigate(R.id.id_listenmain);
					return true;
				}
			});
			popup.show();
		}
	}

	//页面下方的两个按钮(返回和重来)的监听器
	public class BottomButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Compares identity against the two buttons kept in fields by onViewCreated.
			if(v == returnButton) {
				activity.playClickSound();
				activity.navController.navigate((activity.wordCardIndex == -200) ? (R.id.id_exerbook) :(R.id.id_listenstart));
			} else if(v == retryButton) {
				activity.playClickSound();
				int size = activity.homeList.size();
				if(size <= 0) return;
				// Puts every entry back to its unanswered state, -1, 0 and "", and clears
				// "Submited" so the next pass posts fresh results.
				for(int i = 0; i < size; i++) {
					HashMap<String, Object> hashMap = activity.homeList.get(i);
					hashMap.remove("Submited");
					hashMap.put("ListeningScore5", -1);
					hashMap.put("ListeningScore100", 0);
					hashMap.put("ListeningAnswer", "");
				}
				// Restarts the quiz from the first question, and lowering pageFlag undoes the
				// raise made when the results were shown.
				activity.listPosition2 = 0;
				if(activity.pageFlag >= 10) activity.pageFlag -= 10;
				activity.navController.navigate(R.id.id_listenmain);
			}
		}
	}
}
