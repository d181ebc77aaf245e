/*
 * Fetches a unit's word list, turns each row of the JSON reply into a WordItem, and shows the
 * items in a ListView with a picture, meaning, learned state and a play button. onViewCreated
 * sends the request (tag 25) only when the activity's last loaded unit differs from the current
 * one, and shows a non-touchable progress popup meanwhile. onDataReceived parses the reply, queues
 * image and audio downloads into per-book folders, and decodes or loads each word picture. Shared
 * counters and two flags let whichever of these finishes last dismiss the popup. While the popup
 * is up, the back button, list taps and the unit menu do nothing.
 */
package com.brineria.czyydct.columns.zalrenia;

import app.text.StringUtils;
import app.splash.PurchaseDialog;
import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.FileDownloadTask;
import app.media.ImageLoadTask;
import app.media.JsonRequestTask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * The parsed cards live in activity.wordCards rather than in this fragment, so they survive
 * navigation to the study screens and back.
 */
public class WordsFragment extends ContentFragment {
	public LayoutInflater inflater;
	public WordAdapter wordAdapter;
	public ProgressBar progressBar;
	/**
	 * Counts picture loads started asynchronously in onDataReceived; loadedBitmapCount counts
	 * their callbacks, and bitmapsLoaded is set once the second catches up with the first.
	 */
	public int pendingBitmapCount;
	public int loadedBitmapCount;
	/**
	 * Incremented synchronously by downloadSpeech while the reply is parsed, then used as the
	 * progress bar maximum; finishedDownloadCount is incremented by each download callback.
	 */
	public int totalDownloadCount;
	public int finishedDownloadCount;
	public boolean downloadsFinished;
	public boolean bitmapsLoaded;
	public AudioClickListener audioClickListener;
	public MediaPlayer mediaPlayer;
	public ImageView playingIcon;
	public String imageDir;
	public String audioDir;
	/**
	 * File names already present in imageDir and audioDir, plus each name queued in this session,
	 * so one name is downloaded at most once per directory.
	 */
	public List<String> downloadedImages;
	public List<String> downloadedAudios;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept for WordAdapter, which inflates its rows with this inflater.
		this.inflater = inflater;
		cachePath = "Words";
		layoutResId = R.layout.fragment_words;
		return inflater.inflate(R.layout.fragment_words, container, false);
	}

	@Override
	public void onDataReceived(int requestTag, String result, JSONArray jsonArray, String params, byte[] defData) {
		HashMap<String, Object> map;
		// Only the word-list request sends tag 25; any other tag is ignored here.
		if (requestTag == 25) {
			ArrayList<HashMap<String, Object>> list;
			// Starts the card list and all counters and flags from zero so a second reply cannot
			// mix with the first.
			activity.wordCards.clear();
			activity.wordCards.trimToSize();
			pendingBitmapCount = totalDownloadCount = loadedBitmapCount = finishedDownloadCount = 0;
			progressBar.setProgress(0);
			downloadsFinished = bitmapsLoaded = false;
			int totalQuestions = 0;
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONArray jsonArrayItem = jsonArray.optJSONArray(i);
					// Each word adds 2 to the count, and each of its questions adds 1; for example
					// 3 words with 4 questions each give 3*2 + 12 = 18, stored as the unit's
					// QuestionCount.
					totalQuestions += 2;
					WordsFragment.WordItem item = new WordsFragment.WordItem();
					int itemId = jsonArrayItem.optInt(0, 0);
					String word = jsonArrayItem.optString(1, "");
					String stratWordMean = jsonArrayItem.optString(2, "");
					String phonetic = jsonArrayItem.optString(3, "");
					String soundName = jsonArrayItem.optString(4, "");
					String soundUrl = jsonArrayItem.optString(5, "");
					String darpicName = jsonArrayItem.optString(6, "");
					String darpicUrl = jsonArrayItem.optString(7, "");
					String imgname = jsonArrayItem.optString(8, "");
					String picname = jsonArrayItem.optString(9, "");
					String picExt = jsonArrayItem.optString(10, "");
					String pic_url = jsonArrayItem.optString(11, "");
					jsonArrayItem.optString(12, "");
					jsonArrayItem.optString(13, "");
					String example = jsonArrayItem.optString(14, "");
					String exampleCn = jsonArrayItem.optString(15, "");
					String exampleSound = jsonArrayItem.optString(16, "");
					String sentence = jsonArrayItem.optString(17, "");
					String sentenceCn = jsonArrayItem.optString(18, "");
					String sentenceNote = jsonArrayItem.optString(19, "");
					String sentenceNoteSound = jsonArrayItem.optString(20, "");
					String sentenceSource = jsonArrayItem.optString(21, "");
					String soursText = jsonArrayItem.optString(22, "");
					String soursName = jsonArrayItem.optString(23, "");
					String soursSound = jsonArrayItem.optString(24, "");
					String soursImgName = jsonArrayItem.optString(25, "");
					String soursNote = jsonArrayItem.optString(26, "");
					String soursEnglish = jsonArrayItem.optString(27, "");
					String soursChinese = jsonArrayItem.optString(28, "");
					int voiceDuration = jsonArrayItem.optInt(29, 0);
					int pictrueIndex = jsonArrayItem.optInt(30, 0);
					jsonArrayItem.optInt(31, 0);
					int learned = jsonArrayItem.optInt(32, -1);
					int marke = jsonArrayItem.optInt(33, -1);
					int memory = jsonArrayItem.optInt(34, -1);
					int famil = jsonArrayItem.optInt(35, -1);
					int usage = jsonArrayItem.optInt(36, -1);
					int rade = jsonArrayItem.optInt(37, -1);
					int write = jsonArrayItem.optInt(38, -1);
					int read = jsonArrayItem.optInt(39, -1);
					int listen = jsonArrayItem.optInt(40, -1);
					jsonArrayItem.optInt(41, -1);
					// Row positions 0–41 hold the word's own fields, and position 42 holds its
					// question rows, each read by position in the loop below.
					JSONArray questionArray = jsonArrayItem.optJSONArray(42);
					list = new ArrayList<>();
					for (int j = 0; j < questionArray.length(); j++) {
						totalQuestions++;
						JSONArray itemJson = questionArray.optJSONArray(j);
						itemJson.optInt(0, 0);
						int qtype = itemJson.optInt(1, 0);
						String stratQues = itemJson.optString(2, "");
						String question = itemJson.optString(3, "");
						String itmSound = itemJson.optString(4, "");
						String imgSoundUrl = itemJson.optString(5, "");
						String answer = itemJson.optString(6, "");
						String soundname = itemJson.optString(7, "");
						String mediaUrl = itemJson.optString(8, "");
						String option = itemJson.optString(9, "");
						String prompt = itemJson.optString(10, "");
						switch (qtype) {
							// Type 1 questions carry one image: the media URL is saved in imageDir
							// under the name from position 7.
							case 1:
								// A URL of two characters or fewer counts as absent, so nothing is
								// queued for it.
								if (mediaUrl.length() > 2 && !downloadedImages.contains(soundname)) {
									downloadInto(mediaUrl, imageDir, soundname);
									downloadedImages.add(soundname);
								}
								break;
							// Type 2 questions carry several images, with the CRLF-separated names
							// in the items field matched by index to the CRLF-separated URLs, plus
							// one audio file in audioDir.
							case 2:
								if (itmSound != null && itmSound.trim().length() > 0 && imgSoundUrl != null && imgSoundUrl.trim().length() > 0) {
									String[] imgarr = itmSound.split("\r\n");
									String[] soundarr = imgSoundUrl.split("\r\n");
									for (int k = 0; k < soundarr.length; k++) {
										if (soundarr[k].length() > 2 && !downloadedImages.contains(imgarr[k])) {
											downloadInto(soundarr[k], imageDir, imgarr[k]);
											downloadedImages.add(imgarr[k]);
										}
									}
								}
								if (mediaUrl.length() > 2 && !downloadedAudios.contains(soundname)) {
									downloadInto(mediaUrl, audioDir, soundname);
									downloadedAudios.add(soundname);
								}
								break;
						}
						// Each question becomes a map keyed by the names the study screens look
						// up; the items string keeps its CRLF separators.
						map = new HashMap<>();
						map.put("QType", qtype);
						map.put("Question", question);
						map.put("Items", itmSound);
						map.put("Answer", answer);
						map.put("Media", soundname);
						map.put("Instruction", stratQues);
						map.put("ExerNote", option);
						map.put("Prompt", prompt);
						list.add(map);
					}
					item.questions = list;
					// Line breaks and carets both become <br>, and one pass folds a doubled break;
					// for example "a\r\nb^c" becomes "a<br>b<br>c".
					stratWordMean = stratWordMean.replace("\r\n", "<br>").replace("^", "<br>").replace("<br><br>", "<br>");
					item.id = itemId;
					item.word = word;
					item.meaning = stratWordMean;
					item.phonetic = phonetic;
					item.learned = learned;
					// A positive learned flag selects the first label; 0 and the default -1 select
					// the second.
					item.learnedText = item.learned > 0 ? "已学" : "未学";
					item.example = example;
					item.exampleCn = exampleCn;
					item.sentence = sentence;
					item.sentenceCn = sentenceCn;
					item.sentenceNote = sentenceNote;
					item.sentenceSource = sentenceSource;
					item.exampleSound = exampleSound;
					item.soursText = soursText;
					item.soursName = soursName;
					// The US symbols make the decimal separator a dot on every device locale.
					DecimalFormat df = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
					// Scores arrive as tenths: 37 becomes "3.7", and the default -1 becomes
					// "-0.1".
					item.marke = df.format(marke / 10.0);
					item.memory = memory;
					item.famil = df.format(famil / 10.0);
					item.usage = usage;
					item.rade = rade;
					item.write = write;
					item.read = read;
					item.listen = listen;
					item.soursImgName = soursImgName;
					item.soursNote = soursNote;
					item.soursEnglish = soursEnglish;
					item.soursChinese = soursChinese;
					item.voiceDuration = voiceDuration;
					item.pictureIndex = pictrueIndex;
					// The picture is stored under imageDir plus position 10 of the row, and is
					// used only when the resulting path stays inside imageDir.
					if (pic_url.length() > 2 && isInsideDir(imageDir, imageDir + picExt)) {
						String filepath = imageDir + picExt;
						// A name already on disk is decoded on this thread right away; a decode
						// failure leaves the picture null.
						if (downloadedImages.contains(picExt)) {
							Bitmap bitmap = null;
							try (FileInputStream fileInputStream = new FileInputStream(filepath)) {
								bitmap = BitmapFactory.decodeStream(fileInputStream);
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							item.picture = bitmap;
						} else {
							// Otherwise the picture is loaded in the background, and the count is
							// raised before the task starts so the callback can compare against
							// it.
							pendingBitmapCount++;
							ImageLoadTask imageLoadTask = new ImageLoadTask(new ImageLoadTask.ImageCallback() {
								@Override
								public void onImageLoaded(Bitmap bitmap) {
									// This runs once per started load; the list is refreshed on
									// each one so pictures appear as they arrive.
									item.picture = bitmap;
									loadedBitmapCount++;
									// the loading popup closes only when images and audio are both done
									if (loadedBitmapCount >= pendingBitmapCount) {
										bitmapsLoaded = true;
										if (downloadsFinished) {
											if (popupWindow != null) {
												popupWindow.dismiss();
												popupWindow = null;
											}
										}
									}
									wordAdapter.notifyDataSetChanged();
								}
							}, true);
							imageLoadTask.executeOnExecutor(cachedThreadPool, pic_url, filepath);
						}
					}
					item.soundName = soundName;
					item.darpicName = darpicName;
					item.imgName = imgname;
					item.picName = picname;
					// The word's own sound and the second audio file go to audioDir under their
					// given names.
					if (soundUrl.length() > 2 && !downloadedAudios.contains(soundName)) {
						downloadInto(soundUrl, audioDir, soundName);
						downloadedAudios.add(soundName);
					}
					if (darpicUrl.length() > 2 && !downloadedAudios.contains(darpicName)) {
						downloadInto(darpicUrl, audioDir, darpicName);
						downloadedAudios.add(darpicName);
					}
					// Note names split on "##" pair by index with the "##"-separated sound URLs,
					// one audio file per note; the source block below uses the same scheme.
					if (sentenceNote != null && sentenceNote.trim().length() > 0 && sentenceNoteSound != null && sentenceNoteSound.trim().length() > 0) {
						String[] imgarr = sentenceNote.split("##");
						String[] soundarr = sentenceNoteSound.split("##");
						for (int k = 0; k < soundarr.length; k++) {
							if (soundarr[k].length() > 2 && !downloadedAudios.contains(imgarr[k])) {
								downloadInto(soundarr[k], audioDir, imgarr[k]);
								downloadedAudios.add(imgarr[k]);
							}
						}
					}
					if (soursName != null && soursName.trim().length() > 0 && soursSound != null && soursSound.trim().length() > 0) {
						String[] imgarr = soursName.split("##");
						String[] soundarr = soursSound.split("##");
						for (int k = 0; k < soundarr.length; k++) {
							if (soundarr[k].length() > 2 && !downloadedAudios.contains(imgarr[k])) {
								downloadInto(soundarr[k], audioDir, imgarr[k]);
								downloadedAudios.add(imgarr[k]);
							}
						}
					}
					activity.wordCards.add(item);
				}
			}
			// Set only after the loop, since each downloadSpeech call made while parsing raises
			// the total.
			progressBar.setMax(totalDownloadCount);
			// Marks this unit as loaded, so onViewCreated reuses the cards instead of fetching
			// again when the same unit is shown again.
			activity.writeIndex = activity.unitId;
			list = activity.recordsF;
			int index = activity.currentMapIndex;
			map = list.get(index);
			map.put("QuestionCount", totalQuestions);
			// With nothing queued (0 >= 0) downloads count as finished at once; the same holds for
			// pictures below, so a reply with no pending work closes the popup here.
			if (finishedDownloadCount >= totalDownloadCount)
				downloadsFinished = true;
			if (loadedBitmapCount >= pendingBitmapCount) {
				// Refreshes only when no picture load is pending; otherwise each image callback
				// refreshes the list.
				wordAdapter.notifyDataSetChanged();
				bitmapsLoaded = true;
				if (finishedDownloadCount >= totalDownloadCount) {
					downloadsFinished = true;
					if (popupWindow != null) {
						popupWindow.dismiss();
						popupWindow = null;
					}
				}
			}
		}
	}

	// Starts a file download and advances the loading progress bar when it completes
	public final void downloadSpeech(String url, String filepath) {
		// Raised before the task starts, so the total already counts this file when any earlier
		// download completes.
		totalDownloadCount++;
		FileDownloadTask task = new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
			@Override
			public void onComplete(String savePath) {
				finishedDownloadCount++;
				progressBar.setProgress(finishedDownloadCount);
				if (finishedDownloadCount >= totalDownloadCount) {
					downloadsFinished = true;
					if (bitmapsLoaded) {
						if (popupWindow != null) {
							popupWindow.dismiss();
							popupWindow = null;
						}
					}
				}
			}

			@Override
			public void onProgress(Integer... downloadedBytes) {

			}
		});
		task.executeOnExecutor(cachedThreadPool, url, filepath);
	}

	// Downloads into dir only when the resulting path stays inside dir
	private void downloadInto(String url, String dir, String name) {
		String filepath = dir + name;
		if (isInsideDir(dir, filepath))
			downloadSpeech(url, filepath);
	}

	/**
	 * Compares canonical paths, so "." and ".." segments are resolved first. The separator is
	 * appended so a sibling such as "/a/img2/f" does not match the base "/a/img". Any IOException
	 * gives false.
	 */
	private static boolean isInsideDir(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onDestroyView() {
		// Releases the player and closes a still-showing popup so neither outlives the view.
		super.onDestroyView();
		if (mediaPlayer != null)
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (popupWindow != null)
		{
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// An index outside the unit records sends the user back to the unit screen before anything
		// is built.
		if (activity.currentMapIndex < 0 || activity.currentMapIndex >= activity.recordsF.size()){
			activity.navController.navigate(R.id.id_zalrenia);
			return;
		}
		// Units whose UserType is 0 or less show the purchase dialog and go back instead of
		// loading.
		if ((Integer) activity.recordsF.get(activity.currentMapIndex).get("UserType") <= 0) {
			PurchaseDialog purchaseDialog = new PurchaseDialog(activity);
			purchaseDialog.show();
			activity.navController.navigate(R.id.id_zalrenia);
			return;
		}
		// Pictures and audio are kept per book, under the app files directory, in img/ and audio/
		// subfolders.
		imageDir = MainApp.filesDir
				+ "/book"
				+ MainApp.lessonState.selectedId
				+ "/img/";
		audioDir = MainApp.filesDir
				+ "/book"
				+ MainApp.lessonState.selectedId
				+ "/audio/";
		downloadedImages = AppUtils.listFileNames(imageDir);
		downloadedAudios = AppUtils.listFileNames(audioDir);
		boolean showPopWindow;
		// The fetch and popup happen only when a different unit was loaded last; otherwise the
		// existing activity.wordCards are shown as they are.
		if (activity.writeIndex != activity.unitId) {
			showPopWindow = true;
			popupWindow = new PopupWindow();
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			// Not focusable or touchable, so it shows progress without taking input; the handlers
			// below check popupWindow instead.
			popupWindow.setFocusable(false);
			popupWindow.setOutsideTouchable(false);
			popupWindow.setTouchable(false);
			View popupView = View.inflate(getActivity(), R.layout.popwindow_loading, null);
			progressBar = popupView.findViewById(R.id.pbLoading);
			progressBar.setProgress(0);
			popupWindow.setContentView(popupView);
			View parent = requireActivity().getWindow().getDecorView();
			popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
			if (activity.wordCards != null) {
				activity.wordCards.clear();
				activity.wordCards.trimToSize();
				activity.wordCards = null;
			}
			activity.wordCards = new ArrayList<>();
			HashMap<String, String> connParams = StringUtils.singletonMap("marketid", "D");
			connParams.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
			connParams.put("unitid", String.valueOf(activity.unitId));
			connParams.put("exercise", "1");
			connParams.put("type", "(1,2)");
			connParams.put("count", "2");
			connParams.put("random", "1");
			// The reply is delivered to onDataReceived with tag 25.
			JsonRequestTask jsonRequestTask = new JsonRequestTask("https://data.example/v3/bookdata/wordlist3", 25, connParams, activity);
			jsonRequestTask.executeOnExecutor(cachedThreadPool);
		} else {
			showPopWindow = false;
		}
		super.onViewCreated(view, savedInstanceState);
		audioClickListener = new AudioClickListener();
		mediaPlayer = new MediaPlayer();
		// Level 0 is set on the tapped icon once its file is prepared, and applyImageLevel is
		// applied to it when playback ends.
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				if (playingIcon != null) {
					playingIcon.setImageLevel(0);
				}
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				if (playingIcon != null) {
					applyImageLevel(playingIcon);
				}
			}
		});

		ListView wordList = rootView.findViewById(R.id.lvWords);
		TextView title = rootView.findViewById(R.id.tvTitle);
		title.setText(activity.bookTitle);
		wordAdapter = new WordAdapter();
		wordList.setAdapter(wordAdapter);
		wordList.setOnItemClickListener(new WordItemClickListener());
		// With reused cards the list is filled at once; after a fetch it is refreshed from
		// onDataReceived and the image callbacks.
		if (!showPopWindow)
			wordAdapter.notifyDataSetChanged();

		rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow != null)
					return;
				activity.playClickSound();
				activity.navController.navigate(R.id.id_zalrenia);
			}
		});
		rootView.findViewById(R.id.ivMenu).setOnClickListener(new UnitMenuListener());
		Button btStudy = rootView.findViewById(R.id.btStudy);
		Button btFollow = rootView.findViewById(R.id.btFollow);
		Button btDictation = rootView.findViewById(R.id.btDictation);
		Button btRead = rootView.findViewById(R.id.btRead);
		// The four buttons share activity.loginState as the selected mode (0–3): tapping an
		// unselected button selects and highlights it, and tapping the selected one opens the
		// matching screen at the first word.
		btStudy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activity.loginState == 0)
					navigateByMode(WordsFragment.this, 0);
				else {
					activity.loginState = 0;
					btStudy.setBackgroundResource(R.drawable.ic_button_primary);
					btFollow.setBackgroundResource(R.drawable.ic_button_accent);
					btDictation.setBackgroundResource(R.drawable.ic_button_accent);
					btRead.setBackgroundResource(R.drawable.ic_button_accent);
				}
			}
		});
		btFollow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activity.loginState == 1)
					navigateByMode(WordsFragment.this, 0);
				else {
					activity.loginState = 1;
					btStudy.setBackgroundResource(R.drawable.ic_button_accent);
					btFollow.setBackgroundResource(R.drawable.ic_button_primary);
					btDictation.setBackgroundResource(R.drawable.ic_button_accent);
					btRead.setBackgroundResource(R.drawable.ic_button_accent);
				}
			}
		});
		btDictation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activity.loginState == 2)
					navigateByMode(WordsFragment.this, 0);
				else {
					activity.loginState = 2;
					btStudy.setBackgroundResource(R.drawable.ic_button_accent);
					btFollow.setBackgroundResource(R.drawable.ic_button_accent);
					btDictation.setBackgroundResource(R.drawable.ic_button_primary);
					btRead.setBackgroundResource(R.drawable.ic_button_accent);
				}
			}
		});
		btRead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activity.loginState == 3)
					navigateByMode(WordsFragment.this, 0);
				else {
					activity.loginState = 3;
					btStudy.setBackgroundResource(R.drawable.ic_button_accent);
					btFollow.setBackgroundResource(R.drawable.ic_button_accent);
					btDictation.setBackgroundResource(R.drawable.ic_button_accent);
					btRead.setBackgroundResource(R.drawable.ic_button_primary);
				}
			}
		});
		// Each time the view is built, the mode goes back to 0 and only the first button is
		// highlighted.
		activity.loginState = 0;
		btStudy.setBackgroundResource(R.drawable.ic_button_primary);
	}

	// 按模式导航
	public static void navigateByMode(WordsFragment instance, int position) {
		instance.activity.playClickSound();
		MainActivity activity = instance.activity;
		activity.currentWordIndex = position;
		switch(activity.loginState) {
			case 1:
				activity.navController.navigate(R.id.id_wordread);
				break;
			case 2:
				activity.navController.navigate(R.id.id_wordwrite);
				break;
			default:
				activity.navController.navigate(R.id.id_wordmain);
				break;
		}
	}

	/**
	 * Fields not filled from a row keep the constructor defaults: -1 for numbers and scores, "-1"
	 * for the two formatted scores, and "" for strings.
	 */
	public static class WordItem {
		public int id;
		public String word;
		public String meaning;
		public String phonetic;
		public int learned;
		public String learnedText;
		public String example;
		public String exampleCn;
		public String sentence;
		public String sentenceCn;
		public String sentenceNote;
		public String soursText;
		public String soursName;
		public String sentenceSource;

		public String famil;

		public Bitmap picture;
		public String soundName;
		public String darpicName;
		public String imgName;
		public String picName;
		public String soursImgName;
		public String soursNote;
		public String soursEnglish;
		public String soursChinese;
		public int voiceDuration;
		public int pictureIndex;
		public ArrayList<HashMap<String, Object>> questions;
		public String marke;
		public int memory, usage, rade, write, read, listen;
		public int status;
		public String memo, exampleSound;

		public WordItem()
		{
			id = 0;
			learned = status = -1;
			marke = famil = "-1";
			memory = usage = rade = write = read = listen = -1;
			learnedText = "未学";
			word = meaning = phonetic = example = exampleCn = sentence = sentenceCn = sentenceNote = soursText = soursName = sentenceSource = soursImgName = soursNote = soursEnglish = soursChinese = memo = soundName = darpicName = imgName = picName = exampleSound = "";
			voiceDuration = pictureIndex = -1;
		}
	}

	/**
	 * Reads activity.wordCards directly on each call, so notifyDataSetChanged is enough after the
	 * list or a card's picture changes.
	 */
	public class WordAdapter extends BaseAdapter {
		public class ViewHolder
		{
			public ImageView playButton;
			public ImageView wordImage;
			public TextView wordView;
			public TextView meaningView;
			public ImageView doneIcon;
			public TextView doneText;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View v;
			// Reuses recycled rows and their holder so findViewById runs only when a row is first
			// inflated.
			if (convertView == null) {
				v = inflater.inflate(R.layout.item_words, parent, false);
				holder = new ViewHolder();
				holder.playButton = v.findViewById(R.id.ivclickplay);
				holder.wordView = v.findViewById(R.id.tvWord);
				holder.meaningView = v.findViewById(R.id.tvWordcn);
				holder.doneIcon = v.findViewById(R.id.ivDone);
				holder.doneText = v.findViewById(R.id.tvDone);
				holder.wordImage = v.findViewById(R.id.ivWord);
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ViewHolder) v.getTag();
			}
			WordsFragment.WordItem item = activity.wordCards.get(position);
			holder.wordView.setText(item.word);
			// Separators in the meaning become spaces so it fits on one line, prefixed by the
			// phonetic and rendered as HTML.
			String s = item.meaning.replace("|"," ");
			s = item.phonetic + s.replace("<br>"," ");
			holder.meaningView.setText(Html.fromHtml(s));
			holder.wordImage.setImageBitmap(item.picture);
			// The learned value is the drawable level, so -1, 0 and positive values can show
			// different states.
			holder.doneIcon.setImageLevel(item.learned);
			holder.doneText.setText(item.learnedText);
			holder.playButton.setOnClickListener(audioClickListener);
			// The full audio path is stored on the button, where AudioClickListener reads it back.
			holder.playButton.setTag(audioDir + item.soundName);
			applyImageLevel(holder.playButton);
			return v;
		}

		@Override
		public int getCount() {
			return activity.wordCards.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, because cards are addressed only by index into
			// activity.wordCards.
			return position;
		}
	}

	/**
	 * Opens the word under the tap using the current mode, but only after loading has finished.
	 */
	public class WordItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (popupWindow != null)
				return;
			navigateByMode(WordsFragment.this, position);
        }
    }

	/**
	 * One player serves every row: a tap stops the current clip, restores its icon, then plays the
	 * tapped row's file. Files that are missing or empty are ignored.
	 */
	public class AudioClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (mediaPlayer == null)
				return;
			String soundpath = (String) v.getTag();
			File file = new File(soundpath);
			if (file.exists() && file.length() > 0) {
				if (mediaPlayer.isPlaying()) {
					applyImageLevel(playingIcon);
					mediaPlayer.pause();
				}
				playingIcon = (ImageView) v;
				// reset is needed before setDataSource can be called on a player that has already
				// played; prepare runs on this thread and throws IOException if the file cannot be
				// read.
				mediaPlayer.reset();
				try {
					mediaPlayer.setDataSource(soundpath);
					mediaPlayer.prepare();
					mediaPlayer.start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
        }
    }

	/**
	 * Lists every unit of the book in the records' order; choosing one makes it current and
	 * reopens this screen for it.
	 */
	public class UnitMenuListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (popupWindow != null)
				return;
			if (activity.recordsF==null)
				return;
			activity.playClickSound();
			PopupMenu popupMenu = new PopupMenu(activity, v);
			Menu menu = popupMenu.getMenu();
			int count = activity.recordsF.size();
			String unitName, itemName, unitTitle;
			MenuItem menuItem;
			int userType;
			for (int i = 0; i < count; i++) {
				HashMap<String, Object> item = activity.recordsF.get(i);
				unitName = (String) item.get("UnitName");
				unitTitle = (String) item.get("UnitTitle");
				if (unitName == null)
					unitName = "";
				if (unitTitle == null)
					unitTitle = "";
				// A title equal to the unit name is shown once; otherwise the two are joined with
				// a space.
				if (!unitName.equals(unitTitle))
					itemName = StringUtils.concatThree(unitName, " ", unitTitle);
				else
					itemName = unitName;
				// Item ids start at 1 and the order follows the record index.
				menuItem = menu.add(0, i + 1, i, itemName);
				userType = (int) item.get("UserType");
				// Units the user cannot open stay listed but disabled.
				if (userType <= 0) {
					menuItem.setEnabled(false);
				}
			}

			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if (popupWindow != null)
						return false;
					// The chosen item is turned back into a records index, which the next lines
					// use to read the unit.
					int itemIndex = StringUtils.menuIndexOf(activity, item, 1);
					HashMap<String, Object> itemvalue = activity.recordsF.get(itemIndex);
					String unitName = (String) itemvalue.get("UnitName");
					String unitTitle = (String) itemvalue.get("UnitTitle");
					String itemName;
					if (unitName == null)
						unitName = "";
					if (unitTitle == null)
						unitTitle = "";
					if (!unitName.equals(unitTitle))
						itemName = StringUtils.concatThree(unitName, " ", unitTitle);
					else
						itemName = unitName;
					// Updating the index and unitId before navigating means the new screen passes
					// its bounds check and, when unitId differs from writeIndex, fetches the new
					// unit's words.
					activity.currentMapIndex = itemIndex;
					activity.unitId = (Integer) itemvalue.get("UnitID");
					activity.bookTitle = itemName;
					activity.navController.navigate(R.id.id_words);
					return true;
				}
			});
			popupMenu.show();
		}
	}
}
