/*
 * Home menu screen: it opens the tuner client, records in the static Variable.dtvOpen flag whether
 * the device opened, and routes list taps to the channel list, scan, recordings or settings
 * screens. For the channel entry it asks the client to load the saved scan from App.getStorePath()
 * and goes to the channel list only when that load succeeds and holds at least one channel;
 * otherwise it goes to the scan screen. Pressing back closes the device and the client and ends
 * the process.
 */
package com.ly.sbtvd.D203player.Act;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ly.sbtvd.D203player.Adapter.HomeAdapter;
import com.ly.sbtvd.D203player.Common.VLog;
import com.ly.sbtvd.D203player.Common.Variable;
import com.ly.sbtvd.D203player.ISDBT.ISDBTClient;
import com.ly.sbtvd.D203player.ISDBT.ISDBTEvent;
import com.ly.sbtvd.D203player.Interface.IContent;
import com.ly.sbtvd.D203player.Model.Home;
import com.ly.sbtvd.D203player.R;

public class HomeAct extends BaseActivity implements AdapterView.OnItemClickListener, IContent, ISDBTClient.OnEventListener {
    private static final String TAG = "----HomeAct";
    private ListView    lvHome;
    private HomeAdapter mAdapter;
    private TextView    tvMsg;
    private Context     mContext;

    /**
     * Hides the field of the same name in BaseActivity; all code in this class uses this one.
     */
    private ISDBTClient mClient;

    @Override
    protected int getLayoutId() {
        return R.layout.act_home;
    }

    @Override
    protected void initView() {
        lvHome = findViewById(R.id.lvHome);
        tvMsg = findViewById(R.id.tvMsg);
        lvHome.setOnItemClickListener(this);
        findViewById(R.id.ivBack).setVisibility(View.GONE);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        VLog.e(TAG, "initData");
        mContext = this;
        mClient = new ISDBTClient(mContext);
        // The listener is set before connect() so it is in place for the onConnected callback,
        // which opens the device.
        mClient.setEventListener(this);
        mClient.connect();
        mAdapter = new HomeAdapter();
        lvHome.setAdapter(mAdapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Home item = (Home) parent.getItemAtPosition(position);
        Intent intent = new Intent();
        // sing picks the screen: 0 channels or scan, 2 recordings, 4 settings. Example for 0: with
        // dtvOpen true, loadScan returning 0 and 5 channels, ProgramAct opens; a loadScan result
        // other than 0, zero channels or a device that did not open all lead to ScanAct.
        switch (item.sing) {
            case 0:
                //如果模块打开，进频道页面
                if (Variable.dtvOpen) {
                    if (mClient.loadScan(App.getStorePath()) == 0) {
                        if (mClient.getChannelSize() > 0) {
                            intent.setClass(mContext, ProgramAct.class);
                        } else {
                            intent.setClass(mContext, ScanAct.class);
                        }
                    } else {
                        intent.setClass(mContext, ScanAct.class);
                    }
                } else {
                    intent.setClass(mContext, ScanAct.class);
                }
                break;
            case 2:
                intent.setClass(mContext, RecordAct.class);
                break;
            case 4:
                intent.setClass(mContext, SettingAct.class);
                break;
        }
        startActivity(intent);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The device is closed before the client disconnects, and the field is cleared so the
        // client is not used again before the process exits.
        if (mClient != null) {
            mClient.close_device();
            mClient.disconnect();
            mClient = null;
        }
        finish();
        System.exit(0);

    }

    @Override
    protected void onDestroy() {
        mClient.setEventListener(null);
        super.onDestroy();
    }

    @Override
    public void onConnected(ISDBTClient client) {
        // A negative result means the device failed to open; zero or more counts as open. The flag
        // is static and is read later by onItemClick.
        int rtd = mClient.open_device();
        if (rtd < 0) {
            Variable.dtvOpen = false;
        } else {
            Variable.dtvOpen = true;
        }
    }

    @Override
    public void onEvent(ISDBTClient client, ISDBTEvent event) {

    }

    @Override
    public void onSubtitle(int[] charLine, int width, int height, int strSize, boolean bsubtitle) {

    }
}
