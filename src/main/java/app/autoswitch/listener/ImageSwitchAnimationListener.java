package app.autoswitch.listener;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.brineria.czyydct.utilitis.AutoSwitchImageView;

import java.util.Random;

/**
 * Advances the autoswitch slideshow and fades in the next image when an animation ends.
 */
public class ImageSwitchAnimationListener implements Animation.AnimationListener {
    private final AutoSwitchImageView view;
    private final AutoSwitchImageView.SwitchTask callback;

    /**
     * Creates an animation listener for one autoswitch view.
     *
     * @param view owning autoswitch image view
     * @param callback callback scheduled after the current image becomes visible
     */
    public ImageSwitchAnimationListener(AutoSwitchImageView view, AutoSwitchImageView.SwitchTask callback) {
        this.view = view;
        this.callback = callback;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    /**
     * Chooses the next resource index, creates and starts the fade animation, and schedules the
     * following transition 5500 milliseconds after the fade-in ends.
     */
    public void onAnimationEnd(Animation animation) {
        // 随机切换或顺序切换
        if (view.random) {
            // Random mode can pick the current index again, and the loop flag is not consulted
            // here.
            view.currentIndex = new Random().nextInt(view.imageResources.length);
        } else {
            // 如果切换到最后一张并且允许循环播放，回到第一张
            if (view.currentIndex == view.imageResources.length - 1 && view.loop) {
                // Wraps to the first image only when looping is enabled.
                view.currentIndex = 0;
            } else {
                view.currentIndex++;
            }
        }

        // 根据新的索引从资源数组中获取图片资源 ID
        view.setImageResource(view.imageResources[view.currentIndex]);

        // 创建淡入动画
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        // The fade takes 830 ms and the next switch is posted 5500 ms after it ends, so each
        // switch task runs about 6330 ms after its fade starts.
        fadeIn.setDuration(830);
        // Keeps the view fully opaque after the fade ends instead of reverting to its
        // pre-animation alpha.
        fadeIn.setFillAfter(true);

        view.startAnimation(fadeIn);

        // 为淡入动画设置动画结束监听器，在淡入动画结束时延迟调度回调
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // 延迟 5500 毫秒后，再次调用回调方法，继续播放下一张图片
                view.postDelayed(callback, 5500);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }
}
