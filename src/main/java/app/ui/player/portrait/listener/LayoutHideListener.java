package app.ui.player.portrait.listener;

import android.view.View;
import android.view.animation.Animation;

// 上、下控制栏的隐藏动画结束后隐藏该栏
public class LayoutHideListener implements Animation.AnimationListener {
    private final View layout;

    public LayoutHideListener(View layout) {
        this.layout = layout;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        layout.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
