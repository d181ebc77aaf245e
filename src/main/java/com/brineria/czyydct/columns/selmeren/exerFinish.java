/*
 * Shows the results screen for the question set held in activity.bookList. It draws one colored
 * tile per question, five to a row, and turns the per-question five-point scores into a 100-point
 * average and a correct rate. It uploads each question record not yet marked as sent and, once per
 * change, a summary for the selected unit, then sets pageFlag to 1. Tiles, the popup menu and the
 * "重来" button all reach a question through navigateToExerType, which picks the destination from
 * that question's QType. All shared state lives in MainActivity fields, where a dictationIndex of
 * -200 selects the exerbook return path.
 */
package com.brineria.czyydct.columns.selmeren;

import app.media.ContentFragment;
import app.media.JsonRequestTask;
import app.media.AudioConstants;
import app.text.StringUtils;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavController;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.R;
import com.brineria.czyydct.utilitis.GifView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

/**
 * Result page fragment; the two buttons are kept as fields so NavButtonListener can tell which one
 * was clicked by comparing references.
 */
public class exerFinish extends ContentFragment {
    public Button prevButton;
    public Button nextButton;

    /**
     * Looks up the QType of the question at position, which must be a valid index into bookList. A
     * missing QType fails on unboxing null, and a non-Integer value fails on the cast. Types 1 to
     * 9, 14, 15 and 16 each go to their own destination. Types 11 and 13 share id_exertype11, and
     * any other value, such as 10 or 12, returns without navigating.
     */
    public static void navigateToExerType(exerFinish exerFinishInst, int position) {
        NavController navController = null;
        int navId=0;
        MainActivity activity= exerFinishInst.activity;
        ArrayList<HashMap<String, Object>> bklist = activity.bookList;
        HashMap<String, Object> list = bklist.get(position);
        int exerType = (int) list.get("QType");
        switch (exerType) {
            case 1:
                navController = activity.navController;
                navId=R.id.id_exertype1;
                break;
            case 2:
                navController = activity.navController;
                navId=R.id.id_exertype2;
                break;
            case 3:
                navController = activity.navController;
                navId=R.id.id_exertype3;
                break;
            case 4:
                navController = activity.navController;
                navId=R.id.id_exertype4;
                break;
            case 5:
                navController = activity.navController;
                navId=R.id.id_exertype5;
                break;
            case 6:
                navController = activity.navController;
                navId=R.id.id_exertype6;
                break;
            case 7:
                navController = activity.navController;
                navId=R.id.id_exertype7;
                break;
            case 8:
                navController = activity.navController;
                navId=R.id.id_exertype8;
                break;
            case 9:
                navController = activity.navController;
                navId=R.id.id_exertype9;
                break;
            case 11:
            case 13:
                navController = activity.navController;
                navId=R.id.id_exertype11;
                break;
            case 14:
                navController = activity.navController;
                navId=R.id.id_exertype14;
                break;
            case 15:
                navController = activity.navController;
                navId=R.id.id_exertype15;
                break;
            case 16:
                navController = activity.navController;
                navId=R.id.id_exertype16;
                break;
            default:
                return;
        }

        // Reached only after a matching case, so navController has been set here.
        navController.navigate(navId);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both superclass fields are set before inflating, and the same layout id is used for the
        // inflate call.
        cachePath="ExerFinish";
        layoutResId= R.layout.fragment_exerfinish;
        return inflater.inflate(layoutResId, container, false);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        int bIndex;
        super.onViewCreated(view, savedInstanceState);
        MainActivity activity= this.activity;
        ArrayList<HashMap<String, Object>> bklist=activity.bookList; //习题列表
        // With no question list there is nothing to report, so the screen leaves at once without
        // touching any view. It goes home when dictationIndex is -200 and to selmeren otherwise.
        if(bklist==null){
            bIndex= activity.dictationIndex;
            if(bIndex==-200) {
                activity.navController.navigate(R.id.id_home);
            }else{
                activity.navController.navigate(R.id.id_selmeren);
            }
            return;
        }
        // An empty list is handled the same way as a null one; every later step relies on at least
        // one question existing.
        if(bklist.size()<=0){
            bIndex= activity.dictationIndex;
            if(bIndex==-200) {
                activity.navController.navigate(R.id.id_home);
            }else{
                activity.navController.navigate(R.id.id_selmeren);
            }
            return;
        }

        // rootView comes from ContentFragment and is used here as the inflated layout.
        TextView tvTitle= rootView.findViewById(R.id.tvTitle);
        TextView tvWorden= rootView.findViewById(R.id.tvWorden);
        prevButton= rootView.findViewById(R.id.btPre);
        nextButton= rootView.findViewById(R.id.btNxt);

        TextView tvScore= rootView.findViewById(R.id.tvScore);
        TextView tvRightrate= rootView.findViewById(R.id.tvRightrate);
        LinearLayout llResult=rootView.findViewById(R.id.llResult);

        bIndex= activity.dictationIndex;
        tvTitle.setText(activity.bookTitle);

        View button1= rootView.findViewById(R.id.ivBack);
        // The back icon differs from the empty-list exit: with -200 it returns to exerbook rather
        // than home.
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                exerFinish.this.activity.playClickSound();
                MainActivity activity=exerFinish.this.activity;
                int bIndex = activity.dictationIndex;
                if(bIndex ==-200){
                    activity.navController.navigate(R.id.id_exerbook);
                    return;
                }
                activity.navController.navigate(R.id.id_selmeren);
            }
        });
        View button2= rootView.findViewById(R.id.ivMenu);
        button2.setOnClickListener(new QuestionMenuListener());

        tvWorden.setText("测验成绩单");

        // intScore sums the positive score5 values, and j counts questions scored 3 or more.
        // scoreFull first holds each tile's drawable id and is later reused for the maximum
        // possible score.
        int intScore=0;
        int itemcount=activity.bookList.size();
        View itemLine = null;
        TextView tvRange = null;
        LinearLayout llLine = null;
        int scoreFull=0;
        int j=0;
        for(int i=0;i<itemcount;i++){
            // Every fifth question starts a new row. The row is added to llResult first and the
            // 1dp divider after it, so each divider sits below its row.
            if(i%5==0){
                llLine=new LinearLayout(activity);
                LinearLayout.LayoutParams lloptions = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                lloptions.gravity = Gravity.CENTER;
                llLine.setLayoutParams(lloptions);
                llLine.setOrientation(LinearLayout.HORIZONTAL);
                llLine.setGravity(Gravity.CENTER);  //设置布局的重心
                llLine.setPadding(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                llLine.setBackgroundColor(getResources().getColor(R.color.colorBKAccentLT));

                //给llLine添加横线分隔线
                llResult.addView(llLine);
                itemLine = new View(activity);
                LinearLayout.LayoutParams paramsline= new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                paramsline.setMargins(      //利用layoutparams 来设置margin
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),0,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),0);
                itemLine.setLayoutParams(paramsline);
                itemLine.setBackgroundColor(getResources().getColor(R.color.colorLTGray));
                llResult.addView(itemLine);

                // Adding 100 and dropping the first character gives two-digit, zero-padded
                // numbers. For example, i of 5 gives start 5, and "106" and "110" become
                // "06到10题：". Every row's label assumes five questions; the last one is corrected
                // after the loop.
                int start=(i/5)*5;
                String title=String.valueOf(100+start+1).substring(1)+"到"+
                        String.valueOf(100+start+5).substring(1)+"题：";
                // tvRange keeps pointing at the newest row label, which is the one rewritten after
                // the loop.
                itemLine= new TextView(activity);
                tvRange=(TextView)itemLine;
                llLine.addView(itemLine);
                lloptions = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lloptions.setMargins(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                itemLine.setLayoutParams(lloptions);
                ((TextView)itemLine).setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                ((TextView)itemLine).setText(title);
                ((TextView)itemLine).setTextColor(getResources().getColor(R.color.colorAndroidText));
            }
            // Each question gets a 32dp square tile in the current row.
            itemLine= new TextView(activity);

            LinearLayout.LayoutParams lloptions = new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp32),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
            lloptions.setMargins(
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
            itemLine.setLayoutParams(lloptions);
            ((TextView)itemLine).setTextColor(getResources().getColor(R.color.colorAndroidText));

            HashMap<String, Object> itemMap = bklist.get(i);

            // These defaults of -1 and "-1" are what get uploaded when a question has no score or
            // answer stored.
            String remark= "-1";
            int score5=-1;
            if(itemMap.containsKey("ExerciseScore5")){
                score5=(int)itemMap.get("ExerciseScore5");
            }

            String useranswer = "-1";
            if(itemMap.containsKey("ExerciseAnswer")){
                useranswer=(String)itemMap.get("ExerciseAnswer");
            }

            // ExerciseScore is stored as a string. A non-negative value is multiplied by 10 and
            // printed with no decimals, so "8.5" becomes "85", while a negative value leaves "-1".
            // A non-numeric string makes parseDouble throw.
            if(itemMap.containsKey("ExerciseScore")){
                String tmp=(String)itemMap.get("ExerciseScore");
                if (tmp!=null && !(Double.parseDouble(tmp) <0)){
                    remark= String.format(Locale.CHINESE,"%.0f",(Double.parseDouble(tmp)*10));   //转换为整数（百分制）
                }
            }

            int temp=0;
            // Unscored questions, with score5 of -1, add nothing to the total.
            if(score5>0){
                temp= score5;
            }
            intScore=intScore+temp;

            // Gray means no score, green means 3 or more and counts toward the correct rate, and
            // any value from 0 to 2 is shown as wrong.
            if(score5<0){
                scoreFull= R.drawable.shape_oval_gray;
            }else if(score5>=3) {
                scoreFull = R.drawable.shape_oval_right;
                j=j+1;
            }else{
                scoreFull= R.drawable.shape_oval_wrong;
            }
            itemLine.setBackgroundResource(scoreFull);
            // The tag carries the question index back to ExerciseTileClickListener.
            itemLine.setTag(i);
            itemLine.setOnClickListener(new ExerciseTileClickListener());

            llLine.addView(itemLine);

            //仅上传未提交过的答题记录
            if(activity.dictationIndex >0 && activity.pageFlag!=1 && !itemMap.containsKey("Submited")){
                // ID must be present as an Integer, or the cast fails.
                int exerid=(int)itemMap.get("ID");

                HashMap<String, String> params= new HashMap<>();
                params.put("unitid",String.valueOf(activity.dictationIndex));
                params.put("exerindex",String.valueOf(i));       //questionIndex 从0开始
                params.put("exerid",String.valueOf(exerid));
                params.put("score5",String.valueOf(score5));
                params.put("score100",remark);
                params.put("answer",useranswer);
                JsonRequestTask chattask= new JsonRequestTask("https://service.example/v3/exerdata/submitexer",29, params,activity);
                // The request runs on the shared cachedThreadPool, and the record is marked
                // Submited as soon as it is queued.
                chattask.executeOnExecutor(ContentFragment.cachedThreadPool);
                itemMap.put("Submited",1);
            }
        }

        // the last group may hold fewer than five questions
        int last=itemcount-1;
        // Trace with 12 questions: last is 11 and start is 10, so the end is 10 + 1 + 1 = 12 and
        // the label reads "11到12题：".
        int start=last/5*5;
        String title=String.valueOf(100+start+1).substring(1)+"到"+
                String.valueOf(100+start+1+last%5).substring(1)+"题：";
        tvRange.setText(title);


        // Each question is worth at most 5, so the total is clamped to 5 times the count in case
        // any score5 exceeds 5.
        scoreFull=5*itemcount;

        if(intScore>scoreFull ){
            intScore= scoreFull;
        }
        // This scales the total to 100; for example, 12 questions totalling 48 give 48 * 20 / 12 =
        // 80.0. Locale.US keeps the decimal point a dot, so the parseDouble below always succeeds.
        double avgScore=intScore*20.0/itemcount;
        DecimalFormat df_score = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
        String scoreStr=df_score.format(avgScore);
        tvScore.setText(scoreStr);

        // This formatter uses the default locale. For example, 9 correct out of 12 gives 0.75,
        // shown as "75.0%".
        DecimalFormat df_rate = new DecimalFormat("0.0%");
        String rightRateStr=df_rate.format(j*1.0/itemcount);   //被除数 为总正确题目
        tvRightrate.setText(rightRateStr);

        GifView gv1 = rootView.findViewById(R.id.ivPass);
        int winItemId;
        Random rd= new Random();
        // The threshold is strictly above 80, so a score of exactly 80.0 picks a random icon from
        // iconIdsD.
        if(Double.parseDouble(scoreStr)>80){     //开心图标
            winItemId = rd.nextInt(AudioConstants.iconIdsC.length);
            gv1.setMovieResource(AudioConstants.iconIdsC[winItemId]);
        }else{
            winItemId = rd.nextInt(AudioConstants.iconIdsD.length);
            gv1.setMovieResource(AudioConstants.iconIdsD[winItemId]);
        }



        //提交试题单元的答题情况；
        ArrayList<HashMap<String, Object>> recordsG = activity.recordsG;
        int selectTitle = activity.listPosition;
        // The unit summary needs the records list, a selected position and a positive unit index;
        // listPosition must also be within recordsG.
        if(recordsG!=null && selectTitle >=0 && bIndex >0) {
            HashMap<String, Object> titleItem = recordsG.get(selectTitle);
            if (titleItem != null) {
                int unitid = (int) titleItem.get("UnitID");

                //未答题 不进行提交；
                if(titleItem.containsKey("DataUpdate")){
                    int dataUpDate= (int) titleItem.get("DataUpdate");
                    if(dataUpDate==1){
                        Date currentDate=new Date();
                        // Elapsed time is measured from lastOpenDate in milliseconds, or taken as
                        // 0 when that date is null, and then converted to whole seconds.
                        long times= activity.lastOpenDate == null ? 0 : currentDate.getTime()- activity.lastOpenDate.getTime();
                        times=times/1000;

                        // The average is sent times ten without first rounding to one decimal, so
                        // 80.0 becomes 800 and 83.33 becomes 833.
                        int score= (int) Math.round(avgScore * 10);
                        HashMap<String, String> params= new HashMap<>();
                        params.put("unitid",String.valueOf(unitid));
                        params.put("score",String.valueOf(score));
                        params.put("rightrate",rightRateStr);
                        params.put("usetimes",String.valueOf((int)times));
                        JsonRequestTask chattask= new JsonRequestTask("https://service.example/v3/exerdata/submitexerunit",30, params,activity);
                        chattask.executeOnExecutor(ContentFragment.cachedThreadPool);
                        // The same score and rate are also kept locally on the record.
                        titleItem.put("LastScore", score);
                        titleItem.put("RightRate", rightRateStr);
                        titleItem.put("DataUpdate",0);
                    }
                }

            }
        }

        activity.pageFlag=1;    //return menu 标识为答题完成；
        nextButton.setText("重来");
        prevButton.setText("返回");

        NavButtonListener navButtonListener = new NavButtonListener();
        prevButton.setOnClickListener(navButtonListener);
        nextButton.setOnClickListener(navButtonListener);

    }


    /**
     * Records the tapped question index in listPosition2, then opens that question's exercise
     * type.
     */
    public class ExerciseTileClickListener implements View.OnClickListener{
        public void onClick(View v) {
            activity.playClickSound();
            MainActivity activity;
            activity = exerFinish.this.activity;

            int position = (int)v.getTag();
            activity.listPosition2 = position;
            exerFinish.navigateToExerType(exerFinish.this, position);

        }
    }

    /**
     * "返回" leaves to exerbook for -200 and to exerstart otherwise. "重来" clears the stored score,
     * answer and percentage from every question and restarts at index 0. The Submited marks are
     * kept.
     */
    public class NavButtonListener implements View.OnClickListener {
        public void onClick(View v) {

            if (v == prevButton) {
                activity.playClickSound();
                MainActivity activity;
                activity = exerFinish.this.activity;
                int bIndex =activity.dictationIndex;

                if(bIndex == -200) {
                    activity.navController.navigate(R.id.id_exerbook);
                    return;
                }
                activity.navController.navigate(R.id.id_exerstart);
            }else if(v == nextButton) {
                activity.playClickSound();
                int listcount = activity.bookList.size();
                if (listcount>0) {
                    for (int i=0;i<listcount;i++) {
                        HashMap<String, Object> itemMap = activity.bookList.get(i);
                        itemMap.remove("ExerciseScore5");
                        itemMap.remove("ExerciseAnswer");
                        itemMap.remove("ExerciseScore");
                    }
                    activity.listPosition2 = 0;
                    exerFinish.navigateToExerType(exerFinish.this, 0);
                }
            }
        }

    }

    /**
     * Builds a popup listing every question's Title, using item id i+1 and order i. A tap passes
     * the index from StringUtils.menuIndexOf to navigateToExerType. A null list returns before the
     * click sound is played.
     */
    public class QuestionMenuListener implements View.OnClickListener {
        public void onClick(View v)
        {
            MainActivity activity;
            activity = exerFinish.this.activity;
            if(activity.bookList==null)  return;
            activity.playClickSound();

            PopupMenu popupMenu= new PopupMenu(activity,v);
            Menu menu=popupMenu.getMenu();
            ArrayList<HashMap<String, Object>> listItemM=activity.bookList;
            int listcount=listItemM.size();
            for(int i=0;i<listcount;i++){
                String cntTitle= (String) (listItemM.get(i)).get("Title");	//题目名称
                int jj=i+1;
                menu.add(0,jj,i,cntTitle);
            }
            popupMenu.setOnMenuItemClickListener(
                    new PopupMenu.OnMenuItemClickListener(){
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            int itemid= StringUtils.menuIndexOf(activity,item,1);
                            activity.listPosition2=itemid;
                            exerFinish.navigateToExerType(exerFinish.this, itemid);
                            return true;
                        }
                    });
            popupMenu.show();
        }
    }
}
