package support.fragment.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Cleans up after a view transition animation.
 */
public final class ViewTransitionAnimatorListener
    extends AnimatorListenerAdapter {

    public final ViewGroup container;

    public final View view;

    public final Fragment fragment;

    public final FragmentTransitions.Callback callback;

    public final support.core.Transitions.Listener transitionListener;

    /**
     * @param container The parent container of the view.
     * @param view The view being animated.
     * @param fragment The fragment associated with the animator.
     * @param callback Invoked when the animation ends and the view is no longer in the container.
     * @param listener Listener passed to the callback.
     */
    public ViewTransitionAnimatorListener(
        final ViewGroup container, final View view, final Fragment fragment, final FragmentTransitions.Callback callback,
        final support.core.Transitions.Listener listener) {

        this.container = container;
        this.view = view;
        this.fragment = fragment;
        this.callback = callback;
        this.transitionListener = listener;
    }

    @Override
    public void onAnimationEnd(final Animator animator) {
        // Ends the view transition first, so the container can drop the view. The indexOfChild
        // check below relies on this.
        this.container.endViewTransition(this.view);

        final Animator fragmentAnimator;
        // The animator is read before 油鰘闲覂(null) is called, so the check below sees the value at
        // animation end.
        final Fragment.llliLiL1_2 info = this.fragment.iIiIliLi;

        if (info == null) fragmentAnimator = null;
        else fragmentAnimator = info.毩霻;

        this.fragment.油鰘闲覂(null);

        // indexOfChild returns -1 once the view is gone. The callback fires only if an animator
        // was present and the view has left the container.
        if (fragmentAnimator != null && this.container.indexOfChild(this.view) < 0) {
            this.callback.onComplete(this.fragment, this.transitionListener);
        }
    }
}
