/*
 * Shows each page record from the activity's recordsH list as an image in a ViewPager, outlining
 * each PageDetail entry with a rounded rectangle and caching its pixel bounds in slots 9 to 12 for
 * hit-testing. A tap is scaled from view to bitmap pixels, matched against those bounds and,
 * depending on the mode field, opens a ClickTextDialog on one entry or a start-to-end range.
 * Buttons and taps move mode between idle, repeat selection, continuous reading and my-read, while
 * setMode and drawPageMarks keep button backgrounds and highlights in step. Completing a dialog
 * outside my-read marks the page read and reports it.
 */
package com.brineria.czyydct.columns.diandu;

import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.JsonRequestTask;
import app.dialog.textsettings.ClickTextDialog;
import app.dialog.textsettings.SpeedSettingsCallback;
import app.dialog.textsettings.TextSettingsDialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;
import com.brineria.czyydct.utilitis.BaseActivity;

import app.text.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class trackFragment extends ContentFragment {

    public ViewPager pager;
    /**
     * One prebuilt ImageView per recordsH entry, added in the same order, so a pager position, a
     * pageViews index and a recordsH index name the same page.
     */
    public List<ImageView> pageViews;
    public Button repeatButton, successiveButton, myReadButton;
    public TextView titleView;
    public GestureDetector gestureDetector;
    /**
     * mode holds one of the constants below; startIndex and endIndex are PageDetail indexes chosen
     * by taps and read by drawPageMarks when filling highlights.
     */
    public int currentPage, mode, startIndex, endIndex;
    /**
     * Loaded from preferences in onViewCreated (defaults 10 and 0) and passed into every
     * ClickTextDialog and the settings dialog.
     */
    public int speed, showTextMode;
    /**
     * hasRecordPermission is set from AppUtils.isHarmonyOs(), not from the permission result, and
     * is passed into every ClickTextDialog.
     */
    public boolean originalSound, hasRecordPermission;
    /**
     * Holds the dialog most recently created by a button or a tap.
     */
    public ClickTextDialog pageReader;
    /**
     * REPEAT_MODE, SELECT_START and SELECT_END are 1, 2 and 3, the literals drawPageMarks compares
     * against, so renumbering them means changing that method too. Repeat selection runs
     * REPEAT_MODE, then SELECT_START after the first tap, then SELECT_END after the second.
     */
    private static final int REPEAT_MODE = 1;
    private static final int READ_ON_MODE = 4;
    private static final int MYREAD_MODE = 10;
    private static final int IDLE_MODE = 0;
    private static final int SELECT_START = 2;
    private static final int SELECT_END = 3;
    /**
     * Request code given to requestAppPermissions and checked in PermissionCallback, so results
     * for other requests are ignored.
     */
    private static final int RESULT_INFO_RECORD_AUDIO = 9;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // cachePath and layoutResId are set on the ContentFragment base before the same layout is
        // inflated here.
        cachePath = "PageTrack";
        layoutResId = R.layout.fragment_tracks;
        return inflater.inflate(R.layout.fragment_tracks, container, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // An index beyond the current record list is reset to 0 so setCurrentItem and the
        // recordsH.get calls below stay in range.
        if (activity.selectedPageIndex >= activity.recordsH.size()) activity.selectedPageIndex = 0;
        currentPage = 0;
        pager = rootView.findViewById(R.id.vpTracks);
        ImageView prePage = rootView.findViewById(R.id.ivPre);
        ImageView nextPage = rootView.findViewById(R.id.ivNext);
        View backButton = rootView.findViewById(R.id.ivBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // Resetting the index makes the next opening of this fragment start on the first
                // page.
                activity.selectedPageIndex = 0;
                activity.navController.navigate(R.id.id_diandupages);
            }
        });
        View menuButton = rootView.findViewById(R.id.ivMenu);
        menuButton.setOnClickListener(new MenuClickListener());
        hasRecordPermission = AppUtils.isHarmonyOs();
        // Playback settings come from the app's private preferences file; the given defaults apply
        // when a key is absent.
        SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE);
        speed = preferences.getInt("DDSpeed", 10);
        showTextMode = preferences.getInt("DDShowTextMode", 0);
        originalSound = preferences.getBoolean("DDOriginalSound", false);
        mode = IDLE_MODE;//单词
        TouchListener touchListener = new TouchListener();
        pageViews = new ArrayList<>();
        // Every record becomes one view; pages whose PageImg, bitmap or PageDetail is missing
        // still get an empty ImageView so indexes stay aligned with recordsH.
        for (int i = 0; i < activity.recordsH.size(); i++) {
            HashMap<String, Object> aRecordH = activity.recordsH.get(i);
            ImageView pageImage = new ImageView(activity);
            pageImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            pageImage.setScaleType(ImageView.ScaleType.FIT_XY);
            // PageImg maps a read flag (0 unread, 1 read, see markPageDone) to the page bitmap;
            // only index 0 is read, so it is expected to hold a single entry.
            SparseArray<Bitmap> bitmapSparseArray = (SparseArray<Bitmap>) aRecordH.get("PageImg");
            if (bitmapSparseArray != null) {
                Bitmap bitmap = bitmapSparseArray.valueAt(0);
                if (bitmap != null) {
                    Object[] theDetail = (Object[]) aRecordH.get("PageDetail");
                    if (theDetail != null) {
                        // Marks are drawn on a mutable ARGB_8888 copy because Canvas needs a
                        // mutable bitmap, and the source in recordsH stays unmarked so
                        // drawPageMarks can redraw from a clean base.
                        Bitmap icopy = Bitmap.createBitmap(bitmap).copy(Bitmap.Config.ARGB_8888, true);
                        Canvas canvas = new Canvas(icopy);
                        Paint paint = new Paint();
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        paint.setAntiAlias(true);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(3);
                        paint.setColor(getResources().getColor(R.color.colorPrimary));
                        RectF markRect;
                        int length = theDetail.length;
                        // Slots 3 to 6 hold left, right, top and bottom as fractions of the bitmap
                        // size; they become pixels stored back as Integers in slots 9 to 12, which
                        // onSingleTapUp reads. Example: width 800 and slot 3 = 0.25 give left 200.
                        for (int b = 0; b < length; b++) {
                            Object[] objects = (Object[]) theDetail[b];
                            try {
                                int left = (int) (width * (Double) objects[3]);
                                int right = (int) (width * (Double) objects[4]);
                                int top = (int) (height * (Double) objects[5]);
                                int bottom = (int) (height * (Double) objects[6]);
                                objects[9] = left;
                                objects[10] = right;
                                objects[11] = top;
                                objects[12] = bottom;
                                markRect = new RectF(left, top, right, bottom);
                                canvas.drawRoundRect(markRect, 12, 12, paint);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        pageImage.setImageBitmap(icopy);
                    }
                }
            }
            // The detector is kept in the shared field that the single TouchListener, attached to
            // every page, forwards events to.
            gestureDetector = new GestureDetector(activity, new GestureListener());
            pageImage.setOnTouchListener(touchListener);
            pageViews.add(pageImage);
        }

        PageAdapter adapter = new PageAdapter();
        pager.setAdapter(adapter);
        pager.setCurrentItem(activity.selectedPageIndex);
        HashMap<String, Object> aRecordH = activity.recordsH.get(activity.selectedPageIndex);
        SparseArray<Bitmap> bitmapSparseArray = (SparseArray<Bitmap>) aRecordH.get("PageImg");
        titleView = rootView.findViewById(R.id.tvTitle);
        if (bitmapSparseArray != null) {
            // bookid here is the PageImg key, the read flag: 0 selects the unread icon, anything
            // else the done icon.
            int bookid = bitmapSparseArray.keyAt(0);
            Drawable icon = ContextCompat.getDrawable(activity, bookid == 0 ? R.drawable.ic_done_u : R.drawable.ic_done_d);
            if (icon != null) icon.setBounds(0, 0,
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp16),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
            titleView.setCompoundDrawables(icon, null, null, null);
            titleView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
            titleView.setText(activity.bookTitle);
            //add auto size for textview
            titleView.post(new Runnable() {
                @Override
                public void run() {
                    TextView textView = titleView;
                    RelativeLayout parent = (RelativeLayout) textView.getParent();
                    // Available width is the parent's inner width minus the title's padding and
                    // twice the 44dp dimension.
                    float parentWidth = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight() -
                            textView.getPaddingLeft() - textView.getPaddingRight() -
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp44) * 2;
                    float mTextSize = textView.getTextSize();
                    // Applies a size, then shrinks by 2px while the text measured at the applied
                    // size is too wide, stopping at 2px. Example: starting at 48px with text that
                    // first fits at 44px, sizes 48, 46 and 44 are applied and the loop stops.
                    do {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                        mTextSize -= 2;
                    }
                    while (mTextSize > 2 && textView.getPaint().measureText(textView.getText().toString()) > parentWidth);
                }
            });
        }
        // Arrows are hidden at the first and last page and re-evaluated in onPageSelected.
        prePage.setVisibility(activity.selectedPageIndex == 0 ? View.GONE : View.VISIBLE);
        nextPage.setVisibility(activity.selectedPageIndex == pageViews.size() - 1 ? View.GONE : View.VISIBLE);
        prePage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 17 and 66 are View.FOCUS_LEFT and View.FOCUS_RIGHT, so arrowScroll moves one
                // page back or forward.
                if (prePage.getVisibility() == View.VISIBLE) pager.arrowScroll(17);
            }
        });
        nextPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nextPage.getVisibility() == View.VISIBLE) pager.arrowScroll(66);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only the title icon and arrows follow the new page; the title text stays the
                // book title, and mode and highlights are not reset here.
                HashMap<String, Object> aRecordH = activity.recordsH.get(position);
                SparseArray<Bitmap> bitmapSparseArray = (SparseArray<Bitmap>) aRecordH.get("PageImg");
                if (bitmapSparseArray != null) {
                    Drawable icon = ContextCompat.getDrawable(activity, bitmapSparseArray.keyAt(0) == 0 ? R.drawable.ic_done_u : R.drawable.ic_done_d);
                    if (icon != null) icon.setBounds(0, 0,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp16),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                    titleView.setCompoundDrawables(icon, null, null, null);
                    titleView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                }
                prePage.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                nextPage.setVisibility(position == pageViews.size() - 1 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        repeatButton = rootView.findViewById(R.id.btRepeat);
        successiveButton = rootView.findViewById(R.id.btSuccessive);
        myReadButton = rootView.findViewById(R.id.btMyread);
        repeatButton.setText("重复播放");
        successiveButton.setText("连续播放");
        myReadButton.setText("我来读");
        successiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continuous play covers entries 0 to length - 1 of the page currently shown; a
                // page with no entries returns before the click sound or any mode change.
                HashMap<String, Object> aRecordH = activity.recordsH.get(pager.getCurrentItem());
                Object[] theDetail = (Object[]) aRecordH.get("PageDetail");
                if (theDetail == null || theDetail.length <= 0) return;
                activity.playClickSound();
                // Mode is set before the dialog opens; onReset returns to idle and onComplete
                // marks the page read.
                setMode(trackFragment.this, READ_ON_MODE);
                pageReader = new ClickTextDialog(activity, theDetail, 0, theDetail.length - 1,
                        true, false, false, originalSound, showTextMode, speed, hasRecordPermission,
                        new PageActionListener() {
                            @Override
                            public void onReset(int cancelMode) {
                                setMode(trackFragment.this, IDLE_MODE);
                            }

                            @Override
                            public void onComplete() {
                                markPageDone(trackFragment.this);
                            }
                        });
                pageReader.show();
            }
        });
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // Toggle: from idle or my-read it enters repeat and prompts the user to tap a
                // start entry and an end entry; from repeat, selection or continuous mode it
                // returns to idle.
                if (mode == IDLE_MODE || mode == MYREAD_MODE) {
                    setMode(trackFragment.this, REPEAT_MODE);
                    AppUtils.showAlertDialog(activity, "提示", "请点击选择起始和终止词条。", true, null);
                } else setMode(trackFragment.this, IDLE_MODE);
            }
        });
        myReadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // Entering my-read first requests RECORD_AUDIO, and the mode changes only in
                // PermissionCallback once it is granted; pressing again while in my-read returns
                // to idle (0).
                if (mode != MYREAD_MODE) activity.requestAppPermissions(RESULT_INFO_RECORD_AUDIO,
                        new PermissionCallback(), Manifest.permission.RECORD_AUDIO);
                else setMode(trackFragment.this, 0);
            }

            public class PermissionCallback implements BaseActivity.PermissionResultCallback {

                @Override
                public void onPermissionResult(int index, @NonNull int[] grantResults) {
                    if (index == RESULT_INFO_RECORD_AUDIO) {//录音检查
                        // 0 is PackageManager.PERMISSION_GRANTED; a denial leaves the mode
                        // unchanged and shows a toast saying recording is not possible.
                        if (grantResults.length > 0 && grantResults[0] == 0) {
                            setMode(trackFragment.this, MYREAD_MODE);
                            AppUtils.showAlertDialog(activity, "提示", "请点击选择要读的词条。", true, null);
                        } else Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // aRecordH is the record selected when the view was created, not one reached later by
        // swiping.
        String aPI = (String) aRecordH.get("PageIndex");
        SharedPreferences.Editor editor = activity.getApplicationContext().getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE).edit();
        // The key is ItemStudied followed by activity.pendingAction, and the value names the
        // opened page index; apply() writes asynchronously.
        editor.putString(StringUtils.startBuilder("ItemStudied").append(activity.pendingAction).toString(), "您点读了" + aPI);
        editor.apply();
    }

    /**
     * Only onSingleTapUp acts; the other callbacks return false or do nothing.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false here does not stop tap detection, because TouchListener keeps the
            // event stream by returning true.
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            float positionX = e.getX();
            float positionY = e.getY();
            int currentPage = pager.getCurrentItem();
            HashMap<String, Object> aRecordH = activity.recordsH.get(currentPage);
            Object[] theDetail = (Object[]) aRecordH.get("PageDetail");
            ImageView imageView = pageViews.get(currentPage);
            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
            if (drawable == null) return false;
            Bitmap bitmap = drawable.getBitmap();
            // Tap coordinates are scaled from view pixels to bitmap pixels, since the image is
            // stretched FIT_XY and the cached bounds are in bitmap pixels. Example: a 1080px-wide
            // view showing a 2160px bitmap maps x = 300 to 600.
            positionX = positionX * bitmap.getWidth() / imageView.getWidth();//修正到实际点击位置像素
            positionY = positionY * bitmap.getHeight() / imageView.getHeight();
            boolean isAction = false;
            int actionCount = 0;
            if (theDetail != null) {
                // The first entry in array order whose bounds, widened by one pixel on each side,
                // contain the point is chosen; overlapping entries resolve to the lower index.
                for (int i = 0; i < theDetail.length; i++) {
                    Object[] oneDetail = (Object[]) theDetail[i];
                    if (positionX > (Integer) oneDetail[9] - 1 && positionX < (Integer) oneDetail[10] + 1 &&
                            positionY > (Integer) oneDetail[11] - 1 && positionY < (Integer) oneDetail[12] + 1) {
                        isAction = true;
                        actionCount = i;
                        break;
                    }
                }
            }
            if (isAction) {//在圆角矩形点击的屏幕
                // Idle: the tap opens a dialog on that entry alone and tints it through
                // drawPageMarks(REPEAT_MODE), which fills startIndex; mode itself stays idle.
                if (mode == IDLE_MODE) {
                    startIndex = endIndex = actionCount;
                    drawPageMarks(REPEAT_MODE);
                    pageReader = new ClickTextDialog(activity, theDetail, actionCount, actionCount,
                            false, false, false, originalSound,
                            showTextMode, speed, hasRecordPermission,
                            new PageActionListener() {
                                @Override
                                public void onReset(int cancelMode) {
                                    setMode(trackFragment.this, IDLE_MODE);
                                }

                                @Override
                                public void onComplete() {
                                    markPageDone(trackFragment.this);
                                }
                            });
                } else if (mode == REPEAT_MODE) {
                    // First selection tap records the start, tints it and returns without opening
                    // a dialog.
                    activity.playClickSound();
                    mode = SELECT_START;
                    startIndex = actionCount;
                    drawPageMarks(SELECT_START);
                    return false;
                } else if (mode == SELECT_START) {
                    // Second tap records the end, tints the range and opens the dialog from
                    // startIndex to endIndex; the end may precede the start, and drawPageMarks
                    // tints either order.
                    activity.playClickSound();
                    mode = SELECT_END;
                    endIndex = actionCount;
                    drawPageMarks(SELECT_END);
                    pageReader = new ClickTextDialog(activity, theDetail, startIndex, endIndex, true,
                            false, false, originalSound,
                            showTextMode, speed, hasRecordPermission,
                            new PageActionListener() {
                                @Override
                                public void onReset(int cancelMode) {
                                    setMode(trackFragment.this, IDLE_MODE);
                                }

                                @Override
                                public void onComplete() {
                                    markPageDone(trackFragment.this);
                                }
                            });
                } else if (mode == MYREAD_MODE) {
                    activity.playClickSound();
                    // Slot 14 of the tapped entry is read as an int and passed as a flag when
                    // positive. onReset returns to my-read so another entry can be picked, and
                    // onComplete is empty, so my-read never marks the page done.
                    int actionPage = (int) ((Object[]) theDetail[actionCount])[14];
                    startIndex = endIndex = actionCount;
                    drawPageMarks(REPEAT_MODE);
                    pageReader = new ClickTextDialog(activity, theDetail, actionCount, actionCount,
                            false, true, actionPage > 0, originalSound,
                            showTextMode, speed, hasRecordPermission,
                            new PageActionListener() {
                                @Override
                                public void onReset(int cancelMode) {
                                    setMode(trackFragment.this, MYREAD_MODE);
                                }

                                @Override
                                public void onComplete() {

                                }
                            });
                } else {
                    // Reached in SELECT_END and READ_ON_MODE: tapping an entry cancels back to
                    // idle without opening a dialog.
                    setMode(trackFragment.this, IDLE_MODE);
                    return false;
                }
                // Shows whichever dialog the branch above created; taps outside every entry reach
                // no dialog.
                pageReader.show();
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }
    }

    public class PageAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(@Nullable View view, @Nullable Object o) {
            // instantiateItem returns the view itself as the page key, so identity is the match.
            return view == o;
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public void destroyItem(ViewGroup group, int n, @Nullable Object o) {
            // Views stay in pageViews, so removal only detaches; a later instantiateItem re-adds
            // the same ImageView with its drawn marks.
            group.removeView(pageViews.get(n));
        }

        @NonNull
        @Override
        public Object instantiateItem(ViewGroup group, int n) {
            group.addView(pageViews.get(n));
            return pageViews.get(n);
        }
    }

    public class TouchListener implements View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            // Returning true claims the touch stream from ACTION_DOWN on, so the view keeps
            // receiving the ACTION_UP the detector needs for onSingleTapUp; the detector's own
            // result is ignored.
            gestureDetector.onTouchEvent(e);
            return true;
        }
    }

    /**
     * Sets mode and gives the active button ic_button_primary and the others ic_button_accent.
     * Idle also redraws plain outlines and my-read clears highlights first; repeat and continuous
     * leave the page image as is. SELECT_START and SELECT_END are assigned directly in
     * onSingleTapUp, and any unlisted value does nothing.
     */
    public static void setMode(trackFragment fragment, int newMode) {
        switch (newMode) {
            case IDLE_MODE:
                fragment.mode = newMode;
                fragment.myReadButton.setBackgroundResource(R.drawable.ic_button_accent);
                fragment.repeatButton.setBackgroundResource(R.drawable.ic_button_accent);
                fragment.successiveButton.setBackgroundResource(R.drawable.ic_button_accent);
                fragment.drawPageMarks(newMode);
                break;
            case REPEAT_MODE:
                fragment.mode = newMode;
                fragment.myReadButton.setBackgroundResource(R.drawable.ic_button_accent);
                fragment.repeatButton.setBackgroundResource(R.drawable.ic_button_primary);
                fragment.successiveButton.setBackgroundResource(R.drawable.ic_button_accent);
                break;
            case MYREAD_MODE:
                fragment.drawPageMarks(IDLE_MODE);
                fragment.mode = newMode;
                fragment.myReadButton.setBackgroundResource(R.drawable.ic_button_primary);
                fragment.repeatButton.setBackgroundResource(R.drawable.ic_button_accent);
                fragment.successiveButton.setBackgroundResource(R.drawable.ic_button_accent);
                break;
            case READ_ON_MODE:
                fragment.mode = newMode;
                fragment.myReadButton.setBackgroundResource(R.drawable.ic_button_accent);
                fragment.repeatButton.setBackgroundResource(R.drawable.ic_button_accent);
                fragment.successiveButton.setBackgroundResource(R.drawable.ic_button_primary);
                break;
        }
    }

    /**
     * Acts only on the first completion of the page shown: the bitmap moves from key 0 to key 1 in
     * PageImg, so later calls see key 1 and return without another request.
     */
    public static void markPageDone(trackFragment fragment) {
        int cp = fragment.pager.getCurrentItem();
        HashMap<String, Object> aRecordH = fragment.activity.recordsH.get(cp);
        SparseArray<Bitmap> bitmapSparseArray = (SparseArray<Bitmap>) aRecordH.get("PageImg");
        if (bitmapSparseArray == null) return;
        if (bitmapSparseArray.keyAt(0) == 0) {//0未读，1已读
            // valueAt(0) is evaluated before put, and put precedes delete, so afterwards the only
            // entry is key 1 and valueAt(0) still yields the same bitmap for drawPageMarks.
            bitmapSparseArray.put(1, bitmapSparseArray.valueAt(0));
            bitmapSparseArray.delete(0);
            //修改图标
            Drawable icon = ContextCompat.getDrawable(fragment.activity, R.drawable.ic_done_d);
            if (icon != null) icon.setBounds(0, 0,
                    fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp16),
                    fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
            // The title is updated directly, which assumes the completed page is the one shown, as
            // pager.getCurrentItem() above makes it.
            fragment.titleView.setCompoundDrawables(icon, null, null, null);
            fragment.titleView.setCompoundDrawablePadding(fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
            // PageID must be present as an Integer; it is sent with MainApp.lessonState.selectedId
            // as the request parameters, and the task runs on the cachedThreadPool executor.
            int pageID = (Integer) aRecordH.get("PageID");
            HashMap<String, String> parametres = new HashMap<>();
            parametres.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
            parametres.put("pageid", String.valueOf(pageID));
            new JsonRequestTask("https://service.example/v3/userdata/ddpagedone",
                    23, parametres, fragment.activity).
                    executeOnExecutor(cachedThreadPool);
        }
    }

    public class MenuClickListener implements View.OnClickListener {
        /**
         * Exposes the enclosing fragment to holders of this listener, such as the
         * SpeedSettingsCallback constructed with it.
         */
        public final trackFragment track = trackFragment.this;

        @Override
        public void onClick(View v) {
            // The dialog starts from the fragment's current speed, showTextMode and originalSound
            // values.
            TextSettingsDialog textSettingsDialog = new TextSettingsDialog(activity, new SpeedSettingsCallback(this),
                    speed, showTextMode, originalSound);
            if (textSettingsDialog.dialog != null && textSettingsDialog.dialog.getWindow() != null) {
                textSettingsDialog.dialog.getWindow().setContentView(textSettingsDialog.view);
                // Width is 88% of MainApp.screenWidth and height wraps its content;
                // setCancelable(false) stops back presses and outside taps from dismissing it.
                textSettingsDialog.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
                textSettingsDialog.dialog.setCancelable(false);
                textSettingsDialog.dialog.show();
            }
        }
    }

    /**
     * Redraws the shown page from its clean source bitmap, outlining every entry and refreshing
     * its pixel bounds in slots 9 to 12. Modes 1 and 2 then fill startIndex and mode 3 fills the
     * inclusive range between startIndex and endIndex; other modes leave outlines only. Starting
     * from the source drops any earlier fill.
     */
    public final void drawPageMarks(int newMode) {
        int currentPage = pager.getCurrentItem();
        HashMap<String, Object> aRecordH = activity.recordsH.get(currentPage);
        ImageView thePage = pageViews.get(currentPage);
        SparseArray<Bitmap> bitmapSparseArray = (SparseArray<Bitmap>) aRecordH.get("PageImg");
        // Missing image or detail data leaves the page image unchanged.
        if (bitmapSparseArray == null) return;
        Bitmap bitmap = bitmapSparseArray.valueAt(0);
        if (bitmap == null) return;
        Object[] theDetail = (Object[]) aRecordH.get("PageDetail");
        if (theDetail == null) return;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        //创建一个和原图一样大小的图片
        Bitmap icopy = Bitmap.createBitmap(bitmap).copy(Bitmap.Config.ARGB_8888, true);
        //创建一个帆布画布，并将创建的图片载画进画布中
        Canvas canvas = new Canvas(icopy);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(getResources().getColor(R.color.colorPrimary));
        paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_small));
        RectF markRect;
        for (int b = 0; b < theDetail.length; b++) {
            Object[] objects = (Object[]) theDetail[b];
            try {
                int left = (int) (width * (Double) objects[3]);
                int right = (int) (width * (Double) objects[4]);
                int top = (int) (height * (Double) objects[5]);
                int bottom = (int) (height * (Double) objects[6]);
                objects[9] = left;
                objects[10] = right;
                objects[11] = top;
                objects[12] = bottom;
                markRect = new RectF(left, top, right, bottom);
                canvas.drawRoundRect(markRect, 12, 12, paint);
                PorterDuffXfermode porterDuffXfermode;
                // MULTIPLY blends the primary color with the page pixels, tinting the entry while
                // its printed content stays visible.
                if (newMode == 1 || newMode == 2) {
                    if (b == startIndex) {
                        //设置混合模式
                        Paint paint2 = new Paint();
                        paint2.setAntiAlias(true);
                        paint2.setStyle(Paint.Style.FILL);
                        paint2.setColor(getResources().getColor(R.color.colorPrimary));
                        porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
                        paint2.setXfermode(porterDuffXfermode);
                        canvas.drawRoundRect(markRect, 12, 12, paint2);
                    }
                } else if (newMode == 3) {
                    // The range test works in either direction: start 5 and end 2 fill entries 2,
                    // 3, 4 and 5.
                    if ((b >= startIndex && b <= endIndex) || (b >= endIndex && b <= startIndex)) {
                        Paint paint2 = new Paint();
                        paint2.setAntiAlias(true);
                        paint2.setStyle(Paint.Style.FILL);
                        paint2.setColor(getResources().getColor(R.color.colorPrimary));
                        //设置混合模式
                        porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
                        paint2.setXfermode(porterDuffXfermode);
                        canvas.drawRoundRect(markRect, 12, 12, paint2);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        thePage.setImageBitmap(icopy);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Recycles the marked bitmaps shown in the page views; these are copies made in
        // onViewCreated or drawPageMarks, so the source bitmaps in recordsH are not recycled here.
        for (int i = 0, lenghth = pageViews.size(); i < lenghth; i++) {
            ImageView view = pageViews.get(i);
            if (view != null) {
                Drawable drawable = view.getDrawable();
                if (drawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    if (bitmap != null && !bitmap.isRecycled())
                        bitmap.recycle();
                }
            }
            view.setImageDrawable(null);
        }
        // System.gc is only a request for the runtime to collect.
        System.gc();
    }

    /**
     * Callback given to each ClickTextDialog: onReset receives a cancel mode that the listeners in
     * this class ignore, and onComplete is where a page is marked done.
     */
    public interface PageActionListener {

        void onReset(int cancelMode);

        void onComplete();
    }
}
