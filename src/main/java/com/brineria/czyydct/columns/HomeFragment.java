/*
 * Builds a home screen from the shared MainApp.lessonState. It has a grid of feature tiles chosen
 * by flag fields, a banner pager of image files stored under filesDir/advs, and a few shortcut
 * panels. onCreateView inflates the layout and sets the base-class fields. onViewCreated then
 * looks up views through the inherited rootView, wires the grid adapter and calls
 * refreshFunctions, which rebuilds functionItems and sets which shortcuts are visible. Every tile
 * and shortcut click first checks selectedId: zero shows a PurchaseDialog, and anything else
 * navigates through activity.navController. A Handler turns the banner every 5000 ms until
 * onDestroyView removes the task.
 */
package com.brineria.czyydct.columns;

import app.text.StringUtils;
import app.splash.PurchaseDialog;
import app.media.ContentFragment;
import app.media.LessonState;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;
import com.brineria.czyydct.utilitis.PagerIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class HomeFragment extends ContentFragment {

    /**
     * Kept from onCreateView so FunctionAdapter.getView can inflate tile layouts later.
     */
    public LayoutInflater inflater;
    public FunctionAdapter functionAdapter;
    /**
     * Backing list for the grid, created in onViewCreated and refilled by refreshFunctions. It
     * stays null until then, and refreshFunctions uses that as its guard.
     */
    public ArrayList<FunctionItem> functionItems;
    public ViewPager bannerPager;
    public PagerIndicator pageIndicator;
    /**
     * One ImageView per banner file found on disk. BannerAdapter and the auto-scroll task both
     * index into this list, so its size is the page count.
     */
    public List<ImageView> bannerViews;
    /**
     * The handler and its task are kept as fields so onDestroyView can cancel the repeating post.
     */
    public Handler autoScrollHandler;
    public Runnable autoScrollTask;
    public LinearLayout gamesLayout;
    public LinearLayout wordBookLayout;
    public LinearLayout exerBookLayout;
    public LinearLayout aiLayout;
    public LinearLayout dictionaryLayout;
    public RelativeLayout adsLayout;
    /**
     * Tile title backgrounds. getView picks one by grid position modulo 11, so the array needs at
     * least 11 entries; for example, tile 13 uses index 2.
     */
    public static final int []bannerImageIds = {R.drawable.img_bg_item01,
            R.drawable.img_bg_item02,
            R.drawable.img_bg_item03,
            R.drawable.img_bg_item04,
            R.drawable.img_bg_item05,
            R.drawable.img_bg_item06,
            R.drawable.img_bg_item07,
            R.drawable.img_bg_item08,
            R.drawable.img_bg_item09,
            R.drawable.img_bg_item10,
            R.drawable.img_bg_item11, };
    /**
     * Tile icons. getView picks one at random each time a tile is bound, so a tile's icon can
     * change when the grid redraws it.
     */
    public static final int []iconResIds = {R.drawable.icon_main_item01,
            R.drawable.icon_main_item02,
            R.drawable.icon_main_item03,
            R.drawable.icon_main_item04,
            R.drawable.icon_main_item05,
            R.drawable.icon_main_item06,
            R.drawable.icon_main_item07,
            R.drawable.icon_main_item08,
            R.drawable.icon_main_item09,
            R.drawable.icon_main_item10,
            R.drawable.icon_main_item11,
            R.drawable.icon_main_item12,
            R.drawable.icon_main_item13,
            R.drawable.icon_main_item14,
            R.drawable.icon_main_item15,
            R.drawable.icon_main_item16,
            R.drawable.icon_main_item17, };

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public HomeFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;

        // These ContentFragment fields are set before the view is returned, so they are in place
        // when the base class's onViewCreated runs.
        cachePath = "HOME";
        layoutResId = R.layout.fragment_home;
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All grid and shortcut lookups depend on rootView. If it is null, functionItems stays
        // null and refreshFunctions returns at once.
        if (rootView != null) {
            gamesLayout = rootView.findViewById(R.id.llGames);
            wordBookLayout = rootView.findViewById(R.id.llWordBook);
            exerBookLayout = rootView.findViewById(R.id.llExerBook);
            aiLayout = rootView.findViewById(R.id.llAI);
            dictionaryLayout = rootView.findViewById(R.id.llDictionary);
            adsLayout = rootView.findViewById(R.id.rladvs);

            functionItems = new ArrayList<>();
            GridView gridView = rootView.findViewById(R.id.gvFunctions);
            functionAdapter = new FunctionAdapter();
            gridView.setAdapter(functionAdapter);
            gridView.setOnItemClickListener(new ItemClickListener());

            // Called only after the adapter is set, because refreshFunctions ends with
            // functionAdapter.notifyDataSetChanged.
            refreshFunctions();
        }

        bannerViews = new ArrayList<>();
        // Only entries with pageCount above 100 become banners. The image is filesDir + "/advs/" +
        // title, so a title of "a.png" maps to filesDir/advs/a.png. Entries whose file does not
        // exist are skipped without error.
        if (MainApp.lessonState.entries != null) {
            for (final LessonState.LessonEntry entry : MainApp.lessonState.entries) {
                /** 应用广告页 **/
                if (entry.pageCount > 100) {
                    String path = MainApp.filesDir + "/advs/" + entry.title;
                    File bannerFile = new File(path);
                    if (bannerFile.exists()) {
                        ImageView imageView = new ImageView(activity);
                        imageView.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                        imageView.setImageURI(Uri.fromFile(bannerFile));
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Clicks are ignored while the state is disabled, or while offset
                                // is below the numeric LogTimes extra. For example, with LogTimes
                                // "3" an offset of 2 returns here, and an offset of 3 goes on.
                                String LogTimes = MainApp.lessonState.extras.get("LogTimes");
                                if (MainApp.lessonState.disabled || (LogTimes != null && MainApp.lessonState.offset < Integer.parseInt(LogTimes))) {
                                    return;
                                }
                                // pageNo picks the action. 0 opens path as a URI with ACTION_VIEW,
                                // 1 navigates to the app-market destination with path under
                                // "packagename", and any other value does nothing. In both handled
                                // cases a path of three characters or fewer is ignored.
                                if (entry.pageNo == 0) {
                                    if (entry.path.length() > 3) {
                                        Uri uri = Uri.parse(entry.path);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    }
                                } else if (entry.pageNo == 1) {
                                    if (entry.path.length() > 3) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("packagename", entry.path);
                                        activity.navController.navigate(R.id.id_AppMarket,bundle);
                                    }
                                }
                            }
                        });
                        bannerViews.add(imageView);
                    }
                }
            }
        }

        // adCount is captured by the auto-scroll Runnable below and also sizes the indicator.
        int adCount = bannerViews.size();
        if (adCount > 0) {
            bannerPager = rootView.findViewById(R.id.vpBanner);
            bannerPager.setAdapter(new BannerAdapter());
            bannerPager.addOnPageChangeListener(new PageChangeListener());
            bannerPager.setCurrentItem(0);

            pageIndicator = (PagerIndicator) view.findViewById(R.id.piBanner);
            // The indicator draws adCount dots of size 30; invalidate forces a redraw with these
            // values.
            pageIndicator.pageCount = adCount;
            pageIndicator.dotSize = 30;
            pageIndicator.invalidate();

            // The no-argument Handler binds to the current thread's Looper, here the main thread
            // where onViewCreated runs.
            autoScrollHandler = new Handler();
            autoScrollHandler.postDelayed(autoScrollTask = new Runnable() {
                @Override
                public void run() {
                    // Advances one page and wraps to 0 at adCount, so with three banners the order
                    // is 0, 1, 2, 0. The task then reposts itself, which keeps the loop running
                    // until removeCallbacks.
                    int nextPage = bannerPager.getCurrentItem() + 1;
                    if (nextPage >= adCount)
                        nextPage = 0;
                    bannerPager.setCurrentItem(nextPage);
                    autoScrollHandler.postDelayed(this, 5000);
                }
            }, 5000);
        }
        else{
            // With no banner files, the whole ads container is hidden and the pager and indicator
            // are never set up.
            adsLayout.setVisibility(View.GONE);
        }

        // This shortcut and the four below share one rule: selectedId 0 shows the purchase dialog
        // instead of navigating.
        gamesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                if(MainApp.lessonState.selectedId==0){
                    PurchaseDialog purchaseDialog = new PurchaseDialog(activity);
                    purchaseDialog.show();
                }else {
                    activity.navController.navigate(R.id.id_gamehome);
                }
            }
        });

        wordBookLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                if(MainApp.lessonState.selectedId==0){
                    PurchaseDialog purchaseDialog = new PurchaseDialog(activity);
                    purchaseDialog.show();
                }else {
                    // unitId is set before navigate, so the word-book destination starts with -100
                    // already stored on the activity.
                    activity.unitId = -100;
                    activity.navController.navigate(R.id.id_wordbook);
                }
            }
        });

        exerBookLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                if(MainApp.lessonState.selectedId==0){
                    PurchaseDialog purchaseDialog = new PurchaseDialog(activity);
                    purchaseDialog.show();
                }else {
                    // Same pattern as the word book, with exerciseSetId set to -200 before
                    // navigating.
                    activity.exerciseSetId = -200;
                    activity.navController.navigate(R.id.id_exerbook);
                }
            }
        });

        // Unlike the three shortcuts above, this one and the dictionary shortcut play no click
        // sound.
        aiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(MainApp.lessonState.selectedId==0) {
                    PurchaseDialog purchaseDialog = new PurchaseDialog(activity);
                    purchaseDialog.show();
                }else{
                    activity.navController.navigate(R.id.id_fanyi);
                }
            }
        });

        dictionaryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(MainApp.lessonState.selectedId==0) {
                    PurchaseDialog purchaseDialog = new PurchaseDialog(activity);
                    purchaseDialog.show();
                }else{
                    activity.navController.navigate(R.id.id_dictionary);
                }
            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The handler exists only when banners were found. Removing the task stops it reposting
        // itself after the view is gone.
        if (autoScrollHandler != null) {
            autoScrollHandler.removeCallbacks(autoScrollTask);
        }
    }

    /**
     * Rebuilds the tile list from the lessonState flags; if selectedId is not positive, the list
     * is left empty. The if-blocks fix the tile order. Each status is read from the key
     * "ItemStudied" plus the list size at the moment of adding, so keys follow tile position, not
     * feature. For example, with hasWord 0 and hasDiandu set, the diandu tile reads ItemStudied0.
     * A missing key gives the default not-started text.
     */
    public void refreshFunctions() {
        if (functionItems == null)
            return;
        functionItems.clear();
        // trimToSize after clear shrinks the backing array before the list is refilled.
        functionItems.trimToSize();
        if (MainApp.lessonState.selectedId > 0) {
            SharedPreferences itemStudyPreferences = activity.getApplicationContext().getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE);
            FunctionItem item;

            if (MainApp.lessonState.hasWord != 0) {
                item = new FunctionItem();
                item.title = "单词学习";
                item.subtitle = "读音释义例句，趣背单词";
                item.studyStatus = itemStudyPreferences.getString( StringUtils.startBuilder("ItemStudied").append(functionItems.size()).toString(), "您还没开始学习。");
                item.targetId = R.id.id_zalrenia;
                functionItems.add(item);
            }

            if (MainApp.lessonState.hasDiandu != 0) {
                item = new FunctionItem();
                item.title = "课本点读";
                item.subtitle = "课本图片点读，点哪读哪";
                item.studyStatus = itemStudyPreferences.getString( StringUtils.startBuilder("ItemStudied").append(functionItems.size()).toString(), "您还没开始学习。");
                item.targetId = R.id.id_diandu;
                functionItems.add(item);
            }

            if (MainApp.lessonState.hasText != 0) {
                item = new FunctionItem();
                item.title = "课文详解";
                item.subtitle = "课文录音跟读，口语测评";
                item.studyStatus = itemStudyPreferences.getString( StringUtils.startBuilder("ItemStudied").append(functionItems.size()).toString(), "您还没开始学习。");
                item.targetId = R.id.id_textbookunit;
                functionItems.add(item);
            }

            if (MainApp.lessonState.hasExercise != 0) {
                item = new FunctionItem();
                item.title = "同步测验";
                item.subtitle = "单元同步习题，海量题库";
                item.studyStatus = itemStudyPreferences.getString( StringUtils.startBuilder("ItemStudied").append(functionItems.size()).toString(), "您还没开始学习。");
                item.targetId = R.id.id_selmeren;
                functionItems.add(item);
            }

            if (MainApp.lessonState.hasDictation != 0) {
                item = new FunctionItem();
                item.title = "听写助手";
                item.subtitle = "自动诵读录音，纸质练习";
                item.studyStatus = itemStudyPreferences.getString( StringUtils.startBuilder("ItemStudied").append(functionItems.size()).toString(), "您还没开始学习。");
                item.targetId = R.id.id_dictation;
                functionItems.add(item);
            }

            if (MainApp.lessonState.hasSpoken != 0) {
                item = new FunctionItem();
                item.title = "口语指导";
                item.subtitle = "精选口语课程，典型场景";
                item.studyStatus = itemStudyPreferences.getString( StringUtils.startBuilder("ItemStudied").append(functionItems.size()).toString(), "您还没开始学习。");
                item.targetId = R.id.id_spokenunit;
                functionItems.add(item);
            }

            if (MainApp.lessonState.hasDialog != 0) {
                item = new FunctionItem();
                item.title = "视频学习";
                item.subtitle = "课文歌曲视频，边看边学";
                item.studyStatus = itemStudyPreferences.getString( StringUtils.startBuilder("ItemStudied").append(functionItems.size()).toString(), "您还没开始学习。");
                item.targetId = R.id.id_videounit;
                functionItems.add(item);
            }

            if (MainApp.lessonState.hasListening != 0) {
                item = new FunctionItem();
                item.title = "听力练习";
                item.subtitle = "听力专项训练，考试真题";
                item.studyStatus = itemStudyPreferences.getString( StringUtils.startBuilder("ItemStudied").append(functionItems.size()).toString(), "您还没开始学习。");
                item.targetId = R.id.id_listeningunit;
                functionItems.add(item);
            }

            if (MainApp.lessonState.hasNotes != 0) {
                item = new FunctionItem();
                item.title = "学霸笔记";
                item.subtitle = "详细重点难点，学霸记录";
                item.studyStatus = itemStudyPreferences.getString( StringUtils.startBuilder("ItemStudied").append(functionItems.size()).toString(), "您还没开始学习。");
                item.targetId = R.id.id_noteunit;
                functionItems.add(item);
            }



        }
        // Tells the grid to re-read functionItems; it runs even when the list was left empty.
        functionAdapter.notifyDataSetChanged();

        // Shortcut visibility follows hasGame, hasWord and hasExercise. The null checks cover the
        // case where onViewCreated skipped the lookups.
        if(gamesLayout != null) {
            if(MainApp.lessonState.hasGame!=0){
                gamesLayout.setVisibility(View.VISIBLE);
            }else{
                gamesLayout.setVisibility(View.GONE);
            }
        }
        if(wordBookLayout != null) {
            if(MainApp.lessonState.hasWord!=0){
                wordBookLayout.setVisibility(View.VISIBLE);
            }else{
                wordBookLayout.setVisibility(View.GONE);
            }
        }

        if(exerBookLayout != null) {
            if(MainApp.lessonState.hasExercise!=0){
                exerBookLayout.setVisibility(View.VISIBLE);
            }else {
                exerBookLayout.setVisibility(View.GONE);
            }
        }

        // The select-book button is shown only when no book is selected and userId is positive.
        // The click handler checks userId again: if it is no longer positive, it shows a toast and
        // exits the app instead of navigating.
        Button button = rootView.findViewById(R.id.btGoSelectBook);
        if(MainApp.lessonState.selectedId == 0 && MainApp.lessonState.userId >0) {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MainApp.lessonState.userId > 0) {
                        activity.navController.navigate(R.id.id_selectBook);
                    }else{
                        Toast.makeText(activity, "用户信息丢失，请重新打开App。", Toast.LENGTH_LONG).show();
                        MainApp.exitApp();
                    }
                }
            });
        }else{
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Plain data for one grid tile. targetId is the navigation destination opened when the tile is
     * clicked.
     */
    public static class FunctionItem {
        public String title;
        public String subtitle;
        public String studyStatus;
        public int targetId;
    }

    /**
     * Reads functionItems directly, so any change to that list must be followed by
     * notifyDataSetChanged for the grid to match.
     */
    public class FunctionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return functionItems.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            // Position doubles as the item id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final ViewHolder holder;
            // Holder pattern: a tile layout is inflated and its child views are found only once.
            // The holder rides in the view's tag, and recycled views skip the lookups.
            if (view == null) {
                view = inflater.inflate(R.layout.item_function, viewGroup, false);
                holder = new ViewHolder();
                holder.titleView = view.findViewById(R.id.tvTitle);
                holder.subtitleView = view.findViewById(R.id.tvSubtitle);
                holder.studyView = view.findViewById(R.id.tvStudy);
                holder.iconView = view.findViewById(R.id.ivIcon);
                view.setTag(holder);
            } else
                holder = (ViewHolder) view.getTag();
            FunctionItem item = functionItems.get(i);
            holder.titleView.setText(item.title);
            holder.subtitleView.setText(item.subtitle);
            holder.studyView.setText(item.studyStatus);
            // Cycles through the 11 backgrounds by position, so tiles 0 and 11 share one.
            int id = i % 11;
            holder.titleView.setBackgroundResource(bannerImageIds[id]);

            Random random = new Random();
            int index = random.nextInt(iconResIds.length);
            holder.iconView.setImageResource(iconResIds[index]);
            return view;
        }

        public class ViewHolder {
            public TextView titleView;
            public TextView subtitleView;
            public TextView studyView;
            public ImageView iconView;
        }
    }

    /**
     * Handles grid taps with the same selectedId rule as the shortcuts.
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Position i is the list index, which is also the number in the ItemStudied key
            // refreshFunctions used for this tile.
            FunctionItem item = functionItems.get(i);
            if (item == null) {
                return;
            }
            if(MainApp.lessonState.selectedId == 0){
                PurchaseDialog purchaseDialog = new PurchaseDialog(activity);
                purchaseDialog.show();
            } else {
                /** 应用功能项 被点击 **/
                activity.pendingAction = i;
                // pendingAction is stored on the activity before navigate, so the destination can
                // read which tile position opened it.
                activity.playClickSound();
                activity.navController.navigate(item.targetId);
            }
        }
    }

    /**
     * Each page is one of the prebuilt ImageViews. instantiateItem adds the view and returns it as
     * its own key, isViewFromObject compares by identity, and destroyItem removes the same view by
     * position.
     */
    public class BannerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return bannerViews.size();
        }

        @Override
        public boolean isViewFromObject(@Nullable View view, @Nullable Object o) {
            return view == o;
        }

        @NonNull
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            container.addView(bannerViews.get(position));
            return bannerViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, @Nullable Object o)
        {
            container.removeView(bannerViews.get(position));
        }

    }

    /**
     * Keeps the indicator in step with the pager. During a drag it gets the page and fractional
     * offset. On selection the offset resets to 0, so the highlight settles on a whole page.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int i, float v, int i1) {
            pageIndicator.currentPage = i;
            pageIndicator.pageOffset = v;
            pageIndicator.invalidate();
        }

        @Override
        public void onPageSelected(int i) {
            pageIndicator.currentPage = i;
            pageIndicator.pageOffset = 0;
            pageIndicator.invalidate();
        }

        /**
         * Scroll state changes are not used.
         */
        @Override
        public void onPageScrollStateChanged(int i) {
        }
    }
}
