/*
 * Starts a dictionary lookup from the search box. It trims the input, pauses any audio and video,
 * sets pendingAutoPlay, picks the lookup direction, then runs an asynchronous JSON request on the
 * shared cached thread pool. The request's tag is kept on the dictionary as lookupTag. The
 * keyboard is hidden, and the clear button and split view are shown for the new result.
 */
package app.fanyi.listeners;

import android.media.MediaPlayer;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.media.ContentFragment;
import app.media.JsonRequestTask;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.columns.Dictionary;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DictionarySearchClickListener implements View.OnClickListener {
    public final Dictionary dictionary;
    public final EditText input;

    public DictionarySearchClickListener(Dictionary dictionary, EditText input) {
        this.dictionary = dictionary;
        this.input = input;
    }
    @Override
    public final void onClick(View v) {
        dictionary.queryWord = input.getText().toString().trim();
        // Blank or whitespace-only input does nothing, because trim leaves an empty string; no
        // request is sent and no view changes.
        if (dictionary.queryWord.length() > 0) {
            // The field is read once into a local, and a null player is skipped.
            MediaPlayer mediaPlayer = dictionary.mediaPlayer;
            if (mediaPlayer != null)
                mediaPlayer.pause();

            dictionary.videoView.setVisibility(View.GONE);
            dictionary.wordImageView.setVisibility(View.GONE);
            dictionary.videoView.pause();
            dictionary.pendingAutoPlay = true;

            // A CJK character in the query means a Chinese-to-English lookup
            Matcher matcher = Pattern.compile("[\u4e00-\u9fa5]").matcher(dictionary.queryWord);
            // find() stops at the first match, so one Chinese character anywhere in a mixed query
            // is enough. Pure Latin input leaves the flag false.
            dictionary.chineseToEnglish = matcher.find();
            HashMap<String,String> map = new HashMap<String,String>();
            map.put("word", dictionary.queryWord);
            // The server receives the direction as the string "1" or "0".
            map.put("hanz", dictionary.chineseToEnglish ? "1" : "0");

            JsonRequestTask task = new JsonRequestTask("https://app.example/v3/Ufiles2/newdict", 78, map, dictionary.activity);
            // The tag is read before the task is started.
            dictionary.lookupTag = task.requestTag;
            task.executeOnExecutor(ContentFragment.cachedThreadPool, new String[0]);

            // The keyboard is hidden only on API 23 and up, and only when some view has focus,
            // because the window token comes from that view.
            if (Build.VERSION.SDK_INT >= 23) {
                InputMethodManager inputMethodManager = (InputMethodManager)dictionary.activity.getSystemService("input_method");
                if (inputMethodManager != null && dictionary.activity.getCurrentFocus() != null) {
                    // Flag 2 is HIDE_NOT_ALWAYS.
                    inputMethodManager.hideSoftInputFromWindow(dictionary.activity.getCurrentFocus().getWindowToken(), 2);
                }
            }

            dictionary.clearButton.setVisibility(View.VISIBLE);
            dictionary.splitView.setVisibility(View.VISIBLE);
            MainApp.lessonState.maybeShowPrompt(dictionary.activity);
        }
    }
}
