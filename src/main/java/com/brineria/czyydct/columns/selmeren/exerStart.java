/*
 * Shows the start screen for one unit's exercises, fetching a fresh random exercise list and, when
 * no cached list exists, the user's last attempt, while downloading any missing image and audio
 * files. onViewCreated shows a loading popup and fires both requests; onDataReceived fills
 * exercises or activity.bookList and queues downloads through startDownload. The flags listLoaded
 * and historyLoaded and the counters loadedCount and totalCount gate enableActions, which runs
 * once both responses are in and every queued download has completed. The buttons then either
 * start the new list, repeat the previous one with its results cleared, or open the results page.
 */
package com.brineria.czyydct.columns.selmeren;

import app.text.StringUtils;
import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.FileDownloadTask;
import app.media.JsonRequestTask;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class exerStart extends ContentFragment {

/**
 * Lives inside the loading popup and counts finished downloads; its maximum is set to totalCount
 * only after the list response has queued every download.
 */
public ProgressBar progressBar;
public Button startButton;
public Button tryAgainButton;
public Button checkButton;

/**
 * Entry of activity.recordsG at activity.listPosition; the list response writes the exercise count
 * into it under "QuestionCount".
 */
public HashMap<String,Object> currentUnit;
public ArrayList<HashMap<String,Object>> exercises;

public String imageDir;
public String audioDir;
public List<String> imageFiles;
public List<String> audioFiles;
/**
 * Incremented once per queued download and compared against loadedCount, which each completion
 * callback increments, to tell when all files are in.
 */
public int totalCount;
public int loadedCount;
/**
 * Both flags must be true, together with loadedCount >= totalCount, before enableActions runs;
 * whichever event arrives last triggers it.
 */
public boolean listLoaded;
public boolean historyLoaded;

@Nullable
@Override
public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	// Sets the superclass fields cachePath and layoutResId before the layout is inflated.
	cachePath = "ExerStart";
	layoutResId = R.layout.fragment_exerstart;
	return inflater.inflate(R.layout.fragment_exerstart, container, false);
}

@Override
public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
	// The popup is neither focusable nor touchable; while popupWindow is non-null, the back and
	// menu handlers return early, so navigation is blocked until loading ends.
	popupWindow = new PopupWindow();
	popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
	popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
	popupWindow.setFocusable(false);
	popupWindow.setOutsideTouchable(false);
	popupWindow.setTouchable(false);

	// loading popup with download progress, shown until the data is ready
	View popuView = View.inflate(getActivity(), R.layout.popwindow_loading, null);
	progressBar = popuView.findViewById(R.id.pbLoading);
	progressBar.setProgress(0);
	popupWindow.setContentView(popuView);
	popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(),Gravity.CENTER,0,0);

	exercises = new ArrayList<>();

	// Both directories are built from the files directory plus "/book", the selected book id, then
	// "/img/" or "/audio/"; the existing file names are listed once here so cached media is not
	// downloaded again.
	imageDir = StringUtils.appendIntAndText(new StringBuilder().append(MainApp.filesDir + "/book"), MainApp.lessonState.selectedId,"/img/");
	audioDir = StringUtils.appendIntAndText(new StringBuilder().append(MainApp.filesDir + "/book"), MainApp.lessonState.selectedId,"/audio/");
	imageFiles = AppUtils.listFileNames(imageDir);
	audioFiles = AppUtils.listFileNames(audioDir);

	currentUnit = activity.recordsG.get(activity.listPosition);
	// drop the cached exercise list if it belongs to another unit
	if ((activity.dictationIndex != activity.exerciseSetId) && (activity. bookList!=null)) {
		activity.bookList.clear();activity.bookList.trimToSize();activity.bookList=null;
	}
	// With no cached list, the last attempt is requested as code 31 and historyLoaded waits for
	// it; with a cached list for this unit, the request is skipped and historyLoaded is already
	// true.
	if (activity. bookList==null) {
		historyLoaded = false;
		HashMap<String, String> requestData = new HashMap<String, String>();
		requestData.put("unitid", String.valueOf(activity.exerciseSetId));
		JsonRequestTask jsonRequestTask1 = new JsonRequestTask("https://api.exercise.example/v3/exerdata/getlastexer", 31, requestData, this.activity);
		jsonRequestTask1.executeOnExecutor(ContentFragment.cachedThreadPool);
	} else historyLoaded = true;
	listLoaded = false;
	// The list request (code 28) asks for 20 random exercises limited to the listed type numbers,
	// the same set that onDataReceived filters on.
	HashMap<String, String> requestData = StringUtils.singletonMap("marketid", "D");
	requestData.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
	requestData.put("unitid", String.valueOf(this.activity.exerciseSetId));
	requestData.put("type", "0");
	requestData.put("typelist", "(1,2,3,4,5,6,7,8,9,11,13,14,15,16)");
	requestData.put("count", "20");
	requestData.put("random", "1");
	JsonRequestTask jsonRequestTask3 = new JsonRequestTask("https://api.exercise.example/v3/exerdata/exerlist", 28,requestData, this.activity);
	jsonRequestTask3.executeOnExecutor(ContentFragment.cachedThreadPool);

	// The view lookups below go through rootView and come only after the superclass call.
	super.onViewCreated(view, savedInstanceState);
	TextView tvTitle = (TextView)rootView.findViewById(R.id.tvTitle);
	startButton = (Button)rootView.findViewById(R.id.btStart);
	checkButton = (Button)rootView.findViewById(R.id.btCheck);
	tvTitle.setText(this.activity.bookTitle);
	// Stores a message containing the book title under a key made from "ItemStudied" and
	// activity.pendingAction.
	SharedPreferences.Editor editor = this.activity.getApplicationContext().getSharedPreferences("XLBCZDCTShareFiles", 0).edit();
	editor.putString(StringUtils.startBuilder("ItemStudied").append(this.activity.pendingAction).toString(), StringUtils.startBuilder("\u60a8\u505a\u4e86 ").append(this.activity.bookTitle).append(" \u7684\u7ec3\u4e60\u3002").toString());
	editor.apply();

	rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (popupWindow != null) return;
			activity.playClickSound();
			activity.navController.navigate(R.id.id_selmeren);
		}
	});
	rootView.findViewById(R.id.ivMenu).setOnClickListener(new UnitMenuListener());
	startButton.setEnabled(false);
	startButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			activity.playClickSound();

			// Releases the previous list, then hands the fragment's freshly loaded exercises to
			// the activity as the list to work through.
			if (activity.bookList!=null) {activity.bookList.clear();activity.bookList.trimToSize();activity.bookList=null;}
			activity.bookList = exercises;

			// register the new exercise set with the server
			HashMap<String, String> requestData = new HashMap<String, String>();
			requestData.put("unitid", String.valueOf(activity.exerciseSetId));
			int itemCount = exercises.size();
			requestData.put("size", String.valueOf(itemCount));
			int qid;
			for (int i = 0; i < itemCount; i++) {
				qid = (int) exercises.get(i).get("ID");
				requestData.put(StringUtils.concatInt("item", i), String.valueOf(qid));
			}
			JsonRequestTask jsonRequestTask1 = new JsonRequestTask("https://api.exercise.example/v3/exerdata/exerinit", 46, requestData, activity);
			jsonRequestTask1.executeOnExecutor(ContentFragment.cachedThreadPool);

			// Navigation happens only when the list is non-empty, because navigateToExercise reads
			// the type of element 0.
			if (activity.bookList.size() > 0) {
				activity.listPosition2 = 0;
				activity.pageFlag = 0;
				activity.lastOpenDate = new Date();
				navigateToExercise(exerStart.this);
			}

		}
	});
	tryAgainButton = (Button)rootView.findViewById(R.id.btTryagain);
	tryAgainButton.setEnabled(false);
	tryAgainButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Acts only after the last-attempt data is known; enableActions enables this button
			// only when activity.bookList has entries.
			if (historyLoaded) {
				activity.playClickSound();

				int itemCount = activity.bookList.size();
				if (itemCount > 0) {
					// clear the previous results before repeating the exercises
					for (int i=0;i<itemCount;i++) {
						HashMap<String,Object> mAnswerInfo2 = activity.bookList.get(i);
						mAnswerInfo2.remove("ExerciseScore5");mAnswerInfo2.remove("ExerciseAnswer");mAnswerInfo2.remove("ExerciseScore");
					}
					activity.listPosition2 = 0;
					activity.pageFlag = 0;
					activity.lastOpenDate = new Date();

					navigateToExercise(exerStart.this);
				}

			}
		}
	});
	checkButton.setEnabled(false);
	checkButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (historyLoaded) {
				activity.playClickSound();

				activity.navController.navigate(R.id.id_exerfinish);
				// pageFlag 1 marks the results page as opened for review, while the start and
				// repeat paths set it to 0.
				activity.pageFlag = 1;
			}
		}
	});
}

@Override
public void onDestroyView() {
	super.onDestroyView();
	// Dismisses the loading popup if the view goes away before loading ends.
	if (popupWindow!=null) {popupWindow.dismiss(); popupWindow=null;}
}

/**
 * Must be called before the matching response finishes handling so that totalCount already
 * includes the file when completion checks compare the counters.
 */
public final void startDownload(String url, String file) {
	totalCount++;
	FileDownloadTask fileDownloadTask = new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
		@Override
		public void onProgress(Integer... values) {}
		@Override
		public void onComplete(String result) {
			loadedCount++;
			progressBar.setProgress(loadedCount);
			// Only the last of the three events (list parsed, history parsed, all files done)
			// reaches enableActions through this check.
			if ((loadedCount>=totalCount) && listLoaded  && historyLoaded) {
				enableActions();
			}
		}});
	fileDownloadTask.executeOnExecutor(cachedThreadPool, url, file);
}

/**
 * Resolves both paths canonically and returns true only when the target lies strictly below dir:
 * "a.png" passes, "../x.png" resolves outside and fails, and an empty name resolves to dir itself
 * and fails. An IOException also yields false.
 */
private static boolean isInsideDir(String dir, String name) {
	try {
		String base = new File(dir).getCanonicalPath();
		String target = new File(dir, name).getCanonicalPath();
		return target.startsWith(base + File.separator);
	} catch (IOException e) {
		return false;
	}
}


// 28: new exercise list, 31: last exercise with its results
@Override
public void onDataReceived(int requestParam,String response, JSONArray jsonArray, String param, byte[] data) {
	JSONArray followingPoints ;
	String filename;
	String imageUrl;
	String jstring0;
	int count;
	int qtype;
	int qid;

	String ques;
	String items;
	int score;

	if (requestParam==28) {
		// Counters restart for this response; count numbers the accepted exercises and feeds each
		// title, the on-screen total and "QuestionCount".
		count=0;
		totalCount = 0;
		loadedCount = 0;
		progressBar.setProgress(0);
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				followingPoints = jsonArray.optJSONArray(i);
				// Each row is a JSON array: 0 ID, 1 type, 2 question, 3 items, 5 answer, 6 media
				// file name, 7 media URL, 8 to 10 instruction, note and prompt.
				qid = followingPoints.optInt(0, 0);
				qtype = followingPoints.optInt(1, 0);
				if ((qtype<=9) || (qtype==11) || (qtype==13) || (qtype==14) || (qtype==15) || (qtype==16)) {
					ques = followingPoints.optString(2, "");
					items = followingPoints.optString(3, "");
					jstring0 = followingPoints.optString(4, "");
					jstring0 = followingPoints.optString(5, "");
					filename = followingPoints.optString(6, "");
					imageUrl= followingPoints.optString(7, "");

					count++;
					HashMap<String, Object> exer = new HashMap<>();
					exer.put("QType", qtype);
					exer.put("Question", ques);
					exer.put("Items", items);
					exer.put("Answer", jstring0);
					exer.put("Media", filename);
					exer.put("Title", "\u7b2c" + count + "\u9898");
					exer.put("ID", qid);
					exer.put("Instruction", followingPoints.optString(8, ""));
					exer.put("Note", followingPoints.optString(9, ""));
					exer.put("Prompt", followingPoints.optString(10, ""));
					exercises.add(exer);

					// download the media files that are not cached yet
					switch (qtype) {
						case 1:
						case 15:
							if ((imageUrl.length() > 2) && (!imageFiles.contains(filename)) && isInsideDir(imageDir, filename)) {
								startDownload(imageUrl, imageDir + filename);
								imageFiles.add(filename);
							}
							break;
						case 2:
							// For types 2 and 6, field 3 holds file names and field 4 holds URLs,
							// one per CRLF-separated line and paired by index; "a.png\r\nb.png"
							// with two URLs queues two image downloads.
							ques = followingPoints.optString(3, "");
							jstring0 = followingPoints.optString(4, "");
							if ((ques != null) && (ques.trim().length() > 0) && (jstring0 != null) && (jstring0.trim().length() > 0)) {
								String[] opts = ques.split("\r\n");
								String[] answers = jstring0.split("\r\n");
								int k;
								for (k = 0; k < answers.length; k++) {
									if ((answers[k].length() > 2) && (!imageFiles.contains(opts[k])) && isInsideDir(imageDir, opts[k])) {
										startDownload(answers[k], imageDir + opts[k]);
										imageFiles.add(opts[k]);
									}
								}
							}
							// Type 2 also carries audio, saved under audioDir using field 6 as the
							// name and field 7 as the URL.
							if ((imageUrl.length() > 2) && (!audioFiles.contains(filename)) && isInsideDir(audioDir, filename)) {
								startDownload(imageUrl, audioDir + filename);
								audioFiles.add(filename);
							}
							break;
						case 3:
						case 4:
						case 7:
						case 8:
						case 11:
							if ((imageUrl.length() > 2) && (!audioFiles.contains(filename)) && isInsideDir(audioDir, filename)) {
								startDownload(imageUrl, audioDir + filename);
								audioFiles.add(filename);
							}
							break;
						case 6:
							ques = followingPoints.optString(3, "");
							jstring0 = followingPoints.optString(4, "");
							if ((ques != null) && (ques.trim().length() > 0) && (jstring0 != null) && (jstring0.trim().length() > 0)) {
								String[] opts = ques.split("\r\n");
								String[] answers = jstring0.split("\r\n");
								int k;
								for (k = 0; k < answers.length; k++) {
									if ((answers[k].length() > 2) && (!imageFiles.contains(opts[k])) && isInsideDir(imageDir, opts[k])) {
										startDownload(answers[k], imageDir + opts[k]);
										imageFiles.add(opts[k]);
									}
								}
							}
							break;
					}
				}
			}
		}
		listLoaded = true;
		// Setting the maximum here, after all downloads are queued, makes the bar run from 0 to
		// the final totalCount.
		progressBar.setMax(totalCount);
		TextView tvExerCount = (TextView)rootView.findViewById(R.id.tvExerCount);
		tvExerCount.setText(String.format(Locale.CHINESE,"    \u672c\u6b21\u6d4b\u9a8c\u5171%d\u9898\u3002",count));
		currentUnit.put("QuestionCount", count);

		// Waits for pending downloads or the history response; otherwise it falls through to
		// enableActions.
		if ((loadedCount<totalCount) || (!historyLoaded)) {
			return;
		}

	} else if (requestParam==31) {

		if (jsonArray != null) {
			count = jsonArray.length();
			if (count > 0) {
				// The last attempt replaces activity.bookList only when the response has rows; an
				// empty or null response leaves it as it was.
				activity.bookList = new ArrayList<HashMap<String, Object>>();

				int size = 0;
				for (int i = 0; i < count; i++) {
					followingPoints = jsonArray.optJSONArray(i);
					qid = followingPoints.optInt(0, 0);
					qtype = followingPoints.optInt(1, 0);
					if ((qtype<=9) || (qtype==11) || (qtype==13) || (qtype==14) || (qtype==15) || (qtype==16)) {

						ques = followingPoints.optString(2, "");
						items = followingPoints.optString(3, "");
						jstring0 = followingPoints.optString(5, "");
						filename = followingPoints.optString(6, "");
						// Field 11 is stored as "ExerciseScore5" (default -1), and field 13 as
						// "ExerciseAnswer" (default "-1").
						int action0 = followingPoints.optInt(11, -1);
						score = followingPoints.optInt(12, 0);
						String temp0;
						// Field 12 is a score in tenths: negative gives "-1", 0 to 9 give "0", and
						// 57 gives "5.7".
						if (score<0) temp0 = "-1"; else if (score<=9) temp0="0"; else temp0=String.format(Locale.CHINESE, "%.1f", (float) score / 10.0);
						String answerList = followingPoints.optString(13, "-1");
						followingPoints.optInt(14, 0);


						size++;
						HashMap<String, Object> exer = new HashMap<>();
						exer.put("QType", qtype);
						exer.put("Question", ques);
						exer.put("Items", items);
						exer.put("Answer", jstring0);
						exer.put("Media", filename);
						exer.put("Title", "\u7b2c" + size + "\u9898");
						exer.put("ID", qid);
						exer.put("Instruction", followingPoints.optString(8, ""));
						exer.put("Note", followingPoints.optString(9, ""));
						exer.put("Prompt", followingPoints.optString(10, ""));

						exer.put("ExerciseScore5", action0);
						exer.put("ExerciseAnswer", answerList);
						exer.put("ExerciseScore", temp0);

						activity.bookList.add(exer);
					}
				}

			}
		}

		historyLoaded = true;
		// Same gate as for the list response, seen from the other side.
		if ((loadedCount<totalCount) || (!listLoaded))
		{
			return;
		}
	} else return;
	enableActions();

}

/**
 * Records this unit as loaded so that a return visit can reuse activity.bookList, and removes the
 * popup, which lifts the back and menu guards. Start is always enabled; repeat and results need a
 * non-empty previous list.
 */
public final void enableActions() {
	activity.dictationIndex = activity.exerciseSetId;
	if (popupWindow != null) {
		popupWindow.dismiss();
		popupWindow = null;
	}

	startButton.setEnabled(true);
	if ((activity.bookList != null) && (activity.bookList.size() > 0)) {
		tryAgainButton.setEnabled(true);
		checkButton.setEnabled(true);
	}
}

/**
 * Chooses the destination from the first exercise's QType; types 11 and 13 share one page, and a
 * type without a case leaves the screen where it is.
 */
public static void navigateToExercise(exerStart ctx) {
	switch ((int)ctx.activity.bookList.get(0).get("QType")) {
		case 1:
			ctx.activity.navController.navigate(R.id.id_exertype1);
			break;
		case 2:
			ctx.activity.navController.navigate(R.id.id_exertype2);
			break;
		case 3:
			ctx.activity.navController.navigate(R.id.id_exertype3);
			break;
		case 4:
			ctx.activity.navController.navigate(R.id.id_exertype4);
			break;
		case 5:
			ctx.activity.navController.navigate(R.id.id_exertype5);
			break;
		case 6:
			ctx.activity.navController.navigate(R.id.id_exertype6);
			break;
		case 7:
			ctx.activity.navController.navigate(R.id.id_exertype7);
			break;
		case 8:
			ctx.activity.navController.navigate(R.id.id_exertype8);
			break;
		case 9:
			ctx.activity.navController.navigate(R.id.id_exertype9);
			break;
		case 11: case 13:
			ctx.activity.navController.navigate(R.id.id_exertype11);
			break;
		case 14:
			ctx.activity.navController.navigate(R.id.id_exertype14);
			break;
		case 15:
			ctx.activity.navController.navigate(R.id.id_exertype15);
			break;
		case 16:
			ctx.activity.navController.navigate(R.id.id_exertype16);
			break;
	}
}


	/**
	 * Builds a popup menu of every unit in activity.recordsG; choosing one reloads this screen for
	 * that unit.
	 */
	public class UnitMenuListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			if (popupWindow != null) return;
			if (activity.recordsG == null) return;
			activity.playClickSound();

			PopupMenu popupMenu = new PopupMenu(activity, view);

			Menu menu = popupMenu.getMenu();

			int count = activity.recordsG.size();
			HashMap<String, Object> unitInfo;
			String unitname;
			String unittitle;
			int unitusertype;
			MenuItem item;
			for (int i = 0; i < count; i++) {
				unitInfo = activity.recordsG.get(i);
				unitname = (String) unitInfo.get("UnitName");
				unittitle = (String) unitInfo.get("UnitTitle");
				// A name equal to its title is shown once; otherwise name and title are joined by
				// a space, so "Unit 1" and "Greetings" give "Unit 1 Greetings".
				if ((unitname==null) || !unitname.equals(unittitle)) unitname = StringUtils.concatThree(unitname, " ", unittitle);
				// Item ids start at 1 and the order follows the list index.
				item = menu.add(0, i + 1, i, unitname);
				unitusertype = (int) unitInfo.get("UserType");
				// units the user has no access to are shown disabled
				if (unitusertype <= 0) {
					item.setEnabled(false);
				}
			}


			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if (popupWindow != null) return false;
					int index = StringUtils.menuIndexOf(activity, item, 1);
					HashMap<String, Object> unitInfo = activity.recordsG.get(index);
					String unitname2 = (String) unitInfo.get("UnitName");
					String unittitle2 = (String) unitInfo.get("UnitTitle");
					String printTitle;
					if ((unitname2!=null) && (unitname2.equals(unittitle2))) printTitle = unitname2; else printTitle = StringUtils.concatThree(unitname2," ",unittitle2);

					// Changing exerciseSetId makes it differ from dictationIndex, so the reloaded
					// screen drops the cached list and fetches this unit's last attempt.
					activity.listPosition = index;
					activity.exerciseSetId = (int) unitInfo.get("UnitID");
					activity.bookTitle = printTitle;


					activity.navController.navigate(R.id.id_exerstart);

					return true;
				}
			});

			popupMenu.show(); // 记得对显示这个弹出菜单

		}
	}
}
