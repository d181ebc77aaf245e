/*
 * Shows a phonetic chart with vowel and consonant panels, switches between them with two tab
 * buttons, and turns taps on symbol cells into JSON requests whose replies come back through
 * onDataReceived. The number sent with each request picks the reply branch: 138 (intro button)
 * picks a cached or proxied video and opens a preview page, and 137 (a symbol) builds WordItem2
 * entries into WordHolder.wordList and opens the main phonetic page. The selectedCode field ties
 * the two halves together: the click handler sets it from the tapped view's tag and the 137 branch
 * parses it as the item id. Audio prefetches run on fixedThreadPool, while JSON requests run on
 * cachedThreadPool.
 */
package com.brineria.czyydct.columns.phonetic;


import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineria.czyydct.R;
import app.media.ContentFragment;
import app.media.FileDownloadTask;
import app.media.JsonRequestTask;
import app.splash.PurchaseDialog;
import app.text.StringUtils;
import com.brineria.czyydct.userdata.PhoneticLine;
import com.brineria.czyydct.userdata.WordHolder;
import com.brineria.czyydct.userdata.WordItem2;
import com.brineria.czyydct.application.MainApp;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class PhoneticHome extends ContentFragment {

    public TextView yuanyinButton, fuyinButton,introButton;
    public LinearLayout fuyinLayout, yuanyinLayout;
    /**
     * Overwritten on every symbol tap, including taps that end in the purchase dialog. The 137
     * reply reads it later, so it always holds the most recently tapped symbol, not necessarily
     * the one the reply was requested for.
     */
    public String selectedCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		cachePath = "PhoneticHome";
		return inflater.inflate(R.layout.fragment_phonetichome, container, false);
    }
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
		activity.setTitles(null, "");
		
        // 获取视图引用
        yuanyinButton = rootView.findViewById(R.id.yuanyin_bt);
        fuyinButton = rootView.findViewById(R.id.fuyin_bt);
        introButton = rootView.findViewById(R.id.jieshao_bt);

        fuyinLayout = rootView.findViewById(R.id.fuyin_ll);
        yuanyinLayout = rootView.findViewById(R.id.yuanyin_ll);

        LinearLayout ll1 = rootView.findViewById(R.id.ll1);
        LinearLayout ll2 = rootView.findViewById(R.id.ll2);
        LinearLayout ll3 = rootView.findViewById(R.id.ll3);
        LinearLayout ll4 = rootView.findViewById(R.id.ll4);
        LinearLayout ll5 = rootView.findViewById(R.id.ll5);
        LinearLayout ll6 = rootView.findViewById(R.id.ll6);
        LinearLayout ll7 = rootView.findViewById(R.id.ll7);
        LinearLayout ll8 = rootView.findViewById(R.id.ll8);
        LinearLayout ll9 = rootView.findViewById(R.id.ll9);
        LinearLayout ll10 = rootView.findViewById(R.id.ll10);
        LinearLayout ll11 = rootView.findViewById(R.id.ll11);
        LinearLayout ll12 = rootView.findViewById(R.id.ll12);
        LinearLayout ll13 = rootView.findViewById(R.id.ll13);
        LinearLayout ll14 = rootView.findViewById(R.id.ll14);
        LinearLayout ll15 = rootView.findViewById(R.id.ll15);
        LinearLayout ll16 = rootView.findViewById(R.id.ll16);
        LinearLayout ll17 = rootView.findViewById(R.id.ll17);
        LinearLayout ll18 = rootView.findViewById(R.id.ll18);
        LinearLayout ll19 = rootView.findViewById(R.id.ll19);
        LinearLayout ll20 = rootView.findViewById(R.id.ll20);
        LinearLayout ll21 = rootView.findViewById(R.id.ll21);
        // 隐藏离线项
        if (MainApp.lessonState.hasValidSelection() || MainApp.cacheCleanPaused) {
            ll1.setVisibility(View.GONE);
            ll2.setVisibility(View.GONE);
            ll3.setVisibility(View.GONE);
            ll4.setVisibility(View.GONE);
            ll5.setVisibility(View.GONE);
            ll6.setVisibility(View.GONE);
            ll7.setVisibility(View.GONE);
            ll8.setVisibility(View.GONE);
            ll9.setVisibility(View.GONE);
            ll10.setVisibility(View.GONE);
            ll11.setVisibility(View.GONE);
            ll12.setVisibility(View.GONE);
            ll13.setVisibility(View.GONE);
            ll14.setVisibility(View.GONE);
            ll15.setVisibility(View.GONE);
            ll16.setVisibility(View.GONE);
            ll17.setVisibility(View.GONE);
            ll18.setVisibility(View.GONE);
            ll19.setVisibility(View.GONE);
            ll20.setVisibility(View.GONE);
            ll21.setVisibility(View.GONE);
        }
		
        // 创建监听器
        PhoneticClickListener listener = new PhoneticClickListener();
        
        yuanyinButton.setOnClickListener(listener);
        fuyinButton.setOnClickListener(listener);
        introButton.setOnClickListener(listener);
        
        // 为各音标项设置监听器
        rootView.findViewById(R.id.tv_50435).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50436).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50437).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50438).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50439).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50440).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50441).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50442).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50443).setOnClickListener(listener);
        
        rootView.findViewById(R.id.tv_50444).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50445).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50446).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50447).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50448).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50449).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50450).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50451).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50452).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50453).setOnClickListener(listener);
        
        rootView.findViewById(R.id.tv_50460).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50461).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50462).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50463).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50464).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50465).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50466).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50467).setOnClickListener(listener);
    }
    
    // 点击监听器
    private class PhoneticClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The two tabs and the intro button are handled first and return early, so they never
            // reach the tag parsing below.
            if (v.getId() == R.id.yuanyin_bt || v.getId() == R.id.fuyin_bt ||  v.getId() == R.id.jieshao_bt) {
                // The chosen tab gets colorPrimary and the other two buttons get colorPrimaryDark.
                // Pressing the intro button changes neither panel nor colours.
                if(v.getId() == R.id.yuanyin_bt) {
                    yuanyinLayout.setVisibility(View.VISIBLE);
                    fuyinLayout.setVisibility(View.GONE);
                    fuyinButton.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                    introButton.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                    yuanyinButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                } else if(v.getId() == R.id.fuyin_bt) {
                    fuyinLayout.setVisibility(View.VISIBLE);
                    yuanyinLayout.setVisibility(View.GONE);
                    yuanyinButton.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                    introButton.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                    fuyinButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                } else if (v.getId() == R.id.jieshao_bt) {
                    // 请求音标介绍
                    new JsonRequestTask("https://app.service.example/v3/bookdata/columnitem", 138, StringUtils.singletonMap("columnid", "58480"), activity).executeOnExecutor(cachedThreadPool);
                }
                return;
            }

            // 从标签中获取ID
            String tag = (String) v.getTag();
            // A tag such as "x_50435" yields "50435". A null tag throws NullPointerException, and
            // a tag without an underscore throws ArrayIndexOutOfBoundsException.
            String[] parts = tag.split("_");
            selectedCode = parts[1];

            // The six listed ids are always open. Any other symbol needs a valid lesson selection
            // or cacheCleanPaused. Otherwise only the purchase dialog is shown and no request is
            // sent.
            if (MainApp.lessonState.hasValidSelection() || MainApp.cacheCleanPaused || 
                v.getId() == R.id.tv_50435 || v.getId() == R.id.tv_50436 || v.getId() == R.id.tv_50437 ||
                v.getId() == R.id.tv_50444 || v.getId() == R.id.tv_50445 || v.getId() == R.id.tv_50446) {
                // Must match case 137 in onDataReceived, which builds the detail list.
                final int pageID = 137;

                // 请求音标详情
                new JsonRequestTask("https://app.service.example/v3/bookdata/columnitem", pageID, StringUtils.singletonMap("columnid", selectedCode), activity).executeOnExecutor(cachedThreadPool);
                // 记录已学习音标
                SharedPreferences.Editor editor = activity.getSharedPreferences("XLBCZDCTShareFiles", 0).edit();
                // The key is "ItemStudied" plus the activity's pendingAction, so each tap replaces
                // the previous entry for that same action. The value quotes the tapped cell's
                // visible text.
                editor.putString(StringUtils.startBuilder("ItemStudied").append(activity.pendingAction).toString(),
                        StringUtils.startBuilder("您学习了音标“").append(((TextView) v).getText().toString()).append("").toString());
                editor.apply();
            } else {
                new PurchaseDialog(activity).show();
            }
        }
    }

    @Override
    public void onDataReceived(int pageID, String key, JSONArray dataArray, String dataString, byte[] dataBytes) {
        switch (pageID) {

            case 138: /// 预览
                {
                    // Only the first row of the reply is used, and an empty reply does nothing.
                    if (dataArray != null && dataArray.length() > 0) {
                        JSONArray rowArray = dataArray.optJSONArray(0);

                        String videoPath = rowArray.optString(7, "");
                        String videoURL = rowArray.optString(8, "");

                        // With no file name in column 7, nothing is set and no navigation happens.
                        if (!TextUtils.isEmpty(videoPath)) {
                            // 构建本地缓存路径
                            String result = StringUtils.appendIntAndText(new StringBuilder().append(MainApp.videoCacheDir), MainApp.lessonState.selectedId, "_" + videoPath);
                            File file = new File(result);
                            // 文件已缓存
                            if (file.exists() && file.isFile() && file.length() > 0) {
                                WordHolder.videoPath = result;
                            } else {
                                // 未缓存，通过代理地址播放
                                WordHolder.videoPath = MainApp.getProxyServer().getProxyUrl(videoURL + "&filename=" + videoPath);
                            }
                            // 显示预览页面
                            activity.navController.navigate(R.id.id_phoneticyulan);
                        }
                    }
                }
                break;

            case 137: /// 音标详情
                // Leaves WordHolder.wordList as it was, with no navigation, when the reply is
                // empty.
                if (dataArray == null || dataArray.length() <= 0) {
                    break;
                }
                // 创建项目列表
                ArrayList<WordItem2> items = new ArrayList<>();

                // 处理音标
                {
                    // Columns 0 to 19 of the first row describe the main symbol. Columns 21 to 23
                    // hold the paired lines read further down.
                    JSONArray rowArray = dataArray.optJSONArray(0);

                    String name = rowArray.optString(0, "");
                    String title = rowArray.optString(1, "");
                    String audioFile = rowArray.optString(2, "");
                    String pinyin = rowArray.optString(3, "");
                    String phonetic = rowArray.optString(4, "");
                    String audioPath = rowArray.optString(5, "");
                    String audioURL = rowArray.optString(6, "");
                    String romanization = rowArray.optString(7, "");
                    String phoneticAudio = rowArray.optString(8, "");
                    String note = rowArray.optString(9, "");
                    String example = rowArray.optString(11, "");
                    String exampleTranslation = rowArray.optString(12, "");
                    String phoneticIntro = rowArray.optString(17, "");
                    String phoneticIntroAudio = rowArray.optString(18, "");
                    String phoneticIntroURL = rowArray.optString(19, "");

                    WordItem2 item = new WordItem2();
                    // Throws NumberFormatException if the tag part after the underscore is not
                    // numeric.
                    item.id = Integer.parseInt(selectedCode);
                    item.name = name;
                    item.title = title;
                    item.audioFile = audioFile;
                    item.pinyin = pinyin;
                    item.phonetic = phonetic;
                    item.audioPath = audioPath;
                    item.audioUrl = audioPath;
                    item.phoneticAudio = audioURL;
                    item.videoFileName = romanization;
                    item.videoUrl = phoneticAudio;
                    item.example = example;
                    item.exampleTranslation = exampleTranslation;
                    item.description = note;
                    // 预先下载音频
                    downloadAudio(phonetic, StringUtils.appendIntAndText(new StringBuilder().append(MainApp.videoCacheDir), MainApp.lessonState.selectedId, "_" + pinyin));
                    downloadAudio(audioURL, StringUtils.appendIntAndText(new StringBuilder().append(MainApp.videoCacheDir), MainApp.lessonState.selectedId, "_" + audioPath));

                    ArrayList<PhoneticLine> entries = new ArrayList<>();
                    // Both the text and its audio names must be longer than three characters.
                    // Otherwise the item gets an empty list rather than null.
                    if (phoneticIntro.length() > 3 && phoneticIntroAudio.length() > 3) {
                        // Text lines are split on CRLF and the two audio lists on "##", then
                        // matched by position. A line like "b##hint" gives word "b" and hint
                        // "hint". A line starting with "##" has separatorIndex 0 and is kept whole
                        // as the word. Audio lists shorter than the text leave the later entries'
                        // audio fields unset.
                        String[] introItems = phoneticIntro.split("\r\n");
                        String[] introURLs = phoneticIntroAudio.split("##");
                        String[] introAudios = phoneticIntroURL.split("##");

                        for (int i = 0; i < introItems.length; i++) {
                            PhoneticLine dEntry = new PhoneticLine();
                            String itemRow = introItems[i];
                            int separatorIndex = itemRow.indexOf("##");
                            if (separatorIndex > 0) {
                                dEntry.word = itemRow.substring(0, separatorIndex);
                                dEntry.hint = itemRow.substring(separatorIndex + 2);
                            } else {
                                dEntry.word = itemRow;
                            }
                            if (i < introURLs.length) {
                                dEntry.audioFileName = introURLs[i];
                            }
                            if (i < introAudios.length) {
                                dEntry.audioUrl = introAudios[i];
                            }
                            entries.add(dEntry);

                        }
                    }
                    item.phoneticLines = entries;
                    // The main symbol is always first, so its index is 0.
                    item.index = items.size();
                    items.add(item);
                }

                WordItem2 currentItem = null;

                // 每两行组成一个项目
                String pinyinString = dataArray.optJSONArray(0).optString(21, "");
                String pinyinURL = dataArray.optJSONArray(0).optString(22, "");
                String tonePinyin = dataArray.optJSONArray(0).optString(23, "");
                if (pinyinString.length() > 3 && pinyinURL.length() > 3) {
                    String[] pinyinItems = pinyinString.split("\r\n");
                    String[] pinyinURLs = pinyinURL.split("##");
                    // Audio names are matched to lines by the same position i, so a shorter list
                    // leaves the later items' audio fields unset.
                    String[] tonePinyinURLs = tonePinyin.split("##");
                    for (int i = 0; i < pinyinItems.length; i++) {
                        if (i % 2 == 0) {
                            currentItem = new WordItem2();
                            currentItem.phonetic = pinyinItems[i];
                            if (i < pinyinURLs.length) {
                                currentItem.enAudioFileName = pinyinURLs[i];
                            }
                            if (i < tonePinyinURLs.length) {
                                currentItem.enAudioUrl = tonePinyinURLs[i];
                            }
                            items.add(currentItem);
                        } else {
                            currentItem.meaningHtml = pinyinItems[i];
                            if (i < pinyinURLs.length) {
                                currentItem.empAudioFileName = pinyinURLs[i];
                            }
                            if (i < tonePinyinURLs.length) {
                                currentItem.empAudioUrl = tonePinyinURLs[i];
                            }
                        }
                    }
                }

                // The main symbol has already been added, so whenever this point is reached the
                // list is non-empty and navigation follows.
                if (items.size() > 0 ) {
                    // 缓存页面数据
                    WordHolder.wordList = items;
                    // 显示音标页面
                    activity.navController.navigate(R.id.id_phoneticmain);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Runs the download with url and local as its two arguments on fixedThreadPool, not the
     * cachedThreadPool used for JSON requests. Neither completion nor progress is reported back to
     * the fragment.
     */
    public final void downloadAudio(String url, String local) {
        // 使用其它线程池
        new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
            // Left empty, so a failed or finished download changes nothing on screen.
            @Override
            public void onComplete(String text) {
            }

            @Override
            public void onProgress(Integer... ints) {
            }
        }).executeOnExecutor(fixedThreadPool, url, local);
    }

}
