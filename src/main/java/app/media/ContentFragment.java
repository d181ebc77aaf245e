/*
 * Base fragment for screens that run inside MainActivity. A subclass sets layoutResId before the
 * view is created. onCreate caches the host activity. onViewCreated registers this fragment as the
 * activity's uiState, resets backPressState and refreshes the buy menu title. stopped follows
 * onStart and onStop, and the static executors are shared by every instance.
 */
package app.media;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.R;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class ContentFragment extends Fragment {
    /**
     * Static, so the thread pools live for the whole process and are shared across all fragments.
     */
    public static ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    public static ExecutorService fixedThreadPool = Executors.newFixedThreadPool(7);
    public static ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
    public MainActivity activity;
    public View rootView;
    public boolean stopped;
    public int layoutResId;
    public String cachePath;
    public PopupWindow popupWindow;

    /**
     * The image path is read from the view's tag. The level is set to 1 only when the view is
     * enabled and the path names an existing non-empty file. Otherwise the level is left
     * unchanged.
     */
    public void applyImageLevel(ImageView iv) {
        if (iv == null)
            return;

        if (!iv.isEnabled())
            return;
        String path = (String) iv.getTag();

        if (path == null || path.length() < 3)
            return;

        File imgFile = new File(path);
        if (imgFile.exists() && imgFile.isFile()) {
            long length = imgFile.length();

            if (length > 0) {
                    iv.setImageLevel(1);
            }
        }
    }

    public void onDataReceived(int responseCode, String contentType, JSONArray headers, String charset, byte[] buffer) {

    }
    public void navigateHome() {
        activity.navController.navigate(R.id.id_home);
    }
    public void navigateToSelectBook() {
        activity.navController.navigate(R.id.id_selectBook);
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be MainActivity, or this cast throws. The navigation methods and
        // onViewCreated depend on this field.
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // layoutResId must be set before this runs. The view is not attached here, because the
        // fragment manager adds it itself.
        return inflater.inflate(layoutResId, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        stopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = getView();

        activity.uiState = this;
        activity.backPressState = 0;
        activity.updateBuyMenuTitle();
    }
}
