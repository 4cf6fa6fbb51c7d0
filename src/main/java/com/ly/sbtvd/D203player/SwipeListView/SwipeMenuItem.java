/*
 * Collects how one menu entry looks, and SwipeMenuListView reads the package-private fields when
 * it builds the view. A nonzero icon takes precedence over the title. The width becomes the view's
 * width in pixels, so an item whose width was never set gets zero width. setTitle resolves the
 * string resource immediately, through the context.
 */
package com.ly.sbtvd.D203player.SwipeListView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * 侧滑菜单项：背景、宽度（px）、标题或图标
 */
public class SwipeMenuItem {
    private final Context mContext;
    Drawable background;
    int width;
    String title;
    /**
     * 0 means unset; the TextView then keeps its default size.
     */
    int titleSize;
    int titleColor = Color.BLACK;
    int icon;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setTitle(int resId) {
        this.title = mContext.getString(resId);
    }

    /**
     * In sp.
     */
    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public void setIcon(int resId) {
        this.icon = resId;
    }
}
