/*
 * An activity that only supplies the act_text layout; its view and data setup hooks do nothing.
 */
package com.ly.sbtvd.D203player.Act;

import android.os.Bundle;

import com.ly.sbtvd.D203player.R;

public class TextAct extends BaseActivity {
    private final static String TAG = "----" + TextAct.class.getSimpleName();
    private String str = "[2004/03/23 00:00:00-2004/03/23 01:00:00]-[BBC News]-[]";

    @Override
    protected void initView() {
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected int getLayoutId() {

        return R.layout.act_text;
    }
}
