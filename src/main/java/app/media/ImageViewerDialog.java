package app.media;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brineria.czyydct.R;

import java.util.ArrayList;
import java.util.List;

// 全屏查看图片，左右滑动切换，点击图片关闭
public class ImageViewerDialog {
    public final Context context;
    public final Dialog dialog;
    public final ViewPager viewPager;
    public final TextView indexText;
    public List<Bitmap> images;
    public int currentIndex;
    public List<View> pageViews;

    public ImageViewerDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_imageviewer);
        viewPager = (ViewPager) dialog.findViewById(R.id.vpImage);
        indexText = (TextView) dialog.findViewById(R.id.tvIndex);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                indexText.setText((position + 1) + "/" + images.size());
            }
        });
    }

    public static class ImagePagerAdapter extends PagerAdapter {
        public final ArrayList<View> pageViews;
        public final Dialog dialog;

        public ImagePagerAdapter(ArrayList<View> pageViews, Dialog dialog) {
            this.pageViews = pageViews;
            this.dialog = dialog;
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = pageViews.get(position);
            view.setOnClickListener(new DismissClickListener(this));
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
