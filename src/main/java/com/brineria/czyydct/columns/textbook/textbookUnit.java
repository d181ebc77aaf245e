/*
 * Shows the unit list of the currently selected book. onViewCreated makes a per-book image folder.
 * If the activity last loaded a different book, it shows a waiting popup, swaps in an empty shared
 * recordsB list and starts a JSON request tagged 18. The reply reaches onDataReceived, which fills
 * recordsB with one map per unit and reads each cover from disk or downloads it. The popup closes
 * once the counted downloads finish. UnitViewBinder draws those maps, and a click either opens a
 * purchase dialog or navigates to the textbook screen.
 */
package com.brineria.czyydct.columns.textbook;

import app.splash.PurchaseDialog;
import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.ImageLoadTask;
import app.media.JsonRequestTask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class textbookUnit extends ContentFragment {
    public static final int DEFAULT_OFFSET = 0;
    /**
     * Built in onViewCreated over activity.recordsB, so it shows whatever is later added to that
     * same list object.
     */
    public SimpleAdapter unitAdapter;
    /**
     * Folder for unit covers, in the form filesDir + "/book" + selectedId + "/unit/", always with
     * a trailing slash so an image name can be appended directly.
     */
    public String unitDir;
    /**
     * Downloads started for the current reply versus downloads finished; the popup closes when
     * loadedImages reaches pendingImages.
     */
    public int pendingImages;
    public int loadedImages;

    // 加载布局文件，记录Fragment信息
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        cachePath = "TextBook";
        layoutResId = R.layout.fragment_textbookunit;
        return inflater.inflate(R.layout.fragment_textbookunit, container, false);
    }

    // 子线程返回的数据放在JSONArrayWords里面
    @Override
    public void onDataReceived(int fragmentId, String responseBody, JSONArray jsonArrayWords, String word, byte[] mp3Data) {
        // Only replies to the request tagged 18 in onViewCreated are handled here.
        if (fragmentId == 18) {
            // 重置图片缓存计数器
            pendingImages = 0;// 需要加载的总数
            loadedImages = 0;// 已加载的计数
            // 清除 recordsB
            activity.recordsB.clear();
            activity.recordsB.trimToSize();// 清除视图里面原有的内容
            if (jsonArrayWords != null) {
                for (int i = 0; i < jsonArrayWords.length(); i++) {
                    // Row layout: 0 unit ID, 1 and 2 English parts, 3 Chinese text, 4 user type, 5
                    // image file name, 6 image URL; missing cells fall back to 0 or "".
                    final JSONArray rowArray = jsonArrayWords.optJSONArray(i);
                    final int itemUnitID = rowArray.optInt(0, 0);
                    String enText1 = rowArray.optString(1, "");
                    String enText2 = rowArray.optString(2, "");
                    String cnText = rowArray.optString(3, "");
                    final int itemUserType = rowArray.optInt(4, 0);
                    final String itemImgName = rowArray.optString(5, "");
                    final String itemImgUrl = rowArray.optString(6, "");

                    final HashMap<String, Object> itemSheet = new HashMap<>();
                    // Inner map bound to the cover ImageView; it carries UserType too, so the
                    // binder can draw the lock without the outer row.
                    final HashMap<String, Object> unitFace = new HashMap<String, Object>();
                    unitFace.put("UserType", itemUserType);
                    // 处理单元配图
                    // 判断照片是否需要加载，如果没数据的话就不执行了
                    if (itemImgUrl.length() > 2) {
                        String itemImgPath = unitDir + itemImgName;// 图片本地路径
                        final File imgB = new File(itemImgPath);
                        // The empty branch skips the cover when the name resolves outside unitDir,
                        // leaving UnitImg unset.
                        if (!isInsideUnitDir(imgB)) {
                            // 图片名称指向单元文件夹之外，不加载配图
                        } else if (imgB.exists() && imgB.isFile()) {
                            Bitmap itemImgB = null;
                            // On a read error, or if BitmapFactory can't decode the file, itemImgB
                            // stays null and null is stored as the cover.
                            try (FileInputStream imgIn = new FileInputStream(itemImgPath)) {
                                itemImgB = BitmapFactory.decodeStream(imgIn);
                            } catch (IOException ignored) {
                            }
                            unitFace.put("UnitImg", itemImgB);
                        } else {
                            // Counted before the task starts, so the check after the loop sees
                            // every download still running.
                            pendingImages++;
                            // 启动AsyncTask异步下载
                            new ImageLoadTask(new ImageLoadTask.ImageCallback() {
                                @Override
                                public void onImageLoaded(Bitmap result) {
                                    // 更新图像
                                    unitFace.put("UnitImg", result);
                                    unitAdapter.notifyDataSetChanged();

                                    loadedImages++;
                                    // With 3 downloads, pendingImages is 3 and the popup stays
                                    // until the third callback brings loadedImages to 3.
                                    if (loadedImages >= pendingImages) {
                                        // 图片加载完毕后，关闭弹窗
                                        if (popupWindow != null) {
                                            popupWindow.dismiss();
                                            popupWindow = null;
                                        }
                                    }
                                }
                            }, true).executeOnExecutor(cachedThreadPool, itemImgUrl, itemImgPath);
                        }
                    }

                    itemSheet.put("UnitFace", unitFace);
                    // The two English cells are joined with one space, e.g. "Unit" and "1" give
                    // "Unit 1"; this joined text later becomes bookTitle.
                    itemSheet.put("ENText", enText1 + " " + enText2);
                    itemSheet.put("CNText", cnText);
                    // A value of -1 makes UnitViewBinder hide the done icon and the done label.
                    itemSheet.put("ImgDone", -1);
                    itemSheet.put("TvDone", -1);
                    itemSheet.put("UnitID", itemUnitID);
                    itemSheet.put("UserType", itemUserType);

                    activity.recordsB.add(itemSheet);
                } // for (int i = 0; i < jsonArrayWords.length(); i++)
            } // if (jsonArrayWords != null)

            // Records which book recordsB now holds, so reopening the view for the same book
            // reuses the list without a new request.
            activity.gameLinkIndex = MainApp.lessonState.selectedId;

            // True when no download was started or all callbacks have already run; otherwise the
            // last callback closes the popup.
            if (loadedImages >= pendingImages) {
                // 刷新列表内容
                unitAdapter.notifyDataSetChanged();

                // 循环完成后，所有需要加载的图片都已经处理完毕
                // 此时所有图片已加载完成
                if (popupWindow != null) {
                    // 关闭带黑色透明提示框
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            }
        } // if (fragmentId == 18)
    }

    // 判断文件是否位于单元配图文件夹内
    private boolean isInsideUnitDir(File file) {
        try {
            // A separator is appended so a sibling folder such as ".../unitX" can't pass the
            // prefix test for ".../unit".
            String base = new File(unitDir).getCanonicalPath() + File.separator;
            // Canonical paths resolve "..", so an image name like "../a.png" lands outside unitDir
            // and is rejected.
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // If a path can't be resolved, the file is treated as outside the folder.
            return false;
        }
    }

    // 退出这个界面
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the waiting popup so it doesn't remain on screen after the list view is gone.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    // 当视图创建完毕后使用，例如用来配置列表
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // 创建放置单元配图的文件夹
        unitDir = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/unit/";
        {
            File unitDirFile = new File(unitDir);
            if (!unitDirFile.exists()) {
                // If the folder can't be created, the method returns before any popup, request or
                // adapter is set up.
                if (!unitDirFile.mkdirs()) {
                    // 如果图片文件夹创建不成功就直接返回了
                    return;
                }
            }
        }

        boolean showWaiting = false;
        // Differing IDs mean recordsB holds another book or nothing, so fresh data is fetched.
        // Example: after book 5 was loaded, returning to book 5 skips this block.
        if (activity.gameLinkIndex != MainApp.lessonState.selectedId) {
            showWaiting = true;

            // 准备进入，显示透明窗口
            popupWindow = new PopupWindow();
            // 设置 PopupWindow 的高度和宽度
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            // A focusable popup takes touch and key input while shown, keeping the list behind it
            // out of reach during loading.
            popupWindow.setFocusable(true); // 确保PopupWindow能获得焦点

            // 设置内容视图
            View contentView = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(contentView);

            // 在Activity的界面中央显示PopupWindow
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            // 准备动态生成列表的变量，原搜索出来的内容不再显示出来了
            if (activity.recordsB != null) {
                activity.recordsB.clear();
                activity.recordsB.trimToSize();
                activity.recordsB = null;
            }

            // Must be assigned before the adapter below is built, or the adapter would keep the
            // old list that onDataReceived no longer fills.
            activity.recordsB = new ArrayList<>();

            // 从网络获取数据
            HashMap<String, String> params = new HashMap<>();
            params.put("marketid", "D");
            params.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
            // The reply comes back through onDataReceived with the same tag 18.
            new JsonRequestTask("https://api.example/v3/bookdata/textbookunit", 18, params, activity).executeOnExecutor(cachedThreadPool);
        } // if (activity.gameLinkIndex != MainApp.lessonState.selectedId)


        super.onViewCreated(view, savedInstanceState);

        // 读取预加载数据
        // 显示列表
        ListView listUnits = rootView.findViewById(R.id.lvUnitlist);
        unitAdapter = new SimpleAdapter(
                activity,
                activity.recordsB,
                R.layout.item_unit,
                new String[]{"UnitFace", "ENText", "CNText", "ImgDone", "TvDone"},
                new int[]{R.id.imgUnitface, R.id.tven, R.id.tvcn, R.id.imgdone, R.id.tvdone});
        // The binder handles the cover map and the -1 markers; plain strings go through
        // SimpleAdapter's default text binding.
        unitAdapter.setViewBinder(new UnitViewBinder());
        listUnits.setAdapter(unitAdapter);
        listUnits.setOnItemClickListener(new UnitItemClickListener());

        // Without a request, recordsB already holds the rows, so the view is refreshed right away.
        if (!showWaiting) {
            unitAdapter.notifyDataSetChanged();
        }
    } // onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)

    // 点击事件：进入课文界面
    public class UnitItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // 点击项的单元记录
            final HashMap<String, Object> layoutID = (HashMap<String, Object>) parent
                    .getItemAtPosition(position);
            // 检查会员权限
            if ((Integer) layoutID.get("UserType") <= 0) {
                final PurchaseDialog payDialog = new PurchaseDialog(activity);
                payDialog.show();
            } else { // if ((int) layoutID.get("UserType") <= 0)
                activity.playClickSound();
                // The unit ID and English title are left on the activity for the textbook screen
                // reached by the navigation below.
                activity.listenIndex = (int) layoutID.get("UnitID");
                activity.bookTitle = (String) layoutID.get("ENText");
                activity.navController.navigate(R.id.id_textbook);
            } // if ((int) layoutID.get("UserType") <= 0)else
        }
    }

    // 自定义ViewBinder类
    public class UnitViewBinder implements SimpleAdapter.ViewBinder {
        @Override
        public boolean setViewValue(final View view, final Object data, String textRepresentation) {
            // Matches only the UnitFace map; the Integer and String fields fall through to the
            // later branches.
            if ((view instanceof ImageView) & (data instanceof HashMap)) {
                final ImageView imageView = (ImageView) view;// 它的父容器是LinearLayout
                HashMap<String, Object> imgMap = (HashMap<String, Object>) data;

                int UserType = (int) imgMap.get("UserType");
                Bitmap UnitFace = (Bitmap) imgMap.get("UnitImg");

                final LinearLayout l_lay = (LinearLayout) imageView.getParent();
                // Without a parent layout, the tvFree label can't be found, so binding stops there
                // and the image is left unchanged.
                if (l_lay == null) {
                    return true;
                }

                int leftPadding = DEFAULT_OFFSET;
                View viewTvFree = l_lay.findViewById(R.id.tvFree);
                TextView tvFree = null;
                if (viewTvFree != null) {
                    tvFree = (TextView) viewTvFree;
                }

                // 加锁图标
                int k1 = getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
                // Locked units get the lock icon blended over their cover before it is shown.
                if (UserType <= 0) {
                    // 第一层：小锁
                    Bitmap modifiedBitmap0 = AppUtils.createDrawableBitmap(activity, R.drawable.ic_locked, k1, k1, false);
                    // 第二层：白色正方形
                    Bitmap whiteSquare = AppUtils.createDrawableBitmap(activity, R.drawable.ic_square, k1, k1, false);
                    // 与配图叠加背景
                    UnitFace = AppUtils.overlayBitmapWithAlpha(UnitFace, modifiedBitmap0, 90, 0.5f);
                } // if (UserType <= 0)

                // 显示单元配图
                imageView.setImageBitmap(UnitFace);

                if (tvFree != null) {
                    // The free label shows only for UserType 1 to 99; for example 50 shows it,
                    // while 0 and 100 hide it.
                    if ((UserType > 0) && (UserType < 100)) {
                        tvFree.setVisibility(View.VISIBLE);
                    } else {
                        tvFree.setVisibility(View.INVISIBLE);
                    }
                }

                return true;
            } else { // if ((view instanceof ImageView) & (data instanceof HashMap))
                // ImgDone path: a value of 0 or more sets the drawable level, a negative one
                // removes the icon from the layout.
                if ((view instanceof ImageView) && (data instanceof Integer)) {
                    ImageView imageView = (ImageView) view;
                    int value = (int) data;
                    if (value >= 0) {
                        imageView.setImageLevel(value);
                    } else {
                        imageView.setVisibility(View.GONE);
                    }
                    return true;
                } else {
                    if ((view instanceof TextView) && (data instanceof Integer)) {
                        TextView textView = (TextView) view;
                        int value = (int) data;
                        // TvDone path: any value of 0 or more shows the fixed done text, and a
                        // negative one removes the label.
                        if (value >= 0) {
                            textView.setText("已完成");
                        } else {
                            textView.setVisibility(View.GONE);
                        }
                        return true;
                    }
                }
            } // if ((view instanceof ImageView) & (data instanceof HashMap))else
            // Returning false lets SimpleAdapter bind ENText and CNText to their TextViews in its
            // default way.
            return false;
        } // public boolean setViewValue(final View view, final Object data, String textRepresentation)
    } // class UnitViewBinder implements SimpleAdapter.ViewBinder
} // public class textbookUnit extends ContentFragment
