/*
 * Fragment that lists the word micro-lessons of the current unit and opens one for playback when
 * tapped. onCreateView keeps the inflater; onViewCreated checks for a unit, prepares a per-book
 * image folder, wires the views and back button, and starts a JSON request tagged 117.
 * onDataReceived turns the positional JSON rows into WordItem2 objects and installs
 * QuanoViaAdapter, which shows each word with its meaning and an image read from disk or
 * downloaded into that folder. ItemClickListener reads the same wordItems list by position,
 * records progress, starts the player with a cached file or a proxy URL, and saves a study note in
 * shared preferences.
 */
package com.brineria.czyydct.columns.quanovia;

import app.media.ContentFragment;
import app.media.ImageLoadTask;
import app.media.JsonRequestTask;
import app.text.StringUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.userdata.WordItem2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;

/** 单词微课列表 */
public class QuanoviaList extends ContentFragment {

	public ListView								wordListView	= null;
	public ArrayList <WordItem2>			wordItems		= null;
	public LayoutInflater						layoutInflater	= null;
	/**
	 * Ends with a separator so image names are appended directly; getView also uses it as the
	 * boundary for isInsideDir.
	 */
	public String								imageDir		= null;
	public TextView								titleView		= null;

	//---------------------------------------------------------------------------------------

	@Override
	public void onViewCreated (View cView, Bundle savedInstanceState) {

		super.onViewCreated(cView, savedInstanceState);
		
		// 检查当前单元
		if (MainApp.currentBook.currentUnit == null) {
			// With no selected unit there is nothing to request, so the user is sent back to the
			// unit screen and setup stops here.
			activity.navController.navigate(R.id.id_wordvideounit);
			return;
		}

		// 显示单元名称
		activity.setTitles("", MainApp.currentBook.currentUnit.unitname);

		// 创建图像目录
		imageDir = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/img/";
		// The folder is per book: with selectedId 5 it is filesDir + "/book5/img/".
		File ddir = new File(imageDir);
		if (!ddir.exists()) {
			// If the folder cannot be created, the list, back button and request are never set up.
			if (!ddir.mkdirs()) return;
		}

		// 获取视图
		wordListView = (ListView)rootView.findViewById(R.id.lvWords);
		titleView = (TextView)rootView.findViewById(R.id.tvTitle);

		// 设置标题
		titleView.setText(MainApp.currentBook.currentUnit.unitname);

		// 设置返回按钮
		rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick (View v) {

				// 返回到单元界面
				activity.drawerLayout.closeDrawers();
				activity.navController.navigate(R.id.id_wordvideounit);
			}
		});

		// 设置请求参数
		new JsonRequestTask("https://api.example/v3/worddata/wordvideolist", 117,
			StringUtils.singletonMap("unitid", String.valueOf(MainApp.currentBook.currentUnit._id)), activity)
			.executeOnExecutor(cachedThreadPool);
	}

	//-------------------------------------------------------------------------------------------

	@Override
	public void onResume () {

		super.onResume();
		// Clears the inherited stopped flag each time the fragment returns to the foreground.
		stopped = false;
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		cachePath = "QuanoViaList";
		// Kept for getView, which inflates every new row with it.
		layoutInflater = inflater;
		return inflater.inflate(R.layout.fragment_wordvideolist, container, false);
	}

	//-------------------------------------------------------------------------------------------

	@Override
	public void onDataReceived (int fnum, String errMsg, JSONArray retArray, 
		String xmlString, byte[] binData) {

		// 117 is the id given to the request in onViewCreated; any other response reaching this
		// fragment is ignored.
		if (fnum != 117) return;

		// 获取数据
		if (retArray != null) {
			wordItems = new ArrayList<>();
			for (int i = 0; i < retArray.length(); i ++) {

				// 获取数据
				JSONArray item = retArray.optJSONArray(i);
				WordItem2 info = new WordItem2();

				int col;
				// Each row is a positional array: columns 1 to 7 give word, translation, prefix,
				// image name, image URL, video name and video URL, and column 0 is not stored; a
				// missing column becomes "".
				col = 0;
				item.optInt(col, 0); col ++;
				info.word = item.optString(col, ""); col ++;
				info.translation = item.optString(col, ""); col ++;
				info.meaningPrefix = item.optString(col, ""); col ++;
				info.imageName = item.optString(col, ""); col ++;
				info.imageUrl = item.optString(col, ""); col ++;
				info.videoName = item.optString(col, ""); col ++;
				info.videoUrl = item.optString(col, ""); col ++;

				// Line breaks and carets are removed, so "a^b\r\nc" becomes "abc".
				info.translation = info.translation.replace("\r\n", "");
				info.translation = info.translation.replace("^", "");
				info.translation = info.translation.replace("", "");

				// 加入到数据列表中
				wordItems.add(info);
			}
		}

		// With no words the title is blanked and no adapter is installed.
		if (wordItems == null || wordItems.size() <= 0) {
			titleView.setText("");
			return;
		}

		// 设置适配器
		QuanoViaAdapter adapter = new QuanoViaAdapter(wordItems);
		wordListView.setAdapter(adapter);
		wordListView.setOnItemClickListener(new ItemClickListener());
	}

	//-------------------------------------------------------------------------------------------

	// 自定义适配器
	public class QuanoViaAdapter extends BaseAdapter {

		/**
		 * The same list object as wordItems, so adapter positions match the indexes
		 * ItemClickListener reads.
		 */
		public final ArrayList<WordItem2> items;
		
		public QuanoViaAdapter (ArrayList<WordItem2> items) {

			this.items = items;
		}

		@Override
		public int getCount () {
			if (items != null) return items.size();
			return 0;
		}

		@Override
		public Object getItem (int position) {

			return items.get(position);
		}

		@Override
		public long getItemId (int position) {

			return position;
		}

		@Override
		public View getView (int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Rows are recycled: a new view is inflated only when none is offered, and its holder
			// is kept in the view tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.item_wordvideolist, parent, false);
				holder.wordText = (TextView) convertView.findViewById(R.id.tvWord);
				holder.chineseText = (TextView) convertView.findViewById(R.id.tvWordcn);
				holder.wordImage = (ImageView) convertView.findViewById(R.id.ivWord);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}

			WordItem2 info = items.get(position);
			holder.wordText.setText(info.word);

			// With prefix "1. " and translation "n. cat|v. hunt<br>x" the text becomes "1. n. cat
			// v. hunt x", which is then parsed as HTML.
			String cn = info.translation.replace("|", " ");
			cn = cn.replace("<br>", " ");
			cn = info.meaningPrefix + cn;

			holder.chineseText.setText(Html.fromHtml(cn));
			// The old picture is cleared and the row is tagged with its item, so a recycled row
			// shows no stale image and the download callback can tell whether the row still
			// belongs to this item.
			holder.wordImage.setImageDrawable(null);
			holder.wordImage.setTag(info);

			//加载图片
			if (TextUtils.isEmpty(info.imageName) || TextUtils.isEmpty(info.imageUrl))
				return convertView;

			String fpath = imageDir + info.imageName;
			File imgFile = new File(fpath);
			// A name that resolves outside the image folder, such as one containing "../", is
			// neither read nor downloaded.
			if (!isInsideDir(new File(imageDir), imgFile))
				return convertView;
			// A missing, non-regular or zero-length file counts as not yet downloaded.
			boolean needDownload = !(imgFile.exists() && imgFile.isFile() && imgFile.length() > 0);
			if (needDownload) {
				//需要下载
				final ImageView imageView = holder.wordImage;
				ImageLoadTask run = new ImageLoadTask(
					new ImageLoadTask.ImageCallback () {
						@Override
						public void onImageLoaded (Bitmap bitmap) {

							// If the row was reused for another item before the download finished,
							// the bitmap is dropped.
							if (imageView.getTag() != info) { return; }
							imageView.setImageBitmap(bitmap);
						}
					}, true);
				// Runs on the shared pool with the source URL and the target path inside imageDir.
				run.executeOnExecutor(cachedThreadPool, info.imageUrl, fpath);
			}
			else {
				// 直接加载
				holder.wordImage.setImageBitmap(BitmapFactory.decodeFile(fpath));
			}

			return convertView;
		}
		
		public class ViewHolder {

			public TextView chineseText;
			public TextView wordText;
			public ImageView wordImage;
		}
	}

	//---------------------------------------------------------------------------------------------

	private static boolean isInsideDir (File dir, File file) {

		try {
			// The trailing separator stops a sibling such as ".../img2/a" from matching ".../img".
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		}
		catch (IOException e) {
			// A path that cannot be resolved is treated as outside the folder.
			return false;
		}
	}

	//---------------------------------------------------------------------------------------------

	// 列表项点击事件
	public class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick (AdapterView<?> parent, View view, 
			int position, long id) {

			activity.drawerLayout.closeDrawers();
			
			// 记录单元学习进度
			MainApp.currentBook.currentUnit.StudyingIndex = position;

			// 播放微课
			WordItem2 info = wordItems.get(position);
			// Cached videos are named by book id and video name, so book 5 with "cat.mp4" gives
			// videoCacheDir + "5_cat.mp4".
			String vpath = MainApp.videoCacheDir + MainApp.lessonState.selectedId + "_" + info.videoName;
			File vFile = new File(vpath);
			// When no cached copy exists and both URL and name are known, playback goes through
			// the proxy server; otherwise the local path is passed on unchanged.
			if (!(vFile.exists() && vFile.length() > 0)) {
				//没有下载
				if (!TextUtils.isEmpty(info.videoUrl) && !TextUtils.isEmpty(info.videoName)) {
					vpath = MainApp.getProxyServer().getProxyUrl(info.videoUrl + "&filename=" + info.videoName);
				}
			}

			// The player receives the word as its title and the chosen path or URL.
			Intent iPlay = new Intent(activity, FilmPlayPortrait.class);
				iPlay.putExtra("title", info.word);
				iPlay.putExtra("url", vpath);
			startActivity(iPlay);

			// 记录学习记录
			SharedPreferences.Editor editor = 
				activity.getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE).edit();
			// The key is "ItemStudied" followed by the activity's pendingAction and the value is a
			// fixed text followed by the word; apply saves in the background.
			editor.putString(
				StringUtils.startBuilder("ItemStudied").append(activity.pendingAction).toString(), 
				StringUtils.startBuilder("\u60a8\u5b66\u4e60\u4e86\u5355\u8bcd\u201c").append(info.word).append("").toString());
			editor.apply();
		}
	}

	//---------------------------------------------------------------------------------------------
}
