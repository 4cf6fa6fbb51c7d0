/*
 * Immutable setting entry: a display title plus a sig string, both final and set only in the
 * constructor.
 */
package com.ly.sbtvd.D203player.Model;

/**
 * 设置项：标题和动作标识
 */
public class SetItem {
    private final String title;
    private final String sig;

    public SetItem(String title, String sig) {
        this.title = title;
        this.sig = sig;
    }

    public String getTitle() {
        return title;
    }

    public String getSig() {
        return sig;
    }
}
