/*
 * Hosts the main screen of the app: a toolbar, a navigation drawer and a navigation host, with the
 * current page name taken from uiState.cachePath. Public fields hold positions and lists that
 * describe where the user is in the current book. Choosing a book through openBook saves it to
 * shared preferences, resets those positions and starts a book-info request. That request, like
 * every other one started here, comes back through handleServerData, which uses the integer tag to
 * pick a branch. reportWordDone posts one word's scores to the server and recomputes the summary
 * row of its unit in memory.
 */
package com.brineria.czyydct;

import app.text.StringUtils;
import app.login.PayBookDialog;
import app.login.QrLoginDialog;
import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.ImageLoadTask;
import app.media.InfoDialog;
import app.media.JsonRequestTask;
import app.media.LessonState;
import app.splash.PurchaseDialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;
import com.huawei.hms.mlsdk.common.MLApplication;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.columns.Dictionary;
import com.brineria.czyydct.columns.HomeFragment;
import com.brineria.czyydct.columns.zalrenia.WordsFragment;
import com.brineria.czyydct.columns.games.UnitItem;
import com.brineria.czyydct.columns.textbook.Sentence;
import com.brineria.czyydct.userdata.BookInfo;
import com.brineria.czyydct.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Uses navController and uiState from BaseActivity, so both must be set before the listeners and
 * callbacks below run. Many int fields act as cursors into lists, and -1 means no position has
 * been chosen yet.
 */
public class MainActivity extends BaseActivity {
    /**
     * Names the top-level destinations for up navigation; onSupportNavigateUp falls back on it for
     * pages it does not map itself.
     */
    public AppBarConfiguration appBarConfig;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    /**
     * The drawer header line showing "ID：D<user>-B<book>". It is written in onCreate, again in
     * openBook when the user changes, and each time the drawer opens.
     */
    public TextView userIdText;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why updateBuyMenuTitle checks it first.
     */
    public MenuItem menuBack;
    public ArrayList<HashMap<String, Object>> bookList;
    public int bookIndex;
    public String bookTitle;
    public ArrayList<Sentence> textbookList;
    public int textbookIndex;
    public int textbookChapterIndex;
    public ArrayList<Sentence> textbookChapters;
    public ArrayList<HashMap<String, Object>> dictionaryList;
    public Dictionary.WordEntry dictionaryEntry;
    public ArrayList<Drawable> wordImages;
    public ArrayList<HashMap<String, Object>> favoriteList;
    public int favoriteIndex;
    /**
     * onSupportNavigateUp reads its size on the "VideoMain" page, so the list must be non-null by
     * then.
     */
    public ArrayList<HashMap<String, Object>> videoList;
    public int videoIndex;
    /**
     * onSupportNavigateUp reads its size on the "NoteMain" page, so it must be non-null by then.
     */
    public ArrayList<HashMap<String, Object>> noteList;
    public int noteIndex;
    public ArrayList<HashMap<String, Object>> homeList;
    /**
     * A unitId of -100 turns off reporting in reportWordDone and sends up-navigation from the word
     * pages to the word book. An exerciseSetId of -200 sends up-navigation from the exercise pages
     * to the exercise book.
     */
    public int homeIndex, exerciseSetId, unitId, unitCount;
    public boolean isFirstRun, showIntro, hasBookInfo, hasApiKey, isLoaded;
    public int loginState, sessionCount, gameIndex, gameLinkIndex, gameCrossIndex;
    public String phoneNumber, contactName, gradeSemester, publisherName;
    public int useIndex, exerciseIndex, dictationIndex, zalreniaIndex, wordCardIndex;
    public int readIndex, writeIndex, listenIndex, spokenIndex, listPosition;
    public int cardIndex, cardPosition, wordIndex, wordPosition, wordPosition2;
    /**
     * reportWordDone uses currentWordIndex to pick the word in wordCards and currentMapIndex to
     * pick the unit row in recordsF. Both must be valid indexes when it is called.
     */
    public int currentWordIndex, cardPosition2, currentMapIndex, noteListPosition;
    public int useIndex2, lastSelection, pageFlag, listPosition2, scorePosition;
    public int spareIndex1, spareIndex2, spareIndex3;
    public int reserveIndex;
    public ArrayList<UnitItem> gameLinkList;
    public ArrayList<UnitItem> gameCrossList;
    /**
     * reportWordDone reads recordsF. Each row must hold Integer values under "QuestionCount" and
     * "WordCount", and the method writes the unit's recomputed stats back into the same row.
     */
    public ArrayList<HashMap<String, Object>> bookRecords, recordsB, recordsC, recordsD, recordsE, recordsF, recordsG, recordsH;
    /**
     * The words of the current unit. reportWordDone reads every item's score fields and marks one
     * of them learned.
     */
    public ArrayList<WordsFragment.WordItem> wordCards;
    public int scrollPosition, scrollPosition2;
    public Date lastOpenDate;
    public int progressStep;
    public int pendingAction;
    public int selectedUnitId, selectedPageIndex;

    /**
     * Acts on the toolbar item by the title text it shows, not by its id. These strings must match
     * exactly the ones updateBuyMenuTitle sets, or a click will do nothing.
     */
    public class ToolbarMenuListener implements Toolbar.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            playClickSound();
            // With a single action item, this title is the only thing that tells the three modes
            // apart: exit, go home, or buy.
            String title = item.getTitle().toString();
            if (title.equals("退出")) {
                confirmExit();
            } else if (title.equals("首页")) {
                uiState.navigateHome();
            } else if (title.equals("购买")) {
                // 弹出购买窗
                new PurchaseDialog(MainActivity.this).show();
            }
            // Returning false means the click is reported as not consumed.
            return false;
        }
    }

    /**
     * onCreate installs this after NavigationUI.setupWithNavController, so it replaces the
     * listener that call had set up. Drawer items therefore navigate only through the rules
     * written here.
     */
    public class NavigationListener implements NavigationView.OnNavigationItemSelectedListener {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
            playClickSound();
            // The drawer closes and the item is checked by hand before anything else. That happens
            // even when a branch then refuses to navigate.
            drawerLayout.closeDrawers();
            navigationView.setCheckedItem(menuItem);
            int id = menuItem.getItemId();
            NavController nc = navController;
            // System info and product info open only from the pages "HOME", "GoBuy" and
            // "SelectBook". On any other page the click is dropped and false is returned.
            if (id == R.id.menu_sysinfo) {
                switch (uiState.cachePath) {
                    case "HOME":
                    case "GoBuy":
                    case "SelectBook":
                        nc.navigate(R.id.id_sysInfo);
                        break;
                    default:
                        return false;
                }
            } else if (id == R.id.menu_productinfo) {
                switch (uiState.cachePath) {
                    case "HOME":
                    case "GoBuy":
                    case "SelectBook":
                        nc.navigate(R.id.id_productInfo);
                        break;
                    default:
                        return false;
                }
            } else if (id == R.id.menu_selectbook) {
                // 选择书本
                uiState.navigateToSelectBook();
            } else if (id == R.id.menu_activateuse) {
                // 激活使用
                uiState.activity.navController.navigate(R.id.id_goBuy);
            } else if (id == R.id.menu_market) {
                // The app market page opens only from "HOME".
                if (!uiState.cachePath.equals("HOME")) return false;
                nc.navigate(R.id.id_AppMarket);
            } else if (id == R.id.menu_contactus) {
                nc.navigate(R.id.id_contactus);
            }
            // False is returned on every path, so the drawer does not mark the item selected by
            // itself; setCheckedItem above does that.
            return false;
        }
    }

    //  退出确认对话框的回调
    public static class DialogCallback implements InfoDialog.ResultListener {
        @Override
        public void onResult(int id, int from, String sessionId) {
            // Exits the app only when the result id is 1 and the dialog was opened with tag 9,
            // which is the tag confirmExit uses. Any other dialog that shares this callback has no
            // effect.
            if (from == 9 && id == 1) MainApp.exitApp();
        }
    }

    // 打开指定图书
    public void openBook(int userId, int bookId, String bookTitle, String semester, boolean isBought) {
        // Makes bookId the current book for userId and always ends on the home destination. The
        // heavy work (saving, resetting positions, fetching book info) runs only when the book
        // really changes, so opening the current book again just returns home.
        LessonState ls = MainApp.lessonState;
        TextView t;
        // A zero or negative id on either side skips all state changes and only goes home.
        if (bookId <= 0 || userId <= 0) {
            navController.navigate(R.id.id_home);
            return;
        }
        // When the user changes, the list of selected books is cleared before the new user id is
        // saved, so the old user's book list does not carry over. For example, going from user 7
        // to user 9 empties selectedIds before any id is added for user 9.
        if (userId != ls.userId) {
            ls.selectedIds.clear();
            ls.selectedIds.trimToSize();
            ls.saveUserId(this, userId);
            userIdText.setText(String.format(Locale.CHINESE, "ID：D%d-B%d", userId, bookId));
        }
        // A bought book joins selectedIds before the change check, so it is added even when it is
        // already the current book.
        if (isBought) {
            ls.selectedIds.add(bookId);
        }
        // The fields are updated in memory before the preferences are written, so the titles set
        // further down already show the new book.
        if (bookId != ls.selectedId) {
            // 保存当前图书信息
            if (bookId != 0 && ls.selectedId != bookId) {
                ls.selectedId = bookId;
                MainApp.currentBook = new BookInfo();
                ls.selectPrompt = bookTitle;
                ls.noSelectionText = semester;
                // The same preference file that handleServerData writes to. "CurBook", "BookName"
                // and "GradeSem" record which book was last chosen.
                SharedPreferences sp = getApplicationContext().getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("CurBook", bookId);
                editor.putString("BookName", bookTitle);
                editor.putString("GradeSem", semester);
                String photoName = null;
                if (!TextUtils.isEmpty(photoName)) {
                    ls.bookPhotoName = photoName;
                    editor.putString("BookPhotoName", photoName);
                }
                // Removes the twelve keys "ItemStudied0" to "ItemStudied11" that exist, so the new
                // book starts with none of them. The editor is applied once at the end.
                for (int i = 0; i < 12; i++) {
                    if (sp.getString("ItemStudied" + i, null) != null) {
                        editor.remove("ItemStudied" + i);
                    }
                }
                editor.apply();
            }
            // Every position from the previous book is reset to -1, so no index points into lists
            // that belong to another book.
            readIndex = -1;
            writeIndex = -1;
            useIndex = -1;
            exerciseIndex = -1;
            dictationIndex = -1;
            wordCardIndex = -1;
            gameCrossIndex = -1;
            gameLinkIndex = -1;
            cardIndex = -1;
            cardPosition = -1;
            cardPosition2 = -1;
            wordIndex = -1;
            wordPosition = -1;
            wordPosition2 = -1;
            gameIndex = -1;
            currentWordIndex = -1;
            currentMapIndex = -1;
            noteListPosition = -1;
            listPosition = -1;
            listPosition2 = -1;
            // The purchase state can differ from book to book, so the toolbar action title is
            // recomputed here.
            updateBuyMenuTitle();
            t = findViewById(R.id.tvBarTitle);
            t.setText(ls.selectPrompt);
            t = findViewById(R.id.tvSubBarTitle);
            t.setText(ls.noSelectionText);
            // Asks for book info under tag 55. handleServerData handles the reply: it sets the
            // feature flags, saves them and refreshes home.
            HashMap<String, String> params = new HashMap<>();
            params.put("bookid", String.valueOf(bookId));
            params.put("marketid", "D");
            new JsonRequestTask("https://api.host.example/v3/bookdata/bookinfo2", 55, params, this)
                    .executeOnExecutor(ContentFragment.cachedThreadPool);
        }
        // Runs in every case except the early return above.
        navController.navigate(R.id.id_home);
    }

    // 调用普通确认对话框
    public void confirmExit() {
        String msg1 = "您将退出小学英语点读课堂。";
        String msg2 = "确定要退出吗？";
        // Tag 9 ties this dialog to DialogCallback, which exits only for that tag.
        new InfoDialog(MainActivity.this, msg1, msg2, null, 9, new DialogCallback()).show();
    }

    // 创建临时图片文件
    public File createImageFile() throws IOException {
        // Returns null when no storage directory can be had or created. Callers must check for
        // null before using the file.
        File imageFile = null;
        // 创建图片文件名
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = StringUtils.concatTwo("IMG_", timeStamp);
        // 获取图片目录
        File storageDir;
        // From API 24 (N) on, the app-specific external Pictures directory is used. Older devices
        // use a "Pictures" folder at the root of shared external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            storageDir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        } else {
            File localDir = Environment.getExternalStorageDirectory();
            storageDir = new File(localDir, "Pictures");
        }
        if (storageDir != null) {
            // mkdir creates only the last level of the path, so the parent directory must already
            // exist.
            if (storageDir.exists() || storageDir.mkdir()) {
                imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
            }
        }
        // createTempFile adds random digits between the prefix and ".jpg". Two calls in the same
        // second still give different files.
        return imageFile;
    }

    // 上报当前单词的学习结果，并更新所在单元的统计数据
    public void reportWordDone() {
        // Does nothing when unitId is -100.
        if (unitId == -100) {
            return;
        }
        // The unit row and the word are looked up by index with no checks. A stale index throws
        // here before any request is sent.
        HashMap<String, Object> unit = recordsF.get(currentMapIndex);
        WordsFragment.WordItem word = wordCards.get(currentWordIndex);
        int read100, read;
        if (word.memory >= 0) {
            // The text score is scaled to tenths and rounded; "8.5" becomes 85. A negative memory
            // score means the step was not done, and both values are then sent as -1. A
            // non-numeric marke throws NumberFormatException.
            read100 = (int) Math.round(Double.parseDouble(word.marke) * 10.0);
            read = word.memory;
        } else {
            read100 = -1;
            read = -1;
        }
        int write100, write;
        if (word.usage >= 0) {
            write100 = (int) Math.round(Double.parseDouble(word.famil) * 10.0);
            write = word.usage;
        } else {
            write = -1;
            write100 = -1;
        }
        int ex1 = word.rade;
        int ex1Score;
        if (ex1 >= 0) {
            ex1Score = word.write;
        } else {
            ex1 = -1;
            ex1Score = -1;
        }
        int ex2 = word.read;
        int ex2Score;
        if (ex2 < 0) {
            ex2 = -1;
            ex2Score = -1;
        } else {
            ex2Score = word.listen;
        }
        // Unboxing fails with an exception if the unit row has no "QuestionCount" or "WordCount".
        int unitQCount = (Integer) unit.get("QuestionCount");
        int wordCount = (Integer) unit.get("WordCount");
        ArrayList<HashMap<String, Object>> exercises = word.questions;
        // Counts the word's exercise list plus 2, so a word with 3 exercises sends 5, and a word
        // with none (or a null list) sends 2.
        int wordQCount = exercises != null ? exercises.size() + 2 : 2;
        HashMap<String, String> params = new HashMap<>();
        params.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
        params.put("unitid", String.valueOf(unitId));
        params.put("unitqcount", String.valueOf(unitQCount));
        params.put("wordcount", String.valueOf(wordCount));
        params.put("wordid", String.valueOf(word.id));
        params.put("wordqcount", String.valueOf(wordQCount));
        params.put("read100", String.valueOf(read100));
        params.put("read", String.valueOf(read));
        params.put("write100", String.valueOf(write100));
        params.put("write", String.valueOf(write));
        params.put("ex1", String.valueOf(ex1));
        params.put("ex1score", String.valueOf(ex1Score));
        params.put("ex2", String.valueOf(ex2));
        params.put("ex2score", String.valueOf(ex2Score));
        // Posts the word result under tag 26. It is fire-and-forget here, and any reply goes
        // through handleServerData's default branch to uiState. The local stats below are updated
        // without waiting for it.
        new JsonRequestTask("https://api.host.example/v3/userdata/doneword", 26, params, this)
                .executeOnExecutor(ContentFragment.cachedThreadPool);
        // The word is marked learned before the loop, so it already counts toward doneCount below.
        word.learned = 1;
        word.learnedText = "已学";

        // 统计本单元各单词的成绩
        int total = 0, readWrong = 0, writeWrong = 0, ex1Wrong = 0, ex2Wrong = 0;
        int doneCount = 0, readSum = 0, writeSum = 0, ex1Sum = 0, useCount = 0, ex2Sum = 0;
        // Every non-negative score of every word is counted toward total, and a score of 2 or less
        // counts as wrong. memory and usage add to the read and write sums, while rade and read
        // add to the use sums and to useCount.
        for (WordsFragment.WordItem item : wordCards) {
            if (item.learned > 0) {
                doneCount++;
            }
            int score = item.memory;
            if (score >= 0) {
                readSum += score;
                total++;
                if (score <= 2) {
                    readWrong++;
                }
            }
            score = item.usage;
            if (score >= 0) {
                writeSum += score;
                total++;
                if (score <= 2) {
                    writeWrong++;
                }
            }
            score = item.rade;
            if (score >= 0) {
                ex1Sum += score;
                useCount++;
                total++;
                if (score <= 2) {
                    ex1Wrong++;
                }
            }
            score = item.read;
            if (score >= 0) {
                ex2Sum += score;
                useCount++;
                total++;
                if (score <= 2) {
                    ex2Wrong++;
                }
            }
        }
        if (total > 0) {
            // The right rate is rounded to hundredths of a percent. For example, 8 scores with 2
            // wrong gives round(6 × 10000 / 8) = 7500, which formats as "75.0%". Rightrate and
            // WrongCount keep their old values when no score exists.
            double rate = Math.round((total - readWrong - writeWrong - ex1Wrong - ex2Wrong) * 10000.0 / total);
            unit.put("Rightrate", new DecimalFormat("0.0%").format(rate / 10000.0));
            unit.put("WrongCount", readWrong + writeWrong + ex1Wrong + ex2Wrong);
        }
        int readAvg, writeAvg;
        if (doneCount > 0) {
            double count = doneCount;
            // Both sums are divided by the number of learned words, not by the number of scores.
            // With readSum 10 over 3 learned words the average rounds to 3, so ReadScore1 to
            // ReadScore3 become 1 and ReadScore4 and ReadScore5 become 0.
            readAvg = (int) Math.round(readSum * 1.0 / count);
            unit.put("ReadScore1", readAvg > 0 ? 1 : 0);
            unit.put("ReadScore2", readAvg > 1 ? 1 : 0);
            unit.put("ReadScore3", readAvg > 2 ? 1 : 0);
            unit.put("ReadScore4", readAvg > 3 ? 1 : 0);
            unit.put("ReadScore5", readAvg > 4 ? 1 : 0);
            writeAvg = (int) Math.round(writeSum * 1.0 / count);
            unit.put("WriteScore1", writeAvg > 0 ? 1 : 0);
            unit.put("WriteScore2", writeAvg > 1 ? 1 : 0);
            unit.put("WriteScore3", writeAvg > 2 ? 1 : 0);
            unit.put("WriteScore4", writeAvg > 3 ? 1 : 0);
            unit.put("WriteScore5", writeAvg > 4 ? 1 : 0);
        } else {
            writeAvg = 0;
            readAvg = 0;
        }
        int useAvg;
        if (useCount > 0) {
            useAvg = (int) Math.round((ex1Sum + ex2Sum) * 1.0 / useCount);
            unit.put("UseScore1", useAvg > 0 ? 1 : 0);
            unit.put("UseScore2", useAvg > 1 ? 1 : 0);
            unit.put("UseScore3", useAvg > 2 ? 1 : 0);
            unit.put("UseScore4", useAvg > 3 ? 1 : 0);
            unit.put("UseScore5", useAvg > 4 ? 1 : 0);
        } else {
            useAvg = 0;
        }
        // An average of 0 counts as zero here when its group had no data. For example, read 4,
        // write 3 and use 0 give round(7 / 3.0) = 2.
        int totalAvg = (int) Math.round((readAvg + writeAvg + useAvg) / 3.0);
        unit.put("TotalScore1", totalAvg > 0 ? 1 : 0);
        unit.put("TotalScore2", totalAvg > 1 ? 1 : 0);
        unit.put("TotalScore3", totalAvg > 2 ? 1 : 0);
        unit.put("TotalScore4", totalAvg > 3 ? 1 : 0);
        unit.put("TotalScore5", totalAvg > 4 ? 1 : 0);
        // Progress is "done/total". For example, "4/12" when 4 of the unit's 12 words are learned.
        unit.put("Progress", doneCount + "/" + wordCards.size());
        unit.put("DoneCount", doneCount);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The book-info request for the saved book starts before setContentView. Its reply comes
        // later through handleServerData, which can show the purchase dialog again if the
        // selection is not valid.
        super.onCreate(savedInstanceState);

        // With no saved book, the purchase dialog is shown at once instead.
        if (MainApp.lessonState.selectedId > 0) {
            // 访问获取指定图书信息的接口，重新获取图书信息
            HashMap<String, String> params = new HashMap<>();
            params.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
            params.put("marketid", "D");
            new JsonRequestTask("https://api.host.example/v3/bookdata/bookinfo2", 55, params, this)
                    .executeOnExecutor(ContentFragment.cachedThreadPool);
        } else {
            new PurchaseDialog(this).show();
        }

        // Uses the same -1 reset as openBook, plus starting values for the lists and first-run
        // flags. recordsH starts empty while bookRecords to recordsE start null.
        readIndex = -1;
        writeIndex = -1;
        useIndex = -1;
        exerciseIndex = -1;
        dictationIndex = -1;
        wordCardIndex = -1;
        gameCrossIndex = -1;
        gameLinkIndex = -1;
        cardIndex = -1;
        cardPosition = -1;
        cardPosition2 = -1;
        wordIndex = -1;
        wordPosition = -1;
        wordPosition2 = -1;
        currentWordIndex = -1;
        listPosition2 = -1;
        currentMapIndex = -1;
        noteListPosition = -1;
        listPosition = -1;
        isFirstRun = true;
        showIntro = true;
        loginState = 0;
        homeList = new ArrayList<>();
        bookRecords = null;
        recordsB = null;
        recordsC = null;
        recordsD = null;
        recordsE = null;
        recordsH = new ArrayList<>();
        hasApiKey = false;
        hasBookInfo = false;
        scrollPosition = -1;
        scrollPosition2 = -1;
        progressStep = 0;

        // Fixed starting values; other code may read or change them.
        bookIndex = 0;
        lastSelection = -1;
        textbookChapterIndex = 60;
        textbookIndex = 95;
        favoriteIndex = 120;
        videoIndex = 95;
        noteIndex = 98;
        homeIndex = 70;
        isLoaded = false;

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        // 顶层目的地，这些页面不显示返回按钮
        appBarConfig = new AppBarConfiguration.Builder(R.id.id_home, R.id.nav_host_fragment)
                .setOpenableLayout(drawerLayout)
                .build();
        // Must run after setContentView, since the nav host fragment is looked up in the layout
        // that call inflates.
        navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfig);
        NavigationUI.setupWithNavController(navigationView, navController);
        // Replaces the listener that setupWithNavController installed on the line above. The two
        // calls must stay in this order for NavigationListener to take effect.
        navigationView.setNavigationItemSelectedListener(new NavigationListener());
        drawerLayout.addDrawerListener(new DrawerCallback());
        toolbar.setOnMenuItemClickListener(new ToolbarMenuListener());

        // 设置Logo
        Bitmap imgLogo = BitmapFactory.decodeResource(this.getResources(), R.drawable.logo_bar);
        int sideSize = this.getResources().getDimensionPixelSize(R.dimen.App_size_dp48);
        // Scales the logo to a 48dp square in pixels. For example, 144 px on a screen with density
        // 3.0.
        imgLogo = Bitmap.createScaledBitmap(imgLogo, sideSize, sideSize, false);
        toolbar.setLogo(new BitmapDrawable(this.getResources(), imgLogo));

        // 修正导航菜单
        View head = navigationView.getHeaderView(0);
        userIdText = head.findViewById(R.id.tvUserID);
        userIdText.setTextColor(Color.WHITE);
        // The unit 2 is TypedValue.COMPLEX_UNIT_SP, so the text is 12sp.
        userIdText.setTextSize(2, 12);
        String s = String.format(Locale.CHINESE, "ID：D%d-B%d", MainApp.lessonState.userId, MainApp.lessonState.selectedId);
        userIdText.setText(s);
        Menu subMenu;
        MenuItem item;
        // 修改使用设置
        subMenu = navigationView.getMenu();
        // Items are retitled by position. This assumes the drawer menu resource has two groups,
        // each with a submenu of at least three items, in this order.
        item = subMenu.getItem(0);
        item.setTitle("使用设置");
        item = item.getSubMenu().getItem(0);
        item.setTitle("激活使用");
        if (MainApp.lessonState.disabled) item.setVisible(false);    // 已经激活则不显示
        // Hides "激活使用" only when the state is disabled, which the inline comment reads as already
        // activated.
        subMenu = navigationView.getMenu().getItem(0).getSubMenu();
        subMenu.getItem(1).setTitle("选择课本");
        subMenu.getItem(2).setTitle("系统设置");
        // 修改应用信息
        subMenu = navigationView.getMenu();
        item = subMenu.getItem(1);
        item.setTitle("应用信息");
        subMenu = navigationView.getMenu().getItem(1).getSubMenu();
        subMenu.getItem(0).setTitle("联系我们");
        subMenu.getItem(1).setTitle("产品信息");
        item = subMenu.getItem(2);
        item.setTitle("应用市场");
        // 按登录次数和激活状态隐藏应用市场菜单项
        String logTimes = MainApp.lessonState.extras.get("LogTimes");
        if (logTimes != null) {
            if (MainApp.lessonState.offset < Integer.parseInt(logTimes) || MainApp.lessonState.disabled) item.setVisible(false);
        } else {
            if (MainApp.lessonState.disabled) item.setVisible(false);
        }
        // 设置ActionBar
        ActionBar ab = getSupportActionBar();
        //  隐藏原来自带的文字标题
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
            TextView t = findViewById(R.id.tvBarTitle);
            t.setText(MainApp.lessonState.selectPrompt);
            t = findViewById(R.id.tvSubBarTitle);
            t.setText(MainApp.lessonState.noSelectionText);
            // The custom title area replaces the built-in ActionBar title. A tap on it opens book
            // selection, the same as the "选择课本" drawer item.
            findViewById(R.id.llTitleBar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.this.playClickSound();
                    MainActivity.this.uiState.navigateToSelectBook();
                }
            });
        } else {
            Toast.makeText(this, "获取ActionBar失败", Toast.LENGTH_SHORT).show();
        }
        // 访问获取华为KEY的接口
        HashMap<String, String> params = new HashMap<>();
        // Asks for the key and contact info under tag 52, with no parameters; handleServerData
        // stores the result.
        new JsonRequestTask("https://api.host.example/v3/Serve/gethwkey", 52, params, this)
                .executeOnExecutor(ContentFragment.cachedThreadPool);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menuBack is set first so that updateBuyMenuTitle can title it at once instead of waiting
        // for the next openBook.
        this.getMenuInflater().inflate(R.menu.main, menu);
        menuBack = menu.findItem(R.id.action_menu_back);
        updateBuyMenuTitle();
        return true;
    }

    public void updateBuyMenuTitle() {
        if (menuBack != null) {
            // Shows "购买" when the state is not disabled and there is no valid selection. Otherwise
            // it shows "退出" on "HOME" and "首页" on other pages. ToolbarMenuListener acts on exactly
            // these strings.
            if (!MainApp.lessonState.disabled && !MainApp.lessonState.hasValidSelection()) {
                menuBack.setTitle("购买");
            } else {
                if (uiState.cachePath.equals("HOME")) {
                    menuBack.setTitle("退出");
                } else {
                    menuBack.setTitle("首页");
                }
            }
        }
    }

    /**
     * Only onDrawerOpened does any work. Everything in it is rebuilt each time the drawer opens.
     */
    public class DrawerCallback implements DrawerLayout.DrawerListener {

        @Override
        public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerOpened(@NonNull View drawerView) {
            // 修改图书标识
            String s = String.format(Locale.CHINESE, "ID：D%d-B%d", MainApp.lessonState.userId, MainApp.lessonState.selectedId);
            // Refreshed on every open, since openBook may have changed the user or the book since
            // the last time.
            userIdText.setText(s);

            TextView tv = navigationView.findViewById(R.id.tvQcode);
            SpannableString q = new SpannableString("扫码下载本App(安卓苹果通用)\r\n推荐给您的好友吧（点击推荐）");
            // The first line has 16 characters and the span 0 to 17 also covers the carriage
            // return; that line is enlarged to 1.1. The span 18 to 32 covers exactly the 14
            // characters after the CRLF; that line is shrunk to 0.8.
            q.setSpan(new RelativeSizeSpan(1.1f), 0, 17, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            q.setSpan(new RelativeSizeSpan(0.8f), 18, 32, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            tv.setText(q);

            // The QR link carries the package name and MainApp.source as query values.
            String url = "https://api.host.example/v3/Ufiles/wxlink?appid=" + getPackageName() + "&source=" + MainApp.source;
            Bitmap icon = BitmapFactory.decodeResource(MainActivity.this.getResources(), R.drawable.hechi_logo);
            // Makes a 420×420 UTF-8 QR code at correction level "H" with a margin of "1", in the
            // two theme colours, and puts the app logo in the centre at 0.2 of the width. It is
            // rebuilt on each open.
            Bitmap qrImg = AppUtils.createQrCode(url, 420, 420, "UTF-8", "H",
                    "1", getResources().getColor(R.color.colorPrimaryDark), getResources().getColor(R.color.colorPrimaryBKLT),
                    icon, 0.2F);
            Drawable img = new BitmapDrawable(getResources(), qrImg);
            int pixel72 = getResources().getDimensionPixelSize(R.dimen.App_size_dp72);
            // setCompoundDrawables needs explicit bounds, so the 420-pixel image is drawn at 72dp
            // under the text.
            img.setBounds(0, 0, pixel72, pixel72);
            tv.setCompoundDrawables(null, null, null, img);
            // 向微信会话推送app下载链接
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String APP_ID = "YOUR_WECHAT_APP_ID";
                    // The WeChat API is created and registered on every tap. The message goes to a
                    // chat session (WXSceneSession) as a web page link.
                    IWXAPI api = WXAPIFactory.createWXAPI(MainActivity.this, APP_ID, true);
                    api.registerApp(APP_ID);
                    String url = "https://share.host.example/s/download";
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = url;
                    WXMediaMessage message = new WXMediaMessage(webpage);
                    String appName = MainActivity.this.getString(R.string.app_name);
                    message.title = appName + "App下载链接";
                    message.description = appName + "App下载链接";
                    Bitmap icon = BitmapFactory.decodeResource(MainActivity.this.getResources(), R.drawable.ic_launcher_playstore);
                    Bitmap bmp = Bitmap.createScaledBitmap(icon, 96, 96, true);
                    message.thumbData = AppUtils.bitmapToPngBytes(bmp, true);
                    // Overwrites lessonId with "Share" plus 8 random characters. The tag-95 login
                    // callback also reads lessonId, looking for "FakeLogin".
                    MainApp.lessonState.lessonId = StringUtils.startBuilder("Share").append(AppUtils.randomString(8)).toString();
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // Gives each request a unique transaction name, so replies can be told apart.
                    req.transaction = AppUtils.createUniqueName("webpage");
                    req.message = message;
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                    api.sendReq(req);
                }
            });
        }

        @Override
        public void onDrawerClosed(@NonNull View drawerView) {
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // A page listed in the switch goes to its fixed parent and returns true. An unlisted page
        // falls back to NavigationUI.navigateUp and then to the superclass.
        boolean b = false;
        // While a popup is showing, the up press is swallowed: b is set true and nothing
        // navigates.
        if (uiState.popupWindow == null || !uiState.popupWindow.isShowing()) {
            playClickSound();
            String path = uiState.cachePath;
            switch (path) {
                case "Dictionary":
                case "GameHome":
                case "VideoUnit":
                case "TextBook":
                case "SpokenUnit":
                case "SelmeRen":
                case "ZalreNia":
                case "WordBook":
                case "ListeningUnit":
                case "Dictation":
                case "NoteUnit":
                case "DianDu":
                case "exerBook":
                    navController.navigate(R.id.id_home);
                    b = true;
                    break;
                case "GameLink":
                    navController.navigate(R.id.id_gamelinkunit);
                    b = true;
                    break;
                case "GameCrossUnit":
                case "GameLinkUnit":
                    navController.navigate(R.id.id_gamehome);
                    b = true;
                    break;
                case "PageTrack":
                    navController.navigate(R.id.id_diandupages);
                    b = true;
                    break;
                case "WordWrite":
                case "WordMain":
                case "WordRead":
                    // A word page opened from the word book (unitId -100) returns there. Otherwise
                    // the case falls through to "WordFinish" and goes to the word list.
                    if (unitId == -100) {
                        navController.navigate(R.id.id_wordbook);
                        b = true;
                        break;
                    }
                case "WordFinish":
                case "WordExercise1":
                case "WordExercise2":
                    navController.navigate(R.id.id_words);
                    b = true;
                    break;
                case "GameCross":
                    navController.navigate(R.id.id_gamecrossunit);
                    b = true;
                    break;
                case "VideoMain":
                    // With more than one video, up goes to the video list. With one or none, the
                    // case falls through to "VideoList" and goes to the video unit.
                    if (videoList.size() > 1) {
                        navController.navigate(R.id.id_videolist);
                        b = true;
                        break;
                    }
                case "VideoList":
                    navController.navigate(R.id.id_videounit);
                    b = true;
                    break;
                case "ListeningFinish":
                case "ListeningMain":
                    navController.navigate(R.id.id_listenstart);
                    b = true;
                    break;
                case "SpokenList":
                    navController.navigate(R.id.id_spokenunit);
                    b = true;
                    break;
                case "SpokenMain":
                    navController.navigate(R.id.id_spokenlist);
                    b = true;
                    break;
                case "ListeningStart":
                    navController.navigate(R.id.id_listeningunit);
                    b = true;
                    break;
                case "Words":
                    navController.navigate(R.id.id_zalrenia);
                    b = true;
                    break;
                case "DianDuPage":
                    navController.navigate(R.id.id_diandu);
                    b = true;
                    break;
                case "ExerStart":
                case "ExerType1":
                case "ExerType2":
                case "ExerType3":
                case "ExerType4":
                case "ExerType5":
                case "ExerType6":
                case "ExerType7":
                case "ExerType8":
                case "ExerType9":
                case "ExerFinish":
                case "ExerType11":
                case "ExerType14":
                case "ExerType15":
                case "ExerType16":
                    // Exercise pages go back to the exercise book when exerciseSetId is -200, and
                    // otherwise to id_selmeren.
                    if (exerciseSetId == -200) {
                        navController.navigate(R.id.id_exerbook);
                        b = true;
                        break;
                    }
                    navController.navigate(R.id.id_selmeren);
                    b = true;
                    break;
                case "NoteMain":
                    // Uses the same fall-through rule as the videos: the note list with more than
                    // one note, otherwise the note unit.
                    if (noteList.size() > 1) {
                        navController.navigate(R.id.id_notelist);
                        b = true;
                        break;
                    }
                case "NoteList":
                    navController.navigate(R.id.id_noteunit);
                    b = true;
                    break;
                case "TextbookMain":
                    navController.navigate(R.id.id_textbookunit);
                    b = true;
                    break;
            }
        } else {
            // Counts as handled so that the popup stays and the fallback below is skipped.
            b = true;
        }
        if (b) {
            return true;
        }
        // Reached only for pages the switch does not list. It uses the top-level set in
        // appBarConfig and can open the drawer.
        b = NavigationUI.navigateUp(navController, appBarConfig);
        if (!b) b = super.onSupportNavigateUp();
        return b;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a popup is showing. It is also ignored while uiState is null.
        if ((uiState != null) && (uiState.popupWindow == null || !uiState.popupWindow.isShowing())) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if ((uiState != null) && (uiState.popupWindow != null)) {
            // Returning false keeps touches from reaching any view in the activity while the popup
            // is up.
            if (uiState.popupWindow.isShowing()) return false;   // 弹出窗显示时，不处理触摸事件
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // 处理从服务器获取的数据，包括JSON数组信息，或无格式字节数组信息
    @Override
    public void handleServerData(int urlTag, String url, JSONArray resultArray, String param, byte[] bytes) {
        String stotal;
        // Picks a branch by request tag: 52 for the key and contact info, 55 for book features, 95
        // for starting QR login, and 96 for the purchase check. Any other tag goes to
        // uiState.onDataReceived, but the byte array is not passed on.
        if (urlTag == 52) {
            if (resultArray != null) {
                // 获取华为KEY及其他信息
                String hwKey = resultArray.optString(0, "");
                phoneNumber = resultArray.optString(1, "");
                contactName = resultArray.optString(2, "");
                gradeSemester = resultArray.optString(3, "");
                publisherName = resultArray.optString(4, "");
                // hasBookInfo is set only when both the phone and grade fields are longer than 3
                // characters. optString gives "" for a missing entry, which fails the test.
                if (phoneNumber != null && phoneNumber.length() > 3) {
                    if (gradeSemester != null && gradeSemester.length() > 3) {
                        hasBookInfo = true;
                    }
                }
                // The ML Kit key is set only when HMS is turned on and the key is longer than 3
                // characters. hasApiKey records whether it was set.
                if (MainApp.hmsEnabled) {
                    if (hwKey != null && hwKey.length() > 3) {
                        MLApplication.getInstance().setApiKey(hwKey);
                        hasApiKey = true;
                    }
                }
            }
        } else if (urlTag == 55) {
            // Reads entries 0 to 25 and entry 33 by position. A missing entry becomes 0 or "", so
            // a short array turns off the features it does not cover.
            if (resultArray != null) {
                int hasWord, hasDiandu, hasSpoken, hasText, hasListening, hasNotes, hasDrycargo, hasKewenjj;
                int hasPattern, hasSongs, hasDialog, hasExercise, hasGame, hasScore, hasDictation, hasLevel;
                int hasMall, hasContrast, hasRecontrast, hasInte, hasWord2, hasUseword;
                int addLetter;
                String bookAudio, bookAudio2, pictureName, pictureUrl;
                hasWord = resultArray.optInt(0, 0);
                hasDiandu = resultArray.optInt(1, 0);
                hasSpoken = resultArray.optInt(2, 0);
                hasText = resultArray.optInt(3, 0);
                hasListening = resultArray.optInt(4, 0);
                hasNotes = resultArray.optInt(5, 0);
                hasDrycargo = resultArray.optInt(6, 0);
                hasKewenjj = resultArray.optInt(7, 0);
                hasPattern = resultArray.optInt(8, 0);
                hasSongs = resultArray.optInt(9, 0);
                hasDialog = resultArray.optInt(10, 0);
                hasExercise = resultArray.optInt(11, 0);
                hasGame = resultArray.optInt(12, 0);
                hasScore = resultArray.optInt(13, 0);
                hasDictation = resultArray.optInt(14, 0);
                hasWord2 = resultArray.optInt(15, 0);
                hasContrast = resultArray.optInt(16, 0);
                hasUseword = resultArray.optInt(17, 0);
                hasRecontrast = resultArray.optInt(18, 0);
                hasMall = resultArray.optInt(19, 0);
                hasInte = resultArray.optInt(20, 0);
                addLetter = resultArray.optInt(21, 0);
                bookAudio = resultArray.optString(22, "");
                bookAudio2 = resultArray.optString(23, "");
                pictureName = resultArray.optString(24, "");
                pictureUrl = resultArray.optString(25, "");
                // A positive value at index 33 adds the current book to selectedIds.
                hasLevel = resultArray.optInt(33, 0);
                if (hasLevel > 0) {
                    MainApp.lessonState.selectedIds.add(MainApp.lessonState.selectedId);
                }

                // The flags go into the shared LessonState first, so that refreshFunctions below
                // reads the new values.
                LessonState s1 = MainApp.lessonState;
                s1.hasDiandu = hasDiandu;
                s1.hasText = hasText;
                s1.hasSpoken = hasSpoken;
                s1.hasListening = hasListening;
                s1.addLetter = addLetter;
                s1.hasNotes = hasNotes;

                s1.hasDialog = hasDialog;
                s1.hasWord = hasWord;
                s1.hasExercise = hasExercise;
                s1.hasDictation = hasWord;
                s1.hasGame = hasWord;
                s1.bookPhotoName = pictureName;

                // 共享数据
                SharedPreferences sp = getApplicationContext().getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE);
                // Saves the flags to the same preference file openBook uses, so they are still
                // there after a restart.
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("HasDiandu", hasDiandu);
                editor.putInt("HasText", hasText);
                editor.putInt("HasSpoken", hasSpoken);
                editor.putInt("HasWord2", hasWord2);
                editor.putInt("HasListenning", hasListening);
                editor.putInt("AddLetter", addLetter);
                editor.putInt("HasNotes", hasNotes);
                editor.putInt("HasDrycargo", hasDrycargo);
                editor.putInt("HasKewenjj", hasKewenjj);
                editor.putInt("HasPattern", hasPattern);
                editor.putInt("HasSongs", hasSongs);
                editor.putInt("HasDialog", hasDialog);
                editor.putInt("HasWord", hasWord);
                editor.putInt("HasExercise", hasExercise);
                editor.putInt("HasDictation", hasWord);
                editor.putInt("HasGame", hasWord);
                editor.putString("BookPhotoName", pictureName);

                editor.apply();

                // 刷新主页模块（如果是在主页内）
                if (uiState != null && uiState.cachePath.equals("HOME")) {
                    // Home is refreshed only while it is the current page. The cast relies on
                    // uiState being a HomeFragment whenever cachePath is "HOME".
                    HomeFragment hf = (HomeFragment) uiState;
                    hf.refreshFunctions();
                }

                // 下载书的图标
                if (pictureName.length() > 3 && pictureUrl.length() > 3) {
                    // The picture is saved under "<filesDir>/app/<pictureName>". It is downloaded
                    // only when both name and URL are longer than 3 characters and the file does
                    // not exist yet.
                    stotal = new StringBuilder().append(MainApp.filesDir).append("/app/").append(pictureName).toString();
                    if (!StringUtils.fileExists(stotal)) {
                        // 下载书的彩页图标
                        ImageLoadTask imageTask = new ImageLoadTask(new ImageLoadTask.ImageCallback() {
                            @Override
                            public void onImageLoaded(Bitmap result) {
                            }
                        }, true);
                        // The task gets the URL and the target path. The callback ignores the
                        // bitmap, so nothing on screen changes when the download finishes.
                        imageTask.executeOnExecutor(ContentFragment.cachedThreadPool, pictureUrl, stotal);
                    }
                }

                // Checked after the flags are saved, so the purchase prompt reflects the book-info
                // reply that just came in.
                if (!MainApp.lessonState.hasValidSelection()) {
                    new PurchaseDialog(this).show();
                }
            }
        } else if (urlTag == 95) {
            // 二维码登录
            if (resultArray == null) return;
            // Indexes 0 to 2 give the app id, the scope and the state that the QR login dialog
            // needs.
            String txnAppId = resultArray.optString(0);
            String txnScope = resultArray.optString(1);
            String txnState = resultArray.optString(2);
            // A successful scan sends the code to the server under tag 96, and that reply opens
            // PayBookDialog. Any other result code only shows a toast.
            QrLoginDialog dlg = new QrLoginDialog(this, txnAppId, txnScope, txnState, (errCode, code) -> {
                if (errCode == OAuthErrCode.WechatAuth_Err_OK) {
                    // When lessonId contains "FakeLogin", the code is not sent and the flow stops
                    // after the scan.
                    if (!MainApp.lessonState.lessonId.contains("FakeLogin")) {
                        // 用返回的CODE访问接口服务器
                        HashMap<String, String> params = StringUtils.singletonMap("code", code);
                        new JsonRequestTask("https://api.host.example/v3/WXpay/findpay", 96, params, MainActivity.this)
                                .executeOnExecutor(ContentFragment.cachedThreadPool);
                    }
                } else {
                    Toast.makeText(MainActivity.this, "未正常扫码授权。", Toast.LENGTH_SHORT).show();
                }
            });
            dlg.show2();
        } else if (urlTag == 96) {
            // 检查微信用户信息和购买状态
            PayBookDialog dlg = new PayBookDialog(this, resultArray);
            // Gets resultArray as is, even when it is null.
            dlg.show4();
        } else {
            // 服务器其他相关消息的处理
            if (uiState != null) uiState.onDataReceived(urlTag, url, resultArray, param, null);
        }
    }

    // 标题栏的标题与副标题（为null时不改变）
    public void setTitles(String title, String subtitle) {
        // A null argument leaves that line as it is, while an empty string clears it.
        if (title != null) ((TextView) findViewById(R.id.tvBarTitle)).setText(title);
        if (subtitle != null) ((TextView) findViewById(R.id.tvSubBarTitle)).setText(subtitle);
    }
}
