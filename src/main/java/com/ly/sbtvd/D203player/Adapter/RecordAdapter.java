/*
 * Lists recording files in one of three layouts picked by the layout ID given at construction. The
 * list and program layouts mark the file whose path equals selPath ignoring case; any other layout
 * shows a thumbnail loaded through ImageLoad, the file name, and its last-modified time formatted
 * by Unit.formatTime.
 */
package com.ly.sbtvd.D203player.Adapter;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import com.ly.sbtvd.D203player.Common.ImageLoad;
import com.ly.sbtvd.D203player.Common.Unit;
import com.ly.sbtvd.D203player.R;

import java.io.File;

public class RecordAdapter extends CommonAdapter<File> {

    private final int mLayoutID;
    private String selPath;
    /**
     * Stays null with the one-argument constructor, and then the default layout leaves rows
     * unbound.
     */
    private Activity mActivity;

    public RecordAdapter(int mLayoutID) {
        super(mLayoutID);
        this.mLayoutID = mLayoutID;
    }

    public RecordAdapter(Activity mActivity, int mLayoutID) {
        super(mLayoutID);
        this.mLayoutID = mLayoutID;
        this.mActivity = mActivity;
    }

    /**
     * Compared with File.getPath ignoring case, and a null path matches no file; the list is not
     * redrawn here.
     */
    public void setSelID(String selPath) {
        this.selPath = selPath;
    }

    @Override
    public void convert(ViewHolder holder, File info) {
        String title = info.getName();

        switch (mLayoutID) {
            case R.layout.list_item:
                holder.setBackgroundResource(R.id.tvTitle, info.getPath()
                        .equalsIgnoreCase(selPath) ? R.color.bg_color : R.color.transparent);
                holder.setText(R.id.tvTitle, title);
                break;
            case R.layout.program_item:
                boolean isSelected = info.getPath().equalsIgnoreCase(selPath);
                holder.setSelected(R.id.ivChannelIcon, isSelected);
                holder.setImageResource(R.id.ivChannelIcon, R.drawable.channel_bg);
                holder.setText(R.id.tvChannelTitle, title);
                break;
            default:
                if (mActivity != null) {
                    ImageView imageView = holder.getViewByID(R.id.ivCover);
                    ImageLoad.displayVideoImage(mActivity, Uri.fromFile(info), imageView);
                    holder.setText(R.id.tvName, title);
                    holder.setText(R.id.tvDescribe, Unit.formatTime(info.lastModified()));
                }
                break;
        }
    }
}
