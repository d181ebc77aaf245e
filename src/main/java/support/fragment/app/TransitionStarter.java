package support.fragment.app;

import androidx.fragment.app.Fragment;

/**
 * Invokes the callback for a fragment when run.
 */
public final class TransitionStarter
    implements Runnable {

    public final FragmentTransitions.Callback callback;

    public final Fragment fragment;

    public final support.core.Transitions.Listener listener;

    /**
     * @param callback The callback to invoke.
     * @param fragment The fragment passed to the callback.
     * @param listener The listener passed to the callback.
     */
    public TransitionStarter(
        final FragmentTransitions.Callback callback, final Fragment fragment,
        final support.core.Transitions.Listener listener) {

        this.callback = callback;
        this.fragment = fragment;
        this.listener = listener;
    }

    /**
     * Wrapping the call in a Runnable lets it be queued and run later with the callback, fragment
     * and listener fixed at construction.
     */
    @Override
    public void run() {
        this.callback.onComplete(this.fragment, this.listener);
    }
}
