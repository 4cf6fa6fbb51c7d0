/*
 * Runs a channel scan through the ISDBTClient singleton and shows the channels it finds in a grid.
 * initData attaches an event listener and connects when the shared Variable.dtvOpen flag is set;
 * onConnected opens the device, updates that flag and enables the scan button, which also fills
 * the country spinner. The start button sends the selected country id to scan_transponder, and
 * client events then drive the progress bar and re-read the channel list, which is saved to the
 * store path after every refresh. onResume loads the saved scan, and onDestroy stops a scan still
 * in progress and detaches the listener.
 */
package com.ly.sbtvd.D203player.Act;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.soldalio.cipl.CSplitBlob;
import com.ly.sbtvd.D203player.Adapter.ChannelAdapter;
import com.ly.sbtvd.D203player.Adapter.CountryAdapter;
import com.ly.sbtvd.D203player.Common.Unit;
import com.ly.sbtvd.D203player.Common.Variable;
import com.ly.sbtvd.D203player.Db.FileUnit;
import com.ly.sbtvd.D203player.ISDBT.ISDBTClient;
import com.ly.sbtvd.D203player.ISDBT.ISDBTEvent;
import com.ly.sbtvd.D203player.Model.Country;
import com.ly.sbtvd.D203player.R;
import com.ly.sbtvd.D203player.cipl.Channel;
import com.ly.sbtvd.D203player.cipl.CiplContainer;

import java.util.ArrayList;
import java.util.List;

public class ScanAct extends BaseActivity implements AdapterView.OnItemClickListener {

    private final static String TAG = "----" + ScanAct.class.getSimpleName();

    private Spinner spCountry;
    private TextView tvFreq;
    private TextView tvPro;
    private GridView gvProgram;
    private CountryAdapter countryAdapter;
    private ChannelAdapter mChannelAdapter;
    private ProgressBar pbProgress;
    private Button btnScan;
    private Button btnCanalScan;

    private ISDBTClient mClient;
    private List<Channel> mChannelList;
    private String mStorePath;
    /**
     * True between the ScanBegin event and ScanEnd or ScanCanceled; it is written on the event
     * callback thread and read in onDestroy, hence volatile.
     */
    private volatile boolean scanning = false;

    @Override
    protected void initView() {
        TextView tvHeadTitle = findViewById(R.id.tvHeadTitle);
        tvHeadTitle.setText(R.string.scan_channels);
        pbProgress = findViewById(R.id.pbProgress);
        btnScan = findViewById(R.id.btnScan);
        btnScan.setOnClickListener(this);
        btnCanalScan = findViewById(R.id.btnCanalScan);
        btnCanalScan.setOnClickListener(this);

        spCountry = findViewById(R.id.spCountry);
        spCountry.setOnItemSelectedListener(new SelectedListener());
        tvFreq = findViewById(R.id.tvFreq);
        tvPro = findViewById(R.id.tvPro);
        gvProgram = findViewById(R.id.gvProgram);
        gvProgram.setOnItemClickListener(this);
        ImageView ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(this);

        //初始化
        tvFreq.setText(getString(R.string.frequency, "0"));
        // The percent sign is appended outside the string resource, so 0 shows as "…0" followed by
        // "%".
        tvPro.setText(getString(R.string.pro, 0) + "%");
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        mClient = ISDBTClient.getInstance();
        mChannelList = new ArrayList<>();

        //初始化适配器
        countryAdapter = new CountryAdapter();
        spCountry.setAdapter(countryAdapter);
        mChannelAdapter = new ChannelAdapter(Unit.getLayoutID(2));
        gvProgram.setAdapter(mChannelAdapter);

        if (mClient != null) {
            mClient.setEventListener(new ISDBTEventListener());
            // Connection is requested only when the shared flag already says the tuner is open;
            // otherwise setBtnScanEnabled below decides the button state from the current flag.
            if (Variable.dtvOpen) {
                mClient.connect();
            }
        }
        mStorePath = App.getStorePath();
        setBtnScanEnabled();
    }

    @Override
    protected void onResume() {
        Unit.keepScreenOn(this, true);
        if (mClient != null && !TextUtils.isEmpty(mStorePath)) {
            // A return of 0 is treated as a successful load of a saved scan, and the grid is
            // filled from it; any other value leaves the grid as it is.
            int ret = mClient.loadScan(mStorePath);
            if (ret == 0) {//读取搜索到的台
                //更新数据
                updateChannelList();
            }
        }
        super.onResume();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_scan;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack://返回
                onBackPressed();
                break;
            case R.id.btnScan://开始搜索
                //初始化
                tvFreq.setText(getString(R.string.frequency, "0"));
                tvPro.setText(getString(R.string.pro, 0) + "%");
                pbProgress.setProgress(0);
                // The grid is emptied and the buttons are swapped, so only cancel is visible while
                // a scan runs.
                mChannelAdapter.refreshData(new ArrayList<Channel>());
                btnScan.setVisibility(View.GONE);
                btnCanalScan.setVisibility(View.VISIBLE);

                //开始搜索台
                Country mCountry = (Country) spCountry.getSelectedItem();
                // The country id is sent as a string, for example id 5 becomes "5".
                String mId = mCountry.id + "";
                mClient.scan_transponder(mId, "0");
                break;
            case R.id.btnCanalScan://取消搜索
                btnScan.setVisibility(View.VISIBLE);
                btnCanalScan.setVisibility(View.GONE);
                //停止搜索
                mClient.stopSeachChannel();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //立即播放该频道的节目
        Intent i = new Intent(this, PlayerAct.class);
        // The tapped grid position is passed to PlayerAct under the key "position".
        i.putExtra("position", position);
        startActivity(i);
    }


    private class ISDBTEventListener implements ISDBTClient.OnEventListener {
        @Override
        public void onConnected(ISDBTClient client) {
            //打开设备
            int ret = mClient.open_device();
            // A negative result from open_device marks the tuner as unavailable, and zero or more
            // marks it open; this global flag is read by setBtnScanEnabled and by initData.
            if (ret < 0) {
                Variable.dtvOpen = false;
            } else {
                Variable.dtvOpen = true;
            }
            // Callbacks change views only through runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //按钮是否能用
                    setBtnScanEnabled();
                }
            });
        }

        @Override
        public void onEvent(final ISDBTClient client, final ISDBTEvent event) {
            if (event != null) {    //用于做日志记录
                // Every event name is appended to the log file before dispatch, including events
                // that no case handles.
                FileUnit.input2File(event.getEventName() + "\n");
                switch (event.getEventName()) {
                    case "CIPL_TVC_InitialEnd"://初始化结束回调
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A value of 0 means initialisation succeeded; any other value
                                // shows a failure toast.
                                if (event.value == 0) {
                                    //获取所有频道列表，
                                    updateChannelList();
                                } else {
                                    Unit.showToast("Tuner activation failed.");
                                }
                            }
                        });
                        break;
                    case "CIPL_TVC_ScanBegin"://开始搜索
                        // Only the volatile flag is set here, so nothing needs posting to the UI
                        // thread.
                        scanning = true;
                        break;
                    case "CIPL_TVC_ScanEnd":
                        scanning = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnScan.setVisibility(View.VISIBLE);
                                btnCanalScan.setVisibility(View.GONE);
                                Unit.showToast("CIPL_TVC_ScanEnd");
                                updateChannelList();
                            }
                        });
                        break;
                    case "CIPL_TVC_ScanCanceled":
                        scanning = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateChannelList();
                            }
                        });
                        break;
                    case "CIPL_TVC_ScanProgress"://对应搜索进度的回调
                        // event.msg is parsed into items: item (0,0) is the progress as an integer
                        // and item (0,1) is the frequency text. For example, "45" sets the bar to
                        // 45 and shows 45%. Both are read before posting so the runnable captures
                        // final values.
                        CSplitBlob blob = new CSplitBlob(event.msg);
                        final int progress = Integer.parseInt(blob.getItem(0, 0));
                        final String frequency = blob.getItem(0, 1);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvFreq.setText(getString(R.string.frequency, frequency));
                                pbProgress.setProgress(progress);
                                tvPro.setText(getString(R.string.pro, progress) + "%");//+%
                            }
                        });
                        break;
                    case "CIPL_PGD_ServiceAdd"://每当搜索到一个频道台，就发生该事件
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //更新
                                updateChannelList();
                            }
                        });
                        break;
                }

            }
        }


        @Override
        public void onSubtitle(final int[] data, final int x, final int y, final int mode, final boolean clear) {
        }
    }


    /**
     * 初始化国家列表
     */
    private void initCountryList() {
        Bundle info = mClient.getCountryInfo();
        // The country list arrives as a serializable bundle entry under the key "countries".
        ISDBTClient.CountryInfoBundle countryInfoBundle = (ISDBTClient.CountryInfoBundle) info.getSerializable("countries");
        ArrayList<CiplContainer.CountryInfo> countryList = countryInfoBundle.getmCountryList();
        // A null or empty country list leaves the spinner's adapter unchanged.
        if (countryList != null && !countryList.isEmpty()) {
            List<Country> mCountryList = new ArrayList<>();
            Country mCountry;
            for (CiplContainer.CountryInfo countryInfo : countryList) {
                mCountry = new Country();
                // The id string is parsed to an int here, and onClick turns it back into a string
                // when a scan starts.
                mCountry.id = Integer.parseInt(countryInfo.getCountryId());
                mCountry.name = countryInfo.getCountryName();
                mCountryList.add(mCountry);
            }
            countryAdapter.refreshData(mCountryList);
            // This restores the stored spinner index; the resulting selection event stores the
            // same index back through SelectedListener.
            spCountry.setSelection(mStorage.getCountrySelID(), true);
        }
    }

    /**
     * 更新数据
     */
    private void updateChannelList() {
        // The list is rebuilt from scratch: each index below getChannelSize is fetched, and a
        // missing bundle or channel is skipped.
        mChannelList.clear();
        int mChannelSize = mClient.getChannelSize();
        Bundle bundle;
        Channel mChannel;
        for (int i = 0; i < mChannelSize; i++) {
            bundle = mClient.get_channel_info(i);
            if (bundle != null) {
                mChannel = (Channel) bundle.getSerializable("channel");
                if (mChannel != null) {
                    mChannelList.add(mChannel);
                }
            }
        }
        mChannelAdapter.refreshData(mChannelList);

        //保存搜索到的台
        mClient.saveScan(mStorePath);
    }

    /**
     * Btn是否设置可用
     */
    private void setBtnScanEnabled() {
        // initCountryList queries the client, so it runs only when the tuner is marked open.
        if (Variable.dtvOpen) {
            initCountryList();
            btnScan.setEnabled(true);
        } else {
            btnScan.setEnabled(false);
            Unit.showToast("Tuner activation failed");
        }
    }

    private final class SelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The spinner position is stored, not the country id; initCountryList restores by the
            // same position.
            mStorage.setCountrySelID(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onPause() {
        // This undoes the keep-screen-on set in onResume, so the screen stays on only while this
        // screen is in the foreground.
        Unit.keepScreenOn(this, false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mClient != null) {
            // A running scan is stopped, and the listener is cleared so later client events no
            // longer reach this destroyed activity's views.
            if (scanning) {
                mClient.stopSeachChannel();
            }
            mClient.setEventListener(null);
        }
        super.onDestroy();
    }

}
