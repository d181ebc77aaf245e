/*
 * Looks up a word and shows the result as a scrollable dictionary entry: a title with playable
 * word audio, an optional picture or video, and boxed sections of text lines, some with their own
 * audio. Results arrive either as a ready entry array through onDataReceived or, when that array
 * has no entry, from a translator dictionary lookup; TranslationListener builds sections from that
 * lookup and starts ExamplesListener requests for matching back-translations. Every path fills the
 * WordEntry held on the activity, which outlives view recreation and is drawn by displayEntry.
 * displayEntry runs again as example requests finish, once completedRequests reaches
 * pendingRequests. Media lives under tempDir: downloads start only when a target file is missing
 * or empty, speech synthesis writes new randomly named files there, and one MediaPlayer, driven by
 * AudioClickListener, plays whichever clip's view was tapped.
 */
package com.brineria.czyydct.columns;

import app.text.StringUtils;
import app.fanyi.listeners.ClearInputClickListener;
import app.fanyi.listeners.DictionaryDelayedRun;
import app.fanyi.listeners.DictionaryAnimCompletionListener;
import app.fanyi.listeners.DictionaryErrorListener;
import app.fanyi.listeners.DictionaryPlayClickListener;
import app.fanyi.listeners.DictionarySearchClickListener;
import app.fanyi.listeners.DictionaryCallback;
import app.fanyi.listeners.DictionaryCompletionListener;
import app.fanyi.listeners.DictionaryPreparedListener;
import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.FileDownloadTask;
import app.media.HttpRequestTask;
import app.media.ImageLoadTask;
import app.media.SpeechSynthesisTask;
import app.media.VideoTouchListener;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;
import com.brineria.czyydct.utilitis.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listeners built with this fragment, such as the search, clear and video ones, receive the
 * fragment itself. The entry being shown is kept on the activity as dictionaryEntry rather than in
 * a field here.
 */
public class Dictionary extends ContentFragment {

    public static final int DEFAULT_ARG = 0;

    /**
     * Chooses the lookup direction: it picks the language pair in every service URL and decides
     * which side of a translation or example gets synthesized speech.
     */
    public boolean chineseToEnglish;
    /**
     * Speech and translator credentials are taken from the first four items of the protocol 78
     * array; fetchSpeech starts nothing while either speech value is empty.
     */
    public String speechKey;
    public String speechRegion;
    public String translatorKey;
    public String translatorRegion;
    /**
     * Only a protocol 78 result whose tag equals this value is processed; results with other tags
     * are dropped.
     */
    public String lookupTag;

    /**
     * Animation of the play icon currently running, kept so the next tap or a load failure can
     * rewind it to frame 0 and stop it.
     */
    public AnimationDrawable currentAnimation;
    /**
     * One player serves every clip; onDestroyView sets it to null, after which taps are ignored.
     */
    public MediaPlayer mediaPlayer;
    public AudioClickListener audioClickListener;

    /**
     * Directory for downloaded and synthesized media; it ends with a separator, so file names are
     * appended directly.
     */
    public String tempDir;
    /**
     * Used to build titles and sent as the lookup text.
     */
    public String queryWord;

    public TextView wordView;
    public ImageView wordImageView;
    public TextView playVideoView;
    public CustomVideoView videoView;
    public Button clearButton;
    public ScrollView scrollView;
    public View splitView;
    public FrameLayout videoContainer;
    public LinearLayout definitionsContainer;

    /**
     * Count the example requests started and answered; ExamplesListener redraws the entry once
     * completed reaches pending.
     */
    public int pendingRequests;
    public int completedRequests;
    /**
     * Video position saved on pause; zero means onResume leaves the video alone.
     */
    public int savedVideoPosition;
    /**
     * When true, the next setupWordAudio call plays the word audio at once and clears the flag.
     */
    public boolean pendingAutoPlay;

    /**
     * Starts synthesis of word into filePath on the shared pool, passing the key and region to the
     * task; with either credential empty nothing is started. The DictionaryCallback given to the
     * task is built with this fragment.
     */
    public static void fetchSpeech(Dictionary dictionary, String speechKey, String speechRegion, String filePath, String word) {
        if (!TextUtils.isEmpty(speechKey) && !TextUtils.isEmpty(speechRegion)) {
            new SpeechSynthesisTask(new DictionaryCallback(dictionary)).executeOnExecutor(cachedThreadPool, speechKey, speechRegion, filePath, word);
        }
    }

    /**
     * Rebuilds the whole view from entry: title, word audio, picture, video and section boxes.
     * Each media file is used straight from tempDir if it exists, is a regular file and is
     * non-empty; otherwise a download starts and the view is wired when it completes. It runs
     * again whenever the entry changes, so old section views are cleared first.
     */
    public final void displayEntry(WordEntry entry) {
        wordView.setText(entry.title);
        if (entry.videoFileName.length() > 0 || entry.imageFileName.length() > 0) {
            videoContainer.setVisibility(View.VISIBLE);
        } else {
            videoContainer.setVisibility(View.GONE);
        }
        boolean needDownload;
        // resolveTempPath yields null for names that would land outside tempDir, which is handled
        // like having no audio.
        String wordAudioPath = entry.audioFileName.length() > 0 ? resolveTempPath(entry.audioFileName) : null;
        if (wordAudioPath != null) {
            String audioPath = wordAudioPath;
            File audioFile = new File(audioPath);
            // A zero-length file counts as missing, so an empty leftover file is fetched again.
            needDownload = !audioFile.exists() || !audioFile.isFile() || audioFile.length() <= 0;
            if (needDownload) {
                // URLs of three characters or fewer are ignored, and the word gets no audio icon
                // on this pass.
                if (entry.audioUrl.length() > 3) {
                    new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
                        @Override
                        public void onProgress(Integer... progress) {
                        }

                        @Override
                        public void onComplete(String filePath) {
                            // Downloads can finish after the fragment is detached; this check
                            // keeps the toast and view updates from running then.
                            if (!isAdded()) return;
                            // The task signals success by handing back the same path it was asked
                            // to write; any other string is shown to the user as the error.
                            if (!filePath.equals(audioPath)) {
                                Toast.makeText(activity, "Download error: " + filePath, Toast.LENGTH_LONG).show();
                            } else {
                                setupWordAudio(audioPath);
                            }
                        }
                    }).executeOnExecutor(cachedThreadPool, entry.audioUrl, audioPath);
                }
            } else {
                setupWordAudio(audioPath);
            }
        } else {
            // Views are reused between entries, so a previous word's icon and click handler must
            // be removed here.
            wordView.setCompoundDrawables(null, null, null, null);
            wordView.setOnClickListener(null);
        }
        String imagePath = entry.imageFileName.length() > 0 ? resolveTempPath(entry.imageFileName) : null;
        if (imagePath != null) {
            File imageFile = new File(imagePath);
            needDownload = !imageFile.exists() || !imageFile.isFile() || imageFile.length() <= 0;
            wordImageView.setVisibility(View.VISIBLE);
            if (needDownload) {
                // ImageLoadTask gets both the URL and the local path; its callback only sets the
                // bitmap.
                new ImageLoadTask(new ImageLoadTask.ImageCallback() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap) {
                        wordImageView.setImageBitmap(bitmap);
                    }
                }, true).executeOnExecutor(cachedThreadPool, entry.imageUrl, imagePath);
            } else {
                wordImageView.setImageURI(Uri.fromFile(imageFile));
            }
        } else {
            wordImageView.setVisibility(View.GONE);
        }
        // Video names need more than two characters, unlike audio and image names, which need only
        // one.
        String entryVideoPath = entry.videoFileName.length() > 2 ? resolveTempPath(entry.videoFileName) : null;
        if (entryVideoPath != null) {
            String videoPath = entryVideoPath;
            File videoFile = new File(videoPath);
            needDownload = !videoFile.exists() || !videoFile.isFile() || videoFile.length() <= 0;
            if (needDownload) {
                new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
                    @Override
                    public void onProgress(Integer... progress) {
                    }

                    @Override
                    public void onComplete(String filePath) {
                        if (!isAdded()) return;
                        if (!filePath.equals(videoPath)) {
                            Toast.makeText(activity, "Download error: " + filePath, Toast.LENGTH_LONG).show();
                        } else {
                            setupVideo(videoPath);
                        }
                    }
                }).executeOnExecutor(cachedThreadPool, entry.videoUrl, videoPath);
            } else {
                setupVideo(videoPath);
            }
        } else {
            // Without a video only the play trigger is hidden; the video view itself is not
            // touched here.
            playVideoView.setVisibility(View.GONE);
        }
        // Clears the text views out of each old section box, then drops the boxes.
        for (int n = 0; n < definitionsContainer.getChildCount(); n++) {
            LinearLayout viewSection = (LinearLayout) definitionsContainer.getChildAt(n);
            if (viewSection != null) {
                viewSection.removeAllViews();
            }
        }
        definitionsContainer.removeAllViews();
        LinearLayout viewSection = null;
        // Consecutive sections with the same type share one boxed LinearLayout, and a new box
        // starts when the type changes. Types 0,0,3,3,5 give three boxes: [0,0], [3,3] and [5].
        // Sections of equal type that are not adjacent get separate boxes, so the order of
        // entry.sections decides the grouping.
        int lastType = -1;
        for (int n = 0; n < entry.sections.size(); n++) {
            Section section = entry.sections.get(n);
            if (lastType != section.type) {
                viewSection = new LinearLayout(activity);
                viewSection.setOrientation(LinearLayout.VERTICAL);
                viewSection.setBackgroundResource(R.drawable.shape_item_view);
                viewSection.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                viewSection.setLayoutParams(params);
                definitionsContainer.addView(viewSection);
            }
            lastType = section.type;
            if (viewSection != null) {
                TextView viewTitle = new TextView(activity);
                viewTitle.setPadding(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, 0);
                viewTitle.setTextColor(Color.BLACK);
                viewTitle.setText(section.title);
                viewSection.addView(viewTitle);
                // Only sections titled 【例句】 are parsed as HTML; in all others the font and
                // underline tags added below show up as literal text.
                boolean withFullDot = section.title.equals("【例句】");
                TextView viewSentence;
                TextView viewMeaning;
                viewMeaning = null;
                for (int m = 0; m < section.lines.size(); m++) {
                    // Section.addLine has already trimmed the lines; blank ones are skipped here
                    // anyway.
                    String line = section.lines.get(m).trim();
                    if (!line.equals("")) {
                        // A line is plain text unless it starts with "##" and is longer than two
                        // characters; a bare "##" is shown as text.
                        if (line.length() <= 2 || !line.startsWith("##")) {
                            viewSentence = new TextView(activity);
                            viewSentence.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                            viewSentence.setTextColor(getResources().getColor(R.color.colorLightBlack));
                            // Underlined terms are also coloured by wrapping them in a font tag.
                            line = line.replace("<u>", "<u><font color=\"#F96037\">").replace("</u>", "</font></u>");
                            CharSequence text = line;
                            if (withFullDot) {
                                text = Html.fromHtml(line);
                            }
                            viewSentence.setText(text);
                            viewSection.addView(viewSentence);
                            // Remembers the latest text view: a following "##" line attaches its
                            // audio to it, and an audio line that comes before any text line is
                            // ignored.
                            viewMeaning = viewSentence;
                        } else {
                            // "##file##url" line: audio attached to the preceding text line
                            if (viewMeaning != null) {
                                // Splits "##name##source" into a file name and a download source:
                                // "##ab.mp3##src" gives name "ab.mp3" and source "src". With no
                                // second marker the source stays empty, and the audio is used only
                                // if the file already exists.
                                line = line.substring(2);
                                String bytesName = "";
                                int p = line.indexOf("##");
                                if (p > 0) {
                                    bytesName = line.substring(p + 2);
                                    line = line.substring(0, p);
                                }
                                String audioPath = resolveTempPath(line);
                                // A name that escapes tempDir is skipped, and its line gets no
                                // icon.
                                if (audioPath == null) {
                                    continue;
                                }
                                File audioFile = new File(audioPath);
                                needDownload = !audioFile.exists() || !audioFile.isFile() || audioFile.length() <= 0;
                                if (needDownload) {
                                    if (bytesName.length() > 0) {
                                        // Copied to a final local because viewMeaning changes as
                                        // the loop moves on, while the callback must decorate the
                                        // line it was started for.
                                        TextView viewAudio = viewMeaning;
                                        new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
                                            @Override
                                            public void onProgress(Integer... progress) {
                                            }

                                            @Override
                                            public void onComplete(String filePath) {
                                                if (!isAdded()) return;
                                                if (!filePath.equals(audioPath)) {
                                                    Toast.makeText(activity, "Download error: " + filePath, Toast.LENGTH_LONG).show();
                                                } else {
                                                    setupSentenceAudio(audioPath, viewAudio);
                                                }
                                            }
                                        }).executeOnExecutor(cachedThreadPool, bytesName, audioPath);
                                    }
                                } else {
                                    setupSentenceAudio(audioPath, viewMeaning);
                                }
                            }
                        }
                    }
                }
            }
        }
        // The result area starts hidden in onViewCreated and is revealed on the first display.
        scrollView.setVisibility(View.VISIBLE);
        // DictionaryDelayedRun is queued on the word view, so it runs on the UI thread after this
        // method returns.
        wordView.post(new DictionaryDelayedRun(this));
    }

    /**
     * Ignores any result whose tag does not match lookupTag. Items 0 to 3 are the speech and
     * translator credentials and item 4 is the entry array. When item 4 is missing, a translator
     * dictionary lookup for queryWord is sent instead, and TranslationListener continues from
     * there.
     */
    @Override
    public void onDataReceived(int protocol, String tag, JSONArray array, String text, byte[] body) {
        // 78: dictionary entry result
        if (protocol == 78) {
            if (!tag.equals(lookupTag)) {
                return;
            }
            // The entry object is reused across lookups; reset empties every field and section, so
            // nothing from the previous word survives.
            if (activity.dictionaryEntry == null) {
                activity.dictionaryEntry = new WordEntry();
            } else {
                activity.dictionaryEntry.reset();
            }
            speechKey = array.optString(0, "");
            speechRegion = array.optString(1, "");
            translatorKey = array.optString(2, "");
            translatorRegion = array.optString(3, "");
            JSONArray entry = array.optJSONArray(4);
            // Fields are read by fixed position, and index 8 is skipped; optString turns missing
            // positions into empty strings.
            if (entry != null) {
                String phoneticUS = entry.optString(0, "");
                String phoneticUK = entry.optString(1, "");
                activity.dictionaryEntry.audioFileName = entry.optString(2, "");
                activity.dictionaryEntry.audioUrl = entry.optString(3, "");
                activity.dictionaryEntry.imageFileName = entry.optString(4, "");
                activity.dictionaryEntry.imageUrl = entry.optString(5, "");
                activity.dictionaryEntry.videoFileName = entry.optString(6, "");
                activity.dictionaryEntry.videoUrl = entry.optString(7, "");
                String explanation = entry.optString(9, "");
                String examples = entry.optString(10, "");
                String examplesAudionames = entry.optString(11, "");
                String examplesSpeechnames = entry.optString(12, "");
                String syllables = entry.optString(13, "");
                String variations = entry.optString(14, "");
                String synonyms = entry.optString(15, "");
                String antonyms = entry.optString(16, "");
                String homophones = entry.optString(17, "");
                String wordDerivations = entry.optString(18, "");
                String wordRoots = entry.optString(19, "");
                String preposition = entry.optString(20, "");
                String suffixes = entry.optString(21, "");
                String collocations = entry.optString(22, "");
                String mnemonics = entry.optString(23, "");
                String wordAnalysis = entry.optString(24, "");
                String phonicsSpelling = entry.optString(25, "");
                String funFacts = entry.optString(26, "");
                String title;
                // The title shows whichever phonetics exist: word "w" with US "a" and UK "b" gives
                // "w 美: a  英:b"; with only one, it follows the word after a space; with none, the
                // title is the word alone.
                if ((phoneticUS.length() > 0) && (phoneticUK.length() > 0)) {
                    title = queryWord + " 美: " + phoneticUS + "  英:" + phoneticUK;
                } else if (phoneticUS.length() > 0) {
                    title = queryWord + " " + phoneticUS;
                } else if (phoneticUK.length() > 0) {
                    title = queryWord + " " + phoneticUK;
                } else {
                    title = queryWord;
                }
                activity.dictionaryEntry.title = title;
                // Explanation lines are separated by '^', and addLine drops blank pieces. This
                // section and the example section both have type 0, so they share a box.
                if (explanation.trim().length() > 0) {
                    Section section = new Section("【释义】");
                    section.type = 0;
                    activity.dictionaryEntry.sections.add(section);
                    String[] explain = explanation.split("\\^");
                    for (String line : explain) {
                        section.addLine(line);
                    }
                }
                if (examples.trim().length() > 0) {
                    Section section = new Section("【例句】");
                    section.type = 0;
                    activity.dictionaryEntry.sections.add(section);
                    // Each sentence is "text##meaning", and the audio and speech name lists line
                    // up with the sentences by index, using "" where a list is shorter. Every
                    // sentence yields three lines: text, "##audio##speech" and meaning.
                    // displayEntry then attaches the audio to the sentence line, taking the audio
                    // name as the file and the speech name as the download source. An empty
                    // meaning is dropped by addLine.
                    String[] sentences = examples.split("\r\n");
                    String[] examplesAudio = examplesAudionames.split("##");
                    String[] examplesSpeech = examplesSpeechnames.split("##");
                    for (int k = 0; k < sentences.length; k++) {
                        String sentence = sentences[k];
                        String audioName = k < examplesAudio.length ? examplesAudio[k] : "";
                        String speechName = k < examplesSpeech.length ? examplesSpeech[k] : "";
                        String meaning = "";
                        int p = sentence.indexOf("##");
                        if (p >= 0) {
                            meaning = sentence.substring(p + 2);
                            sentence = sentence.substring(0, p);
                        }
                        section.addLine(sentence);
                        section.addLine("##" + audioName + "##" + speechName);
                        section.addLine(meaning);
                    }
                }
                if (syllables.length() > 0) {
                    Section section = new Section("【音节】");
                    section.type = 1;
                    activity.dictionaryEntry.sections.add(section);
                    section.addLine(syllables);
                }
                if (variations.length() > 0) {
                    Section section = new Section("【变化】");
                    section.type = 2;
                    activity.dictionaryEntry.sections.add(section);
                    section.addLine(variations);
                }
                // Word lists separated by "##" are shown on one line with ". " between entries.
                // Synonyms, antonyms and homophones all have type 3 and share one box.
                if (synonyms.length() > 0) {
                    Section section = new Section("【近义词】");
                    section.type = 3;
                    activity.dictionaryEntry.sections.add(section);
                    section.addLine(synonyms.replace("##", ". "));
                }
                if (antonyms.length() > 0) {
                    Section section = new Section("【反义词】");
                    section.type = 3;
                    activity.dictionaryEntry.sections.add(section);
                    section.addLine(antonyms.replace("##", ". "));
                }
                if (homophones.length() > 0) {
                    Section section = new Section("【同音词】");
                    section.type = 3;
                    activity.dictionaryEntry.sections.add(section);
                    section.addLine(homophones.replace("##", ". "));
                }
                if (wordDerivations.length() > 0) {
                    Section section = new Section("【词义推导】");
                    section.type = 4;
                    activity.dictionaryEntry.sections.add(section);
                    section.addLine(wordDerivations);
                }
                // Roots, prefixes and suffixes share type 5 and therefore one box.
                if (wordRoots.length() > 0) {
                    Section section = new Section("【词根】");
                    section.type = 5;
                    activity.dictionaryEntry.sections.add(section);
                    section.addLine(wordRoots);
                }
                if (preposition.length() > 0) {
                    Section section = new Section("【前缀】");
                    section.type = 5;
                    activity.dictionaryEntry.sections.add(section);
                    section.addLine(preposition);
                }
                if (suffixes.length() > 0) {
                    Section section = new Section("【后缀】");
                    section.type = 5;
                    activity.dictionaryEntry.sections.add(section);
                    section.addLine(suffixes);
                }
                if (collocations.length() > 0) {
                    Section section = new Section("【搭配】");
                    section.type = 6;
                    activity.dictionaryEntry.sections.add(section);
                    section.addLine(collocations);
                }
                if (mnemonics.length() > 0) {
                    Section section = new Section("【助记】");
                    section.type = 7;
                    activity.dictionaryEntry.sections.add(section);
                    section.addLine(mnemonics);
                }
                if (wordAnalysis.length() > 0) {
                    Section section = new Section("【辨析】");
                    section.type = 8;
                    activity.dictionaryEntry.sections.add(section);
                    section.addLine(wordAnalysis);
                }
                if (phonicsSpelling.length() > 0) {
                    Section section = new Section("【拼读】");
                    section.type = 9;
                    activity.dictionaryEntry.sections.add(section);
                    section.addLine(phonicsSpelling);
                }
                if (funFacts.length() > 0) {
                    Section section = new Section("【趣记】");
                    section.type = 10;
                    activity.dictionaryEntry.sections.add(section);
                    section.addLine(funFacts);
                }
                // All sections are built before drawing, so on this path the entry is rendered
                // once.
                displayEntry(activity.dictionaryEntry);
            } else {
                // Fallback when the result has no entry array. The direction picks the language
                // pair, and the credentials just read go into the headers.
                String uri;
                if (chineseToEnglish) {
                    uri = "https://api.cognitive.microsofttranslator.com/dictionary/lookup?api-version=3.0&from=zh-Hans&to=en";
                } else {
                    uri = "https://api.cognitive.microsofttranslator.com/dictionary/lookup?api-version=3.0&from=en&to=zh-Hans";
                }

                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Encoding", "gzip");
                headers.put("Content-Type", "application/json");
                headers.put("Ocp-Apim-Subscription-Key", translatorKey);
                headers.put("Ocp-Apim-Subscription-Region", translatorRegion);
                String jsonBody;
                JSONArray json = new JSONArray();
                JSONObject obj = new JSONObject();
                try {
                    // The body is a one-element array holding {"Text": queryWord}.
                    obj.put("Text", queryWord);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                json.put(obj);
                jsonBody = json.toString();
                // The response goes to TranslationListener, which rebuilds the entry from it.
                new HttpRequestTask(uri, 4, headers, jsonBody, new TranslationListener()).executeOnExecutor(cachedThreadPool);
            }
        }
    }

    /**
     * Data for one looked-up word, where an empty string means absent. displayEntry calls length()
     * on these fields, so none of them may be null.
     */
    public static class WordEntry {
        public String title;
        public String audioFileName;
        public String audioUrl;
        public String imageFileName;
        public String imageUrl;
        public String videoFileName;
        public String videoUrl;
        public ArrayList<Section> sections;

        public WordEntry() {
            title = "";
            audioFileName = "";
            audioUrl = "";
            imageFileName = "";
            imageUrl = "";
            videoFileName = "";
            videoUrl = "";
            sections = new ArrayList<>();
        }

        /**
         * Empties the entry for reuse; trimToSize also drops the list's spare capacity.
         */
        public void reset() {
            title = "";
            audioFileName = "";
            audioUrl = "";
            imageFileName = "";
            imageUrl = "";
            videoFileName = "";
            videoUrl = "";
            sections.clear();
            sections.trimToSize();
        }
    }

    /**
     * A titled group of display lines. In displayEntry, adjacent sections with equal type share
     * one box.
     */
    public static class Section {
        public String title;
        public int type;
        public ArrayList<String> lines;

        public Section(String title) {
            this.title = title;
            lines = new ArrayList<>();
        }

        /**
         * Stores the trimmed line and drops blank ones, so callers can pass split pieces without
         * filtering them.
         */
        public void addLine(String line) {
            if (line.trim().length() > 0) {
                lines.add(line.trim());
            }
        }
    }

    /**
     * Plays the file whose path is the tapped view's tag, animating that view's left drawable
     * while it plays. One instance serves the word line and every sentence line.
     */
    public class AudioClickListener implements View.OnClickListener {
        /**
         * The completion and error listeners receive this listener and can reach the fragment
         * through this field.
         */
        public final Dictionary dictionary = Dictionary.this;

        @Override
        public void onClick(View v) {
            String path = (String) v.getTag();
            TextView textView = (TextView) v;
            // After onDestroyView the player has been released and is null, so taps do nothing.
            if (mediaPlayer == null) {
                return;
            }
            // A tap while a clip plays stops it and rewinds the old icon to its first frame before
            // the new clip starts.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                if (currentAnimation != null) {
                    currentAnimation.selectDrawable(0);
                    currentAnimation.stop();
                }
            }
            // setupWordAudio and setupSentenceAudio install an animated play icon as this left
            // drawable.
            currentAnimation = (AnimationDrawable) textView.getCompoundDrawables()[0];
            if (currentAnimation != null) {
                currentAnimation.start();
            }
            // reset returns the player to its idle state, which setDataSource requires after a
            // previous clip.
            mediaPlayer.reset();
            try {
                mediaPlayer.setOnCompletionListener(new DictionaryAnimCompletionListener(this));
                mediaPlayer.setOnErrorListener(new DictionaryErrorListener(this));
                mediaPlayer.setDataSource(path);
                // prepare is synchronous, so the file is loaded on the UI thread before playback
                // starts.
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                // If the file cannot be opened, the icon is rewound so it stops animating.
                if (currentAnimation != null) {
                    currentAnimation.selectDrawable(0);
                    currentAnimation.stop();
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the entry from the translator dictionary lookup: a title, optional headword speech,
     * one 【释义】 section per translation, the other back-translations as a 【近义词】 section, and an
     * examples request for each back-translation that matches the source word.
     */
    public class TranslationListener implements HttpRequestTask.HttpRequestListener {
        @Override
        public void onStart(URL url) {
        }

        @Override
        public void onProgress(URL url, int downloaded, int increased) {
        }

        @Override
        public void onResponse(HttpRequestTask task, HttpRequestTask.HttpResponse response) {
            // The response is dropped without touching the entry when stopped is set.
            if (stopped) return;
            if (activity.dictionaryEntry == null) {
                activity.dictionaryEntry = new WordEntry();
            } else {
                activity.dictionaryEntry.reset();
            }

            // A missing or empty response still draws a title-only entry, so the old result is
            // replaced by the message.
            if (response == null || TextUtils.isEmpty(response.data)) {
                activity.dictionaryEntry.title = "抱歉，没有查到这个单词。";
                displayEntry(activity.dictionaryEntry);
                return;
            }
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(response.data);
            } catch (JSONException e) {
                activity.dictionaryEntry.title = "解析数据错误，请重试。";
                displayEntry(activity.dictionaryEntry);
                return;
            }
            JSONObject resultObj = jsonArray.optJSONObject(0);
            // normalizedSource, which defaults to queryWord, is compared with each
            // back-translation below; displaySource becomes the title.
            String normalizedSource = resultObj.optString("normalizedSource", queryWord);
            String displaySource = resultObj.optString("displaySource", queryWord);
            activity.dictionaryEntry.title = displaySource;
            boolean sentenceListPending = false;
            // English to Chinese: headword speech goes to a random 8-character .mp3 name recorded
            // as audioFileName. displayEntry finds the file only after synthesis has written it.
            if (!chineseToEnglish) {
                String randomName = AppUtils.randomString(8) + ".mp3";
                activity.dictionaryEntry.audioFileName = randomName;
                fetchSpeech(Dictionary.this, speechKey, speechRegion, tempDir + randomName, displaySource);
                // Marks that headword speech was requested; the no-translations branch then skips
                // drawing.
                sentenceListPending = true;
            }
            JSONArray translations = resultObj.optJSONArray("translations");
            if (translations != null && translations.length() > 0) {
                for (int i = 0; i < translations.length(); i++) {
                    JSONObject translObj = translations.optJSONObject(i);
                    String normalizedTarget = translObj.optString("normalizedTarget");
                    String displayTarget = translObj.optString("displayTarget");
                    String posTag = translObj.optString("posTag");
                    switch (posTag) {
                        case "NOUN":
                            posTag = "n. ";
                            break;
                        case "VERB":
                            posTag = "v. ";
                            break;
                        case "ADJ":
                            posTag = "adj. ";
                            break;
                        case "ADV":
                            posTag = "adv. ";
                            break;
                        case "PRON":
                            posTag = "pron. ";
                            break;
                        case "DET":
                            posTag = "det. ";
                            break;
                        case "PREP":
                            posTag = "prep. ";
                            break;
                        case "CONJ":
                            posTag = "conj. ";
                            break;
                        case "MODAL":
                            posTag = "modal v. ";
                            break;
                        default:
                            posTag = "";
                    }
                    Section section = new Section("【释义】");
                    // Using the translation index as type keeps each translation, its related
                    // words and its examples in one box, apart from the other translations.
                    section.type = i;
                    activity.dictionaryEntry.sections.add(section);
                    // posTag NOUN with target "run" gives the line "n. run"; an unknown tag adds
                    // no prefix.
                    section.addLine(posTag + displayTarget);
                    // Chinese to English: the English target is synthesized, and a "##name" line
                    // attaches it to the definition line. The line has no download source, so the
                    // icon appears only if the file exists when displayEntry runs.
                    if (chineseToEnglish) {
                        String randomName = AppUtils.randomString(8) + ".mp3";
                        section.addLine("##" + randomName);
                        fetchSpeech(Dictionary.this, speechKey, speechRegion, tempDir + randomName, displayTarget);
                    }
                    StringBuilder otherWords = new StringBuilder();
                    JSONArray backTransl = translObj.optJSONArray("backTranslations");
                    if (backTransl != null) {
                        // Both counters are zeroed whenever a translation has back-translations,
                        // before its requests are started and counted.
                        pendingRequests = 0;
                        completedRequests = 0;
                        for (int l = 0; l < backTransl.length(); l++) {
                            JSONObject backTranslObj = backTransl.optJSONObject(l);
                            String normalizedText = backTranslObj.optString("normalizedText");
                            // A back-translation equal to the source word starts an examples
                            // request for that source and target pair. Every other one is listed
                            // as a related word, followed by ';'.
                            if (normalizedSource.equals(normalizedText)) {
                                String uri;
                                if (chineseToEnglish) {
                                    uri = "https://api.cognitive.microsofttranslator.com/dictionary/examples?api-version=3.0&from=zh-Hans&to=en";
                                } else {
                                    uri = "https://api.cognitive.microsofttranslator.com/dictionary/examples?api-version=3.0&from=en&to=zh-Hans";
                                }

                                HashMap<String, String> headers = new HashMap<>();
                                headers.put("Content-Encoding", "gzip");
                                headers.put("Content-Type", "application/json");
                                headers.put("Ocp-Apim-Subscription-Key", translatorKey);
                                headers.put("Ocp-Apim-Subscription-Region", translatorRegion);
                                String jsonBody;
                                JSONArray json = new JSONArray();
                                JSONObject obj = new JSONObject();
                                try {
                                  obj.put("Text", normalizedText);
                                  obj.put("Translation", normalizedTarget);
                                } catch (JSONException e) {
                                  e.printStackTrace();
                                }
                                json.put(obj);
                                jsonBody = json.toString();
                                // Each request carries the translation index i, so its 【例句】
                                // section lands beside that translation's sections.
                                new HttpRequestTask(uri, 4, headers, jsonBody, new ExamplesListener(i)).execute();
                                pendingRequests++;
                            } else {
                                otherWords.append(backTranslObj.optString("displayText")).append(";");
                            }
                        }
                    }
                    // Related words form a 【近义词】 section of the same type i, placed right after
                    // the definition.
                    if (otherWords.toString().trim().length() > 0) {
                        Section section2 = new Section("【近义词】");
                        section2.type = i;
                        activity.dictionaryEntry.sections.add(section2);
                        section2.addLine(otherWords.toString());
                    }
                }
                // Drawn now without examples; each ExamplesListener redraws once completedRequests
                // reaches pendingRequests.
                displayEntry(activity.dictionaryEntry);
            } else {
                // No translations: the message joins the title, and the entry is drawn here only
                // in the Chinese-to-English direction.
                activity.dictionaryEntry.title = displaySource + "  抱歉，没有查到这个单词。";
                if (!sentenceListPending) {
                    displayEntry(activity.dictionaryEntry);
                }
            }
        }

        @Override
        public void onError(String message) {
        }
    }

    /**
     * Adds up to five example sentences for one translation, identified by its index in type. It
     * redraws the entry when the last counted request answers, on success and on failure alike.
     */
    public class ExamplesListener implements HttpRequestTask.HttpRequestListener {
        public final int type;

        public ExamplesListener(int type) {
            this.type = type;
        }

        @Override
        public void onStart(URL url) {
        }

        @Override
        public void onProgress(URL url, int downloaded, int increased) {
        }

        @Override
        public void onResponse(HttpRequestTask task, HttpRequestTask.HttpResponse response) {
            if (stopped) return;
            // Counted right after the stopped check, so a failed or empty response still counts
            // toward finishing the batch.
            completedRequests++;
            if (activity.dictionaryEntry == null) {
                return;
            }
            if (response != null && !TextUtils.isEmpty(response.data)) {
                JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray(response.data);
                } catch (JSONException e) {
                    Toast.makeText(activity, "解析数据错误。", Toast.LENGTH_LONG).show();
                    if (completedRequests >= pendingRequests) displayEntry(activity.dictionaryEntry);
                    return;
                }
                JSONObject resultObj = jsonArray.optJSONObject(0);
                JSONArray examples = resultObj.optJSONArray("examples");
                if (examples == null) {
                    if (completedRequests >= pendingRequests) displayEntry(activity.dictionaryEntry);
                    return;
                }
                int exampleCount = examples.length();
                if (exampleCount > 0) {
                    Section section = new Section("【例句】");
                    section.type = type;
                    // Each example adds the source sentence and then its translation, with the
                    // term wrapped in <u> tags that displayEntry colours and renders as HTML for
                    // this title.
                    for (int k = 0; k < Math.min(exampleCount, 5); k++) {
                        JSONObject exampleObj = examples.optJSONObject(k);
                        String textPrefix = exampleObj.optString("sourcePrefix");
                        String textWord = exampleObj.optString("sourceTerm");
                        String textSuffix = exampleObj.optString("sourceSuffix");
                        String transPrefix = exampleObj.optString("targetPrefix");
                        String transWord = exampleObj.optString("targetTerm");
                        String transSuffix = exampleObj.optString("targetSuffix");
                        // A name is generated on every pass, but only the k == 0 pass uses it.
                        String randomName = AppUtils.randomString(8) + ".mp3";
                        String example = textPrefix + "<u>" + textWord + "</u>" + textSuffix;
                        String exampleTrans = transPrefix + "<u>" + transWord + "</u>" + transSuffix;
                        section.addLine(example);
                        // English to Chinese: the "##name" line follows the source sentence, so
                        // the icon attaches to the English line. The spoken text is built from the
                        // three plain parts, without the <u> tags.
                        if (k == 0 && !chineseToEnglish) {
                            section.addLine("##" + randomName);
                            fetchSpeech(Dictionary.this, speechKey, speechRegion, tempDir + randomName, StringUtils.concatThree(textPrefix, textWord, textSuffix));
                        }
                        section.addLine(exampleTrans);
                        // Chinese to English: the line follows the translation instead, which is
                        // again the English side.
                        if (k == 0 && chineseToEnglish) {
                            section.addLine("##" + randomName);
                            fetchSpeech(Dictionary.this, speechKey, speechRegion, tempDir + randomName, StringUtils.concatThree(transPrefix, transWord, transSuffix));
                        }
                    }
                    int k;
                    int exampleSection = activity.dictionaryEntry.sections.size();
                    // Finds the first section with this translation's type and inserts after it.
                    // With sections [释义 t0, 近义词 t0, 释义 t1] and type 0, k is 0 and the examples go
                    // to index 1, between the definition and the related words. With type 1, k is
                    // 2, which is not below 2, so they are appended, as they also are when nothing
                    // matches.
                    for (k = 0; k < exampleSection; k++) {
                        Section existedSection = activity.dictionaryEntry.sections.get(k);
                        if (type == existedSection.type) {
                            break;
                        }
                    }
                    if (k < exampleSection - 1) {
                        activity.dictionaryEntry.sections.add(k + 1, section);
                    } else {
                        activity.dictionaryEntry.sections.add(section);
                    }
                }
                // The entry is redrawn only when every counted request has answered.
                if (completedRequests >= pendingRequests) {
                    displayEntry(activity.dictionaryEntry);
                }
                return;
            }
            // Reached when the response is missing or empty.
            Toast.makeText(activity, "没有例句。", Toast.LENGTH_LONG).show();
            if (completedRequests >= pendingRequests) displayEntry(activity.dictionaryEntry);
        }

        @Override
        public void onError(String message) {
        }
    }

    /**
     * cachePath and layoutResId are set before the layout is inflated.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        cachePath = "Dictionary";
        layoutResId = R.layout.fragment_dictionary;
        return inflater.inflate(R.layout.fragment_dictionary, container, false);
    }

    /**
     * Binds the views, hides everything that depends on a result, creates the player and wires the
     * listeners, then redraws any entry the activity still holds.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        savedVideoPosition = 0;
        pendingAutoPlay = false;
        // If the media directory is missing and cannot be created, setup stops here and no views
        // are bound or wired.
        tempDir = MainApp.filesDir + "/dicttemp/";
        File dotFile = new File(tempDir);
        if (!dotFile.exists()) {
            if (!dotFile.mkdirs()) {
                return;
            }
        }

        clearButton = rootView.findViewById(R.id.btClear);
        splitView = rootView.findViewById(R.id.vvSplit);
        EditText editInput = rootView.findViewById(R.id.edInput);
        Button buttonSearch = rootView.findViewById(R.id.btQuery);
        wordView = rootView.findViewById(R.id.tvWord);
        wordImageView = rootView.findViewById(R.id.ivWord);
        playVideoView = rootView.findViewById(R.id.tvPlayvideo);
        videoView = rootView.findViewById(R.id.vvWord);
        scrollView = rootView.findViewById(R.id.svQuery);
        definitionsContainer = rootView.findViewById(R.id.llDef);
        videoContainer = rootView.findViewById(R.id.flVideo);

        scrollView.setVisibility(View.GONE);
        videoView.initPlayer();
        // The video view's layout params, whose size is recorded on the view, are applied to the
        // image view too, so both fill the same box.
        FrameLayout.LayoutParams videoParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        videoView.videoWidth = videoParams.width;
        videoView.videoHeight = videoParams.height;
        videoView.setOnTouchListener(new VideoTouchListener(videoView));
        videoView.setLayoutParams(videoParams);
        wordImageView.setLayoutParams(videoParams);
        videoView.setVisibility(View.GONE);
        wordImageView.setVisibility(View.GONE);
        clearButton.setVisibility(View.GONE);
        splitView.setVisibility(View.GONE);
        playVideoView.setVisibility(View.GONE);

        // AudioClickListener plays through this player, and onDestroyView releases it.
        mediaPlayer = new MediaPlayer();
        audioClickListener = new AudioClickListener();
        buttonSearch.setOnClickListener(new DictionarySearchClickListener(this, editInput));
        clearButton.setOnClickListener(new ClearInputClickListener(this, editInput));
        playVideoView.setOnClickListener(new DictionaryPlayClickListener(this));
        videoView.setOnCompletionListener(new DictionaryCompletionListener(this));
        videoView.setOnPreparedListener(new DictionaryPreparedListener(this));
        // After view recreation the previous result is shown again from the activity's entry.
        if (activity.dictionaryEntry != null) {
            displayEntry(activity.dictionaryEntry);
        }
    }

    /**
     * Returns tempDir + name only when the canonical form of name lies inside tempDir, and null
     * otherwise or on an I/O error. "a.mp3" passes, while "../a.mp3" resolves outside and is
     * rejected. The path returned is not the canonical one.
     */
    private String resolveTempPath(String name) {
        File base = new File(tempDir);
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = new File(base, name).getCanonicalPath();
            if (targetPath.startsWith(basePath + File.separator)) {
                return tempDir + name;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Adds a 16dp animated play icon left of the title and stores the path as the tag
     * AudioClickListener reads. If pendingAutoPlay is set, the clip plays at once and the flag is
     * cleared, so autoplay happens once.
     */
    public final void setupWordAudio(String path) {
        Drawable drawable = getResources().getDrawable(R.drawable.animation_playaudio);
        drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp16),
                getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
        wordView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
        wordView.setCompoundDrawables(drawable, null, null, null);
        wordView.setTag(path);
        wordView.setOnClickListener(audioClickListener);
        if (pendingAutoPlay) {
            audioClickListener.onClick(wordView);
            pendingAutoPlay = false;
        }
    }

    /**
     * Same wiring for a sentence line, with a 14dp icon and no padding; bytesName holds the file
     * path that becomes the tag.
     */
    public final void setupSentenceAudio(String bytesName, TextView viewMeaning) {
        Drawable drawable = getResources().getDrawable(R.drawable.animation_playaudio);
        drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp14),
                getResources().getDimensionPixelSize(R.dimen.App_size_dp14));
        viewMeaning.setCompoundDrawablePadding(0);
        viewMeaning.setCompoundDrawables(drawable, null, null, null);
        viewMeaning.setTag(bytesName);
        viewMeaning.setOnClickListener(audioClickListener);
    }

    /**
     * The play trigger is shown only when the file exists; setting the path does not start
     * playback.
     */
    public final void setupVideo(String path) {
        if (StringUtils.fileExists(path)) {
            videoView.setVideoPath(path);
            playVideoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops and releases the player; setting it to null is what makes later audio taps return
     * early.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Pauses the video and saves its position for onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        videoView.pause();
        savedVideoPosition = videoView.getCurrentPosition();
    }

    /**
     * Resumes from the saved position; at position 0 the video stays stopped, even if it was
     * paused right at the start.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (savedVideoPosition != 0) {
            videoView.seekTo(savedVideoPosition);
            videoView.start();
        }
    }
}
