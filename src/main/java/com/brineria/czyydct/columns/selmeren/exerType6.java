/*
 * Runs a picture-matching exercise. It lays out the current exercise's images in rows, with an
 * empty slot under each one, and turns the "^"-separated answer words into shuffled cards. The
 * learner drags those cards into slots inside a shared drag area. Each word gets two TextViews
 * tagged to each other: a card in the word bank and an invisible floating copy in the drag area. A
 * slot's tag points at the floating copy it holds, and the touch handler uses these links to
 * resolve pick-up, drop, replacement and return. Submitting compares the slots in order with the
 * answer words, turns the number right and the number of drops into a score, and writes score and
 * answer back into the exercise map. It also posts them to the server when dictationIndex is
 * positive. The current position lives on the activity as listPosition2 into bookList, and every
 * navigation path sets it before picking the next fragment by that entry's QType.
 */
package com.brineria.czyydct.columns.selmeren;

import app.text.StringUtils;

import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.JsonRequestTask;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavController;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;
import com.brineria.czyydct.utilitis.WordWrapView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Fragment for exercises whose QType is 6; navigateToType maps other QType values to their own
 * destinations.
 */
public class exerType6 extends ContentFragment {

    /**
     * The bookList entry at activity.listPosition2. Keys read here are Items, Answer, ID,
     * ExerciseScore5 and ExerciseAnswer; submitAnswers writes ExerciseScore5, ExerciseAnswer and
     * Submited back into the same map.
     */
    public HashMap<String, Object> exerData; //练习数据
    /**
     * NavClickListener tells these apart by identity; btnNext's label also picks between advancing
     * and finishing.
     */
    public Button btPrev, btnNext;
    /**
     * Floating copy that currently follows the finger. It is set on ACTION_DOWN and cleared when
     * the card is dropped, returned or cancelled; MOVE, UP and CANCEL do nothing while it is null.
     */
    public TextView draggedView; //拖动的控件
    /**
     * Raw screen coordinates from the previous touch event; ACTION_MOVE moves the card by the
     * difference from these.
     */
    public float lastTouchX, lastTouchY; //上一个触摸点
    public WordWrapView wordWrapView; //答案选项
    /**
     * Slots in image order, so slot i pairs with answer word i in submitAnswers and in the restore
     * of a saved answer.
     */
    public ArrayList<TextView> slotViews; //所有选项占位
    /**
     * Zero until the posted Runnable reads the laid-out size. ACTION_MOVE clamps the floating card
     * against these values.
     */
    public int dragAreaHeight, dragAreaWidth; //拖动区的高和宽
    public RelativeLayout dragArea;
    public LinearLayout llQuestions; //题目布局
    /**
     * Pixel size, taken from the first slot after layout; fitTextSize starts from it every time,
     * so a slot can grow back after holding a long word.
     */
    public float baseTextSize; //占位文本的初始字号，调整字号时的最大值
    /**
     * Counts accepted drops into a slot, including drops that replace a card. It is reset on each
     * view creation and is the divisor for the score bonus.
     */
    public int dropRatio; //拖放次数
    public ImageView ivIfDo; //做题状态图标
    /**
     * Tag of the last mistake-book request. onDataReceived drops any response for code 77 whose
     * tag differs.
     */
    public String pendingTag; //错题本请求的标识
    /**
     * Sets the base class's cache path and layout id before inflating the layout for this
     * fragment.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cachePath = "ExerType6";
        layoutResId = R.layout.fragment_exertype6;
        return inflater.inflate(layoutResId, container, false);
    }

    /**
     * Builds the whole exercise screen from exerData. It wires the header buttons, creates one
     * image and slot per file name, creates bank and floating cards per answer word, and restores
     * a saved result if one exists. Text sizes are fixed after layout, and the mistake-book button
     * is set up last.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // 确保练习数据存在
        boolean condition1, condition2;
        // Validates the position before anything else: if it is past the end of bookList, or the
        // entry is null, the method navigates away and returns before super.onViewCreated runs.
        condition1 = (activity.listPosition2 >= activity.bookList.size());
        condition2 = true;
        if (!condition1) {
            exerData = activity.bookList.get(activity.listPosition2);
            condition2 = (exerData == null);
        }
        if (condition1 || condition2) {
            // dictationIndex of -200 marks mistake-book mode, so the user goes back to that list
            // instead of the exercise start page.
            if (activity.dictationIndex == -200) //错题本的题目
                activity.navController.navigate(R.id.id_exerbook);
            else
                activity.navController.navigate(R.id.id_exerstart);
            return;
        }

        super.onViewCreated(view, savedInstanceState);
        // 获取导航按钮栏
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        btPrev = rootView.findViewById(R.id.btPre);
        btnNext = rootView.findViewById(R.id.btNxt);
        Button btGoback = rootView.findViewById(R.id.btGoback);
        ivIfDo = rootView.findViewById(R.id.ivIfdo);
        wordWrapView = rootView.findViewById(R.id.wwAnswer);
        dragArea = rootView.findViewById(R.id.rlDrag);
        // Width and height are still zero during onViewCreated, so they are read in a posted
        // Runnable after the first layout pass.
        dragArea.post(new Runnable() {
            @Override
            public void run() {
                // 获取实际高度后再计算拖动范围
                dragAreaHeight = dragArea.getHeight();
                dragAreaWidth = dragArea.getWidth();
            }
        });
        // 拖动区的触摸事件
        dragArea.setOnTouchListener(new DragTouchListener());
        //拖放次数归零
        dropRatio = 0;
        // Image folder under the app files dir, keyed by the selected lesson id; each file name
        // from Items is appended to it.
        final String strImgPath = StringUtils.appendIntAndText(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.lessonState.selectedId, "/img/");

        // 返回按钮
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                NavController navController;
                int navtoId = 0;
                // pageFlag 0 goes back to the list (mistake book or column), any other value goes
                // to the finish page.
                if (activity.pageFlag==0) {
                    if (activity.dictationIndex == -200)
                        navtoId = R.id.id_exerbook;
                    else
                        navtoId =  R.id.id_selmeren;
                    navController = activity.navController;
                } else {
                    navController = activity.navController;
                    navtoId = R.id.id_exerfinish;
                }
                navController.navigate(navtoId);
            }
        });

        // 功能菜单按钮
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());
        //练习题目序号与题目总数
        int totalExers = activity.bookList.size();
        // listPosition2 is zero-based, so the title shows it plus one; for example, position 2 of
        // 5 shows "3/5".
        tvTitle.setText(String.format(Locale.CHINESE,"同步测验（图片匹配题） %d/%d", activity.listPosition2 + 1, totalExers));
        // 设置按钮栏
        btPrev.setText("上一题");
        if (activity.listPosition2 == 0) //第1题时不可用
            btPrev.setVisibility(View.INVISIBLE);
        else
            btPrev.setVisibility(View.VISIBLE);
        // NavClickListener reads this label back, so "结束" on the last exercise makes Next open the
        // finish page instead of advancing.
        if (activity.listPosition2 == totalExers - 1) //最后一个练习时"继续"改“结束”
            btnNext.setText("结束");
        else
            btnNext.setText("继续");

        // 读出回退按钮和其间距占位
        Space spGoback = rootView.findViewById(R.id.spGoback);
        // The extra back-to-finish button and its spacer exist only when pageFlag is nonzero.
        if (activity.pageFlag == 0) {
            btGoback.setVisibility(View.GONE);
            spGoback.setVisibility(View.GONE);
        } else {
            btGoback.setVisibility(View.VISIBLE);
            spGoback.setVisibility(View.VISIBLE);
            btGoback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            });
        }

        TextView tvExerciseInfo = rootView.findViewById(R.id.tvExerciseInfo);
        String strTemp = "    请将选项拖拽到正确图片的下方空格处，放错可重新拖放，确认之后不能修改。";
        tvExerciseInfo.setText(strTemp);
        // 清空选项占位集合
        slotViews = new ArrayList<>();
        // 动态生成图片-答案对
        llQuestions = rootView.findViewById(R.id.llQuestions);
        // Items holds image file names separated by CRLF; each name gets one image and one slot,
        // so the slot count equals the line count.
        String items = (String) exerData.get("Items"); // 获取图片文件名列表
        if (items != null && items.trim().length() > 0) {
            // 初始化布局和图片显示区域
            String[] arrayImages = items.split("\r\n");
            int imagesCount = arrayImages.length;
            LinearLayout linearLayout = null;
            //根据图片数量确定列数
            int maxPics = 3; //每行最大图片数
            int imgWidth = 0, imgHeight = 0;
            // Up to 4 images use 2 fixed-size columns; more images use 3 columns sized from the
            // screen width. For example, at 1080 px wide with 16dp as 48 px and 8dp as 24 px, the
            // width is (1080 - 96) / 3 - 48 = 280 and the height is 280 * 2 / 3 = 186.
            if (imagesCount <= 4) {  //不超过4张时每行2张
                maxPics = 2;
                imgWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp128);
                imgHeight = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
            } else { //每行3张，按屏幕宽度计算图片大小
                imgWidth = (MainApp.screenWidth - 2 * getResources().getDimensionPixelSize(R.dimen.App_size_dp16)) / maxPics - 2 * getResources().getDimensionPixelSize(R.dimen.App_size_dp8);
                imgHeight = imgWidth * 2 / 3;
            }

            // 逐图生成区域，顶部显示图片，底下是文本框
            for (int i = 0; i < imagesCount; i++) {
                // A new horizontal row starts every maxPics images; for example, 5 images in 3
                // columns give rows of 3 and 2. linearLayout is always set by i = 0 before it is
                // used.
                if (i % maxPics == 0) {
                    linearLayout = new LinearLayout(activity);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    layoutParams.gravity = Gravity.CENTER;
                    linearLayout.setLayoutParams(layoutParams);
                    llQuestions.addView(linearLayout);
                }
                // 创建布局来放置图片和文本
                LinearLayout imageLayout = new LinearLayout(activity);
                imageLayout.setOrientation(LinearLayout.VERTICAL);
                imageLayout.setGravity(Gravity.CENTER);
                // Zero width with weight 1 makes the columns in a row share its width equally,
                // whatever the image size.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1f);
                layoutParams.gravity = Gravity.CENTER;
                imageLayout.setLayoutParams(layoutParams);
                linearLayout.addView(imageLayout);
                // 显示对应的图片
                ImageView imageView = new ImageView(activity);
                layoutParams = new LinearLayout.LayoutParams(
                        imgWidth,
                        imgHeight
                );
                layoutParams.gravity = Gravity.CENTER;
                //左、上、右、下边距
                layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                imageView.setLayoutParams(layoutParams);
                imageView.setBackgroundResource(R.drawable.gradual_bluefull);
                //设置图片
                File imgFile = new File(StringUtils.startBuilder(strImgPath).append(arrayImages[i]).toString());
                // A missing image file falls back to a placeholder bitmap at the same size, so the
                // grid keeps its shape.
                if (imgFile.exists()) {
                    Uri imgUri = Uri.fromFile(imgFile);
                    imageView.setImageURI(imgUri);
                } else {
                    // 图片不存在时使用默认图片
                    Bitmap bitmap = AppUtils.createDrawableBitmap(activity, R.drawable.img_load_failure, imgWidth, imgHeight, false);
                    imageView.setImageBitmap(bitmap);
                }
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageLayout.addView(imageView);
                // 在图片下方添加占位文本框
                TextView textView = new TextView(activity);
                textView.setGravity(Gravity.CENTER);
                layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                textView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                textView.setLayoutParams(layoutParams);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
                // "_____" is the empty-slot text. The drag handler writes it back when a card is
                // lifted out, and an unfilled slot submits it as its answer.
                textView.setText("_____");
                textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                textView.setBackgroundResource(R.drawable.shape_wordquestion);
                imageLayout.addView(textView);
                // 将占位文本添加到集合中
                slotViews.add(textView);
            }

        }

        // 检查练答题存在？
        String answer = (String) exerData.get("Answer");
        if (answer != null && answer.trim().length() > 0) {
            // 将答案选项分割成单词，并随机排列
            String[] array = answer.split("\\^");
            // Arrays.asList is a fixed-size view backed by the array, so shuffling reorders the
            // array itself; later code splits Answer again to get the original order.
            List<String> wordsList = Arrays.asList(array);
            Collections.shuffle(wordsList); // 打乱顺序

            // 创建文字标签
            for (int i = 0; i < wordsList.size(); i++) {
                String strAnswer = wordsList.get(i).trim();
                TextView textView = new TextView(activity);
                textView.setGravity(Gravity.CENTER);
                textView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                textView.setLayoutParams(layoutParams);
                //制定大小单位
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
                textView.setText(strAnswer);
                textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                textView.setBackgroundResource(R.drawable.shape_clicktext);
                // Bank card the user touches to start a drag; it is hidden while its word is in
                // the air or sitting in a slot.
                this.wordWrapView.addView(textView);
                // 拖动区中对应的浮动卡，拖动时显示
                TextView textView2 = new TextView(activity);
                // Floating copy in the drag area, invisible until a drag starts; it is the view
                // that actually moves.
                textView2.setGravity(Gravity.CENTER);
                textView2.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                textView2.setLayoutParams(layoutParams);
                //制定大小单位
                textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
                textView2.setText(strAnswer);
                textView2.setTextColor(getResources().getColor(R.color.colorAndroidText));
                textView2.setBackgroundResource(R.drawable.shape_clicktext);
                textView2.setVisibility(View.INVISIBLE);
                this.dragArea.addView(textView2);
                // The two cards point at each other through their tags, so either one can find its
                // partner during drag and drop.
                textView.setTag(textView2);
                textView2.setTag(textView);
            }
            //根据已有练习题记录显示对错标记
            if (!exerData.containsKey("ExerciseScore5")
                    || (Integer) exerData.get("ExerciseScore5") < 0)
            { //没做题，无分数
                // Image levels used throughout: 2 means not yet answered, 1 right and 0 wrong. A
                // missing or negative ExerciseScore5 counts as not answered.
                ivIfDo.setImageLevel(2);
            } else {
                int iscore = (Integer) exerData.get("ExerciseScore5");
                if (iscore >= 0) {
                    // A five-level score of 3 or more counts as right, the same threshold
                    // submitAnswers applies.
                    if (iscore >= 3) { //做对了
                        ivIfDo.setImageLevel(1);
                    } else { //做错了
                        ivIfDo.setImageLevel(0);
                    }
                } else {
                    ivIfDo.setImageLevel(2);
                }
                //检查是否有答案记录
                String strUserAnswer = (String) exerData.get("ExerciseAnswer");
                // Restores a saved answer by writing the "^"-separated words into the slots in
                // order and marking each one right or wrong. Restored slots get text only and no
                // card tag, so the drag handler will not lift them.
                if (strUserAnswer!=null && strUserAnswer.trim().length()>0) {
                    // 获取答案选项并与文本框进行匹配
                    String[] rightAnswers = answer.split("\\^");
                    // The answer is split again because the array split earlier has been shuffled
                    // in place.
                    int slotCount = rightAnswers.length;
                    int currentSlot = 0;
                    String[] arrayUserAnswer = strUserAnswer.split("\\^");
                    for (int j = 0; j < slotCount; j++) {
                        String strAnswer = rightAnswers[j].trim();
                        TextView textView = slotViews.get(currentSlot);
                        strUserAnswer = arrayUserAnswer[j].trim();
                        textView.setText(strUserAnswer);
                        if (strUserAnswer.equals(strAnswer)) {
                            textView.setBackgroundResource(R.drawable.shape_wordquestionright);
                        } else {
                            textView.setBackgroundResource(R.drawable.shape_wordquestionwrong);
                            // 加上正确答案
                            TextView textView2 = new TextView(activity);
                            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                            );
                            llParams.setMargins(
                                    0,
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                    0,
                                    0
                            );
                            textView2.setLayoutParams(llParams);
                            textView2.setGravity(Gravity.CENTER);
                            textView2.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                            //制定大小单位
                            textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
                            textView2.setText(strAnswer);
                            textView2.setTextColor(getResources().getColor(R.color.colorAndroidText));
                            textView2.setBackgroundColor(getResources().getColor(R.color.colorLightText));
                            // The hint goes into the image column under the slot, and the column
                            // is tagged with it so submitAnswers reuses it instead of adding a
                            // second hint.
                            LinearLayout linearLayout = (LinearLayout) textView.getParent();
                            linearLayout.addView(textView2);
                            linearLayout.setTag(textView2);
                        }
                        currentSlot++;
                    }
                }
            }
            // 导航按钮的监听器
            NavClickListener navClickListener = new NavClickListener();
            btPrev.setOnClickListener(navClickListener);
            btnNext.setOnClickListener(navClickListener);

            // OK按钮的TouchEvent
            Button btOK = rootView.findViewById(R.id.btOK);
            // Handles the touch directly to swap the pressed background. Returning false lets the
            // event continue to the button's normal handling.
            btOK.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        //按下效果
                        v.setBackgroundResource(R.drawable.gradual_yellow_d);
                    else if (event.getAction() == MotionEvent.ACTION_CANCEL)
                        v.setBackgroundResource(R.drawable.gradual_yellow);
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        //恢复原来的背景
                        v.setBackgroundResource(R.drawable.gradual_yellow);
                        activity.playClickSound();
                        // Submitting can add hint labels under wrong slots and change the layout,
                        // so the drag-area size is read again after the next layout pass.
                        exerType6.submitAnswers(exerType6.this); //提交答案
                        // 获取方框实际高度后再计算拖动范围
                        dragArea.post(new Runnable() {
                            @Override
                            public void run() {
                                dragAreaHeight = dragArea.getHeight();
                                dragAreaWidth = dragArea.getWidth();
                            }
                        });
                    }
                    return false;
                }
            });
        }
        // 调整字号
        llQuestions.post(new Runnable() {
            @Override
            public void run() {
                // Runs after layout so the slot widths are known. The first slot's size becomes
                // the upper bound, and every slot is then shrunk to fit its text.
                int txtCount = slotViews.size();
                if (txtCount > 0)
                    baseTextSize = slotViews.get(0).getTextSize();
                for (int i = 0; i < txtCount; i ++ ) {
                    fitTextSize(slotViews.get(i));
                }
            }
        });

        //显示“加入错题本”按钮
        int mId = (Integer) exerData.get("ID");
        Button btAddexercise = rootView.findViewById(R.id.btAddexercise);
        @SuppressLint("UseCompatLoadingForDrawables")
        Drawable drawTemp;
        // In mistake-book mode the button removes the exercise from the book, otherwise it adds
        // it. Both call the same request, and unitid carries dictationIndex, so -200 goes to the
        // server in mistake-book mode.
        if (activity.dictationIndex == -200) {
            btAddexercise.setText("移出错题本");
            drawTemp = getResources().getDrawable(R.drawable.ic_remove_word);
        } else {
            btAddexercise.setText("加入错题本");
            drawTemp = getResources().getDrawable(R.drawable.ic_add_word);
        }
        drawTemp.setBounds(0, 0,
                getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        btAddexercise.setCompoundDrawables(null, drawTemp, null, null);
        btAddexercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only positive IDs are sent; with any other ID the click does nothing.
                if (mId > 0) {
                    activity.showIntro = true;
                    HashMap<String, String> params = new HashMap<>();
                    params.put("exerid", String.valueOf(mId));
                    params.put("unitid", String.valueOf(activity.dictationIndex));
                    JsonRequestTask requestTask = new JsonRequestTask("https://api.example/v3/exerdata/addexercise", 77, params, activity);
                    // The tag is kept so onDataReceived can match the response to this request.
                    pendingTag = requestTask.requestTag;
                    requestTask.executeOnExecutor(cachedThreadPool);
                }
            }
        });
    }

    /**
     * Shrinks a slot's text until it fits its column. The available width is the parent's width
     * minus the parent's and the slot's horizontal padding. The loop sets a size, lowers the next
     * candidate by 2 px, and measures with the size just set. For example, starting at 54 px with
     * text that measures 300 px and 250 px free, it applies 54, then 52, and so on until the
     * measured width is at most 250. It also stops once the next candidate would be 2 px or less.
     * The slot's parent must be a LinearLayout, as the image columns are.
     */
    public final void fitTextSize(TextView textView) {
        LinearLayout linearLayout = (LinearLayout) textView.getParent();
        float availableWidth = linearLayout.getWidth()
                - linearLayout.getPaddingLeft()
                - linearLayout.getPaddingRight()
                - textView.getPaddingLeft()
                - textView.getPaddingRight();

        float textSize = baseTextSize; // 起始文本大小
        //修正字号以适应控件大小，每次减小2像素
        do {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textSize -= 2.0F;
        } while (textSize > 2.0F && textView.getPaint().measureText(textView.getText().toString()) > availableWidth);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * 导航按钮事件类
     */
    public class NavClickListener implements View.OnClickListener {
        /**
         * Prev steps back only when the position is above zero and then opens the fragment for
         * that entry's QType. Next first submits if the exercise has no score yet or a negative
         * one, then advances on "继续" or opens the finish page on "结束".
         */
        public void onClick(View v) {
            if (v == btPrev) {
                activity.playClickSound();
                // The pre-decrement changes activity.listPosition2 before navigateToType reads it;
                // at position 0 the current entry is opened again.
                exerType6.navigateToType(
                        exerType6.this,
                        (activity.listPosition2 > 0) ? --activity.listPosition2 : activity.listPosition2);
            } else if (v == btnNext) {
                activity.playClickSound();
                if (!exerData.containsKey("ExerciseScore5") || (Integer) exerData.get("ExerciseScore5") < 0)
                    exerType6.submitAnswers(exerType6.this);
                if (btnNext.getText().equals("继续")) {
                    exerType6.navigateToType(
                            exerType6.this, ++activity.listPosition2);
                } else if (btnNext.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            }
        }
    }

    // 功能菜单按钮的单击事件类
    public class MenuClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // Builds one menu item per bookList entry, titled by its Title. Item ids run from 1
            // and ordering from 0, both in list order.
            if (activity.bookList ==null) return;
            activity.playClickSound();
            // 创建一个PopupMenu对象
            PopupMenu popupMenu = new PopupMenu(activity, v);
            // 按题目列表生成菜单项
            Menu menu = popupMenu.getMenu();
            int i = 0;
            for (HashMap<String, Object> item: activity.bookList) {
                String strTemp = (String) item.get("Title");
                i++;
                menu.add(0, i, i -1, strTemp);
            }
            // 设置菜单项的点击事件监听器
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The index from menuIndexOf is stored as listPosition2 before navigating, so
                    // the opened fragment reads that entry.
                    int iId = StringUtils.menuIndexOf(activity, item, 1);
                    activity.listPosition2 = iId;
                    exerType6.navigateToType(exerType6.this, iId);
                    return true;
                }
            });
            // 显示菜单
            popupMenu.show();
        }
    }

    /**
     * Grades the slots against the Answer words in their original order, with slot j compared to
     * word j. slotViews must therefore hold at least as many slots as there are answer words.
     * Right slots get the right background; wrong ones get the wrong background and a small label
     * with the correct word. The score, answer string and submitted flag are then stored in
     * exerData and, outside mistake-book mode, posted to the server.
     */
    public static void submitAnswers(exerType6 fragment) {
        String answer = (String) fragment.exerData.get("Answer");
        if (answer != null && answer.trim().length() > 0) {
            String[] arrayAnswers = answer.split("\\^"); //准确答案列表
            int answerCount = arrayAnswers.length;
            int currentSlot = 0;//当前控件索引
            int rightCount = 0; //答对的个数
            StringBuilder sUserAnswers = new StringBuilder();//用户的答案组成答案字串
            for (int j = 0; j < answerCount; j ++) {
                String strAnswer = arrayAnswers[j].trim();//正确答案
                TextView textView = fragment.slotViews.get(currentSlot);
                String strUserAnswer = textView.getText().toString().trim(); //用户的答案
                // Every slot's text is joined with "^", and an unfilled slot contributes "_____".
                sUserAnswers.append(strUserAnswer).append("^");
                // 比较答案
                if (strUserAnswer.trim().equals(strAnswer)) {
                    rightCount += 1;
                    textView.setBackgroundResource(R.drawable.shape_wordquestionright); // 答对了设置背景图片为正确的形状
                } else {
                    // 答错了设置背景图片为错误的形状
                    textView.setBackgroundResource(R.drawable.shape_wordquestionwrong);
                    // 加上正确答案
                    LinearLayout linearLayout = (LinearLayout) textView.getParent();
                    // The column's tag holds a hint label created earlier by a restore or a
                    // previous submit, so repeated submits do not stack labels.
                    TextView textView2 = (TextView)linearLayout.getTag();
                    if (textView2 == null) {
                        textView2 = new TextView(fragment.activity);
                        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        llParams.setMargins(
                                0,
                                fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                0,
                                0
                        );
                        textView2.setLayoutParams(llParams);
                        textView2.setGravity(Gravity.CENTER);
                        textView2.setPadding(fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                        //制定大小单位
                        textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
                        textView2.setText(strAnswer);
                        textView2.setTextColor(fragment.getResources().getColor(R.color.colorAndroidText));
                        textView2.setBackgroundColor(fragment.getResources().getColor(R.color.colorLightText));
                        linearLayout.addView(textView2);
                        linearLayout.setTag(textView2);
                    }
                }
                currentSlot++;
            }
            // Drops the trailing separator. For example, slots "cat" and "_____" build
            // "cat^_____^", which is stored as "cat^_____".
            String userAnswer = sUserAnswers.substring(0, sUserAnswers.length() - 1);
            // 答对比例占60分，有拖放时再按答对数与拖放次数之比加最多40分
            double baseScore = 60d * rightCount / answerCount;
            // 60 points scale with the share of right slots. When at least one drop happened, a
            // bonus of right * 40 / drops is added. For example, 3 words, 2 right and 4 drops give
            // 40 + 20 = 60. All right with one drop per word gives 100, and extra drops shrink the
            // bonus. The total is reduced by scoreToLevel, and a level of 3 or more lights the
            // right icon.
            int mScore = AppUtils.scoreToLevel(fragment.dropRatio > 0 ? baseScore + rightCount * 40d / fragment.dropRatio : baseScore); //分5级
            //记录并回传分数
            if (mScore>=3)
                fragment.ivIfDo.setImageLevel(1); //答对
            else
                fragment.ivIfDo.setImageLevel(0); //答错

            //录入练习结果
            fragment.exerData.put("ExerciseScore5", mScore);
            // Written into the shared exercise map, so returning to this exercise shows the
            // restored result and the icon.
            fragment.exerData.put("ExerciseAnswer", userAnswer);
            MainActivity activity = fragment.activity;
            // Flags the current record in recordsG as changed, but only when the list exists,
            // listPosition is non-negative and dictationIndex is positive.
            if (activity.recordsG != null && activity.listPosition >= 0 && activity.dictationIndex > 0)
                activity.recordsG.get(activity.listPosition).put("DataUpdate", 1);
            //返回服务器
            if (fragment.activity.dictationIndex > 0) {
                // Only a positive dictationIndex reaches the server, so mistake-book mode (-200)
                // keeps the result locally.
                int mId = (Integer) fragment.exerData.get("ID");
                //录入服务器的练习结果并回传服务器
                HashMap<String, String> params = new HashMap<>();
                params.put("unitid", String.valueOf(fragment.activity.dictationIndex));
                params.put("exerindex", String.valueOf(fragment.activity.listPosition2));
                params.put("exerid", String.valueOf(mId));
                params.put("score5", String.valueOf(mScore));
                params.put("score100", "0");
                params.put("answer", userAnswer);
                // The request code 29 has no case in onDataReceived, so its response is not
                // handled in this fragment.
                JsonRequestTask requestTask = new JsonRequestTask("https://api.example/v3/exerdata/submitexer", 29, params, fragment.activity);
                requestTask.executeOnExecutor(cachedThreadPool);
            }
            // Set after every graded submit; it is not set when Answer is empty.
            fragment.exerData.put("Submited", 1);
        }
    }

    // 拖动区的触摸事件类
    public class DragTouchListener implements View.OnTouchListener {
        /**
         * Handles every drag gesture inside the drag area. DOWN lifts a card from the bank or from
         * a filled slot, MOVE moves its floating copy inside the area, and UP drops it into the
         * slot it overlaps most or sends it back to the bank. CANCEL always sends it back.
         * Returning true on DOWN keeps the later events of the gesture coming here.
         */
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            TextView targetView;
            switch (event.getActionMasked()) {
                //拿起控件到处乱飞
                case MotionEvent.ACTION_DOWN:
                    // ACTION_DOWN类型的动作用于处理触摸开始
                    targetView = null;
                    // Hit tests use raw screen coordinates against each view's on-screen position,
                    // because the bank and slots are not children of the drag area.
                    float touchX = event.getRawX();
                    float touchY = event.getRawY();
                    //遍历母版,找到触摸的控件
                    int[] location = new int[2];
                    int childCount2 = wordWrapView.getChildCount();
                    for (int i = 0; i < childCount2; i++) {
                        TextView view = (TextView) wordWrapView.getChildAt(i);
                        view.getLocationOnScreen(location);
                        float left = location[0];
                        float top = location[1];
                        float right = left + view.getWidth();
                        float bottom = top + view.getHeight();
                        if (touchX > left && touchX < right && touchY > top && touchY < bottom) {
                            targetView = view;
                            break;
                        }
                    }
                    // 母版中没有？
                    if (targetView == null) {
                        // A slot can be lifted only if its tag holds a TextView, meaning a card
                        // was dropped there, and the slot is visible. Any other touch is consumed
                        // and nothing starts.
                        int countSlot = slotViews.size();
                        for (int i = 0; i < countSlot; i++) {
                            TextView slotView = slotViews.get(i);
                            slotView.getLocationOnScreen(location);
                            float left = location[0];
                            float top = location[1];
                            float right = left + slotView.getWidth();
                            float bottom = top + slotView.getHeight();
                            if (touchX > left && touchX < right && touchY > top && touchY < bottom) {
                                targetView = slotView;
                                break;
                            }
                        }
                        if (targetView==null)
                            return true;
                        else if (!(targetView.getTag() instanceof TextView))
                            return true;
                        else if (targetView.getVisibility() == View.INVISIBLE)
                            return true;
                        else {
                            //选中已放入占位的控件
                            draggedView = (TextView) targetView.getTag();
                            // The slot's tag is the floating copy and that copy's tag is the bank
                            // card, which is kept hidden while the word is in the air.
                            TextView txtLeft = (TextView) draggedView.getTag();
                            targetView.setText("_____");
                            fitTextSize((TextView) targetView);
                            targetView.setTag(null);
                            ViewGroup parentView = (ViewGroup) targetView.getParent();
                            ViewGroup parentParent = (ViewGroup) parentView.getParent();
                            // The start position sums the slot's offset with those of its column
                            // and its row, so the copy appears over the slot before it moves.
                            float x = parentParent.getX() + parentView.getX() + targetView.getX();
                            draggedView.setX(x);
                            float y = parentParent.getY() + parentView.getY() + targetView.getY();
                            draggedView.setY(y);
                            draggedView.setVisibility(View.VISIBLE);
                            txtLeft.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // An invisible bank card has its word in a slot or in the air, so touching
                        // its empty place starts nothing.
                        if (targetView.getVisibility() == View.INVISIBLE)
                            return true;
                        else {
                            draggedView = (TextView) targetView.getTag();
                            targetView.setVisibility(View.INVISIBLE);
                            // The copy starts over the bank card: the card's offset within
                            // wordWrapView plus wordWrapView's own offset.
                            float x = wordWrapView.getX() + targetView.getX();
                            draggedView.setX(x);
                            float y = wordWrapView.getY() + targetView.getY();
                            draggedView.setY(y);
                            draggedView.setVisibility(View.VISIBLE);
                        }
                    }
                    // 记录触摸点的坐标
                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();
                    return true;
                // Moves the copy by the finger's travel since the last event. For example, going
                // from (500, 800) to (520, 790) gives deltas of -20 and 10, so the card moves 20
                // px right and 10 px up.
                case MotionEvent.ACTION_MOVE:
                    // ACTION_MOVE类型的动作用于处理触摸移动
                    if (draggedView == null) return false;
                    // 计算触摸点与上一个触摸点的坐标差
                    float deltaX = lastTouchX - event.getRawX();
                    float deltaY = lastTouchY - event.getRawY();
                    // 移动拖拽控件
                    float newY = draggedView.getY() - deltaY;
                    float newX = draggedView.getX() - deltaX;
                    // 限制拖拽控件在方框内移动
                    if (newY < 0) {
                        newY = 0;
                    } else if (newY > dragAreaHeight - draggedView.getHeight()) {
                        newY = dragAreaHeight - draggedView.getHeight();
                    }
                    if (newX < 0) {
                        newX = 0;
                    } else if (newX > dragAreaWidth - draggedView.getWidth()) {
                        newX = dragAreaWidth - draggedView.getWidth();
                    }
                    draggedView.setX(newX);
                    draggedView.setY(newY);
                    // 记录触摸点的坐标
                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();
                    return true;
                // The drop picks the slot whose on-screen rectangle overlaps the card most. It is
                // accepted if the overlap is over 1 px² and more than half the card's area or half
                // the slot's area. For example, a 200x60 card and a 240x60 slot overlapping by
                // 7000 px² pass, because 7000 is more than 6000.
                case MotionEvent.ACTION_UP:
                    // ACTION_UP类型的动作用于处理触摸结束
                    if (draggedView == null) return false;
                    float touchXEnd = event.getRawX();
                    float touchYEnd = event.getRawY();
                    //取拖动卡的Rect
                    Rect rectDrag = new Rect();
                    // Global visible rectangles put the card and the slots in the same
                    // coordinates, whichever layouts contain them.
                    draggedView.getGlobalVisibleRect(rectDrag);
                    double areaDrag = rectDrag.width() * rectDrag.height();
                    double areaIntersect = 0, areaSlot = 0;
                    double maxIntersect = 0;
                    int nIndex = 0;
                    int slotCount = slotViews.size();
                    // 检查拖拽控件与所有文本框的相交面积并取最大的
                    for (int i = 0; i < slotCount; i++) {
                        TextView slotView = slotViews.get(i);
                        // 取slot的相框
                        Rect rectSlot = new Rect();
                        slotView.getGlobalVisibleRect(rectSlot);
                        // 计算相交面积
                        areaIntersect = AppUtils.intersectionArea(rectDrag, rectSlot);
                        // Only a larger overlap updates the index and slot area; with no overlap
                        // at all the index stays 0 and the 1 px² guard rejects the drop.
                        if (areaIntersect > maxIntersect) { //相交面积还可以增大
                            maxIntersect = areaIntersect;
                            nIndex = i;
                            areaSlot = rectSlot.width() * rectSlot.height();
                        }
                    }
                    // 两个方框重叠的面积大于拖动方框或目标方框面积的50%就行
                    if (maxIntersect > 1 && (maxIntersect > areaDrag * 0.5 ||maxIntersect > areaSlot * 0.5)) {
                        targetView = slotViews.get(nIndex);
                    } else {
                        targetView = null;
                    }
                    // 判断拖拽控件是否与某一文本框相交
                    if (targetView != null) {
                        //统计拖放次数
                        dropRatio += 1;
                        // 占位中已有卡，把它的母卡还原
                        if (targetView.getTag()!=null) {
                            // The slot already holds a card, so that card's bank original becomes
                            // visible again and its copy is hidden; it goes back to the bank, not
                            // to the other slot.
                            TextView txtLeft = (TextView) targetView.getTag();
                            TextView txtLeftMother = (TextView) txtLeft.getTag();
                            txtLeftMother.setVisibility(View.VISIBLE);
                            txtLeft.setVisibility(View.INVISIBLE);
                        }
                        // 拖拽控件与占位控件相交，记下拖动卡
                        targetView.setTag(draggedView);
                        // 显示拖动卡内容
                        targetView.setText(draggedView.getText().toString());
                        // 重置文本框大小
                        fitTextSize((TextView) targetView);
                        //隐藏母卡和拖动卡
                        TextView txtMother = (TextView) draggedView.getTag();
                        // Both cards of the dropped word stay hidden while it sits in the slot;
                        // the slot's tag keeps the link for lifting it out later.
                        txtMother.setVisibility(View.INVISIBLE);
                        draggedView.setVisibility(View.INVISIBLE);
                        //拖动卡置空
                        draggedView = null;
                        // Asks for a redraw of the question rows after the slot's text and size
                        // changed.
                        llQuestions.postInvalidate();
                    } else {
                        //未放入占位，还原母卡
                        TextView txtLeft = (TextView) draggedView.getTag();
                        // A drop away from any slot shows the bank card again and hides the copy,
                        // so the word goes back where it started.
                        txtLeft.setVisibility(View.VISIBLE);
                        draggedView.setVisibility(View.INVISIBLE);
                        draggedView = null;
                    }
                    return true;
                // A cancelled gesture returns the card to the bank, the same as a drop outside
                // every slot.
                case MotionEvent.ACTION_CANCEL:
                    // ACTION_CANCEL类型的动作用于处理触摸取消
                    if (draggedView == null) return false;
                    TextView txtLeft = (TextView) draggedView.getTag();
                    txtLeft.setVisibility(View.VISIBLE);
                    draggedView.setVisibility(View.INVISIBLE);
                    draggedView  = null;
                    return true;
            }
            return false;
        }
    };
    /**
     * Opens the fragment for the QType of the bookList entry at the given index. QType 11 and 13
     * share a destination, and any unlisted value returns without navigating. The cast unboxes the
     * stored value, so the entry must hold a QType.
     */
    public static void navigateToType(exerType6 fragment, int listPosition2) {
        NavController navController;
        int destinationId;
        switch ((int) fragment.activity.bookList.get(listPosition2).get("QType")) {
            case 1:
                navController = fragment.activity.navController;
                destinationId = R.id.id_exertype1;
                break;
            case 2:
                navController = fragment.activity.navController;
                destinationId = R.id.id_exertype2;
                break;
            case 3:
                navController = fragment.activity.navController;
                destinationId = R.id.id_exertype3;
                break;
            case 4:
                navController = fragment.activity.navController;
                destinationId = R.id.id_exertype4;
                break;
            case 5:
                navController = fragment.activity.navController;
                destinationId = R.id.id_exertype5;
                break;
            case 6:
                navController = fragment.activity.navController;
                destinationId = R.id.id_exertype6;
                break;
            case 7:
                navController = fragment.activity.navController;
                destinationId = R.id.id_exertype7;
                break;
            case 8:
                navController = fragment.activity.navController;
                destinationId = R.id.id_exertype8;
                break;
            case 9:
                navController = fragment.activity.navController;
                destinationId = R.id.id_exertype9;
                break;
            case 11:
            case 13:
                navController = fragment.activity.navController;
                destinationId = R.id.id_exertype11;
                break;
            case 14:
                navController = fragment.activity.navController;
                destinationId = R.id.id_exertype14;
                break;
            case 15:
                navController = fragment.activity.navController;
                destinationId = R.id.id_exertype15;
                break;
            case 16:
                navController = fragment.activity.navController;
                destinationId = R.id.id_exertype16;
                break;
            default:
                return;
        }

        navController.navigate(destinationId);
    }
    /**
     * Only code 77, the mistake-book add or remove, is handled. Its response is ignored unless its
     * tag equals pendingTag, and a result of exactly "OK" shows the success toast while anything
     * else shows the retry hint. The verb in both messages follows mistake-book mode.
     */
    @Override
    public void onDataReceived(int requestCode, String requestType, JSONArray jsonArray, String result, byte[] dataStream) {
        switch (requestCode) {
            case 77: //添加或移出错题本
                if (!requestType.equals(pendingTag))
                    return; //请求标识不符
                String strRavya = activity.dictationIndex == -200? "移出" : "添加";
                String strHint;
                if (result.equals("OK")) {
                    strHint = StringUtils.startBuilder(strRavya).append("错题本成功。").toString();
                } else {
                    strHint = StringUtils.builderOfTwo("未能正确", strRavya).append("错题本，请稍后再试。").toString();
                }
                Toast.makeText(activity, strHint, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
