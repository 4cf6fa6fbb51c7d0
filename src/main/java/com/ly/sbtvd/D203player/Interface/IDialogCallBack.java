package com.ly.sbtvd.D203player.Interface;

/**
 * 对话框结果：true 为确定，false 为取消
 */
public interface IDialogCallBack {
    void onSuccess(boolean ok);
}
