/* Stand-in for the maker's OpenSense plug-in SDK order key (com.htc.opensense.plugin.key.DescendingTime): newer
 * times sort first. */
package com.htc.opensense.plugin.key;

public class DescendingTime implements Comparable<DescendingTime> {
    private final long mTime;

    public DescendingTime(long time) {
        mTime = time;
    }

    @Override
    public int compareTo(DescendingTime other) {
        return Long.compare(other.mTime, mTime);
    }
}
