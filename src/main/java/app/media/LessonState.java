/*
 * Holds mutable state for the current lesson and textbook selection in public fields, with
 * defaults set in the constructor. hasValidSelection gates maybeShowPrompt, which throttles a
 * PurchaseDialog with a counter. saveUserId keeps the id in memory and in SharedPreferences.
 */
package app.media;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import app.splash.PurchaseDialog;

public class LessonState {

    public static LessonState instance;

    public ArrayList<LessonEntry> entries;
    public int pageIndex;
    public String lessonId;
    public String lessonName;
    public int selectedId;
    public String selectPrompt;
    public String noSelectionText;
    public boolean visible;
    public boolean finished;
    public boolean active;
    public int mode;
    public int step;
    public int offset;
    public int yCount;
    public int xCount;
    public int vCount;
    public int wCount;
    public int uCount;
    public int pLevelUnused;
    public int sLevel;
    public int tLevel;
    public int qCount;
    public int rCount;
    /**
     * Checked by hasValidSelection; a list holding only 0 counts as no selection.
     */
    public ArrayList<Integer> selectedIds;
    public boolean loaded;
    public Map<String, String> extras;
    public int userId;
    public boolean disabled;
    public int tag;
    public String instanceTag;
    public int callCounter;
    public String bookPhotoName;
    /**
     * Integer flags, declared together and not set by the constructor, so each starts at 0.
     */
    public int hasWord, hasDiandu, hasText, hasExercise, hasDictation, hasSpoken, hasDialog, hasListening, hasNotes, hasGame;
    public int addLetter;
    public boolean useRationale;

    public static class LessonEntry {
        public String path;
        public String title;
        public int pageCount;
        public int pageNo;
    }

    public LessonState () {
        selectedId = 0;
        lessonId = "";
        selectPrompt = "请选择您的课本";
        noSelectionText = "您尚未选择课本";
        loaded = false;
        instanceTag = "";
        visible = true;
        extras = new HashMap<>();
        selectedIds = new ArrayList<>();
        pageIndex = 0;
        sLevel = 1;
        tLevel = 1;
        pLevelUnused = 1;
        finished = false;
        active = true;
        qCount = 0;
        rCount = 0;
        step = 1;
        mode = 0;
        offset = 0;
        tag = 3;
        yCount = 0;
        xCount = 0;
        vCount = 0;
        wCount = 0;
        uCount = 0;
        // A random start in 0..4 sets how many eligible calls pass before the first dialog.
        callCounter = new Random().nextInt(5);
    }

    @Override
    public void finalize() {
    }

    public boolean hasValidSelection() {
        if (selectedIds.size() == 0) return false;
        if (selectedIds.size() == 1 && selectedIds.get(0).intValue() == 0) return false;
        // contains boxes selectedId and compares by equals, so the current id must be in the list.
        return selectedIds.contains(selectedId);
    }

    public void maybeShowPrompt(Context context) {
        if (hasValidSelection()) return;
        if (disabled) return;
        // Show the dialog on every fifth call
        if (callCounter % 5 == 0) {
            PurchaseDialog dialog = new PurchaseDialog(context);
            dialog.show();
        }
        // Advances only on calls that get past both early returns, so valid or disabled states
        // don't move the cycle.
        callCounter++;
    }

    public void saveUserId(Context context, int id) {
        // An id of 0 is ignored, leaving both the field and the stored value as they were.
        if (id == 0) return;
        userId = id;
        // The application context keeps the prefs access from depending on the caller's context,
        // such as an activity.
        context = context.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("XLBCZDCTShareFiles", 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("UserID", id);
        // apply writes to disk in the background, while the in-memory prefs update at once.
        edit.apply();
    }
}
