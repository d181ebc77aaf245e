/*
 * Shows one matching exercise from the activity's book list: each row of the question has a blank,
 * and shuffled answer chips are dragged from a word pool onto those blanks. Every chip in
 * answerLayout has a hidden twin in dragArea, and the two are linked through their tags.
 * DragTouchListener hides one twin and shows the other, moves the visible twin under the finger,
 * and on release drops it into the blank it overlaps most. The blank's tag then records which twin
 * fills it. submitAnswer compares the blank texts with the answer list in order, scores them using
 * the drop count, writes the result back into the shared question map and may post it, while
 * navigation reads and writes activity.listPosition2 and routes by question type through
 * showQuestionByType.
 */
package com.brineria.czyydct.columns.selmeren;

import app.text.StringUtils;
import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.JsonRequestTask;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextPaint;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.R;
import com.brineria.czyydct.utilitis.WordWrapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class exerType5 extends ContentFragment {
    /**
     * NavClickListener tells these apart by identity, and the next button's label, set in
     * onViewCreated, decides between advancing and finishing.
     */
    public Button previousButton, nextButton;

    /**
     * Pool of visible chips; the touch handler casts every child to TextView and expects each
     * child's tag to be its twin in dragArea.
     */
    public WordWrapView answerLayout;
    public LinearLayout optionsLayout;
    /**
     * Receives all drag touches and holds the hidden twins; its size is copied into
     * dragAreaHeight/dragAreaWidth by a posted task, so both stay 0 until layout has run and
     * ACTION_MOVE clamps against them.
     */
    public RelativeLayout dragArea;
    public int dragAreaHeight, dragAreaWidth;
    /**
     * One blank per row, in row order, so index i is matched against answer part i; a blank's tag
     * is null while empty, otherwise the dragArea twin that fills it.
     */
    public ArrayList<TextView> blankViews;
    /**
     * Image level 2 means no stored score, 1 means a level of at least 3, 0 means below 3.
     */
    public ImageView resultImage;
    /**
     * The entry of activity.bookList at listPosition2; submitAnswer writes ExerciseScore5,
     * ExerciseAnswer and Submited back into the same map, which is how onViewCreated restores a
     * finished question.
     */
    public HashMap<String, Object> questionData;
    /**
     * Incremented on every accepted drop, including replacements and re-drops of the same word,
     * reset in onViewCreated, and used as a divisor in the score.
     */
    public int wrongCount;//拖放次数
    /**
     * Tag of the latest add/remove request; onDataReceived ignores code-77 replies carrying any
     * other tag.
     */
    public String requestTag;
    /**
     * Raw screen coordinates; each ACTION_MOVE moves by the difference from the previous event and
     * then overwrites these.
     */
    public float lastTouchX;//最近一次触摸的X
    public float lastTouchY;//最近一次触摸的Y
    /**
     * Null whenever no drag is in progress; MOVE, UP and CANCEL return false in that case.
     */
    public TextView draggedView;//表示当前被拖动的TextView，通常用answerLayout里面的作为原始视图，代替它拖动

    @Override
    public View onCreateView(
        @NonNull LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState
    ) {
        // The inherited cachePath and layoutResId are set before inflating; attachToRoot is false
        // because the container attaches the returned view itself.
        cachePath = "ExerType5";
        layoutResId = R.layout.fragment_exertype5;
        return inflater.inflate(layoutResId, container, false);
    }
    @Override
    public void onDataReceived(int code, String tag, JSONArray arr, String str, byte[] data){
        // Only code 77, the add/remove request, is handled; the code-29 reply from submitAnswer
        // falls through unhandled.
        switch(code){
            case 77:
                // Replies belonging to a different request with the same code are dropped.
                if(!tag.equals(requestTag))return;
                // dictationIndex -200 is the mode in which the button removes the question from
                // the mistake book, so the toast's verb follows the same test as the button label.
                String s=activity.dictationIndex==-200? "移出":"添加";
                // Any reply other than "OK" is treated as a failure.
                if(str.equals("OK")){
                    str=StringUtils.startBuilder(s)+"错题本成功。";
                }else{
                    str=StringUtils.builderOfTwo("未能正确",s)+"错题本，请稍后再试。";
                }
                Toast.makeText(activity,str,Toast.LENGTH_SHORT).show();
                break;
        }
    }
    /**
     * Attached to dragArea and consumes ACTION_DOWN so it keeps getting MOVE and UP; hit tests use
     * screen coordinates because chips, blanks and twins sit in different parents.
     */
    public class DragTouchListener implements View.OnTouchListener
    {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            switch(event.getActionMasked())
            {
                case MotionEvent.ACTION_DOWN:
                    // Compared against getLocationOnScreen boxes with strict inequalities, so a
                    // touch exactly on an edge misses the view.
                    float x=event.getRawX(),y=event.getRawY();
                    TextView selectedView=null;
                    int[]location=new int[2];
                    int n= answerLayout.getChildCount();
                    // Pool chips are tested first; a hit starts dragging that chip's twin.
                    for(int index=0;index<n;index++)
                    {
                        TextView view=(TextView)answerLayout.getChildAt(index);
                        view.getLocationOnScreen(location);
                        float vleft=location[0],vtop=location[1],
                            vright=vleft+view.getWidth(),vbottom=vtop+view.getHeight();
                        if(x>vleft&&x<vright&&y>vtop&&y<vbottom){
                            selectedView=view;
                            break;
                        }
                    }
                    // Not on a chip, so look for a filled blank to pull its word back out.
                    if(selectedView==null){
                        n=blankViews.size();
                        for(int i=0;i<n;i++){
                            TextView view=blankViews.get(i);
                            view.getLocationOnScreen(location);
                            float vleft=location[0],vtop=location[1],
                                vright=vleft+view.getWidth(),vbottom=vtop+view.getHeight();
                            if(x>vleft&&x<vright&&y>vtop&&y<vbottom){
                                selectedView=view;
                                break;
                            }
                        }
                        if(selectedView==null){
                            return true;//返回true为消耗事件，执行完触发事件处理后，不再执行默认的点击事件, 返回false则执行默认的点击事件。
                        }
                        // An empty blank has a null tag and has nothing to drag.
                        if(!(selectedView.getTag() instanceof TextView)){
                            return true;
                        }
                        if(selectedView.getVisibility() == View.INVISIBLE) {
                            return true;
                        }
                        // view is the twin filling the blank and viewb its chip in the pool;
                        // clearing the blank's text and tag before the drag means a release
                        // elsewhere returns the word to the pool rather than to this blank.
                        TextView view = (TextView) selectedView.getTag();
                        TextView viewb= (TextView)view.getTag();
                        selectedView.setText("_____");
                        selectedView.setTag(null);
                        ViewGroup pv=(ViewGroup)selectedView.getParent();
                        // The twin is placed at the blank's X within its row plus the row's X
                        // within its own parent, so it appears over the blank's area.
                        float px=pv.getX()+selectedView.getX();
                        view.setX(px);
                        float py=pv.getY()+selectedView.getY();
                        view.setY(py);
                        view.setVisibility(View.VISIBLE);
                        // The chip is already hidden while its word sits in a blank; setting it
                        // again keeps the pair consistent.
                        viewb.setVisibility(View.INVISIBLE);
                        selectedView=view;
                    }else{
                        // A pool chip's tag is its twin in dragArea.
                        TextView view=(TextView)selectedView.getTag();
                        // A hidden chip is one whose word is already in a blank or being dragged,
                        // so the touch is ignored.
                        if(selectedView.getVisibility()==View.INVISIBLE){
                            return true;
                        }
                        selectedView.setVisibility(View.INVISIBLE);
                        // The twin starts where the chip sits, with answerLayout's offset added to
                        // the chip's own; e.g. answerLayout at (16, 400) and the chip at (120, 8)
                        // put the twin at (136, 408).
                        float x1=answerLayout.getX()+selectedView.getX();
                        view.setX(x1);
                        float y1=answerLayout.getY()+selectedView.getY();
                        view.setY(y1);
                        view.setVisibility(View.VISIBLE);
                        selectedView=view;
                    }
                    draggedView = selectedView;//这里选择选中这个TextView
                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(draggedView==null)return false;
                    // dx and dy are previous minus current, so subtracting them moves the view
                    // with the finger: getX 100, last raw X 300, new raw X 320 gives dx -20 and x1
                    // 120.
                    float dx=lastTouchX-event.getRawX();
                    float dy=lastTouchY-event.getRawY();//X,Y坐标所得的偏移量
                    float y1 = draggedView.getY()-dy;//计算出view应该到达的坐标
                    float x1 = draggedView.getX()-dx;
                    // Clamps into [0, dragAreaHeight - view height]; e.g. an area 800 high and a
                    // view 60 high keep y1 within 0..740.
                    if (y1 < 0) {//顶部和左边碰撞检测
                        y1 = 0;
                    } else if (y1 > dragAreaHeight - draggedView.getHeight()) {//底部碰撞检测
                        y1 = dragAreaHeight - draggedView.getHeight();
                    }
                    if (x1 < 0) {
                        x1 = 0;
                    } else if (x1 > dragAreaWidth - draggedView.getWidth()) {//右边碰撞检测
                        x1 = dragAreaWidth - draggedView.getWidth();
                    }
                    draggedView.setX(x1);
                    draggedView.setY(y1);
                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();//将当前移动的XY当成下次移动计算值
                    break;
                case MotionEvent.ACTION_UP:
                    if(draggedView == null)return false;
                    x=event.getRawX();
                    y=event.getRawY();
                    Rect draggedRect = new Rect();
                    // Global visible rects put the dragged twin and the blanks in the same
                    // coordinate space so their intersection can be measured.
                    draggedView.getGlobalVisibleRect(draggedRect);
                    int draggedRectWidth = draggedRect.width();
                    int draggedRectHeight = draggedRect.height();
                    double draggedRectArea = (double)(draggedRectWidth*draggedRectHeight);

                    //遍历点击区，检查哪个区域被覆盖的面积最大，被覆盖的面积用点击区面积或darggedView的面积做基准比较
                    double maxArea = 0;//保存算出来的最大值
                    double baseArea = 0;
                    int imax = 0; //被覆盖面积最大的索引
                    n=blankViews.size();
                    // Strict > keeps the earliest blank on ties; baseArea is the area of the blank
                    // currently holding the maximum.
                    for (int i = 0; i < n; i++) {
                        TextView view = blankViews.get(i);
                        Rect viewRect = new Rect();
                        view.getGlobalVisibleRect(viewRect);
                        double square = AppUtils.intersectionArea(draggedRect, viewRect);//计算出有交汇区域时大小
                        if (square > maxArea) {//修改最大值
                            maxArea = square;
                            int viewRectWidth = viewRect.width();
                            int viewRectHeight = viewRect.height();
                            baseArea = viewRectWidth*viewRectHeight;
                            imax = i;
                        }
                    }
                    TextView view1 = null;
                    // A drop is accepted when the overlap exceeds 1 px² and more than half of
                    // either the dragged area or the blank's area; e.g. dragged 100×40 = 4000 and
                    // blank 120×40 = 4800: an overlap of 60×40 = 2400 beats 2000 and is accepted,
                    // while 40×40 = 1600 is below both 2000 and 2400 and is rejected.
                    if(maxArea > 1) {
                        if(maxArea>draggedRectArea*0.5 || maxArea> baseArea*0.5) {//判断一下实际覆盖面积，如果被覆盖面积过小，则认为不接近
                            view1 = blankViews.get(imax);
                        }
                    }
                    //如果找到了被覆盖的区域，那表示被拖动的View可以停放在这个区域,如果没找到，表示不得停放
                    if(view1 != null) {//如果发现碰撞视图，有两种情形，一种是直接填口，一种是已经有话填口
                        // Counts right and wrong drops alike; the score divides correct answers by
                        // this count.
                        wrongCount++;
                        // The blank already holds a word, so that word goes back to the pool: its
                        // chip is shown and its twin hidden.
                        if(view1.getTag() != null) {
                            TextView b = (TextView) view1.getTag();
                            ((TextView) b.getTag()).setVisibility(View.VISIBLE);
                            b.setVisibility(View.INVISIBLE);
                        }
                        // The tag lets a later touch or replacement find the twin, and through it
                        // the pool chip.
                        view1.setTag(draggedView);
                        view1.setText(draggedView.getText().toString());
                        // Both twins are hidden while the blank shows the text; the chip reappears
                        // only when the word is displaced or pulled out.
                        TextView view=(TextView)draggedView.getTag();
                        view.setVisibility(View.INVISIBLE);
                        draggedView.setVisibility(View.INVISIBLE);
                        draggedView = null;
                        optionsLayout.postInvalidate();
                    }else{
                        // No blank was hit, so the word goes back to the pool: the chip is shown
                        // again and the twin hidden.
                        TextView view=(TextView)draggedView.getTag();
                        view.setVisibility(View.VISIBLE);
                        draggedView.setVisibility(View.INVISIBLE);
                        draggedView = null;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if(draggedView==null)return false;
                    // A cancelled gesture is handled like a drop that hit no blank.
                    TextView view=(TextView)draggedView.getTag();
                    view.setVisibility(View.VISIBLE);
                    draggedView.setVisibility(View.INVISIBLE);
                    draggedView=null;
                    break;
                default:
                    return false;

            }
            // Every handled action consumes the event.
            return true;
        }
    }
    /**
     * Sums each child's measured text width plus horizontal padding and margins, then compares the
     * sum with the row's inner width; while the sum is too wide, every child's text shrinks by 2
     * px and the sum is measured again. E.g. children totalling 620 px in a 600 px row shrink step
     * by step until they total 600 or less. Each child must be a TextView with margin layout
     * params, and the number label and any hint shrink along with the rest.
     */
    public final void fitTextSize(LinearLayout v){
        int n=v.getChildCount();
        float width=0;
        for(int index=0;index<n;index++){
            TextView text = (TextView)v.getChildAt(index);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) text.getLayoutParams();
            TextPaint p= text.getPaint();
            width=p.measureText(text.getText().toString())+width+text.getPaddingLeft()+text.getPaddingRight()+lp.leftMargin;
            width+=lp.rightMargin;
        }
        float lw= v.getWidth()-v.getPaddingLeft()-v.getPaddingRight();
        // The > 1 checks skip rows that measure zero, such as before layout.
        while(width > 1 && lw > 1 && width>lw){
            width=0;
            for(int index=0;index<n;index++){
                TextView text = (TextView)v.getChildAt(index);
                //尝试减小字号
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX,text.getTextSize()-2);
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) text.getLayoutParams();
                TextPaint p= text.getPaint();
                width=p.measureText(text.getText().toString())+width+text.getPaddingLeft()+text.getPaddingRight()+lp.leftMargin;
                width+=lp.rightMargin;
            }
        }
    }
    /**
     * Lists every question's title in a popup; item id is i+1 and order is i; nothing happens
     * while bookList is null.
     */
    public class QuestionMenuListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            if(activity.bookList == null)return;
            activity.playClickSound();
            PopupMenu popup = new PopupMenu(activity, v);
            Menu menu = popup.getMenu();
            int n = activity.bookList.size();
            for(int i=0; i<n; i++){
                HashMap<String, Object> a = activity.bookList.get(i);
                String title = (String)a.get("Title");
                menu.add(0, i+1, i, title);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The chosen index becomes listPosition2 before navigating, because the next
                    // screen's onViewCreated reads it.
                    int ix = StringUtils.menuIndexOf(activity, item, 1);
                    activity.listPosition2 = ix;
                    showQuestionByType(exerType5.this, ix);
                    return true;
                }
            });
            popup.show();
        }
    }
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v== previousButton){
                activity.playClickSound();
                int c = activity.listPosition2;
                // On the first question the position stays 0, and the same question is shown
                // again.
                if(c>0){
                    activity.listPosition2 = --c;
                }
                showQuestionByType(exerType5.this, c);
            }else if(v== nextButton){
                activity.playClickSound();
                // Next always submits first, so moving on records the current answer; "继续" then
                // advances listPosition2 by one, and "结束", set only on the last question, goes to
                // the finish screen.
                submitAnswer(exerType5.this);
                if(nextButton.getText().equals("继续")){
                    showQuestionByType(exerType5.this, ++activity.listPosition2);
                }else if(nextButton.getText().equals("结束")){
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            }
        }
    }
    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Exits when the position is past the end of the list or the entry is null; it returns
        // before super.onViewCreated, so no views are wired.
        boolean exit = false;
        if(activity.listPosition2 < activity.bookList.size()){
            if((questionData=activity.bookList.get(activity.listPosition2))==null)exit=true;
        }else{
            exit=true;
        }
        if(exit){
            int index = activity.dictationIndex;
            // Mistake-book mode returns to the book screen, any other mode to the start screen.
            int id = index==-200 ? R.id.id_exerbook:R.id.id_exerstart;
            activity.navController.navigate(id);
            return;
        }
        super.onViewCreated(view, savedInstanceState);
        TextView textView=rootView.findViewById(R.id.tvTitle);
        previousButton=rootView.findViewById(R.id.btPre);
        nextButton=rootView.findViewById(R.id.btNxt);
        Button backButton=rootView.findViewById(R.id.btGoback);
        resultImage=rootView.findViewById(R.id.ivIfdo);
        optionsLayout=rootView.findViewById(R.id.llQuestions);
        answerLayout=rootView.findViewById(R.id.wwAnswer);
        dragArea=rootView.findViewById(R.id.rlDrag);
        // Height and width are 0 until layout, so they are read in a posted task.
        dragArea.post(new Runnable(){
            @Override
            public void run(){
                int ax=dragArea.getHeight();
                dragAreaHeight = ax;
                ax=dragArea.getWidth();
                dragAreaWidth = ax;
            }
        });
        dragArea.setOnTouchListener(new DragTouchListener());
        // Each displayed question starts with a zero drop count.
        wrongCount = 0;

        View v=rootView.findViewById(R.id.ivBack);
        v.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                activity.playClickSound();
                int i = 0;
                // pageFlag 0 returns to the book or selmeren screen, any other value to the finish
                // screen; the same flag decides below whether the bottom back button is shown.
                if(activity.pageFlag == 0){
                    i = activity.dictationIndex;
                    i = i==-200 ? R.id.id_exerbook:R.id.id_selmeren;
                }else{
                    i = R.id.id_exerfinish;
                }
                activity.navController.navigate(i);
            }
        });
        v=rootView.findViewById(R.id.ivMenu);
        v.setOnClickListener(new QuestionMenuListener());
        int questionCount = activity.bookList.size();
        //设置界面显示内容
        textView.setText(String.format(Locale.CHINESE, "同步测验（匹配题） %d/%d", activity.listPosition2+1, questionCount));
        previousButton.setText("上一题");
        if(activity.listPosition2==0){
            previousButton.setVisibility(View.INVISIBLE);
        }else{
            previousButton.setVisibility(View.VISIBLE);
        }
        // The last question gets the end label that NavClickListener checks.
        if(activity.listPosition2== questionCount-1){
            nextButton.setText("结束");
        }else{
            nextButton.setText("继续");
        }
        v=rootView.findViewById(R.id.spGoback);
        if(activity.pageFlag==0){
            backButton.setVisibility(View.GONE);
            v.setVisibility(View.GONE);
        }else{
            backButton.setVisibility(View.VISIBLE);
            v.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					activity.navController.navigate(R.id.id_exerfinish);
				}
			});
        }

        textView=rootView.findViewById(R.id.tvExerciseInfo);
        textView.setText("拖动选项到空格，放错重新拖放。");

        // Rebuilt each time the view is created, in the same order the rows are added.
        blankViews = new ArrayList<TextView>();
        TextView lb;
        String str=(String)questionData.get("Items");
        if(str!=null&& str.trim().length()>0){
            // Rows are separated by "##" and "^" inside a row becomes a space; a row without "___"
            // gets a blank appended, otherwise "___" is widened so the five-underscore search
            // below finds it.
            String[]subArr=str.split("##");
            int count=subArr.length;
            LinearLayout linearLayout;
            LinearLayout.LayoutParams ll;
            for(int i=0;i<count;i++){
                linearLayout = new LinearLayout(activity);
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setGravity(Gravity.LEFT);//android:gravity:控件的内容（view中的内容比如按钮的文字等）   
				ll=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                ll.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2),getResources().getDimensionPixelSize(R.dimen.App_size_dp2),getResources().getDimensionPixelSize(R.dimen.App_size_dp2),getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                ll.gravity = Gravity.LEFT;//android:layout_gravity:控件自身的位展位置（控件在父控件中适应相关父控件的位置）   ;
                linearLayout.setLayoutParams(ll);
                linearLayout.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),getResources().getDimensionPixelSize(R.dimen.App_size_dp4),getResources().getDimensionPixelSize(R.dimen.App_size_dp4),getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                linearLayout.setBackgroundResource(R.drawable.shape_box_view);
                optionsLayout.addView(linearLayout);
                str=subArr[i].trim();
                str=str.replace("^"," ");
                if(!str.contains("___")){
                    str=StringUtils.concatTwo(str,"  _____");
                }else{
                    str=str.replace("___","_____");
                }
                // Splits at the first blank: c1 is the text before it minus one space directly in
                // front, and c2 is what follows. E.g. "I ___ happy" becomes "I _____ happy", sep
                // 2, c1 "I", c2 " happy"; "Apple" becomes "Apple  _____", sep 7, c1 "Apple ".
                int sep=str.indexOf("_____");
                String c1=str.substring(0,sep>0&&str.charAt(sep-1)==' '?sep-1:sep);
                String c2=str.substring(sep+5);
                lb = new TextView(activity);
                lb.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),getResources().getDimensionPixelSize(R.dimen.App_size_dp2),getResources().getDimensionPixelSize(R.dimen.App_size_dp2),getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                ll=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                lb.setLayoutParams(ll);
                lb.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                // Row number, 1-based.
                lb.setText((i+1)+". ");
                lb.setTextColor(getResources().getColor(R.color.colorAndroidText));
                linearLayout.addView(lb);
                lb = new TextView(activity);
                lb.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2),getResources().getDimensionPixelSize(R.dimen.App_size_dp2),getResources().getDimensionPixelSize(R.dimen.App_size_dp2),getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                lb.setLayoutParams(ll);
                lb.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                lb.setText(c1);
                lb.setTextColor(getResources().getColor(R.color.colorAndroidText));
                linearLayout.addView(lb);
                // Kept so its horizontal padding can be removed when a suffix follows the blank.
                TextView prefixView=lb;
                lb=new TextView(activity);
                lb.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),getResources().getDimensionPixelSize(R.dimen.App_size_dp2),getResources().getDimensionPixelSize(R.dimen.App_size_dp8),getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                lb.setLayoutParams(ll);
                lb.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                // An empty blank shows these five underscores, and submitAnswer reads and stores
                // exactly this text for an unfilled blank.
                lb.setText("_____");
                lb.setTextColor(getResources().getColor(R.color.colorAndroidText));
                lb.setBackgroundResource(R.drawable.shape_wordquestion);
                linearLayout.addView(lb);
                // The blank's index in blankViews equals the row index i.
                blankViews.add(lb);
                if(c2.length()>0){
                    TextView rc=new TextView(activity);
                    prefixView.setPadding(0,getResources().getDimensionPixelSize(R.dimen.App_size_dp2),0,getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    rc.setLayoutParams(ll);
                    rc.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                    rc.setText(c2);
                    rc.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    linearLayout.addView(rc);
                }
            }
            // Answer parts are in blank order, separated by "^"; Arrays.asList is backed by arr,
            // so the shuffle reorders arr itself, and the correct order is read from questionData
            // again wherever it is needed.
            str = (String)questionData.get("Answer");
            if(str!=null&& str.trim().length()>0){
                String[] arr = (String[])(str.split("\\^"));
                List<String> list= Arrays.asList(arr);
                Collections.shuffle(list);
                count = list.size();
                String s;
                TextView item,itemb;
                ViewGroup.LayoutParams lp;
                for(int i=0;i<count;i++){
                    s=list.get(i).trim();
                    // Each answer gets a visible chip in answerLayout and a hidden twin in
                    // dragArea, tagged to each other both ways; the touch listener relies on this
                    // pairing. Both share one layout params object.
                    item=new TextView(activity);
                    item.setGravity(Gravity.CENTER);
                    item.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12),getResources().getDimensionPixelSize(R.dimen.App_size_dp2),getResources().getDimensionPixelSize(R.dimen.App_size_dp12),getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    item.setLayoutParams(lp);
                    item.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                    item.setText(s);
                    item.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    item.setBackgroundResource(R.drawable.shape_clicktext);
                    answerLayout.addView(item);
                    itemb = new TextView(activity);
                    itemb.setGravity(Gravity.CENTER);
                    itemb.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12),getResources().getDimensionPixelSize(R.dimen.App_size_dp2),getResources().getDimensionPixelSize(R.dimen.App_size_dp12),getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    itemb.setLayoutParams(lp);
                    itemb.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                    itemb.setText(s);
                    itemb.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    itemb.setBackgroundResource(R.drawable.shape_clicktext);
                    itemb.setVisibility(View.INVISIBLE);
                    dragArea.addView(itemb);
                    item.setTag(itemb);
                    itemb.setTag(item);
                }
                // A missing or negative stored score shows level 2; otherwise the stored level
                // picks the image, 1 for 3 or more.
                if(!questionData.containsKey("ExerciseScore5")||(int)questionData.get("ExerciseScore5") < 0){
                    resultImage.setImageLevel(2);
                }else{
                    int a = (int)questionData.get("ExerciseScore5");
                    if(a<0){
                        resultImage.setImageLevel(2);
                    }else{
                        if(a>=3){
                            resultImage.setImageLevel(1);
                        }else{
                            resultImage.setImageLevel(0);
                        }
                    }
                    // Restores a saved answer: blank i shows saved part i, with a right or wrong
                    // background against Answer part i; a wrong one gets a hint label with the
                    // correct answer, stored as the row's tag so submitAnswer reuses it. Restored
                    // blanks keep a null tag, so the touch handler treats them as empty, and the
                    // chips stay in the pool.
                    str=(String)questionData.get("ExerciseAnswer");
                    if(str!=null&& str.trim().length()>0){
                        // Re-split from questionData because arr was shuffled above.
                        String[]arr1 = ((String)questionData.get("Answer")).split("\\^");
                        int n=arr1.length;
                        String s1;
                        arr=(String[])(str.split("\\^"));
                        for(int i=0;i<n;i++){
                            s1=arr1[i].trim();
                            lb=blankViews.get(i);
                            s=arr[i].trim();
                            lb.setText(s);
                            if(s.trim().equals(s1)){
                                lb.setBackgroundResource(R.drawable.shape_wordquestionright);
                            }else{
                                lb.setBackgroundResource(R.drawable.shape_wordquestionwrong);
                                item=new TextView(activity);
                                ll=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                                ll.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),0,0,getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                                item.setLayoutParams(ll);
                                item.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),getResources().getDimensionPixelSize(R.dimen.App_size_dp1),getResources().getDimensionPixelSize(R.dimen.App_size_dp4),getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                                item.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                                item.setText(s1);
                                item.setTextColor(getResources().getColor(R.color.colorAndroidText));
                                item.setBackgroundColor(getResources().getColor(R.color.colorLightText));
                                linearLayout=(LinearLayout)lb.getParent();
                                linearLayout.addView(item);
                                linearLayout.setTag(item);
                            }
                        }
                    }
                }
            }
        }
        //加入或移出错题本按钮
        int id= (int)questionData.get("ID");
        Button btAdd = rootView.findViewById(R.id.btAddexercise);
        // Label and icon follow mistake-book mode, the same test onDataReceived uses for its verb.
        if(activity.dictationIndex == -200){
            btAdd.setText("移出错题本");
            Drawable bg = getResources().getDrawable(R.drawable.ic_remove_word);
            bg.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAdd.setCompoundDrawables(null, bg, null, null);
        }else{
            btAdd.setText("加入错题本");
            Drawable bg = getResources().getDrawable(R.drawable.ic_add_word);
            bg.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAdd.setCompoundDrawables(null, bg, null, null);
        }
        btAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ids of 0 or less send no request.
                if (id > 0) {
                    activity.showIntro = true;
                    HashMap<String, String> params = new HashMap<>();
                    params.put("exerid", String.valueOf(id));
                    params.put("unitid", String.valueOf(activity.dictationIndex));
                    JsonRequestTask task=new JsonRequestTask("https://api.lessons.example/v3/exerdata/addexercise", 77, params, activity);
                    // The tag is kept so onDataReceived can match the reply to this request.
                    requestTag = task.requestTag;
                    task.executeOnExecutor(cachedThreadPool);
                }
            }
        });

        NavClickListener clickListener=new NavClickListener();
        previousButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        Button submitButton = rootView.findViewById(R.id.btOK);
        // Swaps the pressed background and submits on ACTION_UP wherever the finger is lifted;
        // returning false lets the button's own touch handling still run.
        submitButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.gradual_yellow_d);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setBackgroundResource(R.drawable.gradual_yellow);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(R.drawable.gradual_yellow);
                    activity.playClickSound();
                    submitAnswer(exerType5.this);
                }
                return false;
            }
        });
        // After layout, each row, the parent of a blank, is shrunk to fit its width.
        optionsLayout.post(new Runnable() {
            @Override
            public void run(){
                int n = blankViews.size();
                TextView t;
                LinearLayout lLayout;
                for(int i=0;i<n;i++){
                    t=blankViews.get(i);
                    lLayout = (LinearLayout)t.getParent();
                    fitTextSize(lLayout);
                }
            }
        });
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }
    /**
     * Does nothing when Answer is empty; otherwise it expects at least as many blanks as answer
     * parts, because blank i is read for each part i.
     */
    public static void submitAnswer(exerType5 fr){
        HashMap<String, Object>question = fr.questionData;
        String s = (String)question.get("Answer");
        if(s!=null&&s.trim().length()>0){
            String[]subArr1 = (String[])(s.split("\\^"));
            int n = subArr1.length;
            int counter = 0;
            StringBuilder sb=new StringBuilder();
            TextView lb;
            for(int i=0;i<n;i++){
                lb=fr.blankViews.get(i);
                // An unfilled blank yields "_____", which is both compared and saved.
                s=lb.getText().toString().trim();
                sb.append(s).append("^");
                if(s.trim().equals(subArr1[i].trim())){
                    counter++;
                    lb.setBackgroundResource(R.drawable.shape_wordquestionright);
                }else{
                    lb.setBackgroundResource(R.drawable.shape_wordquestionwrong);
                    //显示答错的答案
                    LinearLayout linearLayout = (LinearLayout)lb.getParent();
                    // The row tag holds any hint added by the restore step or an earlier submit,
                    // so repeated submits add at most one hint per row.
                    TextView item=(TextView) linearLayout.getTag();
                    if(item == null){
                        item=new TextView(fr.activity);
                        LinearLayout.LayoutParams ll=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                        ll.setMargins(fr.getResources().getDimensionPixelSize(R.dimen.App_size_dp8),0,0,fr.getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                        item.setLayoutParams(ll);
                        item.setPadding(fr.getResources().getDimensionPixelSize(R.dimen.App_size_dp4),fr.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),fr.getResources().getDimensionPixelSize(R.dimen.App_size_dp4),fr.getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                        item.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                        item.setText(subArr1[i].trim());
                        item.setTextColor(fr.getResources().getColor(R.color.colorAndroidText));
                        item.setBackgroundColor(fr.getResources().getColor(R.color.colorLightText));
                        linearLayout.addView(item);
                        linearLayout.setTag(item);
                    }
                    // The hint widens the row, so it is refitted.
                    fr.fitTextSize(linearLayout);
                }
            }
            // Drops the trailing "^": "a^b^" becomes "a^b".
            s=(sb.substring(0, sb.length()-1));
            // 60 points scale with the share answered correctly, plus up to 40 for correct answers
            // per drop when any drops happened; e.g. n 4, counter 3, wrongCount 5 gives 45 + 24 =
            // 69, and 4 right with 4 drops gives 100. With no drops only the first term counts.
            double score = fr.wrongCount>0 ? 60.0*counter/n+40.0*counter/fr.wrongCount : 60.0*counter/n;
            // counter is reused to hold the level from scoreToLevel; the threshold of 3 matches
            // the one in onViewCreated.
            counter=AppUtils.scoreToLevel(score);
            if(counter>=3){
                fr.resultImage.setImageLevel(1);
            }else{
                fr.resultImage.setImageLevel(0);
            }
            //更新全局答案数据
            question.put("ExerciseScore5",counter);//保存成绩
            question.put("ExerciseAnswer",s);//保存答案
            MainActivity activity=fr.activity;
            // Flags the current record in recordsG only for a positive unit index and a valid list
            // position.
            if(activity.recordsG!=null&&activity.listPosition>=0&&activity.dictationIndex>0){
                HashMap<String, Object> obj = activity.recordsG.get(activity.listPosition);
                obj.put("DataUpdate", 1);
            }
            // Only positive dictationIndex values post the result with code 29, so mistake-book
            // mode (-200) keeps it local; score100 is always sent as 0.
            if(activity.dictationIndex>0){
                HashMap<String, String> params = new HashMap<>();
                int id=(int)question.get("ID");
                params.put("unitid", String.valueOf(activity.dictationIndex));
                params.put("exerindex", String.valueOf(activity.listPosition2));
                params.put("exerid", String.valueOf(id));
                params.put("score5", String.valueOf(counter));
                params.put("score100", String.valueOf(0));
                params.put("answer", s);
                new JsonRequestTask("https://api.lessons.example/v3/exerdata/submitexer", 29, params, activity).executeOnExecutor(cachedThreadPool);
            }
            // Marked as submitted whether or not the result was posted.
            question.put("Submited",1);
        }
    }
    /**
     * Routes to the screen for the QType of the entry at index, which must be within bookList; 11
     * and 13 share one screen, and any value not listed, such as 10 or 12, navigates nowhere.
     */
    public static void showQuestionByType(exerType5 fr, int index){
        int qtype=(int) fr.activity.bookList.get(index).get("QType");
        MainActivity activity = fr.activity;
        switch (qtype) {
            case 1:
                activity.navController.navigate(R.id.id_exertype1);
                break;
            case 2:
                activity.navController.navigate(R.id.id_exertype2);
                break;
            case 3:
                activity.navController.navigate(R.id.id_exertype3);
                break;
            case 4:
                activity.navController.navigate(R.id.id_exertype4);
                break;
            case 5:
                activity.navController.navigate(R.id.id_exertype5);
                break;
            case 6:
                activity.navController.navigate(R.id.id_exertype6);
                break;
            case 7:
                activity.navController.navigate(R.id.id_exertype7);
                break;
            case 8:
                activity.navController.navigate(R.id.id_exertype8);
                break;
            case 9:
                activity.navController.navigate(R.id.id_exertype9);
                break;
            case 11:
            case 13:
                activity.navController.navigate(R.id.id_exertype11);
                break;
            case 14:
                activity.navController.navigate(R.id.id_exertype14);
                break;
            case 15:
                activity.navController.navigate(R.id.id_exertype15);
                break;
            case 16:
                activity.navController.navigate(R.id.id_exertype16);
                break;
        }
    }
}
