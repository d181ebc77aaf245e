/*
 * Shows the games home screen with two entries, one for the link game and one for the crossword
 * game. On its first visit it requests game parameters (request id 99), stores them on the
 * activity and sets isLoaded. Only after that does it attach the click listeners. Later visits see
 * isLoaded and attach the listeners straight away, so the entries are clickable only once
 * parameters have loaded.
 */
package com.brineria.czyydct.columns.games;

import app.dialog.game.GameCrossClickListener;
import app.dialog.game.GameLinkClickListener;
import app.media.ContentFragment;
import app.media.JsonRequestTask;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.R;

import java.util.HashMap;

import org.json.JSONArray;

public class gameHome extends ContentFragment
{
	public LinearLayout linkLinkLayout;
	public LinearLayout crossWordLayout;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		cachePath = "GameHome";
		layoutResId = R.layout.fragment_gamehome;
		return inflater.inflate(R.layout.fragment_gamehome, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View itemView, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(itemView, savedInstanceState);
		linkLinkLayout = rootView.findViewById(R.id.llLinkLink);
		crossWordLayout = rootView.findViewById(R.id.llCrossWord);
		// Until the parameters are loaded, both entries have no click listener; onDataReceived
		// attaches them when the response arrives.
		if (!activity.isLoaded)
		{
			HashMap<String, String> map = new HashMap<>();
			JsonRequestTask mTask = new JsonRequestTask("https://api.example/v3/game/gamepara", 99, map, activity);
			mTask.executeOnExecutor(cachedThreadPool);
		} else
		{
			linkLinkLayout.setOnClickListener(new GameLinkClickListener(this));
			crossWordLayout.setOnClickListener(new GameCrossClickListener(this));
		}
		// The images are set on every visit, whether or not the parameters are loaded.
		ImageView ivLinkLink = rootView.findViewById(R.id.ivLinkLink);
		ivLinkLink.setImageResource(R.drawable.pic_link);
		ImageView ivCrossword = rootView.findViewById(R.id.ivCrossword);
		ivCrossword.setImageResource(R.drawable.pic_cross);
	}

	@Override
	public void onDataReceived(int id, String url, JSONArray data, String action, byte[] content)
	{
		if (id == 99)
		{
			// A null or empty response leaves isLoaded false and the entries without listeners, so
			// the request runs again on the next visit.
			if (data != null && data.length() > 0)
			{
				JSONArray jArray = data.optJSONArray(0);
				// Only the first row is read; each missing field falls back to its default, for
				// example 60 for textbookIndex.
				activity.textbookIndex = jArray.optInt(0, 60);
				activity.textbookChapterIndex = jArray.optInt(1, 95);
				activity.favoriteIndex = jArray.optInt(2, 120);
				activity.videoIndex = jArray.optInt(3, 95);
				activity.homeIndex = jArray.optInt(4, 70);
				activity.noteIndex = jArray.optInt(5, 98);
				activity.isLoaded = true;
				// The listeners are attached here, after the values they may use have been stored.
				linkLinkLayout.setOnClickListener(new GameLinkClickListener(this));
				crossWordLayout.setOnClickListener(new GameCrossClickListener(this));
			}
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}
}
