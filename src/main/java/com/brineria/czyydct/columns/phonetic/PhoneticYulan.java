/*
 * Plays an introductory video from WordHolder.videoPath inside a VideoView that has a
 * MediaController. Tapping the play image hides it and the hint, then shows a loading bar and the
 * video area. It reloads the path with a prepared listener that hides the loader and starts
 * playback. When playback completes, the layout swaps back to the play image and hint unless the
 * fragment is stopped. The continue button returns to the phonetic home page.
 */
package com.brineria.czyydct.columns.phonetic;



import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.brineria.czyydct.R;
import app.media.ContentFragment;
import com.brineria.czyydct.userdata.WordHolder;

public class PhoneticYulan extends ContentFragment {
	public RelativeLayout hintLayout;
	public FrameLayout videoContainer;
	public ImageView playImage;
	public MediaController mediaController;
	public ProgressBar loadingBar;
	public VideoView videoView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		cachePath = "PhoneticYulan";
		return inflater.inflate(R.layout.fragment_phoneticyulan, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.activity.setTitles("国际音标", "国际音标介绍");

		this.videoContainer = (FrameLayout) this.rootView
				.findViewById(R.id.flVideo);
		this.loadingBar = (ProgressBar) this.rootView
				.findViewById(R.id.pbLoading);
		this.videoView = (VideoView) this.rootView
				.findViewById(R.id.video_view);
		Button continue_bt = (Button) this.rootView
				.findViewById(R.id.continue_bt);
		this.playImage = (ImageView) this.rootView.findViewById(R.id.play_iv);
		this.hintLayout = (RelativeLayout) this.rootView
				.findViewById(R.id.hy_rl);
		this.mediaController = new MediaController(this.activity);
		this.mediaController.setAnchorView(this.videoView);
		this.videoView.setMediaController(this.mediaController);
		// Loads the path once up front, and each play tap loads it again.
		this.videoView.setVideoPath(WordHolder.videoPath);
		this.videoView
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Once the inherited stopped flag is set, completion makes no view
						// changes.
						if (PhoneticYulan.this.stopped)
							return;
						PhoneticYulan.this.mediaController.show();
						// 8 is View.GONE and 0 is View.VISIBLE, here and in the click handler.
						PhoneticYulan.this.videoContainer.setVisibility(8);
						PhoneticYulan.this.playImage.setVisibility(0);
						PhoneticYulan.this.hintLayout.setVisibility(0);
					}
				});
		continue_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhoneticYulan.this.activity.navController.navigate(R.id.id_phonetichome);
			}
		});
		this.playImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhoneticYulan.this.playImage.setVisibility(8);
				PhoneticYulan.this.loadingBar.setVisibility(0);
				PhoneticYulan.this.hintLayout.setVisibility(8);
				PhoneticYulan.this.videoContainer.setVisibility(0);
				// The listener is set before the path, so the preparation started by setVideoPath
				// below reaches it.
				PhoneticYulan.this.videoView
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								PhoneticYulan.this.loadingBar
										.setVisibility(8);
								// Playback starts only after preparation, and the loading bar
								// stays visible until then.
								PhoneticYulan.this.videoView.start();
								PhoneticYulan.this.videoView.requestFocus();
							}
						});
				PhoneticYulan.this.videoView
						.setVideoPath(WordHolder.videoPath);
			}
		});
	}
}
