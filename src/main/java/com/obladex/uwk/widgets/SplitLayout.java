package com.obladex.uwk.widgets;

/**
 * Two widgets side by side with a divider the user can drag.
 */
public interface SplitLayout extends Widget {
}
