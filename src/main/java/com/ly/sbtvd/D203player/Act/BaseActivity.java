/*
 * Template for the player's screens: onCreate sets the subclass layout, runs the subclass hooks
 * initView and then initData, checks whether the app's validity period has run out, and registers
 * the screen with AppManager, which onDestroy undoes. The empty click handler lets subclasses
 * handle only the clicks they need.
 */
package com.ly.sbtvd.D203player.Act;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.ly.sbtvd.D203player.Common.AppManager;
import com.ly.sbtvd.D203player.Common.CurDialog;
import com.ly.sbtvd.D203player.Common.SPStorage;
import com.ly.sbtvd.D203player.Common.Unit;
import com.ly.sbtvd.D203player.ISDBT.ISDBTClient;
import com.ly.sbtvd.D203player.Interface.IDialogCallBack;
import com.ly.sbtvd.D203player.R;

public abstract class BaseActivity extends Activity implements View.OnClickListener {

    protected ISDBTClient mClient = null;
    protected SPStorage    mStorage;
    protected AppManager   mManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView so its findViewById calls find the views.
        setContentView(getLayoutId());
        mStorage = SPStorage.getInstance();
        initView();
        initData(savedInstanceState);
        checkOverdue();
        mManager = AppManager.getInstance();
        mManager.addActivity(this);
    }

    private void checkOverdue() {
        // When the period has lapsed a dialog is shown; whatever the user answers the activity
        // finishes and the process exits, and a true answer also runs onDestroy first.
        if (!Unit.getValidityPeriod()) {
            CurDialog.queryBox(this, getString(R.string.the_app_has_expired),false, new IDialogCallBack() {
                @Override
                public void onSuccess(boolean value) {
                    if (value) {
                        BaseActivity.this.onDestroy();
                    }
                    finish();
                    System.exit(0);
                }
            });
        }
    }

    /**
     * 获取布局id
     *
     * @return
     */
    protected abstract int getLayoutId();

    /**
     * 初始化view
     */
    protected abstract void initView();

    /**
     * 初始化数据
     *
     * @param savedInstanceState
     */
    protected abstract void initData(Bundle savedInstanceState);

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onDestroy() {
        // Removes this screen before the platform tears it down, pairing the addActivity call in
        // onCreate.
        mManager.removeActivity(this);
        super.onDestroy();
    }
}
