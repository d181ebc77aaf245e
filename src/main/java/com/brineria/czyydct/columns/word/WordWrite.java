/*
 * Runs a spelling exercise for the current word of the current unit. It shows the word's meaning,
 * phonetic and audio, lays out shuffled letter tiles, and fills a row of blanks as tiles are
 * tapped. The text in wordView holds one "_ " pair per letter and is the shared state: the letter,
 * delete and clear handlers edit it, and showScore compares it pair by pair with the word. The
 * editing flag links them, since every edit clears it and showScore sets it, so one attempt is
 * scored once. The navigation handlers score the attempt, then move StudyingIndex or open the
 * exercise, finish or word-book screen.
 */
package com.brineria.czyydct.columns.word;

import lib.tools.core.util.AppUtils;
import lib.media.core.util.BitmapUtil;
import lib.ui.core.model.ExerciseInfo;
import lib.ui.core.model.WordItem2;
import lib.ui.core.dialog.menu.WordMenu;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.autoswitch.listener.ApiRequest;
import app.autoswitch.listener.BaseColumnFragment;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

/**
 * A fragment for one word. Each move to another word navigates again, and onViewCreated then
 * rebuilds the tiles, blanks and labels from unitInfo.StudyingIndex.
 */
public class WordWrite extends BaseColumnFragment {
    //模块：写
    public final BookInfo.UnitInfo unitInfo= MainApp.currentBook.currentUnit;
    /**
     * Taken from the unit captured when the fragment is constructed, so a later change of
     * MainApp.currentBook.currentUnit is not seen by this instance.
     */
    public final ArrayList<WordItem2> wordList = unitInfo.m_wordlist;
    public WordItem2 currentWord;
    public TextView wordView,spyView,scoreView,commentView,historyScoreView;
    public Button nextButton,prevButton;
    public ImageView star1,star2,star3;
    public ImageView shield1,shield2,shield3,shield4,shield5;
    public LinearLayout shieldLayout,scoreLayout,historyScoreLayout;
    public HintTimer hintTimer;
    public MediaPlayer mediaPlayer;
    /**
     * The id of the last audio icon tapped; the player callbacks look the view up again by this
     * id.
     */
    public int playingViewId;
    /**
     * True when the current text has already been scored, or when nothing has been typed since the
     * screen opened. Any letter, clear or delete action sets it to false.
     */
    public boolean editing;
    /**
     * Counts letter taps, deletes and peeks since the last clear. showScore uses it to scale down
     * the grade.
     */
    public int hintCount;
    /**
     * One "_ " pair per letter of the word, for example "_ _ _ " for a three-letter word. Clear
     * restores it.
     */
    public String blankText;
    /**
     * The id returned by the add/remove word request. onServerResult ignores responses that carry
     * any other id.
     */
    public String requestId;
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        // Sets the page name that the base fragment uses.
        pageName=WordWrite.class.getSimpleName();
        return inflater.inflate(R.layout.fragment_wordwrite,container,false);
    }

    @SuppressWarnings("rawtypes")
    @SuppressLint({"ClickableViewAccessibility","DefaultLocale"})
    @Override
    public void onViewCreated(View view,Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        mainActivity.setHeader(MainApp.currentBook.selectBookHint,MainApp.currentBook.noBookMessage);
        // A saved index past the end of the list is reset to 0, so that wordList.get at the
        // current index below finds an element.
        if(unitInfo.StudyingIndex>=wordList.size()) unitInfo.StudyingIndex=0;
        mediaPlayer=new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                ((ImageView)rootView.findViewById(playingViewId)).setImageLevel(0);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Guards against the completion callback arriving after the view is torn down. It
                // also guards against the id no longer matching any view.
                if(viewDestroyed) return;
                if(rootView!=null) {
                    ImageView playingView=rootView.findViewById(playingViewId);
                    if(playingView!=null) onPlaybackComplete(playingView);
                }
            }
        });
        final AudioClickListener audioClickListener = new AudioClickListener();
        final NavClickListener navClickListener = new NavClickListener();
        //页头
        TextView tvTitle=rootView.findViewById(R.id.tvTitle);
        wordView=rootView.findViewById(R.id.tvWorden);
        TextView cnTextView=rootView.findViewById(R.id.tvWordcn);
        TextView wordinfoView = rootView.findViewById(R.id.tvPhonetic);
        ImageView playAudio0 = rootView.findViewById(R.id.ivAudio0);
        ImageView playAudio1 = rootView.findViewById(R.id.ivAudio1);
        prevButton =rootView.findViewById(R.id.btPre);
        nextButton =rootView.findViewById(R.id.btNxt);
        shieldLayout =rootView.findViewById(R.id.llShield);
        scoreLayout =rootView.findViewById(R.id.llScore);
        scoreView =rootView.findViewById(R.id.tvScore);
        commentView =rootView.findViewById(R.id.tvComment);
        shield1 =rootView.findViewById(R.id.ivShield1);
        shield2 =rootView.findViewById(R.id.ivShield2);
        shield3 =rootView.findViewById(R.id.ivShield3);
        shield4 =rootView.findViewById(R.id.ivShield4);
        shield5 =rootView.findViewById(R.id.ivShield5);
        historyScoreLayout =rootView.findViewById(R.id.llHisScore);
        historyScoreView =rootView.findViewById(R.id.tvHisScore);

        LinearLayout llLetters=rootView.findViewById(R.id.llLetters);
        TextView tvWordfrom=rootView.findViewById(R.id.tvWordfrom);
        LinearLayout llStar=rootView.findViewById(R.id.llStar);
        star1=rootView.findViewById(R.id.ivStar1);
        star2=rootView.findViewById(R.id.ivStar2);
        star3=rootView.findViewById(R.id.ivStar3);
        //页头
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.playClick();
                // Back always returns to the reading screen, whatever the study mode.
                mainActivity.navController.navigate(R.id.id_wordread,null,null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());
        //前期参数
        hintCount=0;
        // Starting as true means that pressing a navigation button before typing anything skips
        // showScore entirely.
        editing=true;
        currentWord=wordList.get(unitInfo.StudyingIndex);
        mainActivity.setHeader(unitInfo.unitname,currentWord.word);
        //提示条：选择单元名称、切换按钮、菜单按钮
        int unitWordCount=unitInfo.wordcount;
        // A unit with _id -100 gets a different title prefix. The counter shows StudyingIndex+1
        // against unitInfo.wordcount, so index 4 of 20 reads 5/20.
        if(unitInfo._id==-100)
            tvTitle.setText(String.format(Locale.CHINESE,"单词本-拼写（第%d/%d个）",unitInfo.StudyingIndex+1,unitWordCount));
        else
            tvTitle.setText(String.format(Locale.CHINESE,"拼写（第%d/%d个）",unitInfo.StudyingIndex+1,unitWordCount));

        // Hidden rather than gone, so the next button keeps its place on the first word.
        prevButton.setVisibility((unitInfo.StudyingIndex==0)?View.INVISIBLE:View.VISIBLE);
        ArrayList<ExerciseInfo> exerciseList=currentWord.exercises;
        if(exerciseList!=null) {
            // The button reads as the next or last-word label when studyMode is 2, the unit is
            // -100, or the word has no exercises; otherwise it reads as the continue label.
            // NavClickListener branches on exactly these strings. If exercises is null, the label
            // keeps the text from the layout.
            if(MainApp.settings.studyMode==2 || unitInfo._id==-100 || exerciseList.size()==0) {
                if(unitInfo.StudyingIndex==unitWordCount-1) nextButton.setText("结束");
                else nextButton.setText("下一个");
            }else
                nextButton.setText("继续");
        }
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);
        //创建空格
        this.blankText="";
        StringBuilder blank=new StringBuilder();
        int wordLength=currentWord.word.length();
        View.OnTouchListener letterListener=new LetterTouchListener();
        // For an empty word there are no blanks and no tiles, and blankText stays empty.
        if(wordLength>0) {
            ArrayList<String> displayLetter=new ArrayList<>();
            for(int i=0;i<wordLength;i++) {
                blank.append("_").append(" ");
                String letter=currentWord.word.substring(i,i+1);
                // Collects only distinct letters, so "apple" contributes a, p, l and e, one tile
                // each.
                if(!displayLetter.contains(letter)) displayLetter.add(letter);
            }
            this.blankText=blank.toString();
            // Adds scoreLimit decoy letters on top of the distinct ones. For "apple" with
            // scoreLimit 3 the target is 4+3=7. Below 26-scoreLimit, random letters fill up to
            // that target; otherwise all 26 lowercase letters are offered.
            int letterCount=displayLetter.size() + MainApp.currentBook.scoreLimit;
            if(letterCount < 26 - MainApp.currentBook.scoreLimit){
                while(displayLetter.size() < letterCount){
                    // Math.random()*26 lies in [0,26), so the cast yields 'a' to 'z'. Duplicates
                    // are skipped, and the loop repeats until the pool reaches the target size.
                    String letter=String.valueOf((char)(97+Math.random() * 26));
                    if(!displayLetter.contains(letter)) displayLetter.add(letter);
                }
            }else{
                for(int i=0;i<26;i++){
                    String letter=String.valueOf((char)(97 + i));
                    if(!displayLetter.contains(letter)) displayLetter.add(letter);
                }
            }

            // Mixes the word's own letters in with the decoys so that their order gives nothing
            // away.
            Collections.shuffle(displayLetter);
            int buttonSize=appResources().getDimensionPixelSize(R.dimen.App_size_dp44);
            // Each tile takes 44dp plus 1dp of margin on each side.
            int buttonBlock=buttonSize+ appResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2;
            // MainApp.pendingCount, less 12dp on each side, is the width that the rows are fitted
            // into.
            int remainderWidth=MainApp.pendingCount- appResources().getDimensionPixelSize(R.dimen.App_size_dp12) * 2;
            int buttonPerRow= remainderWidth / buttonBlock;
            int rowCount= (int)Math.ceil(displayLetter.size()/(double) buttonPerRow);
            // Spreads tiles evenly over the minimum number of rows. With 10 tiles and 7 per row,
            // rowCount is 2 and buttonCount is 5, giving two rows of 5 instead of 7 and 3.
            int buttonCount= (int)Math.ceil(displayLetter.size()/(double) rowCount);
            LinearLayout letterRow = null;

            for(int i=0;i<displayLetter.size();i++){
                // Starts a new row every buttonCount tiles. Since i starts at 0, letterRow is
                // created before the first tile is added.
                if(i%buttonCount==0){
                    letterRow=new LinearLayout(mainActivity);
                    LinearLayout.LayoutParams llparams=AppUtils.createLayoutParams(letterRow,0,Gravity.CENTER,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                    llparams.gravity=Gravity.CENTER;
                    letterRow.setLayoutParams(llparams);
                    llLetters.addView(letterRow);
                }
                TextView button=new TextView(mainActivity);
                button.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams btParams=new LinearLayout.LayoutParams(appResources().getDimensionPixelSize(R.dimen.App_size_dp44),
                        appResources().getDimensionPixelSize(R.dimen.App_size_dp44));
                btParams.gravity=Gravity.CENTER;
                btParams.setMargins(appResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        appResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        appResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        appResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                button.setLayoutParams(btParams);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                button.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
                button.setText(displayLetter.get(i));
                button.setTextColor(appResources().getColor(R.color.colorLightBlack));
                button.setBackgroundResource(R.drawable.gradual_blue);
                // Tiles use a touch listener rather than a click listener, so the pressed
                // background can be swapped by hand.
                button.setOnTouchListener(letterListener);
                letterRow.addView(button);
            }
        }
        wordView.setText(blankText);
        // The meaning uses '|' as a separator, and each one becomes an HTML line break.
        cnTextView.setText(Html.fromHtml(currentWord.meaning.replace("|","<br>")));
        wordinfoView.setText(currentWord.phonetic);
        //增删生词
        final Button addWordButton = rootView.findViewById(R.id.btAddword);
        Drawable iconDrawable;
        // In the -100 unit the button removes the word, and elsewhere it adds it. onServerResult
        // picks the matching toast text by the same test.
        if(unitInfo._id==-100) {
            addWordButton.setText("移出单词本");
            iconDrawable = appResources().getDrawable(R.drawable.ic_remove_word);
        }else{
            addWordButton.setText("加入单词本");
            iconDrawable = appResources().getDrawable(R.drawable.ic_add_word);
        }
        // Drawables set with setCompoundDrawables need explicit bounds, here 24dp square, or they
        // are not drawn.
        iconDrawable.setBounds(0,0,
                appResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                appResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        addWordButton.setCompoundDrawables(null, iconDrawable,null,null);
        addWordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only words with a positive wordId are sent. The returned id is kept so that the
                // matching response can be recognised.
                if(currentWord.wordId>0) requestId = new ApiRequest(mainActivity).sendRequest(String.valueOf(72),"0",String.valueOf(currentWord.wordId),String.valueOf(unitInfo._id),String.valueOf(MainApp.currentBook.currentBookId));
            }
        });

        if(unitInfo._id==-100){
            llStar.setVisibility(View.GONE);
            historyScoreLayout.setVisibility(View.GONE);
            tvWordfrom.setVisibility(View.INVISIBLE);
        }else{
            llStar.setVisibility(View.VISIBLE);
            tvWordfrom.setVisibility(View.GONE);
            // A positive writeLevel means the word was spelled before. The stored writeScore is in
            // tenths, so 875 shows as 87.5.
            if(currentWord.writeLevel>0){
                String historyScoreString= new DecimalFormat("0.0").format(currentWord.writeScore / 10f);
                String historyScoreText=String.format(Locale.CHINESE,"本人最高得分：%s",historyScoreString);
                historyScoreView.setText(historyScoreText);
                historyScoreLayout.setVisibility(View.VISIBLE);
            }else{
                historyScoreLayout.setVisibility(View.GONE);
            }
            // Only reached for units other than -100. updateStats also returns early for any
            // negative _id.
            updateStats();
        }

        // An audio button is enabled only if its file exists, is a regular file and is non-empty.
        // Its tag then carries the path for AudioClickListener, and image level 1 marks it as
        // playable.
        String pathName= MainApp.filesDir+"/book"+ MainApp.currentBook.currentBookId+"/audio/"+currentWord.audioName0;
        boolean hasAudio=false;
        File audioFile=new File(pathName);
        if(audioFile.exists() && audioFile.isFile() && audioFile.length()>0) {
            playAudio0.setTag(pathName);
            playAudio0.setImageLevel(1);
            playAudio0.setOnClickListener(audioClickListener);
            hasAudio=true;
        }else playAudio0.setImageLevel(0);
        playAudio0.setEnabled(hasAudio);

        pathName= MainApp.filesDir+"/book"+ MainApp.currentBook.currentBookId+"/audio/"+currentWord.audioName1;
        hasAudio=false;
        audioFile=new File(pathName);
        if(audioFile.exists() && audioFile.isFile() && audioFile.length()>0) {
            playAudio1.setTag(pathName);
            playAudio1.setImageLevel(1);
            playAudio1.setOnClickListener(audioClickListener);
            hasAudio=true;
        }else  playAudio1.setImageLevel(0);
        playAudio1.setEnabled(hasAudio);

        // The score and shield rows stay invisible until showScore fills them in.
        shieldLayout.setVisibility(View.INVISIBLE);
        scoreLayout.setVisibility(View.INVISIBLE);
        //按钮组
        final ActionTouchListener optionListener=new ActionTouchListener();
        Button btClear=rootView.findViewById(R.id.btClear);
        Button btDel=rootView.findViewById(R.id.btDel);
        Button btOK=rootView.findViewById(R.id.btOK);
        btClear.setText("清空");
        btOK.setText("确定");
        btDel.setText("删除");
        btClear.setOnTouchListener(optionListener);
        btDel.setOnTouchListener(optionListener);
        btOK.setOnTouchListener(optionListener);
        //偷看按钮与计时器
        spyView =rootView.findViewById(R.id.tvSpy);
        spyView.setOnClickListener(new SpyClickListener());
        // A single 3-second interval with no tick work. It is only started by a peek, and onFinish
        // hides the word again.
        hintTimer=new HintTimer(3000,3000);
    }

    public class HintTimer extends CountDownTimer{
        public HintTimer(long millisInFuture,long countDownInterval) {
            super(millisInFuture,countDownInterval);
        }
        @Override
        public void onFinish() {
            if(viewDestroyed) return;
            if(getHostActivity()!=null) {
                // Puts back the prompt text. SpyClickListener treats that exact text as the only
                // state in which a peek is allowed.
                if (spyView != null) spyView.setText("点此偷看");
            }
        }
        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    public class SpyClickListener implements OnClickListener{
        @Override
        public void onClick(View v) {
            // While the word is shown, the text differs from the prompt, so extra taps do nothing
            // until the timer restores it.
            if(spyView.getText().equals("点此偷看")){
                incrementHintCount(WordWrite.this);
                spyView.setText(currentWord.word);
                // Cancelling first restarts the full 3 seconds even if a previous countdown were
                // still running.
                hintTimer.cancel();
                hintTimer.start();
            }
        }
    }

    public class NavClickListener implements OnClickListener{
        @Override
        public void onClick(View v) {
            if(v==prevButton) {
                mainActivity.playClick();
                // StudyingIndex is not lowered below 0. In study mode 2 the screen navigates to
                // itself, which rebuilds it for the previous word.
                if(unitInfo.StudyingIndex>0) unitInfo.StudyingIndex--;
                mainActivity.navController.navigate((MainApp.settings.studyMode!=2)?R.id.id_wordmain:R.id.id_wordwrite,
                        null, null);
            }else if(v==nextButton){
                mainActivity.playClick();
                String actionFlag= nextButton.getText().toString();
                if(actionFlag.equals("结束")){
                    // The last-word label scores the attempt, then goes to the finish screen, or
                    // to the word book for the -100 unit.
                    showScore(WordWrite.this);
                    mainActivity.navController.navigate((unitInfo._id!=-100)?R.id.id_wordfinish:R.id.id_wordbook,null,null);
                }else if(actionFlag.equals("下一个")){
                    showScore(WordWrite.this);
                    // StudyingIndex advances only here. The last-word label is shown at the final
                    // index, so this branch does not run past the end.
                    unitInfo.StudyingIndex++;
                    mainActivity.navController.navigate((MainApp.settings.studyMode!=2)?R.id.id_wordmain:R.id.id_wordwrite,null,null);
                }else if(actionFlag.equals("继续")){
                    showScore(WordWrite.this);
                    // Resets exerciseIndex to 0 and opens the screen for the first exercise's
                    // type. Types other than 1 or 2 score the attempt but do not navigate.
                    if(currentWord.exercises.size()>0) {
                        currentWord.exerciseIndex=0;
                        if(currentWord.exercises.get(0).type==1) mainActivity.navController.navigate(R.id.id_wordexercise1,null,null);
                        else if(currentWord.exercises.get(0).type==2)  mainActivity.navController.navigate(R.id.id_wordexercise2,null,null);
                    }
                }
            }
        }
    }

    public class MenuClickListener implements OnClickListener{
        @Override
        public void onClick(View v) {
            if(wordList==null) return;
            mainActivity.playClick();
            new WordMenu(mainActivity).show();
        }
    }

    public class AudioClickListener implements OnClickListener{
        @Override
        public void onClick(View v) {
            if(mediaPlayer==null) return;
            // A tap during playback is ignored, so a clip is never cut off by another.
            if(mediaPlayer.isPlaying()) return;
            String pathName=(String) v.getTag();
            if(pathName==null) return;
            // Resets before setting a new source, as MediaPlayer requires when it is reused.
            // prepare() blocks until the local file is ready.
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(pathName);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Recorded so that the prepared and completion callbacks can find the tapped icon.
            playingViewId=v.getId();
        }
    }

    public class LetterTouchListener implements OnTouchListener{
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v,MotionEvent event) {
            if(event.getAction()==MotionEvent.ACTION_DOWN) v.setBackgroundResource(R.drawable.gradual_blue_d); // 按下
            else if(event.getAction()==MotionEvent.ACTION_CANCEL) v.setBackgroundResource(R.drawable.gradual_blue); //恢复
            else if(event.getAction()==MotionEvent.ACTION_UP){
                // Any letter action, even one rejected because all blanks are full, makes the text
                // scorable again.
                editing=false;
                v.setBackgroundResource(R.drawable.gradual_blue); //恢复
                String currentText=wordView.getText().toString();
                // The first "_ " pair marks the next empty slot. Replacing only the underscore
                // keeps the trailing space: "c _ _ " with 'a' becomes "c a _ ".
                int spaceIndex=currentText.indexOf("_ ");
                if(spaceIndex>-1) {
                    mainActivity.playClick();
                    String letter = ((TextView) v).getText().toString();
                    // Every placed letter counts toward hintCount, so a clean spelling of an
                    // n-letter word ends with hintCount equal to n.
                    incrementHintCount(WordWrite.this);
                    String newText = currentText.substring(0, spaceIndex) + letter + currentText.substring(spaceIndex + 1);
                    wordView.setText(newText);
                }else mainActivity.playWarning();
            }
            return true;
        }
    }

    public class ActionTouchListener implements OnTouchListener{
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v,MotionEvent event) {
            if(event.getAction()==MotionEvent.ACTION_DOWN) v.setBackgroundResource(R.drawable.gradual_yellow_d); // 按下
            else if(event.getAction()==MotionEvent.ACTION_CANCEL) v.setBackgroundResource(R.drawable.gradual_yellow); //恢复
            else if(event.getAction()==MotionEvent.ACTION_UP) {
                v.setBackgroundResource(R.drawable.gradual_yellow); //恢复
                String actionWord = ((Button)v).getText().toString();
                switch(actionWord){
                    case "清空":
                        mainActivity.playClick();
                        editing=false;
                        // Clearing is the only action that resets hintCount, so retyping from a
                        // clear start is not penalised.
                        hintCount=0;
                        wordView.setText(blankText);
                        break;
                    case "删除":
                        mainActivity.playClick();
                        editing=false;
                        // A delete also counts as a hint, which lowers the grade of a corrected
                        // attempt.
                        incrementHintCount(WordWrite.this);
                        String currentText=wordView.getText().toString();
                        int currentPointer=currentText.indexOf("_ ");
                        String newText;
                        // Blanks the pair just before the first empty slot, so "c a _ " becomes "c
                        // _ _ ". When the pointer is 0 or -1, the last pair is blanked: a full "c
                        // a t " becomes "c a _ ", and an empty "_ _ _ " stays the same.
                        if(currentPointer>=2) newText=currentText.substring(0, currentPointer-2) + "_ " + currentText.substring(currentPointer);
                        else newText=currentText.substring(0,currentText.length()-2) + "_ ";
                        wordView.setText(newText);
                        break;
                    case "确定":
                        mainActivity.playClick();
                        // Pressing the confirm button does nothing more if the current text was
                        // already scored, because showScore returns while editing is true.
                        showScore(WordWrite.this);
                        break;
                }
            }
            return true;
        }
    }

    /**
     * Post-increment, so this returns the count from before the step; the callers ignore the
     * returned value.
     */
    public static int incrementHintCount(WordWrite write) {
        return write.hintCount++;
    }

    public void updateStats() {
        // Units with a negative _id, including -100, keep no statistics and do not update the
        // stars.
        if(unitInfo._id<0) return;
        double readScore=0,writeScore=0,useScore=0;
        int totalWord=0,totalMastered=0,totalError=0;
        for(int i=0;i<unitInfo.m_wordlist.size();i++){
            WordItem2 wordItem=unitInfo.m_wordlist.get(i);
            int readSec=wordItem.readScore;
            int writeSec=wordItem.writeScore;
            int listenSec=wordItem.useScoreA;
            int useSec=wordItem.useScoreB;
            //好词条
            if(readSec>2 && writeSec>2)
                if((listenSec==-1||listenSec>2) && (useSec==-1 || useSec>2)) totalWord+=1;
            //累计各题型分数
            if(readSec>0) readScore+=readSec;
            // Only positive scores are summed, so -1 and 0 entries add nothing to the totals.
            if(writeSec>0) writeScore+=writeSec;
            if(listenSec>0) useScore+=listenSec;
            if(useSec>0)    useScore+=useSec;
            //统计关卡内总掌握知识点和总错词（含未做题）
            int readMaster=wordItem.readLevel;
            int writeMaster=wordItem.writeLevel;
            int readMasterA=wordItem.useLevelA;
            int writeMasterA=wordItem.useLevelB;
            // A level above 2 counts as one mastered item; each word can add up to four.
            if(readMaster>2) totalMastered+=1;
            if(writeMaster>2) totalMastered+=1;
            if(readMasterA>2) totalMastered+=1;
            if(writeMasterA>2) totalMastered+=1;
            // An item with a score of 0 or more but a level below 3 counts as an error, including
            // attempted items still at a low level. Items scored -1 are skipped.
            if(readSec>=0 && readMaster<3) totalError+=1;
            if(writeSec>=0 && writeMaster<3) totalError+=1;
            if(listenSec>=0 &&  readMasterA<3) totalError+=1;
            if(useSec>=0 && writeMasterA<3) totalError+=1;
        }
        unitInfo.donecount=totalWord;
        if(unitInfo.wordcount>0) {
            // Scores are stored in tenths, so dividing the per-word average by 10 gives whole
            // points. A sum of 8000 over 10 words yields 80.
            unitInfo.readscore=(int)(readScore/ unitInfo.wordcount/10f);
            unitInfo.writescore=(int)(writeScore/ unitInfo.wordcount/10f);
        }else{
            unitInfo.readscore=0;
            unitInfo.writescore=0;
        }
        // The use average is taken over m_questionCount minus two items per word, which leaves
        // only the use items in the count.
        if(unitInfo.m_questionCount-unitInfo.wordcount*2>0)
            unitInfo.usescore=(int)(useScore/(unitInfo.m_questionCount-unitInfo.wordcount*2)/10f);
        else
            unitInfo.usescore=0;
        unitInfo.wordwrongcount=totalError;
        // Expresses mastered items as a percentage of m_questionCount with one decimal: 30 of 40
        // gives "75.0%".
        unitInfo.wordrightrate=new DecimalFormat("0.0").format(totalMastered*100d/ unitInfo.m_questionCount)+"%";
        //根据认读、拼写显示两个星
        if(currentWord.readLevel>=3) star1.setImageResource(R.drawable.ic_star_on);
        else star1.setImageResource(R.drawable.ic_star_off);
        if(currentWord.writeLevel>=3) star2.setImageResource(R.drawable.ic_star_on);
        else star2.setImageResource(R.drawable.ic_star_off);
        // When the word has neither use type (both levels -1), the third star needs both read and
        // write levels of 3 or more. Otherwise, any use level from 0 to 2 turns it off.
        if(currentWord.useLevelA==-1 && currentWord.useLevelB==-1){
            if(currentWord.readLevel >= 3 && currentWord.writeLevel >= 3) star3.setImageResource(R.drawable.ic_star_on);
            else star3.setImageResource(R.drawable.ic_star_off);
        }else if((currentWord.useLevelA>=0 && currentWord.useLevelA<3)
                || (currentWord.useLevelB>=0 && currentWord.useLevelB<3)){
            star3.setImageResource(R.drawable.ic_star_off);
        }else star3.setImageResource(R.drawable.ic_star_on);
    }

    public static void showScore(WordWrite write) {
        // Skips the scoring if this text was already scored or nothing has been typed yet, so
        // pressing confirm and then next does not score twice.
        if(write.editing) return;
        write.editing=true;
        String correct=write.currentWord.word;
        int correctCount=0,testCount=0;
        String current=write.wordView.getText().toString();
        StringBuilder newText= new StringBuilder();
        SpannableString spannableString = new SpannableString(current);
        ForegroundColorSpan colorSpan;
        if(correct.length()>0) {
            for (int i = 0; i < correct.length(); i++) {
                testCount++;
                String left = correct.substring(i,i + 1);
                // Letter i of the word sits at index i*2 of the display text, since each slot is a
                // letter or underscore followed by a space. The comparison ignores case.
                String right = current.substring(i * 2, i * 2 + 1);
                newText.append(right);
                if(left.toLowerCase().equals(right.toLowerCase())){
                    colorSpan = new ForegroundColorSpan(Color.GREEN);
                    correctCount++;
                }else colorSpan = new ForegroundColorSpan(Color.RED);
                // Each span colours a letter and its trailing space, green on a match and red
                // otherwise. An unfilled underscore shows as red.
                spannableString.setSpan(colorSpan, i * 2, i * 2 + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        write.wordView.setText(spannableString);
        double rate=0;
        if(testCount>0) rate=(double)correctCount/testCount;
        double sGrade=0;
        // A hintCount of 0 leaves the grade at 0. Below the word length the grade is the plain
        // match rate. At or above it, the grade is scaled by length/hintCount: a correct "cat"
        // typed with one delete and one retype has hintCount 5 and scores 100*3/5=60.
        if(write.hintCount>0) {
            if(write.hintCount< write.currentWord.word.length()) sGrade=rate*100;
            else sGrade= rate * 100 * write.currentWord.word.length() / write.hintCount;
        }
        int shieldCount= BitmapUtil.scoreToLevel(sGrade);
        String comment = BitmapUtil.scoreComment(sGrade);
        // US symbols keep '.' as the decimal separator, which Double.parseDouble below needs to
        // read the rounded text back.
        String sScore= new DecimalFormat("0.0",new DecimalFormatSymbols(Locale.US)).format(sGrade);
        write.scoreView.setText(String.format(Locale.CHINESE,"得分：%s",sScore));
        write.commentView.setText(comment);
        // The score is saved only if it beats the stored best, which is kept in tenths, so 60.0 is
        // stored as 600. The level from BitmapUtil.scoreToLevel is saved with it.
        if(Double.parseDouble(sScore)*10>write.currentWord.writeScore){
            write.currentWord.writeScore=(int)(Double.parseDouble(sScore)*10);
            write.currentWord.writeLevel =shieldCount;
            // Only units with a non-negative _id send the word's four stored scores to the server.
            // The write score sent is the one just raised.
            if(write.unitInfo._id>=0){
                String chapter= String.valueOf(write.unitInfo.m_questionCount);
                String word= String.valueOf(write.currentWord.wordId);
                String subject= String.valueOf(write.currentWord.exercises.size()+2);
                String poisonedCount= String.valueOf(write.currentWord.readScore);
                String wrongCount= String.valueOf(write.currentWord.writeScore);
                String callCount= String.valueOf(write.currentWord.useScoreA);
                String usedCount= String.valueOf(write.currentWord.useScoreB);
                new ApiRequest(write.mainActivity).sendScore(String.valueOf(111),chapter,word,subject,poisonedCount,wrongCount,callCount,usedCount);
            }
            write.updateStats();
        }
        // Shows the stored best, which may be higher than the score just earned.
        String sHistory= new DecimalFormat("0.0").format(write.currentWord.writeScore/10f);
        write.historyScoreView.setText(String.format(Locale.CHINESE,"本人最高得分：%s",sHistory));
        write.historyScoreLayout.setVisibility(View.VISIBLE);
        // Lights as many of the five shields as the level, from the first up, and unlights the
        // others.
        if(shieldCount >= 1) write.shield1.setImageResource(R.drawable.ic_shield_full_d);
        else write.shield1.setImageResource(R.drawable.ic_shield_full_u);
        if(shieldCount >= 2) write.shield2.setImageResource(R.drawable.ic_shield_full_d);
        else write.shield2.setImageResource(R.drawable.ic_shield_full_u);
        if(shieldCount >= 3) write.shield3.setImageResource(R.drawable.ic_shield_full_d);
        else write.shield3.setImageResource(R.drawable.ic_shield_full_u);
        if(shieldCount >= 4) write.shield4.setImageResource(R.drawable.ic_shield_full_d);
        else write.shield4.setImageResource(R.drawable.ic_shield_full_u);
        if(shieldCount >= 5) write.shield5.setImageResource(R.drawable.ic_shield_full_d);
        else write.shield5.setImageResource(R.drawable.ic_shield_full_u);
        write.scoreLayout.setVisibility(View.VISIBLE);
        write.shieldLayout.setVisibility(View.VISIBLE);
    }

    //响应服务器请求结果
    @Override
    public void onServerResult(int reqCode, String requestId, JSONArray list, String web, byte[] result) {
        if(reqCode==72){
            // Drops responses that belong to an earlier or different request.
            if(!requestId.equals(this.requestId)) return;
            String mesg;
            String operation;
            if(unitInfo._id==-100) operation="移出";
            else  operation="添加";
            String wordSample=currentWord.word;
            // Success is read from the web text being "OK". Only in that case is
            // currentBook.autoPlay set to true.
            if(web.equals("OK")){
                MainApp.currentBook.autoPlay=true;
                mesg=operation + "单词“"+wordSample+"”成功。";
            }
            else mesg="未能正确"+operation+"单词“"+wordSample+"”，请稍后再试。";
            Toast.makeText(mainActivity,mesg,Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void releaseResources() {
        //释放空间单元
        released=true;
        // Stops playback before release. Nulling the player makes AudioClickListener return early
        // if an icon is tapped later.
        if(mediaPlayer!=null){
            if(mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer=null;
        }
        // Cancelling the timer keeps onFinish from running after release.
        if(hintTimer!=null) hintTimer.cancel();
    }
}
