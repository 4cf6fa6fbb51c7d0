/*
 * Plays a digital TV channel through the singleton ISDBTClient, drawing video into a SurfaceView
 * and subtitle bitmaps into an ImageView laid over it. initData loads the stored scan, builds the
 * channel list and adapters, then switches to the channel index passed in the intent, while
 * onResume, onPause and onStop restart, stop and pause the tuner. Client events arrive on
 * ISDBTEventListener, and any UI work they cause is posted with runOnUiThread. Touches on the
 * video pass through a GestureDetector: a horizontal drag changes channel, and a vertical drag
 * changes volume on the right half or brightness on the left half. A main-looper handler hides
 * overlays after delays and ticks the recording timer, and Query chains view lookups and skips
 * views that are not found.
 */
package com.ly.sbtvd.D203player.Act;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ly.sbtvd.D203player.Adapter.ChannelAdapter;
import com.ly.sbtvd.D203player.Adapter.GuideAdapter;
import com.ly.sbtvd.D203player.Adapter.WeekAdapter;
import com.ly.sbtvd.D203player.Common.Unit;
import com.ly.sbtvd.D203player.Common.VLog;
import com.ly.sbtvd.D203player.Common.WeakHandler;
import com.ly.sbtvd.D203player.Db.FileUnit;
import com.ly.sbtvd.D203player.ISDBT.ISDBTClient;
import com.ly.sbtvd.D203player.ISDBT.ISDBTEvent;
import com.ly.sbtvd.D203player.Model.EPG;
import com.ly.sbtvd.D203player.R;
import com.ly.sbtvd.D203player.cipl.Channel;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * ISDBT 播放
 */
public class PlayerAct extends BaseActivity implements View.OnTouchListener, AdapterView.OnItemClickListener {

    private static final String TAG = "----PlayerAct";

    /**
     * Codes for the handler below. Its switch acts on fade-out, the center-box hide and the toast
     * for MESSAGE_PLAY_FALL; MESSAGE_SHOW_PROGRESS and MESSAGE_RESTART_PLAY reach cases that do
     * nothing visible.
     */
    private final int MESSAGE_SHOW_PROGRESS = 1;// 显示播放进度
    private final int MESSAGE_FADE_OUT = 2;// 隐藏控制层
    private final int MESSAGE_SEEK_NEW_POSITION = 3;// 拖动播放进度条
    private final int MESSAGE_HIDE_CENTER_BOX = 4;// 隐藏音量、亮度、快进层
    private final int MESSAGE_RESTART_PLAY = 5;// 重新播放
    private final int MESSAGE_INIT_TV_FAIL = 6;// 创建tv失败
    private final int MESSAGE_PLAY_FALL = 7;// 播放失败提示
    /**
     * Milliseconds a single tap keeps the controls up, passed to show() as the delay before
     * MESSAGE_FADE_OUT.
     */
    private final int defaultTimeout = 5000;// 控制界面显示时长
    /*屏幕尺寸*/
    private static final int RESOLUTION_FULLSCREEN = 0;
    /**
     * toggleResolution steps through these three values in order and wraps from 16:9 back to full
     * screen.
     */
    private static final int RESOLUTION_4X3 = 1;
    private static final int RESOLUTION_16X9 = 2;
    private int mResolution = RESOLUTION_FULLSCREEN;                            // 0为满屏

    private GestureDetector mGestureDetector;                                  // 手势监听
    private GuideAdapter mGuideAdapter;                                        // EPG适配器
    private ChannelAdapter mChannelAdapter;                                    // 频道列表适配器
    private WeekAdapter mWeekAdapter;                                          // 周列表适配器
    private List<Channel> mChannelList;                                        // 频道列表
    /**
     * One shared Query: every id() call rebinds its single current view, so each chain must start
     * with id() and must not rely on a view bound by an earlier chain.
     */
    private Query $;                                                             // 代理
    private ISDBTClient mClient;                                                // 播放客户端
    private Channel mCurChannel;                                               // 当前频道
    private RelativeLayout.LayoutParams mSurfaceParams;                        // 显示界面
    private Toast mToast = null;
    private SurfaceHolder sfHolder;
    private TextView tvSignal;                                                  // 信号强度
    private ListView lvProgram;                                                 // 节目列表
    private ListView lvEpg;                                                     // 节目菜单
    private ListView lvWeek;                                                    // 周列表
    private ImageView ivSubtitle;                                               // 字幕图片
    private SurfaceView sfvPlay;                                                // 显示图层
    private AudioManager audioManager;

    private final int HORIZONTAL_FLING_THRESHOLD = 50;                    // 滑动阈值
    /**
     * Set once by the pre-draw listener to the measured width and its 16:9 height.
     * changeResolution uses them as the base box when not full screen, and surfaceCreated uses
     * them for the video window rect.
     */
    private int sfvWidth = 0, sfvHeight = 0;                                                 // 视频宽  高
    /**
     * Last subtitle size that updateSubtitleViewLayout accepted, so changeResolution can lay the
     * subtitle layer out again after the video box changes.
     */
    private int mSubtitleWidth = 0, mSubtitleHeight = 0;                                        // 字幕 宽 高
    private int mScreenWidth = 0, mScreenHeight = 0;                                                 // 屏幕宽 高
    /**
     * Index into mChannelList. It is updated by changeChannelByIndex only after startPlay
     * succeeds, and prev/next wrap it inside the list size.
     */
    private int mCurrChannelIdx = -1;                                           // 当前频道索引
    private int weekPosition = 0;                                               // 周列表索引
    /**
     * -1 means no volume slide is in progress. The first scroll step reads the stream volume into
     * it, and endGesture sets it back to -1.
     */
    private int volume = -1;                                                    // 当前音量
    private int mMaxVolume;
    /**
     * Same sentinel for brightness: negative means the next slide step reads the window brightness
     * again.
     */
    private float brightness = -1f;                                             // 当前亮度
    /**
     * Elapsed recording time in milliseconds, advanced by TimerRunnable and zeroed by stopTimer.
     */
    private long timer = 0;
    private boolean mIsFullscreen = true;                                       // 是否全屏
    private boolean isRecording = false;                                        // 是否录制
    /**
     * Lock flag toggled by the lock button. While set, show() leaves the head and bottom bars
     * hidden, and the resolution button is gone.
     */
    private boolean lookScreen;
    /**
     * True while the tap-toggled controls count as shown. onSingleTapUp uses it to choose between
     * hide and show.
     */
    private boolean isShowing;                                                   // 是否显示控制界面
    /**
     * Tracks whether the play button shows pause. It is cleared on every channel change and set
     * when the client reports a video source or the play button resumes.
     */
    private boolean playState;
    /**
     * Display width in pixels; a vertical drag that starts right of half this width controls
     * volume.
     */
    private int screenWidthPixels;

    /**
     * Runs on the main looper, so the view changes in each case are safe from the UI thread; the
     * callback returns false for every message.
     */
    private final WeakHandler handler = new WeakHandler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_FADE_OUT:
                    // A timed fade-out leaves the controls alone while the program list or the EPG
                    // panel is open, so an open panel keeps its toolbars.
                    if (!$.id(R.id.flyProgram).isVisible() && !$.id(R.id.llyEpg).isVisible())
                        hide(false);
                    break;
                case MESSAGE_SHOW_PROGRESS:
                    break;

                case MESSAGE_PLAY_FALL:
                    Unit.showToast(String.valueOf(msg.obj));
                    break;

                case MESSAGE_HIDE_CENTER_BOX:
                    // Posted 500 ms after a gesture or key volume change ends, hiding the volume,
                    // brightness and fast-forward boxes together.
                    $.id(R.id.llyVolume).gone();
                    $.id(R.id.llyBright).gone();
                    $.id(R.id.llyFastForward).gone();
                    break;

                case MESSAGE_RESTART_PLAY:
                    VLog.e(TAG, "-----MESSAGE_RESTART_PLAY-----");
                    break;
            }

            return false;
        }
    });

    /**
     * 定时器
     */
    private final Runnable TimerRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run adds one second, redraws the counter and posts itself again through
            // startTimer. After three runs the timer holds 3000 and the loop continues until
            // stopTimer or onDestroy removes the callback.
            timer += 1000;
            $.id(R.id.tvRecordTime).text(Unit.generateTime(timer));
            startTimer();
        }

    };

    @Override
    protected int getLayoutId() {
        return R.layout.act_player;
    }

    @Override
    protected void initView() {
        // Query must exist before the clicked() calls below and before any handler message, since
        // every view update goes through it.
        $ = new Query();

        sfvPlay = findViewById(R.id.sfvPlay);
        ivSubtitle = findViewById(R.id.ivSubtitle);
        tvSignal = findViewById(R.id.tvSignal);
        lvProgram = findViewById(R.id.lvProgram);
        lvEpg = findViewById(R.id.lvEpg);
        lvWeek = findViewById(R.id.lvWeek);

        // The activity is the click listener for all these buttons, and onClick dispatches on the
        // view id.
        $.id(R.id.ivPBack).clicked(this);
        $.id(R.id.ivPlay).clicked(this);
        $.id(R.id.iv_scan).clicked(this);
        $.id(R.id.iv_record).clicked(this);
        $.id(R.id.ivScreenSet).clicked(this);
        $.id(R.id.flyRecord).clicked(this);
        $.id(R.id.ivEpg).clicked(this);
        $.id(R.id.ivScreenLock).clicked(this);
        $.id(R.id.ivISDBT).clicked(this);
        $.id(R.id.ivRecordVideo).clicked(this);
        $.id(R.id.ivPre).clicked(this);
        $.id(R.id.ivNext).clicked(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // 隐藏状态栏
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        // 频道列表
        mChannelList = new ArrayList<>();
        // 获取当前视频通道
        mClient = ISDBTClient.getInstance();

        // The client can be null here, so each use of mClient in this method is guarded.
        if (mClient != null) {
            mClient.setEventListener(new ISDBTEventListener());
        }

        // 获取布局宽高，按16:9设置
        sfvPlay.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so the sizing runs once. Returning true lets the
                // frame draw. For example, a measured width of 1080 gives 1080 * 9 / 16 = 607
                // after integer division.
                sfvPlay.getViewTreeObserver().removeOnPreDrawListener(this);
                int width = sfvPlay.getMeasuredWidth();
                int height = width * 9 / 16;
                // Fresh RelativeLayout params replace the ones from the layout, so no rules or
                // margins from it remain on the view.
                sfvPlay.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
                sfvWidth = width;
                sfvHeight = height;
                return true;
            }
        });

        sfvPlay.setClickable(true);
        mGestureDetector = new GestureDetector(this, new GestureListener());
        sfvPlay.setOnTouchListener(this);
        // The holder callback attaches the surface to the client as the video window and detaches
        // it when the surface is destroyed; keep-screen-on holds while the surface is shown.
        sfHolder = sfvPlay.getHolder();
        sfHolder.addCallback(new sfHolderCallback());
        sfHolder.setKeepScreenOn(true);

        // The screen size becomes the full-screen base box for changeResolution.
        getScreenSize();

        ivSubtitle.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Gives the subtitle view the same one-time 16:9 sizing as the video view.
                // updateSubtitleViewLayout later overrides it once a subtitle arrives.
                ivSubtitle.getViewTreeObserver().removeOnPreDrawListener(this);
                int width = ivSubtitle.getMeasuredWidth();
                int height = width * 9 / 16;
                ivSubtitle.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
                return true;
            }
        });

        // 设置图像显示效果： 居中平铺
        ivSubtitle.setScaleType(ImageView.ScaleType.FIT_CENTER);

        if (mClient != null) {
            // Only a status of 0 fills the channel list. Any other status leaves the list empty,
            // so the later changeChannelByIndex stops at its bounds check.
            int loadStatus = mClient.loadScan(App.getStorePath());
            // 加载当前扫描
            if (loadStatus == 0)
                getList();
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The stream maximum scales vertical volume slides and the percent shown in the volume
        // box.
        mMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        screenWidthPixels = getResources().getDisplayMetrics().widthPixels;
        // Channel index chosen by the caller; without the extra it is 0.
        mCurrChannelIdx = getIntent().getIntExtra("position", 0);

        // 节目列表
        mChannelAdapter = new ChannelAdapter(Unit.getLayoutID(1));
        // The adapter is given mChannelList itself in showProgramList, and onItemClick treats the
        // row position as the channel index.
        lvProgram.setAdapter(mChannelAdapter);
        lvProgram.setOnItemClickListener(this);

        // 周列表
        mWeekAdapter = new WeekAdapter();
        lvWeek.setAdapter(mWeekAdapter);
        lvWeek.setOnItemClickListener(this);

        // EPG列表
        mGuideAdapter = new GuideAdapter();
        lvEpg.setAdapter(mGuideAdapter);

        // 播放频道
        changeChannelByIndex(mCurrChannelIdx);
    }

    @Override
    protected void onResume() {
        VLog.i(TAG, "onResume ==>");
        if (mClient != null) {
            // Re-selects the client's current channel and starts mCurrChannelIdx again, which
            // onPause stopped and onStop paused.
            mClient.setProbe(mClient.getCurrentChannelIndex());
            mClient.startPlay(mCurrChannelIdx);
        }
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.ivPre:
                prev();
                break;

            case R.id.ivNext:
                next();
                break;

            case R.id.ivPBack:
                // 关闭播放器
                onBackPressed();
                break;

            case R.id.ivISDBT:
                showProgramList();
                break;

            case R.id.ivPlay:
                if (mClient != null){
                    // Pausing probes TUNER_PAUSE. Resuming probes the client's current channel
                    // index again, and the icon follows the new playState.
                    if (playState) {
                         mClient.setProbe(ISDBTClient.TUNER_PAUSE);
                        playState = false;
                    } else {
                        mClient.setProbe(mClient.getCurrentChannelIndex());
                        playState = true;
                    }

                    updatePlay(playState);
                }
                break;

            case R.id.ivRecordVideo:
                break;

            case R.id.ivScreenLock:
                // Locking or unlocking hides all four overlays. The tip lasts 1000 ms, and then
                // MESSAGE_FADE_OUT runs hide(false), which also removes the tip.
                lookScreen = !lookScreen;
                lockScreen();
                showVideoHead(false);
                showVideoBottom(false);
                showVideoRightTool(false);
                showVideoLiftTool(false);
                showTip(getString(lookScreen ? R.string.locked : R.string.unlocked), 1000);
                break;

            case R.id.ivScreenSet:
                toggleResolution();
                break;

            case R.id.flyRecord:
                // Tapping the recording overlay ends a running recording; stopTimer also resets
                // the counter shown to zero.
                if (isRecording) {
                    showRecord(false);
                    if (mClient != null) mClient.stopRecord();
                    stopTimer();
                    isRecording = false;
                }
                break;

            case R.id.iv_record:
                if (mClient != null) {
                    // startRecord reports success as a boolean and gets the video directory with a
                    // trailing separator. Only on success are the overlay and timer started and
                    // the controls hidden at once.
                    isRecording = mClient.startRecord(App.getVideoPath() + File.separator);
                    if (isRecording) {
                        showRecord(true);
                        hide(true);
                        startTimer();
                    }
                }
                break;

            case R.id.iv_scan:
                intent = new Intent(this, ScanAct.class);
                // CLEAR_TOP together with finish() leaves the scan screen in place of this player
                // rather than on top of it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;

            case R.id.ivEpg:
                showVideoHead(false);
                showVideoBottom(false);
                showVideoRightTool(false);
                showVideoLiftTool(false);
                // EPG data is read for the client's current channel index and grouped by date. The
                // previously chosen weekPosition is kept as the selected day.
                if (mClient != null && mCurChannel != null) {
                    Bundle mEpgInfo = mClient.get_EPG_info(mClient.getCurrentChannelIndex());
                    mWeekAdapter.setDefSelect(weekPosition);
                    mWeekAdapter.refreshData(getEPGList(mEpgInfo));
                    $.id(R.id.tvEpgName).text(mCurChannel.getName());
                    showEpg();
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == lvProgram) {
            // The row position is used directly as the index for both mChannelList and the client.
            changeChannelByIndex(position);
        } else if (parent == lvWeek) {
            // Picking a day keeps its position, so showEpg and the next EPG open show that day.
            weekPosition = position;
            mWeekAdapter.setDefSelect(position);
            mWeekAdapter.notifyDataSetChanged();
            showEpg();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // When the detector reports the event handled, this returns at once. onFling returns
        // false, so a lift after a drag usually falls through to ACTION_UP and endGesture.
        if (mGestureDetector.onTouchEvent(event))
            return true;

        // 处理手势结束
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                endGesture();
                break;
        }
        return false;
    }

    /**
     * 缩放比例  横竖屏全屏(系统默认) 标准(4:3) 宽屏(16:9)
     */
    private boolean toggleResolution() {
        // Example: from RESOLUTION_16X9 (2) the increment gives 3, which is above 2, so the mode
        // wraps to RESOLUTION_FULLSCREEN (0).
        mResolution++;

        if (mResolution > RESOLUTION_16X9)
            mResolution = RESOLUTION_FULLSCREEN;

        changeResolution(mResolution);

        return true;
    }

    /**
     * 显示节目列表
     */
    private void showProgramList() {
        // With channels present, mCurChannel must already be set by changeChannelByIndex, since
        // its id marks the selected row.
        if (mChannelList.size() > 0) {
            lvProgram.setVisibility(View.VISIBLE);
            $.id(R.id.ivNoProgram).gone();
            mChannelAdapter.setSelID(mCurChannel.getChId());
            mChannelAdapter.refreshData(mChannelList);
        } else {
            lvProgram.setVisibility(View.GONE);
            $.id(R.id.ivNoProgram).visible();
        }

        // The panel opens even when empty, showing the placeholder image. The right toolbar is not
        // hidden because showVideoRightTool(false) would also close this panel.
        $.id(R.id.flyProgram).visible();
        showVideoHead(false);
        showVideoBottom(false);
        showVideoLiftTool(false);
    }

    /**
     * 显示EPG信息
     */
    private void showEpg() {
        // weekPosition indexes the week adapter. When it returns null, the panel still opens with
        // whatever the list showed before.
        EPG mEPG = mWeekAdapter.getItem(weekPosition);
        if (mEPG != null) {
            List<EPG.Detail> details = mEPG.getDetailList();
            $.id(R.id.tvWeek).text(mEPG.getDate());
            if (details.size() > 0) {
                lvEpg.setVisibility(View.VISIBLE);
                $.id(R.id.ivNoEPG).gone();
                mGuideAdapter.refreshData(details);
            } else {
                $.id(R.id.ivNoEPG).visible();
                lvEpg.setVisibility(View.GONE);
            }
        }
        // The EPG panel is shown in every case, whether or not a day was found.
        $.id(R.id.llyEpg).visible();
    }

    /**
     * 转换EPg
     *
     * @return
     */
    private List<EPG> getEPGList(Bundle bundle) {
        // Expects a bundle with an int "size" and sub-bundles keyed "0", "1", ... each holding
        // start, end and title strings. Missing sub-bundles are skipped.
        List<EPG> lists = new ArrayList<>();
        if (bundle != null) {
            int size = bundle.getInt("size");

            for (Integer index = 0; index < size; index++) {
                Bundle userBundle = bundle.getBundle(index.toString());
                if (userBundle != null) {
                    String start = userBundle.getString("start");
                    String end = userBundle.getString("end");
                    String title = userBundle.getString("title");
                    // start and end must contain a space before the time and a colon inside it, or
                    // substring throws. The date part has slashes turned into dashes, and a time
                    // such as 12:30:00 is cut to 12:30.
                    String date = start.substring(0, start.indexOf(" "));
                    date = date.replace("/", "-");

                    EPG epg = new EPG();
                    epg.setDate(date);
                    epg.setWeek(Unit.dateToWeek(date));
                    EPG.Detail detail = epg.new Detail();
                    detail.setStartTime(start.substring(start.indexOf(" ") + 1, start.lastIndexOf(":")));
                    detail.setEndTime(end.substring(end.indexOf(" ") + 1, end.lastIndexOf(":")));
                    detail.setName(title);

                    // contains and indexOf compare with EPG.equals, and the inner check with
                    // EPG.Detail.equals. The order of days follows the first time each is seen,
                    // and a detail equal to one already listed is dropped.
                    if (!lists.contains(epg)) {
                        List<EPG.Detail> Details = new ArrayList<>();
                        Details.add(detail);
                        epg.setDetailList(Details);
                        lists.add(epg);
                    } else {
                        List<EPG.Detail> Details = lists.get(lists.indexOf(epg)).getDetailList();
                        if (!Details.contains(detail)) {
                            Details.add(detail);
                        }
                    }
                }
            }
        }

        return lists;
    }

    /**
     * 锁屏
     */
    private void lockScreen() {
        // While locked the lock icon changes and the resolution button is removed, so the aspect
        // cannot change by accident.
        $.id(R.id.ivScreenLock).image(lookScreen ? R.drawable.look : R.drawable.unlook);
        $.id(R.id.ivScreenSet).visibility(lookScreen ? View.GONE : View.VISIBLE);
    }

    /**
     * 获取当前屏幕宽高
     */
    private void getScreenSize() {
        Point size = new Point();
        // The window display size is the full-screen base box used by changeResolution.
        getWindowManager().getDefaultDisplay().getSize(size);

        mScreenWidth = size.x;
        mScreenHeight = size.y;
    }

    /**
     * 获取所有频道
     */
    private void getList() {
        if (mClient != null) {
            // 清空
            mChannelList.clear();
            int size = mClient.getChannelSize();
            for (int i = 0; i < size; i++) {
                Bundle bundle = mClient.get_channel_info(i);
                if (bundle != null) {
                    Channel channel = (Channel) bundle.getSerializable("channel");
                    mChannelList.add(channel);
                }
            }
        }
    }

    /**
     * @param text
     */
    void showToastShort(String text) {
        // A null text is ignored. One Toast is reused, so rapid calls replace its text rather than
        // queueing new toasts.
        if (text == null) {
            return;
        }

        if (mToast == null) {
            mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        mToast.setText(text);
        mToast.show();
    }

    /**
     * 提示
     *
     * @param msg
     * @param sec
     */
    private void showTip(String msg, int sec) {
        showVideoTip(true);
        // showTip hides the "continue" line and clears any pending fade-out, so only the new delay
        // counts. A sec of 0 leaves the tip up until something else hides it.
        $.id(R.id.tvContinue).gone();
        $.id(R.id.tvTip).text(msg);
        handler.sendEmptyMessage(MESSAGE_SHOW_PROGRESS);

        // 提示时移除所有MESSAGE_FADE_OUT消息
        handler.removeMessages(MESSAGE_FADE_OUT);
        if (sec != 0)
            handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_FADE_OUT), sec);
    }

    /**
     * 改变大小
     *
     * @param resolution
     * @return
     */
    private boolean changeResolution(int resolution) {
        int screenWidth, screenHeight;

        // The base box is the whole screen when mIsFullscreen is true and the 16:9 view size
        // otherwise.
        if (mIsFullscreen) {
            screenWidth = mScreenWidth;
            screenHeight = mScreenHeight;
        } else {
            screenWidth = sfvWidth;
            screenHeight = sfvHeight;
        }

        // The existing params object is changed in place and applied with setLayoutParams below,
        // so any rules it carries are kept.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sfvPlay.getLayoutParams();

        if (resolution == RESOLUTION_FULLSCREEN) {
            // 满屏（默认）
            lp.width = screenWidth;
            // Full-screen mode stretches the video to the whole base box, ignoring the aspect
            // ratio.
            lp.height = screenHeight;
            lp.leftMargin = 0;
            lp.topMargin = 0;
            showToastShort("full");
        } else if (resolution == RESOLUTION_4X3) {
            // 4:3
            int x = screenWidth * 3;
            // Cross-multiplying compares width/height with 4/3 without division. For example,
            // 1920x1080 gives 5760 > 4320, so the width becomes 4320 / 3 = 1440 with a left margin
            // of (1920 - 1440) / 2 = 240.
            int y = screenHeight * 4;

            if (x > y) {
                lp.width = y / 3;
                lp.height = screenHeight;
                lp.leftMargin = (screenWidth - lp.width) / 2;
                lp.topMargin = 0;
            } else {
                lp.width = screenWidth;
                lp.height = x / 4;
                lp.leftMargin = 0;
                lp.topMargin = (screenHeight - lp.height) / 2;
            }
            showToastShort("4 x 3");
        } else if (resolution == RESOLUTION_16X9) {
            // 16:9
            int x = screenWidth * 9;
            // Same comparison for 16:9. For example, 1080x1920 gives 9720 < 30720, so the width
            // stays 1080, the height becomes 9720 / 16 = 607 and the top margin (1920 - 607) / 2 =
            // 656. An exact 16:9 box takes the else branch with a margin of 0.
            int y = screenHeight * 16;

            if (x > y) {
                lp.width = y / 9;
                lp.height = screenHeight;
                lp.leftMargin = (screenWidth - lp.width) / 2;
                lp.topMargin = 0;
            } else {
                lp.width = screenWidth;
                lp.height = x / 16;
                lp.leftMargin = 0;
                lp.topMargin = (screenHeight - lp.height) / 2;
            }
            showToastShort("16 x 9");
        }

        sfvPlay.setLayoutParams(lp);
        // Re-fits the subtitle layer to the new video box using the last subtitle size. Before any
        // subtitle has been drawn, that size is 0 and the call returns early.
        updateSubtitleViewLayout(mSubtitleWidth, mSubtitleHeight);
        return true;
    }

    /**
     * 刷新字幕层
     *
     * @param width
     * @param height
     */
    private void updateSubtitleViewLayout(int width, int height) {
        // Nothing changes while the surface is hidden or unsized, or for a zero subtitle size. In
        // those cases the stored subtitle size also stays as it was.
        if ((sfvPlay != null) && (sfvPlay.isShown())) {
            RelativeLayout.LayoutParams svParams = (RelativeLayout.LayoutParams) sfvPlay.getLayoutParams();

            if ((svParams.width == 0) || (svParams.height == 0)) {
                return;
            }

            if ((width == 0) || (height == 0)) {
                return;
            }

            mSubtitleWidth = width;
            mSubtitleHeight = height;
            int screenWidth = svParams.width;
            int screenHeight = svParams.height;

            if (ivSubtitle != null) {
                RelativeLayout.LayoutParams linearParams =
                        (RelativeLayout.LayoutParams) ivSubtitle.getLayoutParams();

                linearParams.leftMargin = svParams.leftMargin;
                linearParams.width = screenWidth;

                // Fits the subtitle frame inside the video box, keeping its aspect ratio. For
                // example, a 1440x1080 box with a 960x540 subtitle gives zoomX 1.5 and zoomY 2.0,
                // so X wins: height 1440 * 540 / 960 = 810 and width 1440.
                double dZoomX = (double) screenWidth / (double) width;
                double dZoomY = (double) screenHeight / (double) height;
                boolean bUseX = false;

                if (dZoomX < dZoomY) {
                    bUseX = true;
                }

                VLog.i(TAG, "dZoomX: " + dZoomX + ", dZoomY: " + dZoomY + ",  bUseX: " + bUseX);

                if (bUseX) {
                    linearParams.height = screenWidth * height / width;
                    linearParams.width = screenWidth;
                } else {
                    linearParams.height = screenHeight;
                    linearParams.width = screenHeight * width / height;
                }

                // The subtitle frame is pinned to the bottom edge of the video and shares its left
                // margin; the top margin is left as it was.
                linearParams.addRule(RelativeLayout.ALIGN_BOTTOM, sfvPlay.getId());
                VLog.i(TAG, "[refreshSubtitleContainer] lm,tm,w,h:"
                        + linearParams.leftMargin + ","
                        + linearParams.topMargin + ","
                        + linearParams.width + ","
                        + linearParams.height);
                ivSubtitle.setLayoutParams(linearParams);
            }
        }
    }

    /**
     * 频道切换
     *
     * @param index
     */
    private void changeChannelByIndex(int index) {
        // The play icon is reset first, so every exit below, including a failure, leaves it
        // showing play.
        playState = false;
        updatePlay(playState);
        // With no channel at index (no scan loaded) there is nothing to play, and mClient may be null.
        if (index < 0 || index >= mChannelList.size()) return;
        // The title and list selection change here, before the client calls. After a later failure
        // they name the new channel while mCurrChannelIdx keeps the previous index.
        mCurChannel = mChannelList.get(index);
        if (mCurChannel != null) {
            mChannelAdapter.setSelID(mCurChannel.getChId());
            $.id(R.id.tvVideoTitle).text(mCurChannel.getName());
        }

        // The order is: stop the current stream, probe the new index (a negative return fails),
        // create pipe 0, cycle the surface visibility, start playback, record the index, then turn
        // video on.
        mClient.stopPlay();
        if (mClient.setProbe(index) < 0) {
            Unit.showToast("Select channel failed.");
            return;
        }

        // 创建视频
        mClient.createPipe(0);
        // 显示视频
        sfvPlay.setVisibility(View.INVISIBLE);
        // Setting INVISIBLE and then VISIBLE on the SurfaceView is a required step between
        // creating the pipe and starting playback.
        sfvPlay.setVisibility(View.VISIBLE);
        // 开始播放
        if (mClient.startPlay(index) < 0) {
            Unit.showToast("Channel play failed.");
            return;
        }

        mCurrChannelIdx = index;
        // 开启视频
        if (mClient.SetChannelScreenMode(index, 0, 0) < 0) {
            // Only when every step succeeds does hideAll clear the overlays; on failure the toast
            // is the only feedback.
            Unit.showToast("Turn video on failed.");
            return;
        }
        hideAll();
    }

    /**
     * 上一个
     */
    private void prev() {
        int size = mChannelList.size();
        // Wraps backwards: with 5 channels, index 0 becomes 4. On an empty list the index is
        // unchanged and changeChannelByIndex stops at its bounds check.
        if (size > 0) {
            mCurrChannelIdx -= 1;
            if (mCurrChannelIdx < 0) mCurrChannelIdx = size - 1;
        }
        changeChannelByIndex(mCurrChannelIdx);
    }

    /**
     * 下一个
     */
    private void next() {
        int size = mChannelList.size();
        // Wraps forwards: with 5 channels, index 4 becomes 0.
        if (size > 0) {
            mCurrChannelIdx += 1;
            if (mCurrChannelIdx >= size) mCurrChannelIdx = 0;
        }
        changeChannelByIndex(mCurrChannelIdx);
    }

    /**
     * 亮度
     *
     * @param percent
     */
    private void onBrightnessSlide(float percent) {
        // A negative value means no gesture is in progress, so the level is read again from the
        // window. A window brightness of 0 or below, which includes -1 for following the system
        // setting, starts from 0.5.
        if (brightness < 0) {
            brightness = getWindow().getAttributes().screenBrightness;
            if (brightness <= 0.00f)
                brightness = 0.50f;
            else if (brightness < 0.01f)
                brightness = 0.01f;
        }

        $.id(R.id.llyBright).visible();
        $.id(R.id.llyVolume).gone();

        // The offset is added to the level read at the start of the gesture, not to the previous
        // step, so the result follows the finger. For example, a base of 0.5 and an offset of 0.2
        // give 0.7, shown as "70%".
        WindowManager.LayoutParams lpa = getWindow().getAttributes();
        lpa.screenBrightness = brightness + percent;

        // Keeps the window brightness between 0.01 and 1.0, so a downward slide never reaches 0 or
        // a negative value.
        if (lpa.screenBrightness > 1.0f)
            lpa.screenBrightness = 1.0f;
        else if (lpa.screenBrightness < 0.01f)
            lpa.screenBrightness = 0.01f;

        $.id(R.id.tvVideoBright).text(((int) (lpa.screenBrightness * 100)) + "%");
        getWindow().setAttributes(lpa);
    }

    /**
     * 音量
     *
     * @param percent
     */
    private void onVolumeSlide(float percent) {
        if (volume == -1) {
            // 获取当前音量
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // The stream volume read at the start of the slide is the base for the whole gesture
            // until endGesture resets it.
            if (volume < 0)
                volume = 0;
        }

        hide(true);
        // For example, with a maximum of 15, a base of 5 and a drag up by 0.4 of the view height,
        // 0.4 * 15 = 6 is added to give 11, clamped to 0..15.
        int index = (int) (percent * mMaxVolume) + volume;

        if (index > mMaxVolume)
            index = mMaxVolume;
        else if (index < 0)
            index = 0;

        setAudioVolume(index);
    }

    /**
     * 设置音量播放
     *
     * @param index
     */
    private void setAudioVolume(int index) {
        // Flags of 0 set the level without the system volume panel; the in-app box below shows it
        // instead.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
        // 计算百分比
        // The volume is shown as a truncated percent of the stream maximum. For example, 7 of 15
        // shows "46%", and 0 shows "off" with the muted icon.
        int amount = (int) ((index * 1.00 / (double) mMaxVolume) * 100);
        String volumeStr = amount + "%";
        if (amount == 0) volumeStr = "off";

        // The muted icon appears only at 0%. The box stays until MESSAGE_HIDE_CENTER_BOX hides it.
        $.id(R.id.ivVolume).image((amount == 0) ? R.drawable.ic_volume_off : R.drawable.ic_volume_up);
        $.id(R.id.llyBright).gone();
        $.id(R.id.llyVolume).visible();
        $.id(R.id.tvVolume).text(volumeStr).visible();
    }

    /**
     * 添加音量
     */
    public void volumeAdd() {
        // One step up from the live stream volume, clamped to 0..max (maxFix is 1). endGesture
        // then schedules the box to hide after 500 ms.
        int value = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxFix = 1;
        value = Math.max(0, value + 1);
        value = Math.min(mMaxVolume * maxFix, value);
        setAudioVolume(value);
        endGesture();
    }

    /**
     * 减少音量
     */
    public void volumeSubtract() {
        // One step down, clamped the same way, so pressing at 0 stays at 0 and shows "off".
        int value = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxFix = 1;
        value = Math.max(0, value - 1);
        value = Math.min(mMaxVolume * maxFix, value);
        setAudioVolume(value);
        endGesture();
    }

    /**
     * 手势结束
     */
    private void endGesture() {
        // Resetting both sentinels makes the next slide read fresh levels. The earlier hide
        // message is removed, so the box hides 500 ms after the latest end.
        volume = -1;
        brightness = -1f;
        handler.removeMessages(MESSAGE_HIDE_CENTER_BOX);
        handler.sendEmptyMessageDelayed(MESSAGE_HIDE_CENTER_BOX, 500);
    }

    /**
     * 设置信号强度  1-20、21-40、41-70、71-100 对应不同图标，其余为无信号图标
     *
     * @param dbs
     */
    private void showSignal(int dbs) {
        // Maps the quality value to an icon. For example, 55 falls in 41-70 and shows ic_signal3
        // with "55%"; 0, negative values and values above 100 keep ic_signal0.
        Drawable d = getResources().getDrawable(R.drawable.ic_signal0);

        if (dbs > 0 && dbs <= 20)
            d = getResources().getDrawable(R.drawable.ic_signal1);
        else if (dbs > 20 && dbs <= 40)
            d = getResources().getDrawable(R.drawable.ic_signal2);
        else if (dbs > 40 && dbs <= 70)
            d = getResources().getDrawable(R.drawable.ic_signal3);
        else if (dbs > 70 && dbs <= 100)
            d = getResources().getDrawable(R.drawable.ic_signal4);

        tvSignal.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        tvSignal.setText(String.format("%d%%", dbs));
    }

    /**
     * 绘制字幕
     *
     * @param bufByte
     * @param width
     * @param height
     */
    private void drawSubtitle(final int[] bufByte, final int width, final int height) {
        // The bitmap is built on the calling thread, and only setImageBitmap and the layout run on
        // the UI thread. bufByte must hold at least width * height ARGB pixels for createBitmap.
        if (bufByte.length == 0 || width == 0 || height == 0) {
            clearSubtitle();
        } else {
            Bitmap bitmap = Bitmap.createBitmap(bufByte, width, height, Bitmap.Config.ARGB_8888);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ivSubtitle.setImageBitmap(bitmap);
                    updateSubtitleViewLayout(width, height);
                }
            });
        }
    }

    /**
     * 清除字幕
     */
    private void clearSubtitle() {
        // Posted to the UI thread because subtitle events arrive on the client's callback thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ivSubtitle.setImageBitmap(null);
            }
        });
    }

    /**
     * 隐藏所有界面
     */
    private void hideAll() {
        // Hides the bars, both toolbars with their panels, the recording overlay and the tip.
        showVideoHead(false);
        showVideoBottom(false);
        showVideoLiftTool(false);
        showVideoRightTool(false);
        showVideoRecord(false);
        showVideoTip(false);
    }

    /**
     * 隐藏
     *
     * @param immediately
     */
    private void hide(boolean immediately) {
        // The bars and toolbars are hidden when shown or when forced. The tip is hidden in every
        // case. Hiding the toolbars also closes the program and EPG panels.
        if (isShowing || immediately) {
            handler.removeMessages(MESSAGE_SHOW_PROGRESS);
            showVideoBottom(false);
            showVideoHead(false);
            showVideoRightTool(false);
            showVideoLiftTool(false);
            isShowing = false;
        }

        showVideoTip(false);
    }

    /**
     * 显示
     */
    private void show(int timeout) {
        // While locked the bars stay hidden, but isShowing is still set so the next tap hides. The
        // side toolbars show either way, and a timeout of 0 keeps them until a tap.
        if (!lookScreen) {
            if (!isShowing) {
                showVideoHead(true);
                showVideoBottom(true);
                isShowing = true;
            }
        } else {
            isShowing = true;
        }

        showVideoLiftTool(true);
        showVideoRightTool(true);
        handler.sendEmptyMessage(MESSAGE_SHOW_PROGRESS);

        // 移除所有延时信号,重新添加
        handler.removeMessages(MESSAGE_FADE_OUT);
        if (timeout != 0)
            handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_FADE_OUT), timeout);
    }

    /**
     * 顶部状态栏
     *
     * @param show
     */
    private void showVideoHead(boolean show) {
        $.id(R.id.rlyVideoHead).visibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * 底部操作栏
     *
     * @param show
     */
    private void showVideoBottom(boolean show) {
        $.id(R.id.rlyBottom).visibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * 左侧悬浮工具栏
     *
     * @param show
     */
    private void showVideoLiftTool(boolean show) {
        $.id(R.id.flyLiftTool).visibility(show ? View.VISIBLE : View.GONE);
        // Hiding the left toolbar also closes the EPG panel that belongs to it.
        if (!show) $.id(R.id.llyEpg).gone();
    }

    /**
     * 右侧悬浮工具栏
     *
     * @param show
     */
    private void showVideoRightTool(boolean show) {
        $.id(R.id.flyRightTool).visibility(show ? View.VISIBLE : View.GONE);
        // Hiding the right toolbar also closes the program list panel.
        if (!show) $.id(R.id.flyProgram).gone();
    }

    /**
     * 录制
     *
     * @param show
     */
    private void showVideoRecord(boolean show) {
        // Toggles the same recording overlay as showRecord.
        $.id(R.id.flyRecord).visibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * 加载图层
     *
     * @param show
     */
    private void showVideoLoad(boolean show) {
        $.id(R.id.videoLoading).visibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * 播放状态
     *
     * @param play
     */
    private void updatePlay(boolean play) {
        $.id(R.id.ivPlay).image(play ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    /**
     * 提示图层
     *
     * @param show
     */
    private void showVideoTip(boolean show) {
        $.id(R.id.llyTipControl).visibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * 显示录制
     *
     * @param show
     */
    private void showRecord(boolean show) {
        $.id(R.id.flyRecord).visibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * 按键音量控制
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed and routed through setAudioVolume, so the in-app box shows
        // instead of the system change.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                volumeAdd();
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                volumeSubtract();
                return true;

            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_B:
                return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * handler启动计时器
     */
    private void startTimer() {
        // The first tick lands one second after recording starts, and TimerRunnable then re-posts
        // itself every second.
        handler.postDelayed(TimerRunnable, 1000);
    }

    /**
     * 停止录制
     */
    private void stopTimer() {
        // The counter and its text are zeroed before the callback is removed, so the next
        // recording starts at 0.
        timer = 0;
        $.id(R.id.tvRecordTime).text(Unit.generateTime(timer));
        handler.removeCallbacks(TimerRunnable);
    }

    @Override
    protected void onPause() {
        // onPause stops playback and onStop pauses the tuner; onResume probes and starts again.
        if (mClient != null)
            mClient.stopPlay();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mClient != null)
            mClient.setProbe(ISDBTClient.TUNER_PAUSE);
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the keep-screen-on flag is released and the listener is
        // detached, so later client events no longer reach this activity.
        super.onBackPressed();
        // 关闭窗口保持
        sfHolder.setKeepScreenOn(false);
        // 关闭后应先移除
        if (mClient != null) mClient.setEventListener(null);
        // 关闭播放器
        finish();
    }

    @Override
    protected void onDestroy() {
        // A recording still running ends with the screen, and so does its self-reposting timer.
        if (isRecording && mClient != null) mClient.stopRecord();
        // The self-posting timer is removed so it cannot keep running on this destroyed activity.
        handler.removeCallbacks(TimerRunnable);
        // 释放句柄
        mClient = null;
        // With mClient null, the guarded calls in onEvent and the surface callbacks skip the
        // client from here on.
        super.onDestroy();
    }

    /**
     * ISDBT事件监听
     */
    private class ISDBTEventListener implements ISDBTClient.OnEventListener {

        @Override
        public void onSubtitle(int[] param, int width, int height, int Language, boolean bDraw) {
            // Only Language value 1 is drawn or cleared; any other value is ignored. bDraw chooses
            // between drawing and clearing.
            if (Language != 1) return;
            if (bDraw)
                drawSubtitle(param, width, height);
            else
                clearSubtitle();
        }

        @Override
        public void onConnected(ISDBTClient client) {
            // open_device runs on the callback thread, and only the result toast is posted to the
            // UI thread.
            boolean open = mClient.open_device() >= 0;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (open) {
                        Unit.showToast("Tuner activation Success");
                    } else {
                        Unit.showToast("Tuner activation failed");
                    }
                }
            });
        }

        @Override
        public void onEvent(ISDBTClient client, final ISDBTEvent event) {
            // Each event name is appended to the log file before dispatch. The long group of names
            // below falls through to break with no action.
            if (event == null || mClient == null) return;
            /* 事件名写入日志文件 */
            String text = event.getEventName() + "\n";
            FileUnit.input2File(text);

            switch (event.getEventName()) {
                case "CIPL_PGD_ServiceAdd":
                case "CIPL_PGD_ServiceRemove":
                case "CIPL_PGD_ServiceUpdate":
                case "CIPL_PGD_ServiceResorting":
                case "CIPL_TVC_ServiceChanging":
                case "CIPL_TVC_AudioChanged":
                case "CIPL_TVC_SubtitleChanged":
                case "CIPL_TVC_BroadcastUrl":
                case "CIPL_TVC_ParentalPass":
                case "CIPL_MPL_SpeedChanged":
                case "CIPL_MPL_StateChanged":
                case "CIPL_MPL_AudioInfoReady":
                case "CIPL_MPL_VideoInfoReady":
                case "CIPL_MPL_FirstData":
                case "CIPL_MPL_FirstAudioFrame":
                case "CIPL_MPL_FirstVideoFrame":
                case "CIPL_MPL_AudioVolume":
                case "CIPL_MPL_EQStatusChanged":
                case "CIPL_MPL_UOPChanged":
                case "CIPL_TVC_SignalReport":
                case "CIPL_TVC_SigQltCtrl":
                case "CIPL_TVC_ServiceChanged":
                case "CIPL_PGD_LockUpdating":
                case "CIPL_PGD_UnlockUpdated":
                case "CIPL_GUI_HeartBeat":
                case "CIPL_PGD_ProgramUpdate":
                case "CIPL_PGD_ProgramFreeToAir":
                    break;
                case "CIPL_TVC_InitialEnd":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A value of 0 reloads the channel list from the client; any other
                            // value shows the failure toast.
                            if (event.value == 0) getList();
                            else Unit.showToast("Tuner activation failed.");
                        }
                    });
                    break;
                case "CIPL_TVC_LockUpdating":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Unit.showToast("CIPL_TVC_LockUpdating");
                        }
                    });
                    break;

                case "CIPL_MPL_VideoSrcChanged":
                    // value and valueext carry the new video width and height. The surface buffer
                    // is fixed to that size, and the play icon and playState switch to playing.
                    final int width = event.value;
                    final int height = event.valueext;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 修改SurfaceView的尺寸
                            sfHolder.setFixedSize(width, height);
                            updatePlay(true);
                            playState = true;
                        }
                    });
                    break;
                case "CIPL_TVC_SignalChanged":
                    // A value of 2 shows the default signal text; any other value reads quality
                    // from the client and maps it through showSignal.
                    final int signalDisplay = event.value;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (signalDisplay == 2) {
                                tvSignal.setText(getString(R.string.main_default_signal_strength));
                            } else {
                                int quality = mClient.getQuality();
                                showSignal(quality);
                            }
                        }
                    });
                    break;
                case "CIPL_TVC_StreamTimeGet":
                    // The client time is in seconds, so it is multiplied by 1000 for the
                    // millisecond Date. toString formats it in the device's default time zone.
                    long nTimeStamp = mClient.epg_get_utc_time() * 1000L;
                    Date tmpTime = new Date(nTimeStamp);
                    final String stream_time = tmpTime.toString();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            $.id(R.id.tvStreamTime).text(stream_time != null ? stream_time : "");
                        }
                    });
                    break;
            }
        }
    }

    /**
     * surfaceView 绑定
     */
    private class sfHolderCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mClient != null) {
                // Passing a null surface and rect detaches the video window; a return of 0 is
                // logged as success.
                if (mClient.setVideoWindow(null, null) == 0) {
                    VLog.e(TAG, "Video window removal successfully.");
                } else
                    VLog.e(TAG, "Video window removal failed.");
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (mClient != null) {
                // The video window is given the new surface with a rect of the 16:9 size measured
                // in the pre-draw listener.
                Rect rect = new Rect(0, 0, sfvWidth, sfvHeight);
                if (mClient.setVideoWindow(holder.getSurface(), rect) == 0) {
                    VLog.e(TAG, "Video window set successfully.");
                } else
                    VLog.e(TAG, "Video window set failed.");
            }
        }
    }

    /**
     * 手势监听器
     */
    private class GestureListener implements GestureDetector.OnGestureListener {
        /**
         * Per-gesture state: firstTouch picks the mode on the first scroll step, toSeek marks a
         * horizontal drag, volumeControl marks the right half, and zapped allows one channel
         * change per swipe.
         */
        private boolean firstTouch;
        private boolean volumeControl;
        private boolean toSeek;
        private boolean zapped;
        private float percent;

        /**
         * 按下
         *
         * @param e
         * @return
         */
        @Override
        public boolean onDown(MotionEvent e) {
            // Reset on every down event, so each new gesture picks its mode again and may zap
            // once.
            firstTouch = true;
            zapped = false;
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        /**
         * 单击
         * 显示或者隐藏设置界面
         *
         * @param e
         * @return
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap hides shown controls. When they are hidden, a tap shows them, except while
            // recording, when it shows a toast instead.
            if (isShowing) {
                hide(false);
            } else {
                if (isRecording)
                    Unit.showToast(R.string.recording_video);
                else
                    show(defaultTimeout);
            }
            return true;
        }

        /**
         * 移动手势
         *
         * @param e1
         * @param e2
         * @param distanceX
         * @param distanceY
         * @return
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // x and y are measured from the gesture's first down point, not the last step. The
            // step distances are only used on the first scroll to choose the axis; for example, 12
            // px sideways and 5 px down picks seek mode.
            float mOldX = e1.getX(), mOldY = e1.getY();
            float y = mOldY - e2.getY();
            float x = mOldX - e2.getX();

            if (firstTouch) {
                toSeek = Math.abs(distanceX) >= Math.abs(distanceY);
                // The start x, in view coordinates, is compared with half the display width to
                // split volume from brightness.
                volumeControl = mOldX > screenWidthPixels * 0.5f;
                firstTouch = false;
            }

            if (toSeek) { // 拖动
                // A horizontal drag is measured from where the gesture started, as a fraction of
                // the video width, and a drag to the right is positive. For example, on a 1000 px
                // wide view a 130 px drag gives 0.13, which is over the 0.12 threshold, so next()
                // runs. A drag to the left of the same size runs prev(). One swipe zaps once.
                percent = -x / sfvPlay.getWidth();

                if (percent > 0) {
                    if (Math.abs(percent) > 0.12 && !zapped) {
                        next();
                        zapped = true;
                    }
                } else {
                    if (Math.abs(percent) > 0.12 && !zapped) {
                        prev();
                        zapped = true;
                    }
                }
            } else {
                // Upward movement is positive. For example, dragging 300 px up on a 600 px tall
                // view gives 0.5, which the slide handlers add to their starting level.
                percent = y / sfvPlay.getHeight();

                if (volumeControl) { // 音量 y控制
                    onVolumeSlide(percent);
                } else {  // 亮度
                    onBrightnessSlide(percent);
                }
            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Returning false keeps flings unhandled, so the touch listener still runs endGesture
            // on the lift.
            return false;
        }
    }

    private class Query {
        /**
         * The single current view, rebound by every id() call; it is null when the id is not found
         * in this activity.
         */
        private View view;

        public Query() {

        }

        public Query id(int id) {
            // Looks up the view with the activity's findViewById each time and returns this, so
            // calls chain.
            view = findViewById(id);
            return this;
        }

        public Query image(int resId) {
            // Does nothing unless the current view is an ImageView, so a wrong id fails silently.
            if (view instanceof ImageView) {
                ((ImageView) view).setImageResource(resId);
            }
            return this;
        }

        public Query visible() {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            return this;
        }

        public Query gone() {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            return this;
        }

        public Query invisible() {
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
            return this;
        }

        public Query clicked(View.OnClickListener handler) {
            if (view != null) {
                view.setOnClickListener(handler);
            }
            return this;
        }

        public Query text(CharSequence text) {
            // Does nothing unless the current view is a TextView; the instanceof check already
            // excludes null.
            if (view != null && view instanceof TextView) {
                ((TextView) view).setText(text);
            }
            return this;
        }

        public Query visibility(int visible) {
            if (view != null) {
                view.setVisibility(visible);
            }
            return this;
        }

        public boolean isVisible() {
            if (view != null) {
                // A missing view counts as not visible, and so does INVISIBLE, since only VISIBLE
                // returns true.
                return view.getVisibility() == View.VISIBLE;
            }
            return false;
        }
    }
}
