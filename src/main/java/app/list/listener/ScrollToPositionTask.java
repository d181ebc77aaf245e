package app.list.listener;

/**
 * Focuses a ListView and selects a position when run.
 */
public class ScrollToPositionTask implements Runnable {
    private final ListScrollListener host;
    private final int position;

    /**
     * Creates a task that focuses the list and selects the given position.
     *
     * @param host listener holding the owning page
     * @param position item position to select
     */
    public ScrollToPositionTask(ListScrollListener host, int position) {
        this.host = host;
        this.position = position;
    }

    @Override
    /**
     * Requests touch focus on the list and selects the position.
     */
    public void run() {
        // Touch focus is taken before selecting, so the row is shown as selected and not only
        // scrolled into view.
        host.page.listView.requestFocusFromTouch();
        host.page.listView.setSelection(position);
    }

}
