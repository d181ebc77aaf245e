/*
 * Shows a scrolling list of apps fetched from a server. Each row has a swipeable screenshot pager,
 * link buttons and a signed download QR code. onViewCreated shows a waiting popup and starts a
 * JSON request with flag 34. onDataReceived parses the reply into AppInfo entries and queues
 * screenshot downloads for files not yet known. It refreshes the adapter once the download
 * counters show nothing pending. getView then builds each row from an AppInfo, reading screenshots
 * from imageDir, which both paths share along with apps, imgs and adapter.
 */
package com.brineria.czyydct.columns;

import app.fanyi.listeners.MarketLoadCallback;
import app.media.AppUtils;
import app.media.AudioConstants;
import app.media.ContentFragment;
import app.media.FileDownloadTask;
import app.media.JsonRequestTask;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;
import com.brineria.czyydct.utilitis.GifView;
import com.brineria.czyydct.utilitis.PagerIndicator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;

public class AppMarket extends ContentFragment {

    /**
     * Backing list of the adapter. Each response clears and refills it in place, so the adapter
     * keeps the same reference.
     */
    public ArrayList<AppInfo> apps;
    public AppListAdapter adapter;
    public LayoutInflater inflater;
    public String imageDir;
    /**
     * File names already in imageDir or already queued for download, used so the same image is
     * never fetched twice.
     */
    public ArrayList<String> imgs;
    /**
     * Number of screenshot downloads started for the current response, and a counter of finished
     * ones. The two are compared before the list is refreshed.
     */
    public int loadImgCount, loadedImgCount;
    /**
     * When longer than three characters, restricts the list to the app whose id equals it.
     */
    public String packageName;

    @Override
    public void onDataReceived(int flag, String strErr, JSONArray ja, String jsonStr, byte[] mEncodeData) {
        // 34: market app list request
        if (flag == 34){
            // Each response resets the counters and the list, so entries from an earlier reply
            // never linger.
            loadImgCount = loadedImgCount = 0;
            apps.clear();
            apps.trimToSize();
            if (ja != null) {
                for (int i = 0; i < ja.length(); i++) {
                    JSONArray item = ja.optJSONArray(i);
                    // Each item is a positional array: 0 id, 1 title, 4 file name, 5 local link, 6
                    // image file names and 7 image URLs, both lists joined by ##.
                    String appid = item.optString(0, "");
                    // Example: packageName "" (the default when the argument is missing) keeps
                    // every app, while a longer value keeps only the exact id match.
                    if (packageName != null && packageName.length() > 3 && !packageName.equals(appid))
                        continue;
                    AppInfo app = new AppInfo();
                    app.appId = appid;
                    app.title = item.optString(1, "");
                    app.webLink = "https://server.example/v3/Ufiles/wxlink?appid=" + appid + "&source=" + MainApp.appId;
                    app.fileName = item.optString(4, "");
                    app.localLink = item.optString(5, "");
                    app.images = item.optString(6, "").split("##");
                    String ssString = item.optString(7, "");
                    if (ssString.trim().length() > 0) {
                        String[] aStrings = ssString.split("##");
                        for (int i1 = 0; i1 < aStrings.length; i1++) {
                            // The URL list runs parallel to the name list. An entry is skipped if
                            // its URL has two characters or fewer, or its name would resolve
                            // outside imageDir, or the file is already present or queued.
                            if (aStrings[i1].length() > 2 && isInsideImageDir(app.images[i1])
                                    && !imgs.contains(app.images[i1])) {
                                String siteUrl = aStrings[i1];
                                String saveFile = imageDir + app.images[i1];
                                // Counted before the task starts, so the check below sees every
                                // download begun in this response.
                                loadImgCount++;
                                new FileDownloadTask(new MarketLoadCallback(this)).executeOnExecutor(
                                        cachedThreadPool, siteUrl, saveFile);
                                // Recorded at queue time, not on completion, so a later app
                                // sharing the file does not start a second download.
                                imgs.add(app.images[i1]);
                            }
                        }
                    }
                    apps.add(app);
                }
            }
            // If nothing was queued, for example because all screenshots are already on disk,
            // loadImgCount stays 0 and the list is shown at once. Otherwise the popup stays up and
            // the list is not refreshed here.
            if (loadedImgCount >= loadImgCount) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Resolves both paths canonically, collapsing .. segments, then requires the target to lie
     * under imageDir. The trailing separator stops a sibling such as app2 from matching the prefix
     * app, and "../x.png" returns false. Any IOException counts as outside.
     */
    private boolean isInsideImageDir(String name) {
        try {
            String base = new File(imageDir).getCanonicalPath() + File.separator;
            String target = new File(imageDir, name).getCanonicalPath();
            return target.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        cachePath = "AppMarket";
        layoutResId = R.layout.fragment_market;
        View root = inflater.inflate(R.layout.fragment_market, container, false);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (popupWindow != null) {
            popupWindow.dismiss();
            // Dismisses the waiting popup if the view goes away before the reply completes. The
            // field is cleared so onDataReceived's null check skips it afterwards.
            popupWindow = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null)
            packageName = bundle.getString("packagename", "");
        // The waiting popup is shown before the request is sent. It is dismissed once the response
        // and its downloads are done, or when the view is destroyed.
        popupWindow = new PopupWindow();
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        View v = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
        popupWindow.setContentView(v);
        popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        HashMap<String, String> value_msg = new HashMap<>();
        // Flag 34 is what onDataReceived matches to recognise this reply; the request carries no
        // parameters.
        new JsonRequestTask("https://server.example/v3/Ufiles/marketapp", 34, value_msg, activity)
                .executeOnExecutor(cachedThreadPool);
        super.onViewCreated(view, savedInstanceState);
        // rootView is read only after super.onViewCreated has run.
        TextView tv_title = rootView.findViewById(R.id.tvTitle);
        ListView listItem = rootView.findViewById(R.id.lvApps);
        GifView iv_gif = rootView.findViewById(R.id.ivLogo);
        iv_gif.setMovieResource(AudioConstants.iconIdsB[new Random().nextInt(AudioConstants.iconIdsB.length)]);
        tv_title.setText("小海豚应用市场");
        // onDataReceived uses imageDir, imgs, apps and adapter, so these must be set before its
        // reply is handled.
        imageDir = MainApp.filesDir + "/app/";
        // Seeds the known-files list from what is already on disk, so cached screenshots are not
        // downloaded again.
        imgs = AppUtils.listFileNames(imageDir);
        apps = new ArrayList<>();
        adapter = new AppListAdapter(apps);
        listItem.setAdapter(adapter);
        listItem.setOnItemClickListener(new ItemClickListener());
    }

    /**
     * One market entry. images holds file names relative to imageDir, parallel to the screenshot
     * URLs in the reply.
     */
    public static class AppInfo {
        public String appId = "", title = "", webLink = "", fileName = "", localLink = "";
        public String[] images;
    }

    public class AppListAdapter extends BaseAdapter {

        public class ViewHolder {
            public TextView titleView, qrView;
            public ViewPager imagePager;
            public PagerIndicator pagerIndicator;
            public Button browserButton, localButton, marketButton;
        }

        public ArrayList<AppInfo> items;

        public AppListAdapter(ArrayList<AppInfo> strings) {
            this.items = strings;
        }

        /**
         * Lets outside listeners reach the enclosing fragment's activity and resources.
         */
        public AppMarket getFragment() {
            return AppMarket.this;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            ViewHolder holder;
            // View recycling: a new row caches its child views in a ViewHolder tag, and a reused
            // row reads them back.
            if (contentView == null) {
                contentView = inflater.inflate(R.layout.item_marketapp, parent, false);
                holder = new ViewHolder();
                holder.titleView = contentView.findViewById(R.id.tvAppTitle);
                holder.imagePager = contentView.findViewById(R.id.vpAppImg);
                holder.pagerIndicator = contentView.findViewById(R.id.piAppImg);
                holder.browserButton = contentView.findViewById(R.id.btBrowser);
                holder.localButton = contentView.findViewById(R.id.btLocal);
                holder.marketButton = contentView.findViewById(R.id.btMarket);
                holder.qrView = contentView.findViewById(R.id.tvQcode);
                contentView.setTag(holder);
            } else {
                holder = (ViewHolder) contentView.getTag();
            }
            AppInfo item = items.get(position);
            // Pager pages are rebuilt on every bind. An image whose name fails the directory
            // check, or cannot be decoded, gets a null bitmap and shows empty.
            ArrayList<ImageView> images = new ArrayList<>();
            for (String s : item.images) {
                ImageView item1 = new ImageView(activity);
                item1.setLayoutParams(new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                item1.setScaleType(ImageView.ScaleType.FIT_XY);
                Bitmap bitmap = isInsideImageDir(s) ? BitmapFactory.decodeFile(imageDir + s) : null;
                item1.setImageBitmap(bitmap);
                images.add(item1);
            }
            holder.imagePager.setAdapter(new ImagePagerAdapter(images));
            holder.imagePager.addOnPageChangeListener(new PagerIndicatorListener(holder.pagerIndicator));
            holder.imagePager.setCurrentItem(0);
            // The indicator shows one dot per image name, matching the pager's page count.
            holder.pagerIndicator.pageCount = item.images.length;
            holder.pagerIndicator.dotSize = 30;
            holder.pagerIndicator.invalidate();

            holder.titleView.setText(item.title);
            // Both link buttons share one listener; each carries its URL in its tag, which is read
            // back on click.
            LinkClickListener linkClickListener = new LinkClickListener();
            holder.browserButton.setTag(item.webLink);
            holder.browserButton.setOnClickListener(linkClickListener);
            holder.localButton.setTag(item.localLink);
            holder.localButton.setOnClickListener(linkClickListener);
            holder.marketButton.setTag(item.appId);
            holder.marketButton.setOnClickListener(new MarketClickListener());

            holder.qrView.setText("扫码下载（点击放大）");
            // The download query is signed with a fresh nonce and the current time in whole
            // seconds, so each bind produces a new QR code.
            String nonce = AppUtils.randomString(6);
            HashMap<String, String> value_msg = new HashMap<>();
            value_msg.put("appid", MainApp.appId);
            value_msg.put("userid", String.valueOf(MainApp.lessonState.userId));
            value_msg.put("filename", item.fileName);
            value_msg.put("nonce", nonce);
            value_msg.put("api", "3");
            value_msg.put("time", String.valueOf((int) (System.currentTimeMillis() / 1000)));
            value_msg.put("appversion", MainApp.appVersion);
            value_msg.put("funcid", String.valueOf(97));
            String parament = "";
            try {
                // If signing throws, parament stays empty and the QR code encodes the base URL
                // alone.
                parament = AppUtils.buildSignedQuery(value_msg, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.ic_app_boy);
            Bitmap bMap = AppUtils.createQrCode("https://server.example/v3/Ufiles/download" + parament,
                    400, 400, "UTF-8", "H", "1",
                    getResources().getColor(R.color.colorPrimaryDark),
                    getResources().getColor(android.R.color.transparent), logo, 0.2f);
            // setCompoundDrawables draws with the drawable's own bounds, so they are set to a 72dp
            // square here.
            Drawable d = new BitmapDrawable(getResources(), bMap);
            d.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp72),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp72));

            holder.qrView.setCompoundDrawables(null, null, null, d);
            // The same Drawable object is shown in the enlarged popup, which is why its bounds are
            // restored when that popup closes.
            holder.qrView.setOnClickListener(new BigImageClickListener(this, d));

            return contentView;
        }

        /**
         * Pages are the prebuilt ImageViews themselves, so each view is its own key object. Views
         * are added to or removed from the container by position.
         */
        public class ImagePagerAdapter extends PagerAdapter {
            public List<ImageView> views;

            public ImagePagerAdapter(ArrayList<ImageView> imageViews) {
                views = imageViews;
            }

            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public boolean isViewFromObject(@Nullable View view, @Nullable Object o) {
                return view == o;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, @Nullable Object object) {
                container.removeView(views.get(position));
            }

            @NonNull
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(views.get(position));
                return views.get(position);
            }
        }

        /**
         * Forwards the scroll position and fraction to the indicator and redraws it; a settled
         * page resets the offset to 0.
         */
        public class PagerIndicatorListener implements ViewPager.OnPageChangeListener {

            public PagerIndicator indicator;

            public PagerIndicatorListener(PagerIndicator pagerIndicator) {
                indicator = pagerIndicator;
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                indicator.currentPage = position;
                indicator.pageOffset = offset;
                indicator.invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                indicator.currentPage = position;
                indicator.pageOffset = 0;
                indicator.invalidate();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        }

        public class LinkClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                // The tag is the webLink or localLink string set in getView. If no app can open
                // the URI, the exception is logged and nothing else happens.
                Uri uri = Uri.parse((String) v.getTag());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        public class MarketClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                // The tag is the app id. A store intent is opened, and any failure, such as no
                // store app being installed, shows a short toast.
                String tag = (String) v.getTag();
                try {
                    Uri uri = Uri.parse("market://details?id=" + tag);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }catch (Exception e){
                    Toast.makeText(activity, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        }
    }

}
