/*
 * Shows a unit's end-of-unit results screen: the unit title, accuracy, wrong count and a 5×4 grid
 * of score icons for read, write, use and total. onViewCreated looks up the current unit record in
 * activity.recordsF, fills the labels, and stores the record in unitMap. It then starts
 * ScoreTimer, which lights the grid one column per tick through the showScoreIcons methods. Button
 * and menu listeners change the activity's shared indexes (currentMapIndex, currentWordIndex,
 * unitId, bookTitle) before navigating, so the target screens read those values.
 */
package com.brineria.czyydct.columns.zalrenia;

import app.media.ContentFragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.R;
import com.brineria.czyydct.utilitis.GifView;

import java.util.HashMap;

public class WordFinish extends ContentFragment {

    /**
     * Suffixes 1 to 5 select a column; each column holds one read, write, use and total icon, and
     * the matching showScoreIcons method reads the map keys with the same suffix.
     */
    public ImageView readIcon1, readIcon2, readIcon3, readIcon4, readIcon5;
    public ImageView writeIcon1, writeIcon2, writeIcon3, writeIcon4, writeIcon5;
    public ImageView useIcon1, useIcon2, useIcon3, useIcon4, useIcon5;
    public ImageView totalIcon1, totalIcon2, totalIcon3, totalIcon4, totalIcon5;
    /**
     * Set in onViewCreated before the timer starts, so every showScoreIcons call reads the record
     * that was on screen when the view was built.
     */
    public HashMap<String,Object> unitMap;
    public ScoreTimer animTimer;
    public Button nextButton;
    public Button prevButton;
    /**
     * Counts timer ticks and is reset to 0 just before the timer starts; ticks 1 to 5 each light
     * one column, and later ticks do nothing.
     */
    public int tickCount;
    
    // 逐列点亮成绩图标
    public class ScoreTimer extends CountDownTimer {

		public ScoreTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Redraws all five columns without sound, so a column whose tick never fired still ends up
		 * lit; setting a level that is already 1 again changes nothing.
		 */
		@Override
		public void onFinish() {
			// Skips drawing while the activity is closing or before the first icon of each row has
			// been found.
			if (WordFinish.this.activity.isFinishing() || WordFinish.this.readIcon1 == null || WordFinish.this.writeIcon1 == null || WordFinish.this.useIcon1 == null || WordFinish.this.totalIcon1 == null)
				return;
			WordFinish.showScoreIcons1(WordFinish.this, false);
			WordFinish.showScoreIcons2(WordFinish.this, false);
			WordFinish.showScoreIcons3(WordFinish.this, false);
			WordFinish.showScoreIcons4(WordFinish.this, false);
			WordFinish.showScoreIcons5(WordFinish.this, false);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Same guard as onFinish, so a tick that arrives after teardown touches no views.
			if (WordFinish.this.activity.isFinishing() || WordFinish.this.readIcon1 == null || WordFinish.this.writeIcon1 == null || WordFinish.this.useIcon1 == null || WordFinish.this.totalIcon1 == null)
				return;
			WordFinish.this.tickCount++;

			// Each tick lights the next column and can play the success sound.
			switch (WordFinish.this.tickCount) {
				case 1:
					WordFinish.showScoreIcons1(WordFinish.this, true);
					break;
				case 2:
					WordFinish.showScoreIcons2(WordFinish.this, true);
					break;
				case 3:
					WordFinish.showScoreIcons3(WordFinish.this, true);
					break;
				case 4:
					WordFinish.showScoreIcons4(WordFinish.this, true);
					break;
				case 5:
					WordFinish.showScoreIcons5(WordFinish.this, true);
					break;
			}
		}
	}
	

	@Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		cachePath = "WordFinish";
		layoutResId = R.layout.fragment_wordfinish;
        return inflater.inflate(R.layout.fragment_wordfinish, container, false);
    }
	
	/**
	 * Cancelling the timer stops pending ticks from reaching icons of a destroyed view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (animTimer != null) {
			animTimer.cancel();
		}
	}
	
	@Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// A word index left past the end of wordCards, for example from a longer unit, is reset to
		// the first word.
		if (activity.currentWordIndex >= activity.wordCards.size())
			activity.currentWordIndex = 0;

		TextView tvTitle = rootView.findViewById(R.id.tvTitle);
		TextView tvWord = rootView.findViewById(R.id.tvWorden);
		prevButton = rootView.findViewById(R.id.btPre);
		nextButton = rootView.findViewById(R.id.btNxt);
		TextView tvRightrate = rootView.findViewById(R.id.tvRightrate);
		TextView tvWrongCount = rootView.findViewById(R.id.tvWrongCount);
		readIcon1 = rootView.findViewById(R.id.ivRead1);
		readIcon2 = rootView.findViewById(R.id.ivRead2);
		readIcon3 = rootView.findViewById(R.id.ivRead3);
		readIcon4 = rootView.findViewById(R.id.ivRead4);
		readIcon5 = rootView.findViewById(R.id.ivRead5);
		writeIcon1 = rootView.findViewById(R.id.ivWrite1);
		writeIcon2 = rootView.findViewById(R.id.ivWrite2);
		writeIcon3 = rootView.findViewById(R.id.ivWrite3);
		writeIcon4 = rootView.findViewById(R.id.ivWrite4);
		writeIcon5 = rootView.findViewById(R.id.ivWrite5);
		useIcon1 = rootView.findViewById(R.id.ivUse1);
		useIcon2 = rootView.findViewById(R.id.ivUse2);
		useIcon3 = rootView.findViewById(R.id.ivUse3);
		useIcon4 = rootView.findViewById(R.id.ivUse4);
		useIcon5 = rootView.findViewById(R.id.ivUse5);
		totalIcon1 = rootView.findViewById(R.id.ivTotal1);
		totalIcon2 = rootView.findViewById(R.id.ivTotal2);
		totalIcon3 = rootView.findViewById(R.id.ivTotal3);
		totalIcon4 = rootView.findViewById(R.id.ivTotal4);
		totalIcon5 = rootView.findViewById(R.id.ivTotal5);
		GifView ivPass = rootView.findViewById(R.id.ivPass);
		
		// Passing the Back listener by lambda and the Menu listener as an inner class lets both
		// read the activity's shared state when clicked.
		ivPass.setMovieResource(R.drawable.animate_pass);
		rootView.findViewById(R.id.ivBack).setOnClickListener(view1 -> {
			activity.playClickSound();
			activity.navController.navigate(R.id.id_words);
		});
		rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

		// 显示单元标题、正确率与错误次数
		HashMap<String,Object> map = activity.recordsF.get(activity.currentMapIndex);
		// Builds the title from trimmed UnitName and UnitTitle; "Unit 1" and "Animals" give "Unit
		// 1 Animals", while two equal values give "Unit 1" once, so the name is not repeated.
		String unitName = (String) map.get("UnitName");
		unitName = unitName == null ? "" : unitName.trim();
		String unitTitle = (String) map.get("UnitTitle");
		unitTitle = unitTitle == null ? "" : unitTitle.trim();
		if (!unitTitle.equals(unitName))
			unitTitle = unitName + " " + unitTitle;
		else
			unitTitle = unitName;
		unitMap = map;
		tvTitle.setText(unitTitle);
		tvWord.setText("恭喜完成本单元！");
		
		String value = (String) map.get("Rightrate");
		tvRightrate.setText(value != null ? value.trim() : "");
		// The record must hold an Integer under "WrongCount"; unboxing a missing value throws.
		tvWrongCount.setText(String.valueOf(((Integer) map.get("WrongCount")).intValue()));
		// Only a unit that is not last offers "下一单元" (next unit), so the increment in
		// NavClickListener stays inside recordsF; the last unit offers "返回首页" (return home)
		// instead.
		if (activity.currentMapIndex < activity.recordsF.size() - 1) {
			nextButton.setVisibility(View.VISIBLE);
			nextButton.setText("下一单元");
		} else {
			nextButton.setText("返回首页");
		}
		prevButton.setVisibility(View.VISIBLE);
		prevButton.setText("选择单元");
		// One listener serves both buttons and tells them apart by identity and by the text set
		// above.
		NavClickListener listener = new NavClickListener();
		prevButton.setOnClickListener(listener);
		nextButton.setOnClickListener(listener);

		tickCount = 0;
		// 4200 ms at 800 ms steps gives about five ticks, one per column, then onFinish as a final
		// full pass.
		animTimer = new ScoreTimer(4200, 800);
		animTimer.start();
	}
	
	/**
	 * The button's current text chooses the action, so the labels set in onViewCreated must match
	 * the strings compared here exactly.
	 */
	public class NavClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View view) {
			if (view == prevButton) {
				activity.playClickSound();
				// With the text "选择单元" (choose unit) set in onViewCreated, this opens the unit
				// list.
				if (!prevButton.getText().equals("返回首页")) {
					activity.navController.navigate(R.id.id_zalrenia);
					return;
				}
				navigateHome();
				return;
			} else if (view != nextButton)
				return;
				
			// Moves to the next unit record, publishes its id and combined title on the activity,
			// then opens the word list; this title is built without trimming.
			if (nextButton.getText().equals("下一单元")) {
				activity.playClickSound();
				activity.currentMapIndex++;
				HashMap<String,Object> map = activity.recordsF.get(activity.currentMapIndex);
				String unitName = (String) map.get("UnitName");
				String unitTitle = (String) map.get("UnitTitle");
				unitName = unitName == null ? "" : unitName;
				unitTitle = unitTitle == null ? "" : unitTitle;
				unitTitle = !unitName.equals(unitTitle) ? unitName + " " + unitTitle : unitName;
				activity.unitId = (Integer) map.get("UnitID");
				activity.bookTitle = unitTitle;
				activity.navController.navigate(R.id.id_words);
			} else if (nextButton.getText().equals("返回首页")) {
				navigateHome();
			}
		}
	}
	
	public class MenuClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Without a word list there is nothing to show, so the click is ignored, and no sound
			// plays.
			if (activity.wordCards == null)
				return;

			activity.playClickSound();
			PopupMenu popup = new PopupMenu(activity, v);
			Menu menu = popup.getMenu();
			// Menu item ids are the word index plus one, and the order argument keeps list order;
			// the third word (i = 2) gets id 3.
			for (int i=0, size=activity.wordCards.size(); i<size; i++) {
				WordsFragment.WordItem data = activity.wordCards.get(i);
				menu.add(0, i + 1, i, data.word);
			}

			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					activity.playClickSound();
					int itemId = item.getItemId();
					// Subtracting one undoes the offset, so id 3 selects word index 2 before the
					// word screen opens.
					activity.currentWordIndex = itemId - 1;
					activity.navController.navigate(R.id.id_wordmain);
					return true;
				}
			});

			popup.show();
		}

	}
	
	/**
	 * Lights column 1: each icon whose score is above 0 is set to level 1, and icons at 0 keep
	 * their current level, since nothing resets them. When play is true, one success sound plays
	 * if any of the four scores is positive; all four keys must hold Integers.
	 */
	public static void showScoreIcons1(WordFinish wf, boolean play) {
		boolean hasAward;
		boolean hasRead1 = (Integer) wf.unitMap.get("ReadScore1") > 0;
		boolean hasWrite1 = (Integer) wf.unitMap.get("WriteScore1") > 0;
		boolean hasUse1 = (Integer) wf.unitMap.get("UseScore1") > 0;
		boolean hasTotal1 = (Integer) wf.unitMap.get("TotalScore1") > 0;
		if (hasRead1)
			wf.readIcon1.setImageLevel(1);
		if (hasWrite1)
			wf.writeIcon1.setImageLevel(1);
		if (hasUse1)
			wf.useIcon1.setImageLevel(1);
		if (hasTotal1)
			wf.totalIcon1.setImageLevel(1);
		hasAward = hasRead1 || hasWrite1 || hasUse1 || hasTotal1;
		if (play && hasAward)
			wf.activity.playSuccessSound();
	}

	/**
	 * Same as showScoreIcons1 for column 2, using keys ending in 2.
	 */
	public static void showScoreIcons2(WordFinish wf, boolean play) {
		boolean hasAward;
		boolean hasRead2 = (Integer) wf.unitMap.get("ReadScore2") > 0;
		boolean hasWrite2 = (Integer) wf.unitMap.get("WriteScore2") > 0;
		boolean hasUse2 = (Integer) wf.unitMap.get("UseScore2") > 0;
		boolean hasTotal2 = (Integer) wf.unitMap.get("TotalScore2") > 0;
		if (hasRead2)
			wf.readIcon2.setImageLevel(1);
		if (hasWrite2)
			wf.writeIcon2.setImageLevel(1);
		if (hasUse2)
			wf.useIcon2.setImageLevel(1);
		if (hasTotal2)
			wf.totalIcon2.setImageLevel(1);
		hasAward = hasRead2 || hasWrite2 || hasUse2 || hasTotal2;
		if (play && hasAward)
			wf.activity.playSuccessSound();
	}

	/**
	 * Same as showScoreIcons1 for column 3, using keys ending in 3.
	 */
	public static void showScoreIcons3(WordFinish wf, boolean play) {
		boolean hasAward;
		boolean hasRead3 = (Integer) wf.unitMap.get("ReadScore3") > 0;
		boolean hasWrite3 = (Integer) wf.unitMap.get("WriteScore3") > 0;
		boolean hasUse3 = (Integer) wf.unitMap.get("UseScore3") > 0;
		boolean hasTotal3 = (Integer) wf.unitMap.get("TotalScore3") > 0;
		if (hasRead3)
			wf.readIcon3.setImageLevel(1);
		if (hasWrite3)
			wf.writeIcon3.setImageLevel(1);
		if (hasUse3)
			wf.useIcon3.setImageLevel(1);
		if (hasTotal3)
			wf.totalIcon3.setImageLevel(1);
		hasAward = hasRead3 || hasWrite3 || hasUse3 || hasTotal3;
		if (play && hasAward)
			wf.activity.playSuccessSound();
	}

	/**
	 * Same as showScoreIcons1 for column 4, using keys ending in 4.
	 */
	public static void showScoreIcons4(WordFinish wf, boolean play) {
		boolean hasAward;
		boolean hasRead4 = (Integer) wf.unitMap.get("ReadScore4") > 0;
		boolean hasWrite4 = (Integer) wf.unitMap.get("WriteScore4") > 0;
		boolean hasUse4 = (Integer) wf.unitMap.get("UseScore4") > 0;
		boolean hasTotal4 = (Integer) wf.unitMap.get("TotalScore4") > 0;
		if (hasRead4)
			wf.readIcon4.setImageLevel(1);
		if (hasWrite4)
			wf.writeIcon4.setImageLevel(1);
		if (hasUse4)
			wf.useIcon4.setImageLevel(1);
		if (hasTotal4)
			wf.totalIcon4.setImageLevel(1);
		hasAward = hasRead4 || hasWrite4 || hasUse4 || hasTotal4;
		if (play && hasAward)
			wf.activity.playSuccessSound();
	}

	/**
	 * Same as showScoreIcons1 for column 5, using keys ending in 5; the timer's fifth tick and
	 * onFinish both call it.
	 */
	public static void showScoreIcons5(WordFinish wf, boolean play) {
		boolean hasAward;
		boolean hasRead5 = (Integer) wf.unitMap.get("ReadScore5") > 0;
		boolean hasWrite5 = (Integer) wf.unitMap.get("WriteScore5") > 0;
		boolean hasUse5 = (Integer) wf.unitMap.get("UseScore5") > 0;
		boolean hasTotal5 = (Integer) wf.unitMap.get("TotalScore5") > 0;
		if (hasRead5)
			wf.readIcon5.setImageLevel(1);
		if (hasWrite5)
			wf.writeIcon5.setImageLevel(1);
		if (hasUse5)
			wf.useIcon5.setImageLevel(1);
		if (hasTotal5)
			wf.totalIcon5.setImageLevel(1);
		hasAward = hasRead5 || hasWrite5 || hasUse5 || hasTotal5;
		if (play && hasAward)
			wf.activity.playSuccessSound();
	}
}
