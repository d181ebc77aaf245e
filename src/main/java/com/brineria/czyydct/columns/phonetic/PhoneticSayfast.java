/*
 * Lists the type-3 exercises of the first word in WordHolder.wordList and plays a row's audio when
 * it is tapped. One MediaPlayer is shared by all rows. playIcon remembers the icon of the row last
 * started, so the next tap can reset it before a new clip plays. Audio comes from a cached file
 * when one exists, and otherwise from the exercise URL routed through the app's proxy server. The
 * player is released when the view is destroyed.
 */
package com.brineria.czyydct.columns.phonetic;



import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.czyydct.R;
import app.media.ContentFragment;
import app.phonetic.image.PlayIconResetListener;
import app.phonetic.image.PlaybackErrorListener;
import app.phonetic.image.PlaybackStartListener;
import com.brineria.czyydct.userdata.ExerciseInfo;
import com.brineria.czyydct.userdata.WordHolder;
import com.brineria.czyydct.userdata.WordItem2;
import com.brineria.czyydct.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 国际音标 - 看谁说的快
 */
public class PhoneticSayfast extends ContentFragment {
	public MediaPlayer mediaPlayer;
	public ImageView playIcon;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		cachePath = "PhoneticSayfast";
		return inflater.inflate(R.layout.fragment_phoneticsayfast, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.activity.setTitles("国际音标", "看谁说的快");

		Button continue_bt=(Button) rootView.findViewById(R.id.continue_bt);
		ListView listView=(ListView) rootView.findViewById(R.id.listview);
		// Only the first word's exercises are read, and any other entries in the list are ignored.
		ArrayList<WordItem2> list=WordHolder.wordList;
		if (list!=null && list.size() > 0) {
			// only exercises of type 3 belong to this page
			ArrayList<ExerciseInfo> exerciseInfos=new ArrayList<>();
			if (list.get(0).exercises!=null && list.get(0).exercises.size()>0) {
				for (int i = 0; i < list.get(0).exercises.size(); i++) {
					if (list.get(0).exercises.get(i).type==3) {
						exerciseInfos.add(list.get(0).exercises.get(i));
					}
				}
			}
			listView.setAdapter(new ItemAdapter(this.activity,exerciseInfos));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
					ExerciseInfo wordItem = (ExerciseInfo) parent.getItemAtPosition(position);
					String url;
					File fileItem;
					// Cached audio is named after the selected lesson id and the audio name, for
					// example selectedId 7 and audioName "a.mp3" give videoCacheDir + "7_a.mp3".
					url = MainApp.videoCacheDir + MainApp.lessonState.selectedId + "_" + wordItem.audioName;
					fileItem = new File(url);
					// A file of zero length counts as missing, so the code falls back to the
					// network URL with the filename appended, passed through the proxy.
					if (!fileItem.exists() || fileItem.length() <= 0) {
						url = wordItem.audioUrl + "&filename=" + wordItem.audioName;
						url = MainApp.getProxyServer().getProxyUrl(url);
					}
					final ImageView playiv = itemView
							.findViewById(R.id.play_iv);
					// Puts the previously playing row's icon back to its idle drawable, which
					// drawable depending on the view id, before this row takes over.
					if (playIcon != null) {
						if (playIcon.getId() == R.id.hf_iv) {
							playIcon.setImageResource(R.drawable.ic_playdd);
						} else {
							playIcon.setImageResource(R.drawable.ic_play_accent);
						}
						playIcon = null;
					}

					// The player is created on the first tap only. Later taps call reset so that
					// setDataSource may be called again on the same instance.
					if (mediaPlayer == null) {
						mediaPlayer = new MediaPlayer();
					}else {
						mediaPlayer.reset();
					}
					try {
						// The icon is recorded before preparing, so that a later tap or a listener
						// can find it even if preparation fails.
						playIcon = playiv;
						mediaPlayer.setDataSource(url);
						mediaPlayer.prepareAsync();
						mediaPlayer
								.setOnPreparedListener(new PlaybackStartListener(PhoneticSayfast.this, playiv, null));
						mediaPlayer
								.setOnCompletionListener(new PlayIconResetListener(PhoneticSayfast.this, playiv, null));
						mediaPlayer
								.setOnErrorListener(new PlaybackErrorListener(PhoneticSayfast.this, null));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});

		}else {
			// With no word data, the user is told initialisation failed and sent back to the
			// exercise page.
			Toast.makeText(this.activity, "数据初始化失败", Toast.LENGTH_SHORT).show();
			this.activity.navController.navigate(R.id.id_phoneticexercise);
		}
		continue_bt.setText("回到主页");
		continue_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PhoneticSayfast.this.activity.navController.navigate(R.id.id_phonetichome);
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops only a playing player, then releases and clears it so that a recreated view starts
		// with a new instance.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Adapter over the filtered exercises, and each row shows only the exercise text.
	 */
	public static class ItemAdapter extends BaseAdapter {
		public ArrayList<ExerciseInfo> mItems;
		public LayoutInflater mInflater;

		public ItemAdapter(Context context, ArrayList<ExerciseInfo> items) {
			this.mItems = items;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return this.mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return this.mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are the positions themselves.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = this.mInflater.inflate(R.layout.item_sayfast, parent, false);
				holder = new ViewHolder();
				holder.title = convertView.findViewById(R.id.tv);
				ImageView play_iv=(ImageView) convertView.findViewById(R.id.play_iv);
				// The holder is stored as the tag so recycled rows reuse the looked-up TextView
				// instead of searching again.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ExerciseInfo item = mItems.get(position);
			holder.title.setText(item.text);
			return convertView;
		}

		public static class ViewHolder {
			public TextView title;
		}
	}
}
