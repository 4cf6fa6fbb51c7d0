/*
 * Holder for a home-menu entry: title text, an icon resource id and an int tag, all given at
 * construction.
 */
package com.ly.sbtvd.D203player.Model;

/**
 * 首页菜单项：标题、图标和标识（sing 决定打开哪个页面）
 */
public class Home {
    public String title;
    public int icon;
    public int sing;

    public Home(String title, int icon, int sing) {
        this.title = title;
        this.icon = icon;
        this.sing = sing;
    }
}
