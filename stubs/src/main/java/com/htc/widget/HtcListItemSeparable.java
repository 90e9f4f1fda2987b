/* Stand-in for the maker's framework list-row contract (com.htc.widget.HtcListItemSeparable): a row tag that
 * tells the list whether a separator is drawn on it. */
package com.htc.widget;

public interface HtcListItemSeparable {
    boolean shouldDrawOnThis();

    boolean shouldSeparate(Object next);

    default void setShouldDrawOnThis(boolean draw) {
    }

    default void setShouldSeparate(boolean separate) {
    }
}
