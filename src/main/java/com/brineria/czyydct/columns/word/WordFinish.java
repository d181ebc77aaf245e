/*
 * Shows the end-of-unit summary for the current unit's word study: title, right rate, wrong count,
 * a pass or fail animation, and a grid of star images lit by score thresholds. onViewCreated binds
 * the views, wires the back, word-menu and navigation buttons, then starts a ScoreCountDownTimer
 * whose ticks light one threshold tier each through setTier1 to setTier5. Its onFinish reapplies
 * all five tiers without notifying the host, so tiers no tick reached still end up lit. onStop
 * cancels the timer. Navigation reads and updates the shared MainApp.currentBook state:
 * currentUnit, currentUnitIndex and filteredUnits.
 */
package com.brineria.czyydct.columns.word;

import app.common.ui.model.WordItem2;
import app.common.ui.UnlockDialog;
import app.autoswitch.listener.BaseColumnFragment;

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

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.userdata.BookInfo;
import com.brineria.czyydct.utilitis.GifView;

import java.util.ArrayList;

public class WordFinish extends BaseColumnFragment {
	public Button mPre;
	public Button mNxt;
	public ImageView mIvRead1;
	public ImageView mIvRead2;
	public ImageView mIvRead3;
	public ImageView mIvRead4;
	public ImageView mIvRead5;
	public ImageView mIvWrite1;
	public ImageView mIvWrite2;
	public ImageView mIvWrite3;
	public ImageView mIvWrite4;
	public ImageView mIvWrite5;
	public ImageView mIvUse1;
	public ImageView mIvUse2;
	public ImageView mIvUse3;
	public ImageView mIvUse4;
	public ImageView mIvUse5;
	public ImageView mIvTotal1;
	public ImageView mIvTotal2;
	public ImageView mIvTotal3;
	public ImageView mIvTotal4;
	public ImageView mIvTotal5;

	/**
	 * Captured once when the fragment is constructed, so a later change to
	 * MainApp.currentBook.currentUnit, such as the next-unit button's, does not change this
	 * fragment's unit; wordList holds the same unit's list reference.
	 */
	public final BookInfo.UnitInfo mUnit = MainApp.currentBook.currentUnit;
	public final ArrayList<WordItem2> wordList = mUnit.m_wordlist;

	/**
	 * Counts handled timer ticks and picks which tier the current tick lights; counts above 5
	 * match no tier.
	 */
	public int countTick;
	public ScoreCountDownTimer mScoreRefreshTimer;

	/**
	 * Cancelling here keeps further ticks and onFinish from touching the views after the fragment
	 * stops.
	 */
	@Override
	public void onStop() {
		super.onStop();
		stopped = true;
		if (mScoreRefreshTimer != null) {mScoreRefreshTimer.cancel();}
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState
	) {
		tag="WordFinish";
		return inflater.inflate(R.layout.fragment_wordfinish, container, false);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		hostActivity.showTitle (mUnit.unitname,"单词学习结束");
		// Keeps StudyingIndex usable as an index into wordList; for example, with 10 words an
		// index of 10 becomes 0.
		if (mUnit.StudyingIndex>=wordList.size()) mUnit.StudyingIndex=0;//防止意外

		TextView tvTitle=rootView.findViewById(R.id.tvTitle);
		TextView tvWorden=rootView.findViewById(R.id.tvWorden);
		mPre=rootView.findViewById(R.id.btPre);
		mNxt=rootView.findViewById(R.id.btNxt);
		TextView tvRightrate=rootView.findViewById(R.id.tvRightrate);
		TextView tvWrongCount=rootView.findViewById(R.id.tvWrongCount);

		mIvRead1=rootView.findViewById(R.id.ivRead1);
		mIvRead2=rootView.findViewById(R.id.ivRead2);
		mIvRead3=rootView.findViewById(R.id.ivRead3);
		mIvRead4=rootView.findViewById(R.id.ivRead4);
		mIvRead5=rootView.findViewById(R.id.ivRead5);
		mIvWrite1=rootView.findViewById(R.id.ivWrite1);
		mIvWrite2=rootView.findViewById(R.id.ivWrite2);
		mIvWrite3=rootView.findViewById(R.id.ivWrite3);
		mIvWrite4=rootView.findViewById(R.id.ivWrite4);
		mIvWrite5=rootView.findViewById(R.id.ivWrite5);
		mIvUse1=rootView.findViewById(R.id.ivUse1);
		mIvUse2=rootView.findViewById(R.id.ivUse2);
		mIvUse3=rootView.findViewById(R.id.ivUse3);
		mIvUse4=rootView.findViewById(R.id.ivUse4);
		mIvUse5=rootView.findViewById(R.id.ivUse5);
		mIvTotal1=rootView.findViewById(R.id.ivTotal1);
		mIvTotal2=rootView.findViewById(R.id.ivTotal2);
		mIvTotal3=rootView.findViewById(R.id.ivTotal3);
		mIvTotal4=rootView.findViewById(R.id.ivTotal4);
		mIvTotal5=rootView.findViewById(R.id.ivTotal5);

		GifView ivPass=rootView.findViewById(R.id.ivPass);

		// Passing needs a score sum above 180, the same bound as the third total star;
		// 70+60+51=181 passes, while 60+60+60=180 fails.
		if (mUnit.readscore+mUnit.writescore+mUnit.usescore>180)
			ivPass.setMovieResource(R.drawable.animate_pass);
		else
			ivPass.setMovieResource(R.drawable.animate_fail);

		// A unit whose _id is -100 goes back to the word book screen; every other unit goes back
		// to the word list.
		rootView.findViewById(R.id.ivBack).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hostActivity.prepareNavigation();
						int unitId=mUnit._id;
						hostActivity.navController.navigate(unitId==-100? R.id.id_wordbook:R.id.id_wordlist,null,null);
					}
				}
		);
		rootView.findViewById(R.id.ivMenu).setOnClickListener(
				new WordMenuListener()
		);

		tvTitle.setText(mUnit.fullName);
		tvWorden.setText("恭喜完成本单元！");
		tvRightrate.setText(mUnit.wordrightrate);
		tvWrongCount.setText(String.valueOf(mUnit.wordwrongcount));

		// The text set here is what NavigationClickListener later matches to choose an action.
		// When there is no filtered list or this is its last unit, the button leads home; with 5
		// units and currentUnitIndex 4, 4 >= 4 gives the home label.
		if (MainApp.currentBook.filteredUnits==null || MainApp.currentBook.currentUnitIndex >= MainApp.currentBook.filteredUnits.size()-1)
			mNxt.setText("返回首页");
		else {
			mNxt.setVisibility(View.VISIBLE);
			mNxt.setText("下一单元");
		}
		mPre.setVisibility(View.VISIBLE);
		// mPre's listener compares its text with the home label, so with this text it opens the
		// unit selection screen.
		mPre.setText("选择单元");

		NavigationClickListener listener = new NavigationClickListener();
		mPre.setOnClickListener(listener);
		mNxt.setOnClickListener(listener);
		// countTick must be reset before the timer starts, so the first tick lights tier 1. Ticks
		// come about 800 ms apart, and onFinish follows at 4200 ms.
		countTick=0;
		mScoreRefreshTimer =new ScoreCountDownTimer(4200,800);
		mScoreRefreshTimer.start();
	}

	// Lights the tier's stars; with withEffect, notifies the host when any single score passed the tier
	public static void setTier1(WordFinish finish, boolean withEffect) {
		// Each tier uses a per-skill bound (30, 50, 60, 80, 90) and a total bound three times as
		// large. A total above three times the bound forces at least one skill above it, so the
		// onStarLit check also covers every case where the total star lights. For example, read
		// 55, write 40 and use 70 at tier 2 light read, use and total (165>150), with one
		// onStarLit call. Stars are only ever set to level 1 here, so repeating a tier is
		// harmless.
		if (finish.mUnit.readscore>30) finish.mIvRead1.setImageLevel(1);
		if (finish.mUnit.writescore>30) finish.mIvWrite1.setImageLevel(1);
		if (finish.mUnit.usescore>30) finish.mIvUse1.setImageLevel(1);
		if (finish.mUnit.readscore+finish.mUnit.writescore+finish.mUnit.usescore>90) finish.mIvTotal1.setImageLevel(1);
		if (withEffect && (finish.mUnit.readscore>30 || finish.mUnit.writescore>30 || finish.mUnit.usescore>30)) finish.hostActivity.onStarLit();
	}
	/**
	 * Tier 2 uses a per-skill bound of 50 and a total bound of 150.
	 */
	public static void setTier2(WordFinish finish, boolean withEffect) {
		if (finish.mUnit.readscore>50) finish.mIvRead2.setImageLevel(1);
		if (finish.mUnit.writescore>50) finish.mIvWrite2.setImageLevel(1);
		if (finish.mUnit.usescore>50) finish.mIvUse2.setImageLevel(1);
		if (finish.mUnit.readscore+finish.mUnit.writescore+finish.mUnit.usescore>150) finish.mIvTotal2.setImageLevel(1);
		if (withEffect && (finish.mUnit.readscore>50 || finish.mUnit.writescore>50 || finish.mUnit.usescore>50)) finish.hostActivity.onStarLit();
	}
	/**
	 * Tier 3 uses 60 and 180; its total star matches the pass-animation bound.
	 */
	public static void setTier3(WordFinish finish, boolean withEffect) {
		if (finish.mUnit.readscore>60) finish.mIvRead3.setImageLevel(1);
		if (finish.mUnit.writescore>60) finish.mIvWrite3.setImageLevel(1);
		if (finish.mUnit.usescore>60) finish.mIvUse3.setImageLevel(1);
		if (finish.mUnit.readscore+finish.mUnit.writescore+finish.mUnit.usescore>180) finish.mIvTotal3.setImageLevel(1);
		if (withEffect && (finish.mUnit.readscore>60 || finish.mUnit.writescore>60 || finish.mUnit.usescore>60)) finish.hostActivity.onStarLit();
	}
	/**
	 * Tier 4 uses 80 and 240.
	 */
	public static void setTier4(WordFinish finish, boolean withEffect) {
		if (finish.mUnit.readscore>80) finish.mIvRead4.setImageLevel(1);
		if (finish.mUnit.writescore>80) finish.mIvWrite4.setImageLevel(1);
		if (finish.mUnit.usescore>80) finish.mIvUse4.setImageLevel(1);
		if (finish.mUnit.readscore+finish.mUnit.writescore+finish.mUnit.usescore>240) finish.mIvTotal4.setImageLevel(1);
		if (withEffect && (finish.mUnit.readscore>80 || finish.mUnit.writescore>80 || finish.mUnit.usescore>80)) finish.hostActivity.onStarLit();
	}
	/**
	 * Tier 5 uses 90 and 270, so the total star needs an average above 90.
	 */
	public static void setTier5(WordFinish finish, boolean withEffect) {
		if (finish.mUnit.readscore>90) finish.mIvRead5.setImageLevel(1);
		if (finish.mUnit.writescore>90) finish.mIvWrite5.setImageLevel(1);
		if (finish.mUnit.usescore>90) finish.mIvUse5.setImageLevel(1);
		if (finish.mUnit.readscore+finish.mUnit.writescore+finish.mUnit.usescore>270) finish.mIvTotal5.setImageLevel(1);
		if (withEffect && (finish.mUnit.readscore>90 || finish.mUnit.writescore>90 || finish.mUnit.usescore>90)) finish.hostActivity.onStarLit();
	}
	/**
	 * Builds a popup with each word's title, using id index+1 and order index. Picking an item
	 * turns the id back into an index: the third word, id 3, sets StudyingIndex to 2 before the
	 * word study screen opens.
	 */
	public class WordMenuListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// With no word list, no menu is shown and no navigation is prepared.
			if(wordList==null) return;
			hostActivity.prepareNavigation();
			PopupMenu popup = new PopupMenu(hostActivity,v);
			Menu menu=popup.getMenu();
			int wc=wordList.size();
			for (int i=0;i<wc;i++) {
				WordItem2 el=wordList.get(i);
				menu.add(0,i+1,i,el.title);
			}
			popup.setOnMenuItemClickListener(
				new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						hostActivity.prepareNavigation();
						mUnit.StudyingIndex=item.getItemId()-1;
						hostActivity.navController.navigate(R.id.id_wordmain,null,null);
						return true;
					}
				}
			);
			popup.show();
		}
	}
	/**
	 * Chooses an action from which button was clicked and its current label, set in onViewCreated.
	 */
	public class NavigationClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if(v==mPre){
				hostActivity.prepareNavigation();
				if (!mPre.getText().equals("返回首页")) hostActivity.navController.navigate(R.id.id_wordunit, null, null);
				else hostActivity.navController.navigate(R.id.id_home, null, null);
			} else if(v==mNxt){
				if(mNxt.getText().equals("下一单元")){
					// Bounds are checked again before reading the next unit, because filteredUnits
					// may be null or this may be its last entry.
					if (MainApp.currentBook.filteredUnits == null || MainApp.currentBook.currentUnitIndex >= MainApp.currentBook.filteredUnits.size() - 1)
						return;
					BookInfo.UnitInfo U = MainApp.currentBook.filteredUnits.get(MainApp.currentBook.currentUnitIndex + 1);
					if (U == null)
						return;
					// Only a next unit with userType above 0 is opened. Otherwise UnlockDialog
					// appears and currentUnitIndex stays unchanged. The index and currentUnit are
					// updated before navigating, so the word list screen reads the new unit from
					// MainApp.currentBook.
					if (U.userType>0) {
						hostActivity.prepareNavigation();
						MainApp.currentBook.currentUnitIndex++;
						MainApp.currentBook.currentUnit = U;
						hostActivity.navController.navigate(R.id.id_wordlist, null, null);
					} else new UnlockDialog(hostActivity).show();
				}else if (mNxt.getText().equals("返回首页"))
					hostActivity.navController.navigate(R.id.id_home, null, null);
			}
		}
		
	}

	/**
	 * Animates the stars tier by tier while counting down, then makes sure every earned star is
	 * lit at the end.
	 */
	public class ScoreCountDownTimer  extends CountDownTimer {

		public ScoreCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// A tick that returns here leaves countTick unchanged, so its tier is deferred to the
			// next tick, or to onFinish.
			if (hostActivity.isFinishing()) return;
			if (mIvRead1 == null || mIvWrite1 == null || mIvUse1 == null || mIvTotal1 == null) return;
			countTick++;
			switch (countTick) {
			case 1:
				setTier1(WordFinish.this, true);
				break;
			case 2:
				setTier2(WordFinish.this, true);
				break;
			case 3:
				setTier3(WordFinish.this, true);
				break;
			case 4:
				setTier4(WordFinish.this, true);
				break;
			case 5:
				setTier5(WordFinish.this, true);
				break;
			}
			
		}

		@Override
		public void onFinish() {
			// This pass uses withEffect false, so it lights any tiers the ticks never reached
			// without calling onStarLit again.
			if (destroyed) return;
			if (hostActivity.isFinishing() || mIvRead1 == null || mIvWrite1 == null || mIvUse1 == null || mIvTotal1 == null)
				return;
			setTier1(WordFinish.this, false);
			setTier2(WordFinish.this, false);
			setTier3(WordFinish.this, false);
			setTier4(WordFinish.this, false);
			setTier5(WordFinish.this, false);
		}

	}
}
