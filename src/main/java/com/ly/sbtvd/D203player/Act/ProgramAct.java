/*
 * Keeps the full channel set in mChannelList and hands the adapter either that list or a filtered
 * copy of it. onResume reloads the saved scan from App.getStorePath() through ISDBTClient and
 * rebuilds mChannelList from get_channel_info, so returning from the scan screen shows fresh
 * results. The search box filters on each edit, the search icon doubles as a clear button, and the
 * header's right icon opens the scan screen.
 */
package com.ly.sbtvd.D203player.Act;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ly.sbtvd.D203player.Adapter.ChannelAdapter;
import com.ly.sbtvd.D203player.Common.Unit;
import com.ly.sbtvd.D203player.Common.VLog;
import com.ly.sbtvd.D203player.ISDBT.ISDBTClient;
import com.ly.sbtvd.D203player.R;
import com.ly.sbtvd.D203player.SwipeListView.SwipeMenu;
import com.ly.sbtvd.D203player.SwipeListView.SwipeMenuListView;
import com.ly.sbtvd.D203player.cipl.Channel;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists channels from the last saved scan and filters them by name. Tapping an item opens the
 * player with its index in the full list.
 */
public class ProgramAct extends BaseActivity implements AdapterView.OnItemClickListener,
        SwipeMenuListView.OnMenuItemClickListener {
    private static final String TAG = "----ProgramAct";
    private SwipeMenuListView lvChannel;
    private ChannelAdapter    mAdapter;
    private List<Channel>     mChannelList;
    private Context           mContext;
    private ISDBTClient       mClient;
    private EditText          etName;
    private ImageView         ivSearch;
    private boolean           liveTV;

    @Override
    protected int getLayoutId() {
        return R.layout.act_program;
    }

    @Override
    protected void initView() {
        ((TextView) findViewById(R.id.tvHeadTitle)).setText(R.string.channel);
        findViewById(R.id.ivBack).setOnClickListener(this);
        lvChannel = findViewById(R.id.lvChannel);
        lvChannel.setOnItemClickListener(this);
        lvChannel.setOnMenuItemClickListener(this);
        etName = findViewById(R.id.etName);
        ivSearch = findViewById(R.id.ivSearch);
        ivSearch.setOnClickListener(this);
        ImageView ivSet = findViewById(R.id.ivSet);
        ivSet.setImageResource(R.drawable.ic_scan);
        ivSet.setOnClickListener(this);
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The icon is swapped first so it matches the text even when no channel matches.
                showICon(s);
                List<Channel> newList = new ArrayList<>();
                // Filters the full list, not the one on screen, so deleting characters widens the
                // result again. The match is a case-sensitive substring test and empty text keeps
                // every channel; typing "Ne" keeps "News" but drops "news".
                for (Channel channel : mChannelList) {
                    if (channel.getName().contains(s)) {
                        newList.add(channel);
                    }
                }
                mAdapter.refreshData(newList);
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        mContext = this;
        mChannelList = new ArrayList<>();
        mClient = ISDBTClient.getInstance();
        mAdapter = new ChannelAdapter(Unit.getLayoutID(0));
        lvChannel.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                onBackPressed();
                break;

            case R.id.ivSearch:
                // Clearing the text fires afterTextChanged, which restores the full list and the
                // search icon.
                etName.setText("");
                break;

            case R.id.ivSet:
                startActivity(new Intent(mContext, ScanAct.class));
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, PlayerAct.class);
        // The channel's index in mChannelList, which after filtering differs from the position
        // in the list currently shown.
        intent.putExtra("position", mChannelList.indexOf(mAdapter.getItem(position)));
        startActivity(intent);
    }

    /**
     * 根据输入框是否为空改变图标
     *
     * @param s
     */
    private void showICon(Editable s) {
        if (TextUtils.isEmpty(s)) {
            ivSearch.setImageResource(R.drawable.search);
        } else {
            ivSearch.setImageResource(R.drawable.clear);
        }
    }

    @Override
    protected void onResume() {
        String path = App.getStorePath();
        VLog.e(TAG, "path:" + path);
        if (mClient != null && !TextUtils.isEmpty(path)) {
            // The list is cleared and refilled only when loadScan returns 0; on any other result
            // the previous channels stay on screen.
            int result = mClient.loadScan(App.getStorePath());
            if (result == 0) {
                mChannelList.clear();
                getList();
            }
        }
        super.onResume();
    }

    private void getList() {
        int channelSize = mClient.getChannelSize();
        for (int i = 0; i < channelSize; i++) {
            // Channels are fetched one at a time by index; a null bundle is skipped, and the
            // Channel is read from the bundle's "channel" entry.
            Bundle bundle = mClient.get_channel_info(i);
            if (bundle != null) {
                Channel channel = (Channel) bundle.getSerializable("channel");
                mChannelList.add(channel);
            }
        }
        // Shows the whole list, whatever the search box holds at that moment.
        mAdapter.refreshData(mChannelList);
    }

    @Override
    protected void onDestroy() {
        mChannelList.clear();
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
        return false;
    }
}
