/*
 * Plain holder for one item's title, url, path, index and start and end times.
 */
package common.base.util.model;

public class ItemInfo {
    public String title, url, path;
    public int index;
    public int startTime;
    public int endTime;
}
