/*
 * Prepares a listening quiz for the current unit and unlocks its buttons once every needed file is
 * on disk. onViewCreated shows a loading popup, creates per-book image and audio directories and
 * sends two requests: the last saved answer record (flag 83), skipped when a record for this unit
 * is already held in activity.homeList, and the question list (flag 84). onDataReceived turns each
 * response into HashMap items and queues a download for each missing audio or image file. Three
 * flags and two counters are shared with the download callbacks, and enableControls runs only when
 * both responses have arrived and every queued download has reported back. The buttons then start
 * a fresh quiz, retry the saved one, or open its results.
 */
package com.brineria.czyydct.columns.Listening;

import app.text.StringUtils;
import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.FileDownloadTask;
import app.media.JsonRequestTask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class listeningStart extends ContentFragment {
	public ProgressBar progressBar;
	public Button startButton;
	public Button tryAgainButton;
	public Button checkButton;
	public String imageDir;
	public String audioDir;
	public List<String> imageFiles;
	public List<String> audioFiles;
	/**
	 * Raised by downloadFile as each download is queued; it is set as the progress bar maximum
	 * once the list response is parsed.
	 */
	public int totalDownloads;
	/**
	 * Raised by each download completion; controls unlock only when it catches up with
	 * totalDownloads.
	 */
	public int completedDownloads;
	/**
	 * listLoaded and dataLoaded mark the arrival of the flag 84 and flag 83 responses; both must
	 * be true before enableControls runs.
	 */
	public boolean listLoaded;
	public boolean dataLoaded;
	/**
	 * Fresh question set built from the flag 84 response; the start button hands it to
	 * activity.homeList.
	 */
	public ArrayList<HashMap<String, Object>> listeningItems;
	public boolean examMode;

	@Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		cachePath = "ListeningStart";
		layoutResId = R.layout.fragment_listenstart;
		 return inflater.inflate(R.layout.fragment_listenstart, container, false);
    }

	@Override
	public void onDataReceived(int flag, String message, JSONArray data, String dataString, byte[] bytesValue) {
		int startID = 0;
		String mp3 = "";
		String mp3URL = "";
		String timeStart = "";
		String timeEnd = "";
		JSONArray items;
		int repeatCount = 0;
		String illustration = "";
		String originText = "";
		String textCN = "";
		int itemsLength;
		int n9;
		JSONArray item;
		String itemMp3;
		String itemMp3URL;
		String itemTimeStartChapter;
		String itemTimeEndChapter;
		String itemTimeLocate;
		int n5;
		String itemOriginText;
		String itemTextCN;
		String itemIllustration;
		int listenScore5;
		int listenScore100;
		String listeningAnswer;
		HashMap<String, Object> itemInfo;
		int m = 0;
		switch (flag) {
			// Each row is a positional array: 0 id, 1 audio name, 2 and 3 times, 4 repeat count, 5
			// illustration, 6 and 7 texts, 9 to 11 saved scores and answer, 12 sub-items. Titles
			// number questions from 1, so row 0 becomes 第1题.
			case 83: {  // 上次的听力记录，生成数据数组
				if (data != null && (n5 = data.length()) > 0) {
					activity.homeList = new ArrayList<>();
					for (int i = 0; i < n5; ++i) {
						item = data.optJSONArray(i);
						startID = item.optInt(m, 0);
						mp3 = item.optString(1, "");
						timeStart = item.optString(2, "");
						timeEnd = item.optString(3, "");
						repeatCount = item.optInt(4, 1);
						illustration = item.optString(5, "");
						originText = item.optString(6, "");
						textCN = item.optString(7, "");
						item.optInt(8, 0);
						listenScore5 = item.optInt(9, -1);
						listenScore100 = item.optInt(10, 0);
						listeningAnswer = item.optString(11, "");
						items = item.optJSONArray(12);
						itemInfo = new HashMap<>();
						itemInfo.put("ListenID", startID);
						itemInfo.put("Mp3", mp3);
						itemInfo.put("TimeStart", timeStart);
						itemInfo.put("TimeEnd", timeEnd);
						itemInfo.put("RepeatCount", repeatCount);
						itemInfo.put("Illustration", illustration);
						itemInfo.put("OriginText", originText);
						itemInfo.put("TextCN", textCN);
						itemInfo.put("Items", items);
						itemInfo.put("Title", "第" + (i + 1) + "题");
						itemInfo.put("ListeningScore5", listenScore5);
						itemInfo.put("ListeningScore100", listenScore100);
						itemInfo.put("ListeningAnswer", listeningAnswer);
						activity.homeList.add(itemInfo);
					}
				}
				// Controls unlock here only if the list has also arrived and its downloads are
				// finished; otherwise case 84 or the last download callback does it.
				dataLoaded = true;
				if (completedDownloads >= totalDownloads && listLoaded)
					enableControls();
				break;
			}
			case 84: {  // 下载所有所需的录音、图片数据
				// Counters restart so a reload does not reuse counts from an earlier list;
				// downloads queued below raise them again.
				totalDownloads = 0;
				completedDownloads = 0;
				progressBar.setProgress(completedDownloads);
				int eTotal = 0;
			    if (data != null) {
			    	n5 = data.length();
			    	for (int i = 0; i < n5; i++) {
						item = data.optJSONArray(i);
						startID = item.optInt(m, 0);
						mp3 = item.optString(1, "");
						mp3URL = item.optString(2, "");
						timeStart = item.optString(3, "");
						timeEnd = item.optString(4, "");
						repeatCount = item.optInt(5, 1);
						illustration = item.optString(6, "");
						originText = item.optString(7, "");
						textCN = item.optString(8, "");
						items = item.optJSONArray(9);
						itemInfo = new HashMap<>();
						itemInfo.put("ListenID", startID);
						itemInfo.put("Mp3", mp3);
						itemInfo.put("Mp3Url", mp3URL);
						itemInfo.put("TimeStart", timeStart);
						itemInfo.put("TimeEnd", timeEnd);
						itemInfo.put("RepeatCount", repeatCount);
						itemInfo.put("Illustration", illustration);
						itemInfo.put("OriginText", originText);
						itemInfo.put("TextCN", textCN);
						itemInfo.put("Items", items);
						itemInfo.put("Title", "第" + (i + 1) + "题");
						// eTotal counts the questions added to listeningItems and feeds the count
						// shown in tvExerCount.
						eTotal += 1;
						// New items start unanswered, so a quiz begun from this list never shows
						// scores from an earlier attempt.
						itemInfo.put("ListeningScore5", -1);  // -1 表示未完成
						itemInfo.put("ListeningScore100", 0);
						itemInfo.put("ListeningAnswer", "");
						listeningItems.add(itemInfo);
						// A download is queued only for a URL longer than two characters whose
						// file name is not already on disk or queued, and whose name resolves
						// inside audioDir. Adding the name to audioFiles stops a second item that
						// shares the file from downloading it again.
						if (mp3URL.length() > 2 && !audioFiles.contains(mp3) && isInsideDir(audioDir, mp3)) {
							downloadFile(mp3URL, audioDir + mp3);
							audioFiles.add(mp3);
						}
						// ItemCount stores how many sub-items the question has, so later pages can
						// read it from the map without the JSON array.
						itemsLength = items.length();
						itemInfo.put("ItemCount", itemsLength);
						for (int j = 0; j < itemsLength; j++) {
							JSONArray item2 = items.optJSONArray(j);
							item2.optInt(0, 0);
							itemMp3 = item2.optString(1, "");
							itemMp3URL = item2.optString(2, "");
							itemTimeStartChapter = item2.optString(3, "");
							itemTimeEndChapter = item2.optString(4, "");
							itemTimeLocate = item2.optString(5, "");
							itemOriginText = item2.optString(6, "");
							itemTextCN = item2.optString(7, "");
							itemIllustration = item2.optString(8, "");
							n9 = item2.optInt(9, -1);
							
							if (itemMp3URL.length() > 2 && !audioFiles.contains(itemMp3) && isInsideDir(audioDir, itemMp3)) {
								downloadFile(itemMp3URL, audioDir + itemMp3);
								audioFiles.add(itemMp3);
							}
							// 为 1 时，第 6 列是图片文件名、第 7 列是图片地址，每行一个
							if (n9 == 1 && itemOriginText != null && itemOriginText.trim().length() > 0 && itemTextCN != null && itemTextCN.trim().length() > 0) {
								// File names and URLs are paired by line index: with
								// "a.png\r\nb.png" and two URL lines, k = 0 downloads a.png and k
								// = 1 downloads b.png into imageDir.
								String[] oText = itemOriginText.split("\r\n");
								String[] cText = itemTextCN.split("\r\n");
								for (int k = 0; k < cText.length; k++) {
									if (cText[k].length() > 2 && !imageFiles.contains(oText[k]) && isInsideDir(imageDir, oText[k])) {
										downloadFile(cText[k], imageDir + oText[k]);
										imageFiles.add(oText[k]);
									}
								}
							}
						}  // end of for j
					} // end of for i
				}
			    // listLoaded is set only after the loops, so a download finishing mid-loop cannot
			    // unlock the controls while more downloads are still being queued.
			    listLoaded = true;  // 测验题目数据加载完毕
			    // The maximum is set after the loops because totalDownloads is only known then;
			    // with three files queued the bar runs from 0 to 3.
			    progressBar.setMax(totalDownloads);
			    TextView evTotal = rootView.findViewById(R.id.tvExerCount);
			    evTotal.setText(String.format(Locale.CHINESE, "    本次测验共%d题。", eTotal));
				// When nothing had to be downloaded, 0 >= 0 holds and the controls unlock here as
				// soon as the saved record has also arrived.
				if (completedDownloads >= totalDownloads && dataLoaded) {
					enableControls();
				}
				break;
			}
			default: {
				break;
			}
		}
	}

    /**
     * The total is raised before the task starts, so the count already includes this file when its
     * completion runs the comparison.
     */
    public final void downloadFile(String url, String mp3File) {
		totalDownloads++;
		FileDownloadTask dmp3Task = new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
			// 更新进度或完成回调
			@Override 
			public void onProgress(Integer... values) {  }  

			@Override
			public void onComplete(String result){
				// Every completion is counted whatever its result string holds, so the bar and the
				// unlock check move forward for each finished task.
				progressBar.setProgress(++completedDownloads);
				if (completedDownloads >= totalDownloads && listLoaded && dataLoaded) {
					enableControls();
				}
			}
		});
		dmp3Task.executeOnExecutor(cachedThreadPool, new String[] {url, mp3File});
    }

	/**
	 * Canonical paths resolve segments such as "..": dir "/f/img/" with name "../x.png" resolves
	 * outside the base and returns false. The appended separator stops a sibling such as "/f/img2"
	 * from matching "/f/img". An IOException also returns false, so the file is skipped.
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

	/**
	 * Copying zalreniaIndex into wordCardIndex marks homeList as belonging to this unit;
	 * onViewCreated compares the two indexes to decide whether to keep it. Setting popupWindow to
	 * null also lets the back and menu handlers accept clicks.
	 */
	public final void enableControls() {
		activity.wordCardIndex  = activity.zalreniaIndex;
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
		startButton.setEnabled(true);
		// Retry and check need a saved record, so they stay disabled when the flag 83 response
		// held no rows.
		if (activity.homeList != null && activity.homeList.size() > 0) {
			tryAgainButton.setEnabled(true);
			checkButton.setEnabled(true);
		}
	}
	
	@Override
	public void onDestroyView() {
        super.onDestroyView();
		// The loading popup is attached to the activity window, so it is dismissed here to keep it
		// from staying on screen after the view is gone.
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// The popup takes no touches and no focus; while it exists, the back button and the menu
		// handlers ignore clicks.
		popupWindow = new PopupWindow();
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(false);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setTouchable(false);
		View popView = View.inflate(getActivity(), R.layout.popwindow_loading, null);
		progressBar = popView.findViewById(R.id.pbLoading);
		progressBar.setProgress(0);
		popupWindow.setContentView(popView);
		popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		listeningItems = new ArrayList<>();
		// The directories depend on the selected book id, and the download code joins them
		// directly with file names.
		imageDir = StringUtils.appendIntAndText(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.lessonState.selectedId, "/img/");
        audioDir = StringUtils.appendIntAndText(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.lessonState.selectedId, "/audio/");
        File imgFile0 = new File(imageDir);
        if (!imgFile0.exists()) {
			// If a directory cannot be created, the method stops here: no request is sent, the
			// buttons are not wired, and the loading popup stays shown.
			if (!imgFile0.mkdirs())
				return;
        }
        File audioFile1 = new File(audioDir);
        if (!audioFile1.exists()) {
			if (!audioFile1.mkdirs())
				return;
        }
        // Names of files already on disk are listed so that onDataReceived skips downloading them.
        imageFiles = AppUtils.listFileNames(imageDir);
        audioFiles = AppUtils.listFileNames(audioDir);
        // homeList is kept on the activity across fragments; when wordCardIndex differs from the
        // current unit, the held record belongs to another unit and is dropped so it can be
        // fetched again.
        if (activity.wordCardIndex != activity.zalreniaIndex) {
        	if (activity.homeList != null) {
        		activity.homeList.clear();
        		activity.homeList.trimToSize();
        		activity.homeList = null;
        	}
        }
        if (activity.homeList == null) {
        	dataLoaded = false;
        	HashMap<String, String> pp2 = new HashMap<>();  // 获取上次的听力记录
			pp2.put("unitid", String.valueOf(activity.zalreniaIndex));
			// Flag 83 is the value that onDataReceived's first case matches, so the reply fills
			// activity.homeList.
			JsonRequestTask tp2 = new JsonRequestTask("https://api.server.example/v3/bookdata/getlastlistening", 83, pp2, activity);
			tp2.executeOnExecutor(cachedThreadPool);
        }
        else {
        	dataLoaded = true;  // 已有听力记录
        }
        // The list is requested on every view creation, so listLoaded is reset even when the saved
        // record is reused.
        listLoaded = false;
        HashMap<String, String> pp1 = StringUtils.singletonMap("marketid","D");
        pp1.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
        pp1.put("unitid", String.valueOf(activity.zalreniaIndex));
        JsonRequestTask tp2 = new JsonRequestTask("https://api.server.example/v3/bookdata/listeninglist", 84, pp1, activity);
        tp2.executeOnExecutor(cachedThreadPool);
		super.onViewCreated(view, savedInstanceState);
        TextView textView1 = rootView.findViewById(R.id.tvTitle);
        startButton = rootView.findViewById(R.id.btStart);
        checkButton = rootView.findViewById(R.id.btCheck);
        textView1.setText(activity.bookTitle);
	    // 记录学习过的单元。
	    SharedPreferences.Editor mydata = activity.getApplicationContext().getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE).edit();
	    String k = StringUtils.startBuilder("ItemStudied").append(activity.pendingAction).toString();
	    String p = StringUtils.startBuilder("您学习了听力 ").append(activity.bookTitle).toString();
	    mydata.putString(k, p);
	    mydata.apply();
        View iViewBack = rootView.findViewById(R.id.ivBack);
        iViewBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back is ignored while the loading popup is still showing.
				if (popupWindow != null)
					return;
				activity.playClickSound();
				activity.navController.navigate(R.id.id_listeningunit);
			}
		});
        View iViewMenu = rootView.findViewById(R.id.ivMenu);
        iViewMenu.setOnClickListener(new MenuClickListener());

        RadioButton radioExam = rootView.findViewById(R.id.rbExam);
        // examMode starts from the radio button's current state; the group listener below keeps it
        // in step.
        examMode = radioExam.isChecked();

        startButton.setEnabled(false);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // The old record is discarded and homeList points to the fresh listeningItems,
                // whose scores start at -1, so the quiz opens with every question unanswered.
                if (activity.homeList != null) {
                    activity.homeList.clear();
                    activity.homeList.trimToSize();
                    activity.homeList = null;
                }
                activity.homeList = listeningItems;
                // 上报本次的题目列表
                HashMap<String, String> p = new HashMap<>();
                p.put("unitid", String.valueOf(activity.zalreniaIndex));
                int items = listeningItems.size();
                p.put("size", String.valueOf(items));
                int id;
                for (int i = 0; i < items; i++) {
                    HashMap<String, Object> map = listeningItems.get(i);
                    if (map.containsKey("ListenID"))
                    	id = (int) map.get("ListenID");
                    else
                    	id = -1;
                    p.put(StringUtils.concatInt("item", i), String.valueOf(id));
                }
				JsonRequestTask tp3 = new JsonRequestTask("https://api.server.example/v3/userdata/listeninit", 85, p, activity);
                tp3.executeOnExecutor(cachedThreadPool);
                // listPosition2 = 0 opens the first question; pageFlag 0 marks exam mode and 1
                // marks practice mode for the next page.
                if (activity.homeList.size() > 0) {
                	activity.listPosition2 = 0;
					if (examMode)
						activity.pageFlag = 0;
					else
                    	activity.pageFlag = 1;
					activity.navController.navigate(R.id.id_listenmain);
                }
            }
        });
        
        tryAgainButton = rootView.findViewById(R.id.btTryagain);
        tryAgainButton.setEnabled(false);
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry keeps the saved questions and only resets each answer to the unanswered
				// values (-1, 0, empty) before opening the first one.
				if (dataLoaded) {
					activity.playClickSound();
					int q = 0;
					int ra = activity.homeList.size();
					if (ra > 0) {
						HashMap<String, Object> records;
						for (q = 0; q < ra; q += 1) {
							records = activity.homeList.get(q);
							records.put("ListeningScore5", -1);
							records.put("ListeningScore100", 0);
							records.put("ListeningAnswer", "");
						}
						activity.listPosition2 = 0;
						if (examMode)
							activity.pageFlag = 0;
						else
							activity.pageFlag = 1;
						activity.navController.navigate(R.id.id_listenmain);
					}
				}
			}
		});
        checkButton.setEnabled(false);
        checkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The results page receives pageFlag 10 for exam mode and 11 for practice mode.
				if (dataLoaded) {
					activity.playClickSound();
					if (examMode)
						activity.pageFlag = 10;
					else
						activity.pageFlag = 11;
					activity.navController.navigate(R.id.id_listenfinish);
				}
			}
		});
        RadioGroup radioGroup = rootView.findViewById(R.id.rgExerMode);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				String tipString = "";
				TextView tips = rootView.findViewById(R.id.tvTips);
				// Any checked id other than rbExer is treated as exam mode.
				if (checkedId == R.id.rbExer) {
					examMode = false;
					tipString = "练习模式：已确认的题可以反复修改。";
				}
				else {
					examMode = true;
					tipString = "考试模式：已确认的题可返回查看，但不能再修改。";
				}
				tips.setText(tipString);
			}
		});
	}
    
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (popupWindow != null)
            	return;
            // Without the activity's unit records there is nothing to list, so the menu is not
            // shown.
            if (activity.recordsD == null)
            	return;
    		activity.playClickSound();
            PopupMenu menu = new PopupMenu(activity, v);
            Menu bookMenu = menu.getMenu();
            int count = activity.recordsD.size();
            HashMap<String, Object> record;
            String test, test2;
            for (int i = 0; i < count; i++) {
                record = activity.recordsD.get(i);
                test = (String) record.get("ENText");
                test2 = (String) record.get("CNText");
                // The label joins the English and Chinese text with a space unless the two are
                // equal; items get id i + 1 and order i.
                if (test == null || !test.equals(test2)) {
                    test = StringUtils.concatThree(test, " ", test2);
                }
                MenuItem item = bookMenu.add(0, i + 1, i, test);
                int userType;
                Object n0object = record.get("UserType");
                if (n0object == null)
                	userType = 0;
                else
                	userType = (int) n0object;
                // Units whose UserType is missing or not positive appear in the menu but cannot be
                // picked.
                if (userType <= 0) {
                	item.setEnabled(false);
                }
            }
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (popupWindow != null)
                    	return false;
                    int index = StringUtils.menuIndexOf(activity, item, 1);
                    HashMap<String, Object> record = activity.recordsD.get(index);
                    String test = (String) record.get("ENText");
                    String test2 = (String) record.get("CNText");
                    if (test == null || !test.equals(test2)) {
                        test = StringUtils.concatThree(test, " ", test2);
                    }
                    Object n0object = record.get("UnitID");
                    int unitID = n0object == null ? 0 : (int) n0object;
                    // Choosing a unit sets zalreniaIndex and the title, then navigates back to
                    // this same destination. Because zalreniaIndex now differs from wordCardIndex,
                    // the new view drops the held record and loads the chosen unit.
                    activity.zalreniaIndex = unitID;
                    activity.bookTitle = test;
                    activity.navController.navigate(R.id.id_listenstart);
                    return true;
                }
            });
            menu.show();
        }
    }    
}
