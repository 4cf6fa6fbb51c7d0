/*
 * SwipeMenuListView calls this each time it builds the menu for a new row wrapper.
 */
package com.ly.sbtvd.D203player.SwipeListView;

/**
 * 为每一行创建侧滑菜单
 */
public interface ISwipeMenuCreator {
    void create(SwipeMenu menu);
}
