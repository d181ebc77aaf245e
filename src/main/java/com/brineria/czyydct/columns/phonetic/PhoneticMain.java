/*
 * Shows one phonetic lesson screen built from the shared word list. Element 0 supplies the
 * bullet-point description, the optional lesson video and the phonetic string that decides how
 * that video is first shown. Elements 1 to 3 fill up to three example rows. Each row can play two
 * audio clips, one from its phonetic line and one from its meaning line, through the single
 * MediaPlayer that playAudio creates or resets and onDestroyView releases. Audio and video come
 * from a local cache file when one exists with content, otherwise from a URL produced by the app's
 * proxy server.
 */
package com.brineria.czyydct.columns.phonetic;


import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.brineria.czyydct.R;
import app.media.ContentFragment;
import app.media.AppUtils;
import app.text.StringUtils;
import app.phonetic.image.PlayIconResetListener;
import app.phonetic.image.PlaybackErrorListener;
import app.phonetic.image.PlaybackStartListener;
import com.brineria.czyydct.userdata.WordHolder;
import com.brineria.czyydct.userdata.WordItem2;
import com.brineria.czyydct.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PhoneticMain extends ContentFragment
{
    public MediaController mediaController;
    public ImageView playIcon;
    public RelativeLayout hintLayout;
    public FrameLayout videoFrame;
    public ImageView enImage1;
    public ImageView enImage2;
    public ImageView enImage3;
    public ImageView empImage1;
    public ImageView empImage2;
    public ImageView empImage3;
    public ProgressBar loadingBar;
    /**
     * One player serves every audio row. It is created lazily by playAudio, reset for each new
     * clip, and released and nulled in onDestroyView, so starting a clip stops whatever clip was
     * playing before.
     */
    public MediaPlayer mediaPlayer;
    public VideoView videoView;
    public ScrollView scrollView;
    /**
     * Holds the same list object as WordHolder.wordList. The click handlers read it on each tap,
     * so element n must exist when row n is tapped.
     */
    public ArrayList<WordItem2> wordItems;

    /**
     * Picks a source for one clip and starts preparing it on the shared player. It passes the
     * video cache directory, the selected lesson id and "_" plus the file name to
     * StringUtils.appendIntAndText to get a cache path, and uses the proxy URL when that file
     * cannot be used. imageView is the tapped row's icon, which is handed to the start and
     * completion listeners.
     */
    public static void playAudio(PhoneticMain phoneticMain, String filename, String url, ImageView imageView)
    {
        String videotempfile = StringUtils.appendIntAndText(new StringBuilder().append(MainApp.videoCacheDir), MainApp.lessonState.selectedId, "_" + filename);
        File file = new File(videotempfile);
        // A file that is missing or has zero length counts as not cached. The url gets
        // "&filename=" appended, so it is expected to already carry a query string.
        if(!file.exists() || file.length() <= 0)
        {
            videotempfile = MainApp.getProxyServer().getProxyUrl(url + "&filename=" + filename);
        }
        if(phoneticMain.mediaPlayer==null)
        {
            phoneticMain.mediaPlayer=new MediaPlayer();
        }
        else
        {
            // reset puts a used player back into the idle state that setDataSource requires.
            // Without it, a second tap would fail when it tries to set a new source.
            phoneticMain.mediaPlayer.reset();
        }
        try{
            phoneticMain.mediaPlayer.setDataSource(videotempfile);
            // Preparation runs in the background. The prepared, completion and error listeners set
            // next are all handed this fragment, and the first two also get the tapped icon.
            phoneticMain.mediaPlayer.prepareAsync();
            phoneticMain.mediaPlayer.setOnPreparedListener(new PlaybackStartListener(phoneticMain, imageView, null));
            phoneticMain.mediaPlayer.setOnCompletionListener(new PlayIconResetListener(phoneticMain, imageView, null));
            phoneticMain.mediaPlayer.setOnErrorListener(new PlaybackErrorListener(phoneticMain, null));

        }
        catch(IOException exception)
        {
            // On an IOException the player is left reset with no source and no new listeners, and
            // the next tap simply tries again.
            exception.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Sets the two title strings shown by the hosting activity for this screen.
        activity.setTitles("国际音标", "跟我学");

        TextView tv1=rootView.findViewById(R.id.en_tv1);
        TextView tv2=rootView.findViewById(R.id.en_tv2);
        TextView tv3=rootView.findViewById(R.id.en_tv3);
        LinearLayout l1=rootView.findViewById(R.id.en_l1);
        LinearLayout l2=rootView.findViewById(R.id.en_l2);
        LinearLayout l3=rootView.findViewById(R.id.en_l3);

        enImage1=rootView.findViewById(R.id.en_iv1);
        enImage2=rootView.findViewById(R.id.en_iv2);
        enImage3=rootView.findViewById(R.id.en_iv3);

        empImage1=rootView.findViewById(R.id.emp_iv1);
        empImage2=rootView.findViewById(R.id.emp_iv2);
        empImage3=rootView.findViewById(R.id.emp_iv3);

        TextView empTv1=rootView.findViewById(R.id.emp_tv1);
        TextView empTv2=rootView.findViewById(R.id.emp_tv2);
        TextView empTv3=rootView.findViewById(R.id.emp_tv3);

        LinearLayout emp2=rootView.findViewById(R.id.emp_l2);
        LinearLayout emp3=rootView.findViewById(R.id.emp_l3);

        videoView = rootView.findViewById(R.id.video_view);

        scrollView = rootView.findViewById(R.id.scrollView);

        LinearLayout linearLayout=rootView.findViewById(R.id.jq_ll);
        Button bt=rootView.findViewById(R.id.continue_bt);
        playIcon = rootView.findViewById(R.id.play_iv);
        hintLayout = rootView.findViewById(R.id.hy_rl);
        videoFrame = rootView.findViewById(R.id.flVideo);
        loadingBar = rootView.findViewById(R.id.pbLoading);

        // Phonetic rows 1 to 3 map to list elements 1 to 3. Each tap first sets the other two row
        // icons back to ic_play_accent, so only the tapped row's icon is left for the playback
        // listeners to change.
        l1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                enImage2.setImageResource(R.drawable.ic_play_accent);
                enImage3.setImageResource(R.drawable.ic_play_accent);
                playAudio( PhoneticMain.this, wordItems.get(1).enAudioFileName, wordItems.get(1).enAudioUrl, enImage1);

            }
        });

        l2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                enImage1.setImageResource(R.drawable.ic_play_accent);
                enImage3.setImageResource(R.drawable.ic_play_accent);
                playAudio(PhoneticMain.this, wordItems.get(2).enAudioFileName, wordItems.get(2).enAudioUrl, enImage2);

            }
        });

        l3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                enImage1.setImageResource(R.drawable.ic_play_accent);
                enImage2.setImageResource(R.drawable.ic_play_accent);
                playAudio(PhoneticMain.this, wordItems.get(3).enAudioFileName, wordItems.get(3).enAudioUrl, enImage3);

            }
        });

        // Meaning icons use ic_playdd instead and play the emp clip of the same element as their
        // row.
        empImage1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                empImage2.setImageResource(R.drawable.ic_playdd);
                empImage3.setImageResource(R.drawable.ic_playdd);
                playAudio(PhoneticMain.this, wordItems.get(1).empAudioFileName, wordItems.get(1).empAudioUrl, empImage1);

            }
        });

        empImage2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                empImage1.setImageResource(R.drawable.ic_playdd);
                empImage3.setImageResource(R.drawable.ic_playdd);
                playAudio(PhoneticMain.this, wordItems.get(2).empAudioFileName, wordItems.get(2).empAudioUrl, empImage2);

            }
        });

        empImage3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                empImage2.setImageResource(R.drawable.ic_playdd);
                empImage1.setImageResource(R.drawable.ic_playdd);
                playAudio(PhoneticMain.this, wordItems.get(3).empAudioFileName, wordItems.get(3).empAudioUrl, empImage3);

            }
        });

        // Tapping the meaning text does exactly what tapping its icon does. For example, empTv2
        // resets icons 1 and 3, plays element 2's emp clip and passes empImage2 as the icon.
        empTv1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                empImage2.setImageResource(R.drawable.ic_playdd);
                empImage3.setImageResource(R.drawable.ic_playdd);
                playAudio(PhoneticMain.this, wordItems.get(1).empAudioFileName, wordItems.get(1).empAudioUrl, empImage1);

            }
        });

        empTv2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                empImage1.setImageResource(R.drawable.ic_playdd);
                empImage3.setImageResource(R.drawable.ic_playdd);
                playAudio(PhoneticMain.this, wordItems.get(2).empAudioFileName, wordItems.get(2).empAudioUrl, empImage2);

            }
        });

        empTv3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                empImage2.setImageResource(R.drawable.ic_playdd);
                empImage1.setImageResource(R.drawable.ic_playdd);
                playAudio(PhoneticMain.this, wordItems.get(3).empAudioFileName, wordItems.get(3).empAudioUrl, empImage3);

            }
        });

        // The continue button moves on to the phonetic reading destination.
        bt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activity.navController.navigate(R.id.id_phoneticread);
            }
        });

        // Used when the video is not shown at once. The tap swaps the hint and play icon for the
        // video frame and a loading bar until the video is ready.
        playIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                playIcon.setVisibility(View.GONE);
                hintLayout.setVisibility(View.GONE);
                videoFrame.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.VISIBLE);
                // The prepared listener is set only on this tap, so the video starts when the user
                // asks and not as soon as setVideoPath loads it. It relies on the mediaController
                // created in the video block below.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                {
                    @Override
                    public void onPrepared(MediaPlayer player)
                    {
                        loadingBar.setVisibility(View.GONE);
                        videoView.start();
                        videoView.requestFocus();
                        mediaController.show();
                    }
                });
            }
        });

        // The list is read after the listeners are attached, but before any tap can run them.
        wordItems = WordHolder.wordList;
        if(null!=wordItems && wordItems.size() > 0)
        {

            // The size counts element 0 too, so 2 means one example row, 3 means two and 4 means
            // three. A size of 1 or above 4 matches no branch, which leaves the row texts and
            // visibility as the layout sets them.
            if(wordItems.size() == 2)
            {
                tv1.setText(wordItems.get(1).phonetic);
                l2.setVisibility(View.GONE);
                l3.setVisibility(View.GONE);

                empTv1.setText(Html.fromHtml(wordItems.get(1).meaningHtml));
            }
            else if( wordItems.size() == 3 )
            {
                tv1.setText(wordItems.get(1).phonetic);
                tv2.setText(wordItems.get(2).phonetic);
                empTv1.setText((Html.fromHtml(wordItems.get(1).meaningHtml)));
                empTv2.setText(Html.fromHtml(wordItems.get(2).meaningHtml));

                emp2.setVisibility(View.VISIBLE);

                l3.setVisibility(View.GONE);
            }
            else
                if( wordItems.size() == 4 )
                {
                    tv1.setText(wordItems.get(1).phonetic);
                    tv2.setText(wordItems.get(2).phonetic);
                    tv3.setText(wordItems.get(3).phonetic);

                    empTv1.setText(Html.fromHtml(wordItems.get(1).meaningHtml));
                    empTv2.setText(Html.fromHtml(wordItems.get(2).meaningHtml));
                    empTv3.setText(Html.fromHtml(wordItems.get(3).meaningHtml));
                    emp2.setVisibility(View.VISIBLE);
                    emp3.setVisibility(View.VISIBLE);
                }

            // Each CRLF-separated line of element 0's description becomes its own dark gray bullet
            // TextView with 2dp margins on every side. A description without CRLF gives a single
            // bullet, and each line is parsed as HTML.
            String[] splits= wordItems.get(0).description.split("\r\n");
            TextView textView;
            for(int i = 0; i < splits.length; i++)
            {
                textView=new TextView(activity);
                textView.setTextColor(Color.DKGRAY);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(AppUtils.dpToPx(activity,2), AppUtils.dpToPx(activity,2), AppUtils.dpToPx(activity,2), AppUtils.dpToPx(activity,2));
                textView.setLayoutParams(layoutParams);
                textView.setText(Html.fromHtml("•" + splits[i]));
                linearLayout.addView(textView);

            }

            // The video block runs only when element 0 names a video file. An empty name skips the
            // controller and leaves the video parts as the layout sets them.
            if(!TextUtils.isEmpty(wordItems.get(0).videoFileName))
            {
                // The controller is anchored to the video view so its bar is placed over the
                // video.
                mediaController = new MediaController(activity);
                mediaController.setAnchorView(videoView);
                videoView.setMediaController(mediaController);

                // Uses the same cache path form and the same proxy fallback rule as playAudio,
                // only for element 0's video.
                String videotempfile = MainApp.videoCacheDir + MainApp.lessonState.selectedId + "_" + wordItems.get(0).videoFileName;
                File file = new File(videotempfile);
                if(file.exists() && file.length() > 0)
                {
                    videoView.setVideoPath(videotempfile);
                }
                else
                {
                    videotempfile = MainApp.getProxyServer().getProxyUrl(wordItems.get(0).videoUrl + "&filename=" + wordItems.get(0).videoFileName);
                    videoView.setVideoPath(videotempfile);
                }
                // For these sounds the video is shown at once, paused on its first frame
                if((wordItems.get(0).phonetic.contains("eɪ") || wordItems.get(0).phonetic.contains("au") || wordItems.get(0).phonetic.contains("uə") || wordItems.get(0).phonetic.contains("tr") || wordItems.get(0).phonetic.contains("ts")))
                {
                    hintLayout.setVisibility(View.GONE);
                    videoFrame.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.VISIBLE);
                    // For the listed sounds, the video frame and loading bar appear without a tap.
                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                    {
                        @Override
                        public void onPrepared(MediaPlayer player)
                        {
                            // Playback is started and paused at once, then the view scrolls back
                            // to the top once the video is ready.
                            loadingBar.setVisibility(View.GONE);
                            videoView.start();
                            videoView.requestFocus();
                            videoView.pause();
                            mediaController.show();
                            scrollView.scrollTo(0, 0);
                        }
                    });
                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                    {
                        @Override
                        public void onCompletion(MediaPlayer player)
                        {
                            // stopped comes from ContentFragment. When it is set, the completion
                            // event is ignored and no view is touched.
                            if(stopped)
                            {
                                return;
                            }
                            mediaController.show();
                        }
                    });

                }
                else
                {
                    // For all other sounds, the hint is shown and the frame stays hidden until
                    // playIcon is tapped.
                    hintLayout.setVisibility(View.VISIBLE);
                    videoFrame.setVisibility(View.GONE);
                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                    {
                        @Override
                        public void onCompletion(MediaPlayer player)
                        {
                            if(stopped)
                            {
                                return;
                            }
                            // After the video ends, the frame is hidden again and the play icon
                            // and hint come back, so the user can start it again through playIcon.
                            mediaController.show();
                            videoFrame.setVisibility(View.GONE);
                            playIcon.setVisibility(View.VISIBLE);
                            hintLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
        else
        {
            // A null or empty list means there is nothing to show, so the screen shows a short
            // toast and moves back to the phonetic home destination.
            Toast.makeText(activity, "数据初始化失败", Toast.LENGTH_SHORT).show();
            activity.navController.navigate(R.id.id_phonetichome);
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The player is stopped only while it is playing, then released. Setting it to null makes
        // the next playAudio create a new player rather than reuse a released one.
        if( mediaPlayer!=null ){
            if( mediaPlayer.isPlaying() )
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer=null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Sets the inherited cachePath to this screen's key before the layout is inflated.
        // attachToRoot is false, so the fragment's container adds the view itself.
        cachePath = "PhoneticMain";
        return inflater.inflate(R.layout.fragment_phoneticmain, container, false);
    }
}
