/*
 * Shows the settings as an expandable list built by SettingAdapter. Group clicks are handled here
 * instead of by the list, so clicking a group collapses the previously clicked one and clicking
 * the same group toggles it. Child clicks dispatch on the child's sig code: one opens the channel
 * scan, two ask for confirmation before clearing cached files or exiting the app, and "M" does
 * nothing.
 */
package com.ly.sbtvd.D203player.Act;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ly.sbtvd.D203player.Adapter.SettingAdapter;
import com.ly.sbtvd.D203player.Common.CurDialog;
import com.ly.sbtvd.D203player.Db.FileUnit;
import com.ly.sbtvd.D203player.Interface.IDialogCallBack;
import com.ly.sbtvd.D203player.R;

/**
 * 设置
 */
public class SettingAct extends BaseActivity implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

    private final static String TAG = "----SetAct";


    private ExpandableListView lvSet;//设置

    private SettingAdapter mAdapter;
    /**
     * The group index of the most recent group click, or -1 before any click.
     */
    private int lastClick = -1;

    @Override
    protected void initView() {
        TextView tvHeadTitle = findViewById(R.id.tvHeadTitle);
        tvHeadTitle.setText(R.string.set);
        ImageView ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(this);
        lvSet = findViewById(R.id.lvSet);
        lvSet.setOnGroupClickListener(this);
        lvSet.setOnChildClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        mAdapter = new SettingAdapter(this);
        lvSet.setAdapter(mAdapter);
        //去掉自带箭头
        lvSet.setGroupIndicator(null);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_setting;
    }


    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // For example, if group 0 is open (lastClick 0), clicking group 2 collapses 0 and expands
        // 2. Clicking 2 again collapses it, and clicking it a third time re-expands it.
        if (lastClick == -1) {
            lvSet.expandGroup(groupPosition);
        }
        if (lastClick != -1 && lastClick != groupPosition) {
            lvSet.collapseGroup(lastClick);
            lvSet.expandGroup(groupPosition);
        } else if (lastClick == groupPosition) {
            if (lvSet.isGroupExpanded(groupPosition)) {
                lvSet.collapseGroup(groupPosition);
            } else if (!lvSet.isGroupExpanded(groupPosition)) {
                lvSet.expandGroup(groupPosition);
            }
        }
        lastClick = groupPosition;

        // Returning true consumes the click, so the list does not also toggle the group itself.
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, final int childPosition, long id) {
        // The action is chosen by the child's sig code rather than its position, so reordering
        // children in the adapter does not change what each one does.
        switch (mAdapter.getSetList().get(groupPosition).getChildren().get(childPosition).getSig()) {
            case "A"://搜寻频道
                startActivity(new Intent(this, ScanAct.class));
                break;
            case "B"://清除缓存
                CurDialog.queryBox(this, getString(R.string.direct_clear_cache), new IDialogCallBack() {
                    @Override
                    public void onSuccess(boolean ok) {
                        if (ok) {
                            FileUnit.deleteFile();
                        }
                    }
                });
                break;
            case "C"://应用程序退出
                CurDialog.queryBox(this, getString(R.string.direct_exit_app), new IDialogCallBack() {
                    @Override
                    public void onSuccess(boolean ok) {
                        if (ok) {
                            mManager.AppExit();
                        }
                    }
                });
                break;

            case "M"://语言，未实现


                break;
        }
        return false;
    }
}
