/*
 * Runs a phonetic practice quiz as a fragment. When the view is created it takes the first entry
 * of WordHolder.wordList, keeps only its type 4 exercises as questions and shows the first one.
 * showQuestion fills an option list through OptionAdapter, and the continue button advances
 * questionIndex until the last question, then navigates onward. The play button streams the
 * current question's audio through one shared MediaPlayer, which onDestroyView releases.
 * showQuestion also decides isSayFast on the last question, and the continue button reads it to
 * pick the next screen.
 */
package com.brineria.czyydct.columns.phonetic;


import app.phonetic.image.PlayIconResetListener;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.czyydct.R;
import app.media.ContentFragment;
import app.phonetic.image.PlaybackErrorListener;
import app.phonetic.image.PlaybackStartListener;
import com.brineria.czyydct.userdata.ExerciseInfo;
import com.brineria.czyydct.userdata.OptionItem;
import com.brineria.czyydct.userdata.WordHolder;
import com.brineria.czyydct.userdata.WordItem2;
import com.brineria.czyydct.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PhoneticExercise extends ContentFragment {
    public TextView questionText;
    public ListView optionList;
    public ImageView playButton;
    public Button continueButton;
    public OptionAdapter optionAdapter;
    /**
     * Only the type 4 exercises of the first word item, in their original order; null when the
     * word list was empty.
     */
    public ArrayList<ExerciseInfo> questions;
    public ArrayList<WordItem2> lessonList;

    /**
     * Position in questions. It is shared by the continue button and showQuestion, and it only
     * moves forward.
     */
    public int questionIndex = 0;
    public MediaPlayer mediaPlayer;
    public ExerciseInfo currentQuestion;
    /**
     * Set only when the last question is shown: true if the first word item also has a type 3
     * exercise.
     */
    public boolean isSayFast;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("国际音标", "练一练");

        continueButton = rootView.findViewById(R.id.continue_bt);
        optionList = rootView.findViewById(R.id.lvSelectItems);
        questionText = rootView.findViewById(R.id.tvQuestion);
        playButton = rootView.findViewById(R.id.play_iv);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pauses any audio that is still playing and restores the play icon before the
                // question changes.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playButton.setImageResource(R.drawable.ic_play_accent);
                }

                // With three questions, taps move the index 0→1→2, and a tap on index 2 leaves the
                // quiz. The else-if compares against size−1 instead of using a plain else, so an
                // empty questions list navigates nowhere.
                if (questionIndex < questions.size() - 1) {
                    showQuestion(++questionIndex);
                } else if (questionIndex == questions.size() - 1) {
                    // isSayFast was set by showQuestion when the last question appeared, so it
                    // chooses between the say-fast screen and the phonetic home screen.
                    activity.navController.navigate(isSayFast ? R.id.id_phoneticsayfast : R.id.id_phonetichome);
                }
            }
        });
        //单词发音
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looks first for a cached file named from the selected lesson id, an underscore
                // and the audio name.
                String audioPath = MainApp.videoCacheDir + MainApp.lessonState.selectedId + "_" + currentQuestion.audioName;
                File audioFile = new File(audioPath);
                // A file that is missing or has zero length falls back to the proxy URL, with the
                // file name appended as an extra query parameter.
                if (!audioFile.exists() || audioFile.length() <= 0) {
                    audioPath = MainApp.getProxyServer().getProxyUrl(currentQuestion.audioUrl + "&filename=" + currentQuestion.audioName);
                }
                ImageView tempIv = playButton;
                // One player is reused for every tap. reset() returns it to the idle state, so
                // setDataSource can be called again.
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                } else {
                    mediaPlayer.reset();
                }
                try {
                    mediaPlayer.setDataSource(audioPath);
                    mediaPlayer.prepareAsync();
                    // The listeners receive the play icon, so they can update it when playback
                    // starts, completes or fails.
                    mediaPlayer.setOnPreparedListener(new PlaybackStartListener(PhoneticExercise.this, tempIv, null));
                    mediaPlayer.setOnCompletionListener(new PlayIconResetListener(PhoneticExercise.this, tempIv, null));
                    mediaPlayer.setOnErrorListener(new PlaybackErrorListener(PhoneticExercise.this, null));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        //组装试题集合
        lessonList = WordHolder.wordList;
        // Questions come only from the first word item. If that item has no type 4 exercise, the
        // list stays empty and no question is shown.
        if (lessonList != null && lessonList.size() > 0) {
            questions = new ArrayList<ExerciseInfo>();
            if (lessonList.get(0).exercises != null && lessonList.get(0).exercises.size() > 0) {
                for (int i = 0; i < lessonList.get(0).exercises.size(); i++) {
                    if (lessonList.get(0).exercises.get(i).type == 4) {
                        questions.add(lessonList.get(0).exercises.get(i));
                    }
                }
            }
            if (questions.size() > 0) {
                //默认显示第一道题目
                showQuestion(0);
            }
        } else {
            // No word data: tell the user and go to the phonetic follow screen instead.
            Toast.makeText(activity, "数据初始化失败", Toast.LENGTH_SHORT).show();
            activity.navController.navigate(R.id.id_phoneticfollow);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before inflating; the base class presumably reads it, and the fragment itself never
        // uses it again.
        cachePath = "PhoneticExercise";
        View view = inflater.inflate(R.layout.fragment_phoneticexercise, container, false);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops and releases the player. Nulling it makes the next play tap create a new player.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Rebuilds the option list for one question and rebinds the adapter and click listener.
     * currentQuestion must be set before the adapter draws, because getView reads it.
     */
    public void showQuestion(int index) {
        questionIndex = index;
        ArrayList<OptionItem> options = new ArrayList<OptionItem>();
        currentQuestion = questions.get(index);
        questionText.setText(currentQuestion.text);

        // Options are separated by CRLF. Translations use CRLF when present and otherwise
        // "&nbsp;". For options "a\r\nb\r\nc" and translations "x&nbsp;y", the third option gets
        // no translation.
        String[] arrOption = currentQuestion.options.split("\r\n");
        String[] arrTranslation = currentQuestion.translations.contains("\r\n")?
            currentQuestion.translations.split("\r\n"):
            currentQuestion.translations.split("&nbsp;");
        for (int i = 0; i < arrOption.length; i++) {
            OptionItem opt = new OptionItem();
            opt.text = arrOption[i];
            if (i < arrTranslation.length) {
                opt.translation = arrTranslation[i];
            }
            // answerIndex is a zero-based position kept as text, so "1" marks the second option. A
            // non-numeric value throws NumberFormatException here.
            if (i == Integer.parseInt(currentQuestion.answerIndex)) {
                opt.correct = true;
            }
            opt.answered = false;
            options.add(opt);
        }
        // The play button is hidden when the question has no audio name, so its click handler is
        // never reached without one.
        if (!TextUtils.isEmpty(currentQuestion.audioName)) {
            playButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.GONE);
        }

        //判断是否进入跟我说阶段（如果跟我说中没有质询则显示【回到主页】）
        if (questionIndex == questions.size() - 1) {
            isSayFast = false;
            if (lessonList.get(0).exercises != null && lessonList.get(0).exercises.size() > 0) {
                for (int i = 0; i < lessonList.get(0).exercises.size(); i++) {
                    if (lessonList.get(0).exercises.get(i).type == 3) {
                        isSayFast = true;
                        break;
                    }
                }
            }
            if(!isSayFast){
                continueButton.setText("回到主页");
            }
        }

        optionAdapter = new OptionAdapter(activity, options);
        optionList.setAdapter(optionAdapter);

        optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tap marks the tapped option and the whole question as answered. A tap after
                // answering marks one more option.
                OptionItem opt = (OptionItem) parent.getItemAtPosition(position);
                opt.answered = true;
                currentQuestion.answered = true;
                // 动作回应
                if (opt.correct) {
                    activity.playRightSound();
                } else {
                    activity.playWrongSound();
                }
                // Redrawing lets getView reveal the translations and result icons now that
                // currentQuestion.answered is true.
                optionAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Draws the options of the current question. Its display depends on both OptionItem flags and
     * currentQuestion.answered.
     */
    public class OptionAdapter extends BaseAdapter {

        public ArrayList<OptionItem> items;
        public LayoutInflater inflater = null;

        public OptionAdapter(Context context, ArrayList<OptionItem> objects) {
            items = objects;
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled rows keep their old visibility, so every branch sets the container's visibility
         * explicitly before returning.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            OptionViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_select_option, parent, false);
                viewHolder = new OptionViewHolder();
                viewHolder.container = convertView.findViewById(R.id.iv_ll);
                viewHolder.textView = convertView.findViewById(R.id.tvSelect);
                viewHolder.translationText = convertView.findViewById(R.id.tvSelect2);
                viewHolder.resultIcon = convertView.findViewById(R.id.ivSelect);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (OptionViewHolder) convertView.getTag();
            }
            OptionItem option = items.get(position);
            String str = !TextUtils.isEmpty(option.text) ? option.text.trim() : "";
            String translation = !TextUtils.isEmpty(option.translation) ? option.translation.trim() : "";
            // Option text and translation may contain HTML markup, so both are rendered through
            // Html.fromHtml after trimming.
            viewHolder.textView.setText(Html.fromHtml(str));
            viewHolder.translationText.setText(Html.fromHtml(translation));
            // After an answer, the chosen option shows a correct or error icon and an unchosen
            // correct option shows the correct icon. Other options hide the icon but keep its
            // space.
            if (currentQuestion.answered) {
                viewHolder.translationText.setVisibility(View.VISIBLE);
                if (option.answered) {
                    if (option.correct) {
                        viewHolder.resultIcon.setImageResource(R.drawable.word_correct);
                    } else {
                        viewHolder.resultIcon.setImageResource(R.drawable.word_error);
                    }
                } else {
                    if (option.correct) {
                        viewHolder.resultIcon.setImageResource(R.drawable.word_correct);
                    } else {
                        viewHolder.container.setVisibility(View.INVISIBLE);
                        return convertView;
                    }
                }
            } else {
                // Before an answer, the translation and the icon container are both removed from
                // the layout.
                viewHolder.translationText.setVisibility(View.GONE);
                // 未作答时隐藏结果图标
                viewHolder.container.setVisibility(View.GONE);
                return convertView;
            }
            viewHolder.container.setVisibility(View.VISIBLE);
            return convertView;
        }

        /**
         * Holds the row's views so recycled rows skip findViewById.
         */
        public class OptionViewHolder {
            public LinearLayout container;
            public TextView textView;
            public TextView translationText;
            public ImageView resultIcon;
        }
    }
}
