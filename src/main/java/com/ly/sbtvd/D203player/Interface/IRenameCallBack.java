package com.ly.sbtvd.D203player.Interface;

/**
 * 重命名结果：成功时 path 为新路径，否则为 null
 */
public interface IRenameCallBack {
    void onBack(boolean ok, String path);
}
