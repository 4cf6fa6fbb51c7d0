/*
 * Immutable pair of a group title and its SetItem children. The list is stored as given, not
 * copied, so later changes the caller makes to it show through here.
 */
package com.ly.sbtvd.D203player.Model;

import java.util.List;

/**
 * 设置分组
 */
public class Set {
    private final String title;
    private final List<SetItem> children;

    public Set(String title, List<SetItem> children) {
        this.title = title;
        this.children = children;
    }

    public String getTitle() {
        return title;
    }

    public List<SetItem> getChildren() {
        return children;
    }
}
