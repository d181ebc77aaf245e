/*
 * Loads the user's wrong-answer book, counts its questions by type, downloads the media those
 * questions need, and then enables the buttons to start or review it. onViewCreated either reuses
 * the list already held in activity.bookList or shows a loading popup and sends request 76.
 * onDataReceived turns each returned row into a map in activity.bookList, tallies the types and
 * queues downloads through downloadMedia. taskCount and finishedCount are shared by that queueing
 * pass and the download callbacks, and finishLoading runs when the finished count reaches the
 * total, setting ready and closing the popup. The start and check buttons do nothing until ready
 * is true.
 */
package com.brineria.czyydct.columns.selmeren;

import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.FileDownloadTask;
import app.media.JsonRequestTask;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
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

/**
 * Fragment showing the wrong-answer book summary, with one text view per question-type count; a
 * count view is made visible only when its count is above zero.
 */
public class exerBook extends ContentFragment { // wrong-answer book


    /**
     * Both buttons are disabled while a reload is in progress and re-enabled in finishLoading.
     */
    public Button startButton, checkButton;

    public TextView exerCountView, choiceCountView, pictureChoiceCountView, sortCountView, listenCountView, matchCountView, pictureMatchCountView,
            fillBlankCountView, voiceEvalCountView, hintFillCountView, wordFillCountView, readCompCountView, completeFillCountView;
    /**
     * Only assigned inside the loading popup built in onViewCreated, which is also the only path
     * that sends request 76, so it exists whenever onDataReceived handles that request.
     */
    public ProgressBar progressBar;
    /**
     * File names already in the image directory when the view was created, plus names queued for
     * download since, so each name is fetched at most once per view.
     */
    public List<String> imageFiles;
    /**
     * Same role as imageFiles, but for the audio directory.
     */
    public List<String> audioFiles;
    /**
     * Both paths end with a slash, because file names are appended directly to them and
     * isWithinDir builds its target path the same way.
     */
    public String audioPath;
    public String imagePath;
    /**
     * Number of downloads queued; downloadMedia increments it before each task starts, and it is
     * compared with finishedCount to decide when loading is complete.
     */
    public int taskCount;
    /**
     * Incremented by each download completion callback and used as the progress bar value.
     */
    public int finishedCount;
    /**
     * Gate for the start and check buttons; set to false before a reload and to true only by
     * finishLoading.
     */
    public boolean ready;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both fields are inherited from ContentFragment and set before the layout is inflated
        // with layoutResId.
        cachePath = "exerBook";
        layoutResId = R.layout.fragment_exerbook;
        return inflater.inflate(layoutResId, container, false);
    }

    /**
     * Handles the response to the request sent in onViewCreated. Each element of jsonClasses is
     * itself an array whose positions hold id, type, question, items, answer items, answer, media
     * name, media URL, instruction, note, prompt and score fields; the opt calls fall back to
     * defaults when a position is missing.
     */
    @Override
    public void onDataReceived(int requestCode, String url, JSONArray jsonClasses, String videoId, byte[] ignored) {
        // 76 is the request code passed to JsonRequestTask in onViewCreated; any other code is
        // ignored.
        if(requestCode == 76) {
            // Counters are reset before any download is queued so the completion check below
            // compares only this response's tasks.
            taskCount = 0;
            finishedCount = 0;
            progressBar.setProgress(0);
            int exerCount=0, choiceCount=0, pictureChoiceCount=0, sortCount=0, listenCount=0, matchCount=0, pictureMatchCount=0, fillBlankCount=0, voiceEvalCount=0,
                    hintFillCount=0, wordFillCount=0, readCompCount=0, completeFillCount=0;
            if(jsonClasses != null) {
                int len = jsonClasses.length();
                for (int i=0; i<len; ++i) {
                    JSONArray arr = jsonClasses.optJSONArray(i);

                    int examID = arr.optInt(0,0);
                    int qType = arr.optInt(1, 0);
                    // Types 10, 12 and anything above 16 are skipped entirely and appear neither
                    // in the total nor in bookList. Types 0 and below pass this filter, so they
                    // count toward the total but toward no per-type view.
                    if(qType > 9 && qType != 11 && qType != 13 && qType != 14 && qType != 15 && qType != 16) continue;

                    String question = arr.optString(2, "");
                    String items = arr.optString(3, "");
                    String answerItems = arr.optString(4, "");
                    String answer = arr.optString(5, "");
                    String media = arr.optString(6, "");
                    String audio = arr.optString(7, "");
                    String instruction = arr.optString(8, "");
                    String note = arr.optString(9, "");
                    String prompt = arr.optString(10, "");
                    // Missing score defaults to -1 here, while the score read next defaults to 0.
                    int exerciseScore5 = arr.optInt(11, -1);

                    int exerciseScore10 = arr.optInt(12, 0);
                    String exerciseAnswer = arr.optString(13, "-1");
                    String exerciseDate = arr.optString(14, "");
                    String exerciseScoreStr;
                    // Converts a score stored in tenths into display text: below 0 gives "-1", 0
                    // to 9 give "0", and larger values are divided by 10 with one decimal, e.g. 85
                    // becomes "8.5" and 100 becomes "10.0".
                    if(exerciseScore10<0) {
                        exerciseScoreStr = "-1";
                    }
                    else if(exerciseScore10<=9) {
                        exerciseScoreStr = "0";
                    }
                    else {
                        double p = (float)exerciseScore10/10.0;
                        exerciseScoreStr = String.format(Locale.CHINESE, "%.1f", p);
                    }

                    // Incremented before the map is built, so the title number follows list order
                    // starting at 1 among the rows that passed the type filter.
                    ++exerCount;
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("QType", qType);
                    map.put("Question", question);
                    map.put("Items", items);
                    map.put("Answer", answer);
                    map.put("Media", media);
                    map.put("Title", "第" + exerCount + "题");
                    map.put("ID", examID);
                    map.put("Instruction", instruction);
                    map.put("Note", note);
                    map.put("Prompt", prompt);
                    map.put("ExerciseScore5", exerciseScore5);
                    map.put("ExerciseAnswer", exerciseAnswer);
                    map.put("ExerciseScore", exerciseScoreStr);
                    switch (qType) {
                        case 1: ++choiceCount; break;
                        case 2: ++pictureChoiceCount; break;
                        case 3: ++sortCount; break;
                        case 4: ++listenCount; break;
                        case 5: ++matchCount; break;
                        case 6: ++pictureMatchCount; break;
                        case 7: ++fillBlankCount; break;
                        case 8: ++voiceEvalCount; break;
                        // Types 9, 11 and 13 share one count and one view.
                        case 9: case 13: case 11: ++hintFillCount; break;
                        case 14: ++wordFillCount; break;
                        case 15: ++readCompCount; break;
                        case 16: ++completeFillCount; break;
                    }

                    // Entries are appended in response order; the start button later opens the
                    // screen for the type of the first entry.
                    activity.bookList.add(map);
                    // download the media files this question type needs
                    if(qType == 1 || qType == 15) {
                        // For types 1 and 15 the URL from the audio column is saved in the image
                        // directory under the media name. The length check skips values of two
                        // characters or fewer, and isWithinDir rejects names that resolve outside
                        // the directory.
                        if(audio.length() > 2 && !imageFiles.contains(media) && isWithinDir(imagePath, media)) {
                            downloadMedia(audio, imagePath + media);
                            imageFiles.add(media);
                        }
                    }
                    else if(qType == 2) {
                        // Items and answer items are parallel CRLF-separated lists: line j of
                        // items is the file name and line j of answer items is the URL it is
                        // downloaded from.
                        if(items.trim().length() > 0 && answerItems.trim().length() > 0) {
                            String[] strItems = items.split("\r\n");
                            String[] strItemMedias = answerItems.split("\r\n");
                            for (int j = 0; j < strItemMedias.length; ++j) {
                                if (strItemMedias[j].length() > 2 && !imageFiles.contains(strItems[j]) && isWithinDir(imagePath, strItems[j])) {
                                    downloadMedia(strItemMedias[j], imagePath + strItems[j]);
                                    imageFiles.add(strItems[j]);
                                }
                            }
                        }

                        // Type 2 additionally fetches one audio file into the audio directory,
                        // using the same checks as the image case.
                        if(audio.length() > 2 && !audioFiles.contains(media) && isWithinDir(audioPath, media)) {
                            downloadMedia(audio, audioPath + media);
                            audioFiles.add(media);
                        }
                    }
                    else if(qType == 6) { // no audio
                        // Same paired-line image download as type 2, without any audio.
                        if(items != null && items.trim().length() > 0  && answerItems != null && answerItems.trim().length() > 0) {
                            String[] strItems = items.split("\r\n");
                            String[] strItemMedias = answerItems.split("\r\n");
                            for (int j = 0; j < strItemMedias.length; ++j) {
                                if (strItemMedias[j].length() > 2 && !imageFiles.contains(strItems[j]) && isWithinDir(imagePath, strItems[j])) {
                                    downloadMedia(strItemMedias[j], imagePath + strItems[j]);
                                    imageFiles.add(strItems[j]);
                                }
                            }
                        }
                    }
                    else if(qType == 3 || qType == 4 || qType == 7 || qType == 8 || qType == 11) { // audio only
                        // For these types only the audio file is fetched. Type 13 is counted with
                        // 9 and 11 above but downloads nothing.
                        if(audio.length() > 2 && !audioFiles.contains(media) && isWithinDir(audioPath, media)) {
                            downloadMedia(audio, audioPath + media);
                            audioFiles.add(media);
                        }
                    }
                }// for
            }
            // The maximum is set only after every download has been queued, because taskCount is
            // still growing inside the loop.
            progressBar.setMax(taskCount);

            if(exerCount>0) {
                // Summary line shows the total; with zero rows the alternative text is shown
                // instead and no type view is made visible.
                exerCountView.setText(String.format(Locale.CHINESE, "您的错题本共%d题。其中：", exerCount));
            }
            else {
                exerCountView.setText("您的错题本中还没有记录。");
            }
            if (choiceCount > 0) {
                choiceCountView.setText("    选择题" + choiceCount + "题；");
                choiceCountView.setVisibility(View.VISIBLE);
            }
            if(pictureChoiceCount > 0) {
                pictureChoiceCountView.setText("    选图题" + pictureChoiceCount + "题；");
                pictureChoiceCountView.setVisibility(View.VISIBLE);
            }
            if(sortCount > 0) {
                sortCountView.setText("    排序题" + sortCount + "题；");
                sortCountView.setVisibility(View.VISIBLE);
            }
            if(listenCount > 0) {
                listenCountView.setText("    听力选择题" + listenCount + "题；");
                listenCountView.setVisibility(View.VISIBLE);
            }
            if(matchCount > 0) {
                matchCountView.setText("    匹配题" + matchCount + "题；");
                matchCountView.setVisibility(View.VISIBLE);
            }
            if(pictureMatchCount > 0) {
                pictureMatchCountView.setText("    图片匹配题" + pictureMatchCount + "题；");
                pictureMatchCountView.setVisibility(View.VISIBLE);
            }
            if(fillBlankCount > 0) {
                fillBlankCountView.setText("    填空题" + fillBlankCount + "题；");
                fillBlankCountView.setVisibility(View.VISIBLE);
            }
            if(voiceEvalCount > 0) {
                voiceEvalCountView.setText("    语音测评题" + voiceEvalCount + "题；");
                voiceEvalCountView.setVisibility(View.VISIBLE);
            }
            if(hintFillCount > 0) {
                hintFillCountView.setText("    提示填空题" + hintFillCount + "题；");
                hintFillCountView.setVisibility(View.VISIBLE);
            }
            if(wordFillCount > 0) {
                wordFillCountView.setText("    单词填空题" + wordFillCount + "题；");
                wordFillCountView.setVisibility(View.VISIBLE);
            }
            if(readCompCount > 0) {
                readCompCountView.setText("    阅读理解题" + readCompCount + "题；");
                readCompCountView.setVisibility(View.VISIBLE);
            }
            if(completeFillCount > 0) {
                completeFillCountView.setText("    完形填空题" + completeFillCount + "题；");
                completeFillCountView.setVisibility(View.VISIBLE);
            }
            // Covers the case where nothing needed downloading (taskCount stays 0), which would
            // otherwise leave the popup open and the buttons disabled because no callback would
            // ever arrive.
            if(finishedCount>=taskCount) {
                finishLoading();
            }
        } // if(requestCode == 76)
    } // onDataReceived()

    /**
     * Returns true only when baseDir plus name resolves, after canonicalization, to a path
     * strictly inside baseDir. For example base ".../img/" with "a.png" passes, while "../x.png"
     * or a name resolving to the directory itself fails. Any IOException from canonicalization
     * also returns false.
     */
    private static boolean isWithinDir(String baseDir, String name) {
        try {
            File base = new File(baseDir).getCanonicalFile();
            File target = new File(baseDir + name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Counts the task before starting it so the completion check never sees finishedCount catch up
     * to a total that is still growing. The download runs on the inherited cachedThreadPool with
     * the URL and target path as its two arguments.
     */
    public final void downloadMedia(String idUrl, String savePath) {
        ++taskCount;
        new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
            @Override
            public void onProgress(Integer... values) {

            }
            @Override
            public void onComplete(String path) {
                // Every completion, whatever its outcome, advances the count, so the popup closes
                // once all queued tasks have reported back.
                int p = ++finishedCount;
                progressBar.setProgress(p);
                if(finishedCount >= taskCount) {
                    finishLoading();
                }
            }
        }).executeOnExecutor(cachedThreadPool, idUrl, savePath);
    }
    /**
     * Marks the book as loaded and records the current exercise set in dictationIndex. As long as
     * exerciseSetId is unchanged and showIntro is off, the next onViewCreated therefore reuses
     * activity.bookList instead of requesting it again.
     */
    public final void finishLoading() {
        ready = true;
        activity.dictationIndex = activity.exerciseSetId;
        // A null popup also signals to the back button that loading is over, so clearing it here
        // is what unblocks navigation.
        if(popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        startButton.setEnabled(true);
        checkButton.setEnabled(true);
    }

    /**
     * Dismisses a popup still showing so the loading overlay, which is attached to the activity
     * window, does not outlive this view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /**
     * Binds the views and works out the media directories for the selected book. It then either
     * reloads the book from the server or rebuilds the counts from the list the activity already
     * holds, and finally wires up the back, start and check buttons.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startButton = rootView.findViewById(R.id.btStart);
        checkButton = rootView.findViewById(R.id.btCheck);
        ((TextView)rootView.findViewById(R.id.tvTitle)).setText("错题本");

        exerCountView = rootView.findViewById(R.id.tvExerCount);
        choiceCountView = rootView.findViewById(R.id.tvType1Count);
        pictureChoiceCountView = rootView.findViewById(R.id.tvType2Count);
        sortCountView = rootView.findViewById(R.id.tvType3Count);
        listenCountView = rootView.findViewById(R.id.tvType4Count);
        matchCountView = rootView.findViewById(R.id.tvType5Count);
        pictureMatchCountView = rootView.findViewById(R.id.tvType6Count);
        fillBlankCountView = rootView.findViewById(R.id.tvType7Count);
        voiceEvalCountView = rootView.findViewById(R.id.tvType8Count);
        hintFillCountView = rootView.findViewById(R.id.tvType9Count);
        wordFillCountView = rootView.findViewById(R.id.tvType14Count);
        readCompCountView = rootView.findViewById(R.id.tvType15Count);
        completeFillCountView = rootView.findViewById(R.id.tvType16Count);

        // Directories are keyed by MainApp.lessonState.selectedId. Listing their contents here
        // lets onDataReceived skip files downloaded on an earlier visit.
        imagePath = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/img/";
        audioPath = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/audio/";
        imageFiles = AppUtils.listFileNames(imagePath);
        audioFiles = AppUtils.listFileNames(audioPath);

        // Reload when the intro flag is set or the loaded set recorded by finishLoading differs
        // from the current one. showIntro is cleared so the next visit can take the cached branch.
        if(activity.showIntro || activity.dictationIndex != activity.exerciseSetId) {
            activity.showIntro = false;

            startButton.setEnabled(false);
            checkButton.setEnabled(false);

            // The popup is neither focusable nor touchable, so it only displays progress. The back
            // button handler checks it separately to block navigation while it is open.
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(false);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setTouchable(false);
            View contentView = View.inflate(getActivity(), R.layout.popwindow_loading, null);
            progressBar = contentView.findViewById(R.id.pbLoading);
            progressBar.setProgress(0);
            popupWindow.setContentView(contentView);
            // Show the loading PopupWindow centered in the window
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            // Clears the previous list before replacing it with an empty one that onDataReceived
            // fills.
            if(activity.bookList != null) {
                activity.bookList.clear();
                activity.bookList.trimToSize();
                activity.bookList = null;
            }
            activity.bookList = new ArrayList<>();
            ready = false;
            // The request carries an empty parameter map; the response arrives through
            // onDataReceived with code 76.
            HashMap<String, String> map = new HashMap<>();
            new JsonRequestTask("https://api.example/v3/exerdata/getexerbook", 76, map, activity).executeOnExecutor(cachedThreadPool);
        }
        else {
            int exerCount=0, choiceCount=0, pictureChoiceCount=0, sortCount=0, listenCount=0, matchCount=0, pictureMatchCount=0, fillBlankCount=0, voiceEvalCount=0,
                    hintFillCount=0, wordFillCount=0, readCompCount=0, completeFillCount=0;

            // Cached branch: the tally is rebuilt from the QType stored in each map, using the
            // same grouping as onDataReceived.
            exerCount = activity.bookList.size();
            if(exerCount>0) {
                for (int i = 0; i < exerCount; ++i) {
                    int qType = (int) activity.bookList.get(i).get("QType");
                    switch (qType) {
                        case 1:
                            ++choiceCount;
                            break;
                        case 2:
                            ++pictureChoiceCount;
                            break;
                        case 3:
                            ++sortCount;
                            break;
                        case 4:
                            ++listenCount;
                            break;
                        case 5:
                            ++matchCount;
                            break;
                        case 6:
                            ++pictureMatchCount;
                            break;
                        case 7:
                            ++fillBlankCount;
                            break;
                        case 8:
                            ++voiceEvalCount;
                            break;
                        case 9:
                        case 11:
                        case 13:
                            ++hintFillCount;
                            break;
                        case 14:
                            ++wordFillCount;
                            break;
                        case 15:
                            ++readCompCount;
                            break;
                        case 16:
                            ++completeFillCount;
                            break;
                    }
                }// for
                exerCountView.setText(String.format(Locale.CHINESE, "您的错题本共%d题。其中：", exerCount));
                if (choiceCount > 0) {
                    choiceCountView.setText("    选择题" + choiceCount + "题；");
                    choiceCountView.setVisibility(View.VISIBLE);
                }
                if (pictureChoiceCount > 0) {
                    pictureChoiceCountView.setText("    选图题" + pictureChoiceCount + "题；");
                    pictureChoiceCountView.setVisibility(View.VISIBLE);
                }
                if (sortCount > 0) {
                    sortCountView.setText("    排序题" + sortCount + "题；");
                    sortCountView.setVisibility(View.VISIBLE);
                }
                if (listenCount > 0) {
                    listenCountView.setText("    听力选择题" + listenCount + "题；");
                    listenCountView.setVisibility(View.VISIBLE);
                }
                if (matchCount > 0) {
                    matchCountView.setText("    匹配题" + matchCount + "题；");
                    matchCountView.setVisibility(View.VISIBLE);
                }
                if (pictureMatchCount > 0) {
                    pictureMatchCountView.setText("    图片匹配题" + pictureMatchCount + "题；");
                    pictureMatchCountView.setVisibility(View.VISIBLE);
                }
                if (fillBlankCount > 0) {
                    fillBlankCountView.setText("    填空题" + fillBlankCount + "题；");
                    fillBlankCountView.setVisibility(View.VISIBLE);
                }
                if (voiceEvalCount > 0) {
                    voiceEvalCountView.setText("    语音测评题" + voiceEvalCount + "题；");
                    voiceEvalCountView.setVisibility(View.VISIBLE);
                }
                if (hintFillCount > 0) {
                    hintFillCountView.setText("    提示填空题" + hintFillCount + "题；");
                    hintFillCountView.setVisibility(View.VISIBLE);
                }
                if (wordFillCount > 0) {
                    wordFillCountView.setText("    单词填空题" + wordFillCount + "题；");
                    wordFillCountView.setVisibility(View.VISIBLE);
                }
                if (readCompCount > 0) {
                    readCompCountView.setText("    阅读理解题" + readCompCount + "题；");
                    readCompCountView.setVisibility(View.VISIBLE);
                }
                if (completeFillCount > 0) {
                    completeFillCountView.setText("    完形填空题" + completeFillCount + "题；");
                    completeFillCountView.setVisibility(View.VISIBLE);
                }

                // No downloads are needed here, so loading finishes immediately, which sets ready
                // and enables both buttons.
                finishLoading();
            }
            else {
                exerCountView.setText("您的错题本中还没有记录。");
            }
        }

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the loading popup is open, a back tap is ignored.
                if(popupWindow != null) return; // media files are still loading
                activity.playClickSound();
                activity.navController.navigate(R.id.id_home);
            }
        });
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until finishLoading has run and while the list is empty.
                if(!ready) return;
                int exerCount = activity.bookList.size();
                if(exerCount <= 0) return;
                activity.playClickSound();
                // Resets the exercise position to the first entry before navigating.
                activity.listPosition2 = 0;
                activity.pageFlag = 0; // start exercise flag

                // The destination is chosen by the first entry's type only. Types 11 and 13 share
                // one screen, and any other value does not navigate.
                int qType = (int) activity.bookList.get(0).get("QType");
                switch (qType) {
                    case 1: activity.navController.navigate(R.id.id_exertype1); break;
                    case 2: activity.navController.navigate(R.id.id_exertype2); break;
                    case 3: activity.navController.navigate(R.id.id_exertype3); break;
                    case 4: activity.navController.navigate(R.id.id_exertype4); break;
                    case 5: activity.navController.navigate(R.id.id_exertype5); break;
                    case 6: activity.navController.navigate(R.id.id_exertype6); break;
                    case 7: activity.navController.navigate(R.id.id_exertype7); break;
                    case 8: activity.navController.navigate(R.id.id_exertype8); break;
                    case 9: activity.navController.navigate(R.id.id_exertype9); break;
                    case 11: case 13: activity.navController.navigate(R.id.id_exertype11); break;
                    case 14: activity.navController.navigate(R.id.id_exertype14); break;
                    case 15: activity.navController.navigate(R.id.id_exertype15); break;
                    case 16: activity.navController.navigate(R.id.id_exertype16); break;
                    default: break;
                }
            }
        });
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guards as the start button. pageFlag is set to 1 here after navigate has
                // been called, whereas the start button sets it to 0 before.
                if(!ready) return;
                if(activity.bookList.size() <= 0) return;
                activity.playClickSound();
                activity.navController.navigate(R.id.id_exerfinish);
                activity.pageFlag = 1;
            }
        });
    }
}
