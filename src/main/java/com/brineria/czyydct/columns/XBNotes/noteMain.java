/*
 * Displays one note from activity.noteList, chosen by activity.sessionCount, in a web view. Before
 * display it rewrites image addresses in the HTML body: images already saved under the book's
 * Notes folder are pointed at the local file, and missing ones are downloaded there in the
 * background. It records the note title in shared preferences and wires the back icon, the two
 * step buttons and the menu icon. When the unit has several notes these move between notes and the
 * note list; when it has one they move between units using activity.recordsE and
 * activity.noteListPosition. The menus set the shared activity fields and navigate, reusing the
 * same screens.
 */
package com.brineria.czyydct.columns.XBNotes;

import app.text.StringUtils;
import app.notes.listeners.NoteBackClickListener;
import app.notes.listeners.NoteForwardClickListener;
import app.notes.listeners.NoteForwardUnitClickListener;
import app.notes.listeners.NoteImageCallback;
import app.notes.listeners.NoteListClickListener;
import app.notes.listeners.NotePrevUnitClickListener;
import app.notes.listeners.NoteUnitClickListener;
import app.media.ContentFragment;
import app.media.ImageLoadTask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;
import com.brineria.czyydct.utilitis.MyWebView;

import java.io.File;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class noteMain extends ContentFragment
{
    public TextView titleView;
    /**
     * Set in onViewCreated; the image download callback is handed this fragment.
     */
    public MyWebView contentWebView;
    /**
     * Folder where note images are cached. It also serves as the web view's base URL, and it is
     * set before any download task starts.
     */
    public String notesDir;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        cachePath = "NoteMain";

        // 设置UI布局ID
        layoutResId = R.layout.fragment_notemain;

        return inflater.inflate(R.layout.fragment_notemain, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Views are looked up through rootView, so the base class call comes first.
        super.onViewCreated(view, savedInstanceState);

        contentWebView = (MyWebView)rootView.findViewById(R.id.wvText);
        titleView = (TextView)rootView.findViewById(R.id.tvTitle);

        StringBuilder strRes = new StringBuilder().append(MainApp.filesDir).append("/book");
        // Built from filesDir, "/book", the selected book id and "/Notes/", so each book keeps its
        // own image cache.
        notesDir = StringUtils.appendIntAndText(strRes, MainApp.lessonState.selectedId, "/Notes/");
        File dirFile = new File(notesDir);

        // If the folder neither exists nor can be created, the method stops here: no content is
        // loaded and no buttons are wired.
        if (!(dirFile.exists() || dirFile.mkdirs())) {
            return;
        }

        // sessionCount must be a valid index into noteList; the list screen, this screen's menu
        // and the step buttons set it.
        HashMap<String, Object> unitItem = activity.noteList.get(activity.sessionCount);
        String strNotesTile = (String) unitItem.get("NoteTitle");
        String strNoteContent = (String) unitItem.get("NoteData");

        // With no note body the rest is skipped, leaving the title, content and navigation unset.
        if (strNoteContent !=null) {
            if (strNoteContent.contains("<img")) {
                // Splitting on the tag opening gives the text before the first image in element 0,
                // and each later element begins with one image tag's attributes.
                String[] imgStrArray = strNoteContent.split("<img");

                for (int i = 0, len = imgStrArray.length; i < len; i++) {
                    if (i == 0) {
                        continue;
                    }

                    String imgString = imgStrArray[i];
                    // Each piece is cut at the first self-closing end, leaving just that tag's
                    // attributes. A piece where the end is missing or comes first is skipped.
                    int nLabelEndPos = imgString.indexOf("/>");

                    if (nLabelEndPos > 0) {
                        imgString = imgString.substring(0, nLabelEndPos);
                        // Lookbehind and lookahead match the shortest text between two double
                        // quotes, so the first quoted attribute value in the tag is taken as the
                        // image address.
                        String regEx = "(?<=\").*?(?=\")";

                        Pattern p = Pattern.compile(regEx);
                        Matcher m = p.matcher(imgString);

                        if (m.find()) {
                            //取出引号中的图片地址
                            imgString = m.group();

                            // Keeps the part after the last slash and then drops any query. For
                            // example "img/pic.png?v=2" gives "pic.png", which is stored as
                            // notesDir + "pic.png".
                            int nSixPos = imgString.lastIndexOf('/') + 1;
                            imgString = imgString.substring(nSixPos);

                            nSixPos = imgString.indexOf('?');
                            if (nSixPos >= 0) {
                                imgString = imgString.substring(0, nSixPos); //从0至nSixPos
                            }

                            String imgFileName = StringUtils.appendTwo(new StringBuilder(), notesDir, imgString);

                            File imgFile = new File(imgFileName);
                            // A missing, non-file or empty cache file starts a download to that
                            // path. The HTML keeps the remote address for this showing, and the
                            // next visit will use the cached copy.
                            if (!(imgFile.exists() && imgFile.isFile() && imgFile.length() > 0)) {
                                String imgUrl = m.group();

                                ImageLoadTask imageTask = new ImageLoadTask(new NoteImageCallback(this), true);
                                imageTask.executeOnExecutor(cachedThreadPool, imgUrl, imgFileName);
                            } else {
                                // Every occurrence of that address in the body is replaced, so
                                // repeated uses of one image all point at the cached file.
                                strNoteContent = strNoteContent.replace(m.group(), "file:///" + imgFileName);
                            }
                        }

                    }
                }
            }

            // Set before the preferences write below, so the stored message names this note rather
            // than the unit.
            activity.bookTitle = strNotesTile;

            titleView.setText(Html.fromHtml(strNotesTile));
            // Every image gets a style that scales it down to the view width while keeping its
            // aspect ratio.
            strNoteContent = strNoteContent.replace("<img", "<img style=\"max-width:100%;height:auto\"");

            // The base URL is the notes folder, so relative references in the HTML resolve there.
            contentWebView.loadDataWithBaseURL("file://" + notesDir, strNoteContent, "text/html", "UTF-8", null);

            SharedPreferences localSP = activity.getApplicationContext().getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = localSP.edit();

            // The key is "ItemStudied" plus the activity's pendingAction, and the value is a
            // message naming the note, so each pending action keeps its own entry.
            editor.putString(StringUtils.startBuilder("ItemStudied").append(activity.pendingAction).toString(),
                    StringUtils.startBuilder("您学习了笔记 ").append(activity.bookTitle).toString());
            editor.apply();

            // Several notes: the buttons step through notes. One note: the list screen was
            // skipped, so the buttons step through units instead.
            if (activity.noteList.size() > 1) {
                View imageView = rootView.findViewById(R.id.ivBack);
                imageView.setOnClickListener(new NoteListClickListener(this));

                Button button = (Button)(rootView.findViewById(R.id.btPre));
                // At the first note the previous button is labelled as a return to the note list,
                // and at the last note the next button is.
                if (activity.sessionCount == 0) {
                    button.setText("返回笔记列表");
                } else {
                    button.setText("上一篇笔记");
                }

                button.setOnClickListener(new NoteBackClickListener(this));

                button = (Button)(rootView.findViewById(R.id.btNext));
                if (activity.sessionCount == activity.noteList.size()-1) {
                    button.setText("返回笔记列表");
                }
                else
                {
                    button.setText("下一篇笔记");
                }
                button.setOnClickListener(new NoteForwardClickListener(this));

                imageView = rootView.findViewById(R.id.ivMenu);
                // The menu lists this unit's notes.
                imageView.setOnClickListener(new NoteMenuListener());
            } else {
                View imageView = rootView.findViewById(R.id.ivBack);
                imageView.setOnClickListener(new NoteUnitClickListener(this));

                Button button = (Button)(rootView.findViewById(R.id.btPre));
                // Here the labels depend on the unit's position in recordsE: the first unit offers
                // a return to the unit list on the previous button, and the last unit does so on
                // the next button.
                if (activity.noteListPosition == 0) {
                    button.setText("返回单元列表");
                } else {
                    button.setText("上一单元笔记");
                }

                button.setOnClickListener(new NotePrevUnitClickListener(this));

                button = (Button)(rootView.findViewById(R.id.btNext));
                if (activity.noteListPosition == activity.recordsE.size()-1) {
                    button.setText("返回单元列表");
                }
                else
                {
                    button.setText("下一单元笔记");
                }
                button.setOnClickListener(new NoteForwardUnitClickListener(this));

                imageView = rootView.findViewById(R.id.ivMenu);
                // The menu lists all units.
                imageView.setOnClickListener(new UnitMenuListener());
            }
        }
    }

    /**
     * Shows every note title of the current unit in a popup; picking one reopens this screen on
     * that note.
     */
    public class NoteMenuListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (activity.noteList == null) {
                return;
            }

            // PopupMenu(Context context, View anchor)创建关联到另一个 View 的 PopupMenu 实例
            activity.playClickSound();
            PopupMenu popupMenu = new PopupMenu(activity, v);
            Menu menu = popupMenu.getMenu();

            // Menu ids are i + 1 and the order is i, so the menu keeps the list order.
            int nItems = activity.noteList.size();

            for (int i = 0; i < nItems; i++) {
                HashMap<String, Object> noteItem = activity.noteList.get(i);

                String strENText = (String) noteItem.get("NoteTitle");

                // add()方法的第一个参数是组别，第二个参数是组中的id，第三个参数是顺序号，第四个参数是标题
                menu.add(0, i + 1, i, strENText);
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Mapped back to a noteList index the same way as in the unit menu.
                    int position = StringUtils.menuIndexOf(activity, item, 1);

                    //选择成功后的弹窗或视图切换都写在这个回调方法中
                    HashMap<String, Object> unitItem = activity.noteList.get(position);

                    String strENText = (String) unitItem.get("NoteTitle");

                    // sessionCount and bookTitle are set before navigating, because onViewCreated
                    // reads sessionCount to choose the note.
                    activity.sessionCount = position;
                    activity.bookTitle = strENText;
                    activity.navController.navigate(R.id.id_notemain);
                    return true;
                }
            });

            popupMenu.show();
        }
    }

    /**
     * Lists every unit, greys out those with no positive UserType, and opens the note list of the
     * chosen unit.
     */
    public class UnitMenuListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (activity.recordsE == null) {
                return;
            }

            // PopupMenu(Context context, View anchor)创建关联到另一个 View 的 PopupMenu 实例
            activity.playClickSound();
            PopupMenu popupMenu = new PopupMenu(activity, v);
            Menu menu = popupMenu.getMenu();

            int nItems = activity.recordsE.size();

            for (int i = 0; i < nItems; i++) {
                HashMap<String, Object> noteItem = activity.recordsE.get(i);

                String strENText = (String) noteItem.get("ENText");
                String strCNText = (String) noteItem.get("CNText");

                // Shows "EN CN" unless both texts are equal.
                if (strENText == null || !strENText.equals(strCNText)) {
                    strENText = StringUtils.concatThree(strENText, " ", strCNText);
                }

                // add()方法的第一个参数是组别，第二个参数是组中的id，第三个参数是顺序号，第四个参数是标题
                MenuItem item = menu.add(0, i + 1, i, strENText);

                // A missing UserType counts as 0, which disables the entry.
                Object oUserType = noteItem.get("UserType");
                int userType = (oUserType != null) ? ((Integer) oUserType).intValue() : 0;

                if (userType <= 0) {
                    item.setEnabled(false);
                }
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int position = StringUtils.menuIndexOf(activity, item, 1);

                    //选择成功后的弹窗或视图切换都写在这个回调方法中
                    HashMap<String, Object> unitItem = activity.recordsE.get(position);

                    String strUnitTitle = (String) unitItem.get("ENText");

                    Object oUnitID = unitItem.get("UnitID");
                    int nUnitID = (oUnitID != null) ? ((Integer) oUnitID).intValue() : 0;

                    // The note list screen reads unitId to make its request; noteListPosition
                    // drives the unit step-button labels on this screen.
                    activity.noteListPosition = position;
                    activity.unitId = nUnitID;
                    activity.bookTitle = strUnitTitle;
                    activity.navController.navigate(R.id.id_notelist);
                    return true;
                }
            });

            popupMenu.show();
        }
    }

}
