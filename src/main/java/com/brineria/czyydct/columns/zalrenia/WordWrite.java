/*
 * Runs a spelling drill for one word card taken from the host activity's word list. It shows the
 * word's meaning, phonetic and audio, hides the spelling behind underscore slots, and lets the
 * user fill those slots by tapping shuffled letter tiles. The text of wordView is the working
 * answer, one "_ " pair per character. The letter, delete and clear handlers edit that text in
 * place and count presses in mistakeCount. submitAnswer scores the text once per edit, guarded by
 * the submitted flag, and writes the best score onto the card. The navigation handlers then move
 * currentWordIndex and reopen a screen. A unitId of -100 switches the title, the add button and
 * the end destination to the word-book variant.
 */
package com.brineria.czyydct.columns.zalrenia;

import app.text.StringUtils;
import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.JsonRequestTask;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Relies on the inherited fields activity, rootView and cachedThreadPool, and on helpers such as
 * applyImageLevel from the superclass.
 */
public class WordWrite extends ContentFragment {
    /**
     * Views looked up in onViewCreated; after scoring, the five shield icons show the score level
     * as filled or empty shields.
     */
    public TextView wordView;
    public Button prevButton;
    public Button nextButton;
    public LinearLayout shieldLayout;
    public LinearLayout scoreLayout;
    public LinearLayout historyScoreLayout;
    public TextView spyView;
    public TextView scoreView;
    public TextView historyScoreView;
    public TextView commentView;
    public ImageView shieldView1;
    public ImageView shieldView2;
    public ImageView shieldView3;
    public ImageView shieldView4;
    public ImageView shieldView5;

    /**
     * Card at activity.currentWordIndex; submitAnswer writes its best score (famil) and level
     * (usage) back into it, and the navigation handler may initialise them.
     */
    public WordsFragment.WordItem currentWord;
    /**
     * Tag of the most recent add/remove request; onDataReceived drops any response whose feedback
     * differs, so only the latest tap produces a toast.
     */
    public String pendingWord;
    /**
     * One "_ " pair per character of the word, so character i of the answer sits at index 2*i of
     * the working text; stays empty when the word is empty.
     */
    public String blankText;
    /**
     * Counts letter taps, deletions and peeks since the last clear or score; submitAnswer divides
     * by it.
     */
    public int mistakeCount;
    /**
     * True when there is no new input to score; it starts true so that pressing a navigation
     * button before typing anything does not score a blank answer.
     */
    public boolean submitted;


    /**
     * Single player shared by both audio icons; onDestroyView releases it and sets it to null,
     * which AudioClickListener checks for.
     */
    public MediaPlayer player;
    /**
     * Id of the icon tapped last; the player callbacks use it to find the icon they update.
     */
    public int playingViewId;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // cachePath and layoutResId are inherited fields, set for this screen before the layout is
        // inflated.
        cachePath = "WordWrite";
        layoutResId = R.layout.fragment_wordwrite;
        return inflater.inflate(layoutResId, container, false);
    }

    @Override
    public void onDataReceived(int jsonCode, String feedback, JSONArray jsonArray, String errText, byte[] bytes) {
        // Code 72 is the request code that the add button's listener gives its task; other codes
        // are ignored.
        switch (jsonCode) {
            case 72:
                if (!feedback.equals(pendingWord))return;
                // In word-book mode (unitId -100) the button removes the word, otherwise it adds
                // it, so the toast wording follows the same test; success is reported only when
                // errText is exactly OK.
                String sx=activity.unitId==-100?"移出":"添加";
                String wordx=wordView.getText().toString();
                String msgx=errText.equals("OK")?(sx+"单词“"+wordx+"”成功。"):("未能正确"+sx+"单词“"+wordx+"，请稍后再试。");
                Toast.makeText(activity, msgx,  Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Stops and releases the player and cancels the peek timer, so neither calls back into a
        // view that has been torn down.
        super.onDestroyView();
        if(player!=null){
            if(player.isPlaying())player.stop();
            player.release();
            player=null;
        }
        if(revealTimer!=null)revealTimer.cancel();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Resets an out-of-range index to the first card before the card is read below.
        if (activity.currentWordIndex >= activity.wordCards.size() ) activity.currentWordIndex = 0;

        // A new player is created for each view; its callbacks look up the icon by playingViewId
        // at call time instead of holding a reference to it.
        player=new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                ImageView imageView=rootView.findViewById(playingViewId);
                imageView.setImageLevel(0);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                View v = rootView;
                // Completion can arrive after the view is gone, so a missing root or icon is
                // skipped; otherwise applyImageLevel restores the icon.
                if (v==null)return;
                ImageView currentImageView = v.findViewById(playingViewId);
                if (currentImageView!=null) applyImageLevel(currentImageView);
            }
        });

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        wordView = rootView.findViewById(R.id.tvWorden);
        TextView wordCnView = rootView.findViewById(R.id.tvWordcn);
        TextView wordPhView = rootView.findViewById(R.id.tvPhonetic);
        ImageView audioImgView0 = rootView.findViewById(R.id.ivAudio0);
        ImageView audioImgView1 = rootView.findViewById(R.id.ivAudio1);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        shieldLayout = rootView.findViewById(R.id.llShield);
        scoreLayout = rootView.findViewById(R.id.llScore);
        scoreView = rootView.findViewById(R.id.tvScore);
        commentView = rootView.findViewById(R.id.tvComment);
        shieldView1 = rootView.findViewById(R.id.ivShield1);
        shieldView2 = rootView.findViewById(R.id.ivShield2);
        shieldView3 = rootView.findViewById(R.id.ivShield3);
        shieldView4 = rootView.findViewById(R.id.ivShield4);
        shieldView5 = rootView.findViewById(R.id.ivShield5);
        historyScoreLayout =rootView.findViewById(R.id.llHisScore);
        historyScoreView =rootView.findViewById(R.id.tvHisScore);
        LinearLayout llLetters = rootView.findViewById(R.id.llLetters);
        ImageView ifDoView = rootView.findViewById(R.id.ivIfdo);

        // A fresh screen starts with no counted presses and nothing to score.
        mistakeCount = 0;
        submitted=true;

        currentWord = activity.wordCards.get(activity.currentWordIndex);
        AudioClickListener audioClickListener=new AudioClickListener();
        NavClickListener navClickListener=new NavClickListener();

        View ivBack = rootView.findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_wordread);
            }
        });

        View ivMenu = rootView.findViewById(R.id.ivMenu);
        ivMenu.setOnClickListener(new MenuClickListener());

        int n = activity.wordCards.size();
        // The title shows the one-based position; for example, index 4 of 12 cards reads 5/12.
        String ss =activity.unitId==-100?"单词本-拼写（%d/%d）":"拼写 %d/%d";
        tvTitle.setText(String.format(Locale.CHINESE,ss, (activity.currentWordIndex + 1), n));
        // No previous card exists at index 0, so the button is hidden there but keeps its space.
        if (activity.currentWordIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
        // When there are no follow-up questions to take (loginState 2, word-book mode, or an empty
        // list), the button ends on the last card or advances otherwise. In the other case it
        // reads 继续 (continue) and leads to the first exercise. When questions is null, the label
        // from the layout is left as is.
        if (currentWord.questions!=null){
            if (activity.loginState==2 || activity.unitId==-100 || currentWord.questions.size()==0){
                nextButton.setText(activity.currentWordIndex == n -1 ? "结束" : "下一个");
            }else {
                nextButton.setText("继续");
            }
        }
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);

        // Builds the blank slots and collects each distinct character of the word, in order of
        // first appearance, as tiles the user must be offered.
        int wlen=currentWord.word.length();
        blankText = "";
        if (wlen>0){
            StringBuilder sb=new StringBuilder();
            ArrayList<String> letters=new ArrayList<>();
            for (int i = 0; i < wlen; i++) {
                sb.append("_ ");
                String alph=currentWord.word.substring(i,i+1);
                if (!letters.contains(alph))letters.add(alph);
            }
            blankText=sb.toString();
            // Pad the word's letters with random distractors, or offer the whole alphabet
            int llen=letters.size();
            int need=MainApp.lessonState.addLetter;
            // addLetter is the number of extra tiles wanted. Random codes 97 to 122 (the double in
            // [97,123) truncates to one of them) are drawn, and duplicates rejected, until the
            // tile count equals distinct letters plus addLetter. For example, "apple" gives a, p,
            // l, e; with addLetter 6 the test 4+6 < 20 holds, so 10 tiles are made. When the test
            // fails, every lowercase letter is added instead.
            if (llen+need<26-MainApp.lessonState.addLetter){
                while (letters.size()<llen+need){
                    double rnd=Math.random()*(122-97+1)+97;
                    String letter = String.valueOf((char)rnd);
                    if (!letters.contains(letter))letters.add(letter);
                }
            }else {
                for (int i = 97; i <= 122; i++) {
                    String letter = String.valueOf((char) i);
                    if (!letters.contains(letter))letters.add(letter);
                }
            }

            // Shuffling hides the order of the word's letters among the tiles.
            Collections.shuffle(letters);
            int cs44=getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
            int cs1=getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
            // Each tile takes 44dp plus a 1dp margin on both sides; the usable width is the screen
            // minus 12dp on each side.
            int cszone=cs44+2*cs1;
            int maxOnRow=(MainApp.screenWidth-2*getResources().getDimensionPixelSize(R.dimen.App_size_dp12))/cszone;
            // cntOnRow is the number of rows needed, and maxOnRowNew spreads the tiles evenly over
            // them: 10 tiles with room for 7 per row give 2 rows of 5 instead of 7 and 3.
            int cntOnRow=(int)Math.ceil(1.0*letters.size()/maxOnRow);
            int maxOnRowNew=(int)Math.ceil(1.0*letters.size()/cntOnRow);
            LetterTouchListener letterTouchListener=new LetterTouchListener();
            LinearLayout wrapLayout=null;
            for (int i = 0; i < letters.size(); i++) {
                // A new row starts every maxOnRowNew tiles; i is 0 on the first pass, so
                // wrapLayout is set before any tile is added to it.
                if (i%maxOnRowNew==0){
                    wrapLayout=new LinearLayout(activity);
                    wrapLayout.setOrientation(LinearLayout.HORIZONTAL);
                    wrapLayout.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams wrapLayoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    wrapLayoutParams.gravity = Gravity.CENTER;
                    wrapLayout.setLayoutParams(wrapLayoutParams);
                    llLetters.addView(wrapLayout);
                }

                TextView textView = new TextView(activity);
                textView.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp44),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp44)
                );
                layoutParams.gravity = Gravity.CENTER;
                layoutParams.setMargins(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1)
                );
                textView.setLayoutParams(layoutParams);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                textView.setText(letters.get(i));
                textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                textView.setBackgroundResource(R.drawable.gradual_blue);
                // Every tile shares one touch listener, which reads the letter back from the
                // tile's own text.
                textView.setOnTouchListener(letterTouchListener);
                wrapLayout.addView(textView);
            }
        }

        // The word starts hidden. The meaning uses | as a line separator, which is turned into
        // HTML line breaks for display.
        wordView.setText(blankText);
        wordCnView.setText(Html.fromHtml(currentWord.meaning.replace("|", "<br>")));
        wordPhView.setText(currentWord.phonetic);
        Button buttonAdd=rootView.findViewById(R.id.btAddword);
        if (activity.unitId==-100){
            buttonAdd.setText("移出单词本");
            Drawable drawableRemove=getResources().getDrawable(R.drawable.ic_remove_word);
            drawableRemove.setBounds(0,0,getResources().getDimensionPixelSize(R.dimen.App_size_dp24),getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            buttonAdd.setCompoundDrawables(null,drawableRemove,null,null);
        }else {
            buttonAdd.setText("加入单词本");
            Drawable drawableAdd=getResources().getDrawable(R.drawable.ic_add_word);
            drawableAdd.setBounds(0,0,getResources().getDimensionPixelSize(R.dimen.App_size_dp24),getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            buttonAdd.setCompoundDrawables(null,drawableAdd,null,null);
        }

        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only cards with a positive id are sent. The request uses code 72, which
                // onDataReceived answers, and the task's tag is kept so that replies to earlier
                // taps are ignored.
                if (currentWord.id>0){
                    activity.isFirstRun=true;
                    HashMap<String,String> params=new HashMap<>();
                    params.put("wordid",String.valueOf(currentWord.id));
                    params.put("unitid",String.valueOf(activity.unitId));
                    JsonRequestTask addwordTask =new JsonRequestTask("https://api.example/v3/wordbook/addword",72,params,activity);
                    pendingWord=addwordTask.requestTag;
                    addwordTask.executeOnExecutor(cachedThreadPool);
                }
            }
        });


        // The practice marker and best-score row apply only outside word-book mode. A negative
        // usage means the word has no score yet, so the marker gets level 2 and no best score is
        // shown. Usage 3 or more gives level 1, and lower values give level 0.
        if (activity.unitId == -100) {
            ifDoView.setVisibility(View.INVISIBLE);
            historyScoreLayout.setVisibility(View.INVISIBLE);
        } else {
            ifDoView.setVisibility(View.VISIBLE);
            if (currentWord.usage>=0){
                if (currentWord.usage >=3) {
                    ifDoView.setImageLevel(1);
                } else {
                    ifDoView.setImageLevel(0);
                }
                String hisText=String.format(Locale.CHINESE,"本人最高得分：%s", currentWord.famil);
                historyScoreView.setText(hisText);
                historyScoreLayout.setVisibility(View.VISIBLE);
            }else {
                ifDoView.setImageLevel(2);
                historyScoreLayout.setVisibility(View.INVISIBLE);
            }
        }

        boolean audio0Ok=false;
        // Both audio files live under the selected book's audio folder. An icon is enabled, drawn
        // at level 1 and given its path as tag only when its file exists and is non-empty;
        // otherwise it stays at level 0 and disabled.
        String audio0Path= MainApp.filesDir +"/book"+MainApp.lessonState.selectedId+"/audio/"+currentWord.soundName;
        File fileAudio0=new File(audio0Path);
        if (fileAudio0.exists() && fileAudio0.isFile() && fileAudio0.length()>0){
            audioImgView0.setTag(audio0Path);
            audio0Ok=true;
            audioImgView0.setImageLevel(1);
            audioImgView0.setOnClickListener(audioClickListener);
        }else {
            audioImgView0.setImageLevel(0);
        }
        audioImgView0.setEnabled(audio0Ok);

        boolean audio1Ok=false;
        String audio1Path=MainApp.filesDir +"/book"+MainApp.lessonState.selectedId+"/audio/"+currentWord.darpicName;
        File fileAudio1=new File(audio1Path);
        if (fileAudio1.exists() && fileAudio1.isFile() && fileAudio1.length()>0){
            audioImgView1.setTag(audio1Path);
            audio1Ok=true;
            audioImgView1.setImageLevel(1);
            audioImgView1.setOnClickListener(audioClickListener);
        }else {
            audioImgView1.setImageLevel(0);
        }
        audioImgView1.setEnabled(audio1Ok);

        // Score and shields stay hidden until submitAnswer fills them in.
        shieldLayout.setVisibility(View.INVISIBLE);
        scoreLayout.setVisibility(View.INVISIBLE);

        // The three action buttons share one touch listener that dispatches on the button label,
        // so these texts must match its cases.
        ActionButtonTouchListener actionButtonTouchListener=new ActionButtonTouchListener();
        Button btnClear=rootView.findViewById(R.id.btClear);
        Button btnDel=rootView.findViewById(R.id.btDel);
        Button btnOk=rootView.findViewById(R.id.btOK);
        btnClear.setText("清空");
        btnOk.setText("确定");
        btnDel.setText("删除");
        btnClear.setOnTouchListener(actionButtonTouchListener);
        btnDel.setOnTouchListener(actionButtonTouchListener);
        btnOk.setOnTouchListener(actionButtonTouchListener);

        spyView=rootView.findViewById(R.id.tvSpy);
        spyView.setOnClickListener(new SpyClickListener());
        // The interval equals the duration, so onFinish runs once, 3 seconds after each start;
        // onTick does nothing.
        revealTimer=new RevealTimer(3000,3000);
    }

    public RevealTimer revealTimer;
    /**
     * Restores the peek prompt after a reveal. onFinish checks that the fragment is attached and
     * the view exists, since the timer can outlive the view.
     */
    public class RevealTimer extends CountDownTimer {
        public RevealTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            if (getActivity()!=null && spyView!=null)spyView.setText("点此偷看");
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }


    /**
     * A peek works only while the prompt is shown. It counts as one press, which lowers the score,
     * shows the word, and restarts the 3-second timer so the prompt comes back.
     */
    public class SpyClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            CharSequence text = spyView.getText();
            if (text.equals("点此偷看")){
                mistakeCount++;
                spyView.setText(currentWord.word);
                revealTimer.cancel();
                revealTimer.start();
            }
        }
    }

    /**
     * Lists every card in a popup. Item ids are index plus 1 and the order equals the index, so
     * the chosen id minus 1 becomes currentWordIndex. loginState 2 then reopens this spelling
     * screen; any other state goes to the word main screen.
     */
    public class MenuClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            if (activity.wordCards == null) return;
            activity.playClickSound();
            PopupMenu popupMenu = new PopupMenu(activity,v);
            Menu menu= popupMenu.getMenu();
            int n = activity.wordCards.size();
            for (int i = 0; i < n; i++) {
                WordsFragment.WordItem wordCard =activity.wordCards.get(i);
                menu.add(0,i+1,i,wordCard.word);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    activity.currentWordIndex = item.getItemId()-1;
                    if (activity.loginState != 2) {
                        activity.navController.navigate(R.id.id_wordmain);
                    } else {
                        activity.navController.navigate(R.id.id_wordwrite);
                    }
                    return true;
                }
            });
            popupMenu.show();
        }
    }


    /**
     * Moves between cards by changing activity.currentWordIndex and navigating; the next screen
     * reads the index in its own setup.
     */
    public class NavClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            if (v == prevButton) {
                activity.playClickSound();

                // The index stays at 0 at the start of the list.
                if (activity.currentWordIndex > 0)
                    activity.currentWordIndex--;
                if (activity.loginState != 2) {
                    activity.navController.navigate(R.id.id_wordmain);
                } else {
                    activity.navController.navigate(R.id.id_wordwrite);
                }
            } else if (v == nextButton) {
                activity.playClickSound();

                // A card with no score yet first gets best score "0" and level 0, so submitAnswer
                // takes its comparing branch and famil parses as a number.
                if (currentWord.usage<0){
                    currentWord.famil="0";
                    currentWord.usage=0;
                }
                // The branch follows the label set in onViewCreated. 下一个 (next) and 结束 (end)
                // score, report the word done, and then advance or finish. 继续 (continue) scores,
                // resets status, and opens the exercise for the first question's QType 1 or 2; any
                // other type stays put.
                switch (nextButton.getText().toString()) {
                    case "下一个":
                        submitAnswer();
                        activity.reportWordDone();
                        activity.currentWordIndex++;
                        if (activity.loginState != 2) {
                            activity.navController.navigate(R.id.id_wordmain);
                        } else {
                            activity.navController.navigate(R.id.id_wordwrite);
                        }
                        break;
                    case "结束":
                        submitAnswer();
                        activity.reportWordDone();
                        if (activity.unitId == -100) {
                            activity.navController.navigate(R.id.id_wordbook);
                        } else {
                            activity.navController.navigate(R.id.id_wordfinish);
                        }
                        break;
                    case "继续":
                        submitAnswer();
                        if (currentWord.questions.size() > 0) {
                            currentWord.status = 0;
                            int qType = (int) currentWord.questions.get(0).get("QType");
                            if (qType == 1) {
                                activity.navController.navigate(R.id.id_wordexercise1);
                            } else if (qType == 2) {
                                activity.navController.navigate(R.id.id_wordexercise2);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }


    // Colours each typed letter and scores the answer against the number of key presses
    public void submitAnswer(){
        // Returns at once when nothing has changed since the last score, so pressing 确定 (OK) and
        // then a navigation button scores only once.
        if (submitted)return;
        submitted=true;
        String ans=currentWord.word;
        String mine=wordView.getText().toString();
        StringBuilder stringBuilder=new StringBuilder();
        SpannableString spanString = new SpannableString(mine);
        // The typed character for slot i sits at 2*i, and the text keeps the length of blankText,
        // so each index is in range. The comparison ignores case, and each colour span covers the
        // letter and its following space.
        int len=ans.length();
        int right=0;
        for (int i = 0; i < len; i++) {
            String c0=ans.substring(i,i+1);
            String c1=mine.substring(2*i,2*i+1);
            stringBuilder.append(c1);
            if (c0.toLowerCase().equals(c1.toLowerCase())){
                right++;
                spanString.setSpan(new ForegroundColorSpan(0xFF00FF00), 2*i, 2*i+2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }else {
                spanString.setSpan(new ForegroundColorSpan(0xFFFF0000), 2*i, 2*i+2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        wordView.setText(spanString);

        // The fraction right/len is scaled by word length over counted presses. Typing "cat" in 3
        // taps gives 100*1*3/3 = 100.0. One wrong tap, a delete and the retype make 5 presses and
        // give 100*1*3/5 = 60.0. With no presses counted, the fraction stays between 0 and 1.
        double wrate=len>0?1.0*right/len:0.0;
        if (mistakeCount>0)wrate=100.0*wrate*currentWord.word.length()/mistakeCount;
        int rateLevel = AppUtils.scoreToLevel(wrate);
        String currentComment = AppUtils.scoreComment(wrate);
        // US symbols force a dot as the decimal mark, which Double.parseDouble below needs when
        // comparing with the stored best score.
        DecimalFormat decimalFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
        String formattedRate = decimalFormat.format(wrate);
        String ss=String.format(Locale.CHINESE,"得分：%s", formattedRate);
        scoreView.setText(ss);
        commentView.setText(currentComment);

        // An existing best is replaced only by a strictly higher score, and the level moves with
        // it; a card with no score takes this one as is.
        if (currentWord.usage>=0){
            if (Double.parseDouble(formattedRate)>Double.parseDouble(currentWord.famil)){
                currentWord.famil=formattedRate;
                currentWord.usage=rateLevel;
            }
        }else {
            currentWord.famil=formattedRate;
            currentWord.usage=rateLevel;
        }
        String ss1=String.format(Locale.CHINESE,"本人最高得分：%s", currentWord.famil);
        historyScoreView.setText(ss1);
        historyScoreLayout.setVisibility(View.VISIBLE);

        // rateLevel shields are drawn filled and the rest empty, so any level of 5 or more fills
        // all five and any level below 1 fills none.
        if (rateLevel>=1){
            shieldView1.setImageResource(R.drawable.ic_shield_full_d);
        }else {
            shieldView1.setImageResource(R.drawable.ic_shield_full_u);
        }
        if (rateLevel>=2){
            shieldView2.setImageResource(R.drawable.ic_shield_full_d);
        }else {
            shieldView2.setImageResource(R.drawable.ic_shield_full_u);
        }
        if (rateLevel >=3){
            shieldView3.setImageResource(R.drawable.ic_shield_full_d);
        }else {
            shieldView3.setImageResource(R.drawable.ic_shield_full_u);
        }
        if (rateLevel >=4){
            shieldView4.setImageResource(R.drawable.ic_shield_full_d);
        }else {
            shieldView4.setImageResource(R.drawable.ic_shield_full_u);
        }
        if (rateLevel >=5){
            shieldView5.setImageResource(R.drawable.ic_shield_full_d);
        }else {
            shieldView5.setImageResource(R.drawable.ic_shield_full_u);
        }
        scoreLayout.setVisibility(View.VISIBLE);
        shieldLayout.setVisibility(View.VISIBLE);
        // The press count restarts so the next attempt is scored only on its own presses.
        mistakeCount=0;
    }

    /**
     * Handles the three action buttons by label. Each press shows the pressed background on down
     * and restores it on up or cancel. The action runs on up only, and every event is consumed.
     */
    public class ActionButtonTouchListener implements View.OnTouchListener{
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
                String btnText=((Button)v).getText().toString();
                switch (btnText){
                    case "清空":
                        activity.playClickSound();
                        submitted=false;
                        // Clearing restores all blanks and resets the press count, so a fresh
                        // attempt carries no earlier presses.
                        mistakeCount=0;
                        wordView.setText(blankText);
                        break;
                    case "删除":
                        activity.playClickSound();
                        submitted=false;
                        mistakeCount++;
                        String oldText = wordView.getText().toString();
                        String newText ;
                        // Deletion clears the last filled slot, the one just before the first
                        // blank. For "c a _ " the first blank is at 4, so "c " plus "_ " plus the
                        // rest gives "c _ _ ". With no blank left (index -1), the final slot is
                        // cleared. When the first slot is blank, the last two characters are
                        // rewritten as "_ ".
                        int un = oldText.indexOf("_ ");
                        if (un>=2) {
                            newText=oldText.substring(0,un-2)+"_ "+oldText.substring(un);
                        }else {
                            newText=oldText.substring(0,oldText.length()-2)+"_ ";
                        }
                        wordView.setText(newText);
                        break;
                    case "确定":
                        activity.playClickSound();
                        submitAnswer();
                        break;
                    default:
                        break;
                }
            }
            return true;
        }
    }

    /**
     * Fills the first blank with the tapped tile's letter and counts the tap. Only the underscore
     * is replaced and its space kept, so the text length and the 2*i slot positions hold. When no
     * blank is left, the wrong sound plays and nothing is counted, but submitted is still cleared.
     */
    public class LetterTouchListener implements View.OnTouchListener{
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_blue);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                submitted=false;
                v.setBackgroundResource(R.drawable.gradual_blue);
                String oldText = wordView.getText().toString();
                int un = oldText.indexOf("_ ");
                if (un>-1) {
                    activity.playClickSound();
                    TextView textView = (TextView) v;
                    String text = textView.getText().toString();
                    mistakeCount++;
                    String newText=oldText.substring(0,un)+text+oldText.substring(un+1);
                    wordView.setText(newText);
                }else {
                    activity.playWrongSound();
                }
            }
            return true;
        }
    }



    /**
     * Plays the file whose path is stored as the icon's tag, ignoring taps while a clip is playing
     * or after the player is released. prepare() runs synchronously before start(), and an
     * IOException is only logged. The icon's id is then recorded for the player callbacks.
     */
    public class AudioClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            if (player==null || player.isPlaying())return;
            String mp3=(String) view.getTag();
            if (mp3==null || !StringUtils.fileExists(mp3)) return;
            player.reset();
            try {
                player.setDataSource(mp3);
                player.prepare();
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
            playingViewId=view.getId();
        }
    }
}
