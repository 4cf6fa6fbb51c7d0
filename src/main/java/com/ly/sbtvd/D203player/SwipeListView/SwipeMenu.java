/*
 * Ordered item list; mItems is package-private so SwipeMenuListView reads it directly when it
 * builds a row's views.
 */
package com.ly.sbtvd.D203player.SwipeListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 一行的侧滑菜单，菜单项按添加顺序从左到右排列
 */
public class SwipeMenu {
    final List<SwipeMenuItem> mItems = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }
}
