/*
 * Shows recorded files in a swipe-menu list, filtered by the text typed in the name box. Each text
 * change and each resume calls getList, which replaces mFileList and hands it to the adapter. Row
 * taps and swipe-menu actions then index into that same list, so positions always refer to the
 * latest query. Playing sends the file to the system as a video view intent, and deleting asks for
 * confirmation first, then removes the file and reloads.
 */
package com.ly.sbtvd.D203player.Act;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ly.sbtvd.D203player.Adapter.RecordAdapter;
import com.ly.sbtvd.D203player.Common.CurDialog;
import com.ly.sbtvd.D203player.Common.SwipeMenuCreator;
import com.ly.sbtvd.D203player.Common.Unit;
import com.ly.sbtvd.D203player.Db.FileUnit;
import com.ly.sbtvd.D203player.Interface.IDialogCallBack;
import com.ly.sbtvd.D203player.R;
import com.ly.sbtvd.D203player.SwipeListView.SwipeMenu;
import com.ly.sbtvd.D203player.SwipeListView.SwipeMenuListView;

import java.io.File;
import java.util.List;

/**
 * 录音
 */
public class RecordAct extends BaseActivity implements AdapterView.OnItemClickListener, SwipeMenuListView.OnMenuItemClickListener {

    private final static String TAG = "----RecodeAct";


    private SwipeMenuListView lvRecord;//录音
    private ImageView ivSearch;//搜索图片
    private EditText etName;//查询名字
    private RecordAdapter adapter;//录音列表适配器
    /**
     * The list most recently passed to the adapter; click positions index into it, so it must only
     * be replaced together with refreshData.
     */
    private List<File> mFileList;//列表
    private Context mContext;

    @Override
    protected void initView() {
        TextView tvHeadTitle = findViewById(R.id.tvHeadTitle);
        tvHeadTitle.setText(R.string.records);
        ImageView ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(this);
        lvRecord = findViewById(R.id.lvRecord);
        lvRecord.setOnItemClickListener(this);
        lvRecord.setOnMenuItemClickListener(this);

        etName = findViewById(R.id.etName);
        ivSearch = findViewById(R.id.ivSearch);
        ivSearch.setOnClickListener(this);
        //设置监听
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //设置图片
                showICon(s);
                // The list is re-queried on every edit, so it always matches the current trimmed
                // text.
                getList();
            }
        });
    }

    /**
     * 输入框旁的图标
     *
     * @param s
     */
    private void showICon(Editable s) {
        // An empty box shows the search icon; any text shows the clear icon, and tapping that icon
        // empties the box through onClick.
        if (TextUtils.isEmpty(s)) {
            ivSearch.setImageResource(R.drawable.search);
        } else {
            ivSearch.setImageResource(R.drawable.clear);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        mContext = this;
        adapter = new RecordAdapter(this, Unit.getLayoutID(0));
        lvRecord.setAdapter(adapter);
        //设置菜单图标
        lvRecord.setMenuCreator(new SwipeMenuCreator(mContext));
    }

    @Override
    protected void onResume() {
        // The list is reloaded on each resume, so files added or removed while the screen was
        // hidden show up.
        getList();
        super.onResume();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_record;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                onBackPressed();
                break;
            case R.id.ivSearch:
                //点击清空输入框
                etName.setText("");
                break;
        }
    }

    /**
     * 获取列表
     */
    private void getList() {
        // Trimming makes whitespace-only input count as empty, so it lists all records instead of
        // searching.
        String name = etName.getText().toString().trim();
        if (!TextUtils.isEmpty(name)) {
            //根据名字查询数据，有多少同名文件就有多少个数据
            mFileList = FileUnit.getRecordByName(name);
        } else {
            //获取所有未删除的文件
            mFileList = FileUnit.getAllRecord();
        }
        adapter.refreshData(mFileList);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openAct(mFileList.get(position));
    }

    @Override
    public boolean onMenuItemClick(int position, SwipeMenu menu, final int index) {

        // index is the position of the tapped button within the swiped row's menu, and position is
        // the row in mFileList.
        final File record = mFileList.get(position);
        switch (index) {
            case 0://播放
                openAct(record);
                break;
            case 1://删除
                String msg = getString(R.string.delete_file_inquiry, record.getName());
                CurDialog.queryBox(mContext, msg, new IDialogCallBack() {
                    @Override
                    public void onSuccess(boolean ok) {
                        if (ok) {
                            // After the file is deleted the list is rebuilt from FileUnit rather
                            // than dropping the row locally, so the view shows what is left on
                            // storage.
                            record.delete();
                            getList();

                        }
                    }
                });
                break;
        }
        return false;
    }


    private void openAct(File file) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(file);
        i.setDataAndType(uri, "video/*");
        startActivity(i);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
