/*
 * Binds Channel items into one of three row layouts picked by the layout ID given at construction,
 * marking the row whose channel ID equals the value last passed to setSelID. The list layout marks
 * it with a background color, the program layout through the icon's selected state, and any other
 * layout shows a fixed cover image with no mark.
 */
package com.ly.sbtvd.D203player.Adapter;

import com.ly.sbtvd.D203player.R;
import com.ly.sbtvd.D203player.cipl.Channel;

public class ChannelAdapter extends CommonAdapter<Channel> {

    private final int mLayoutID;
    /**
     * Starts at 0, so until setSelID is called a channel whose ID is 0 is drawn as selected; a new
     * value only shows once the list rebinds its rows.
     */
    private int selID;

    public ChannelAdapter(int mLayoutID) {
        super(mLayoutID);
        this.mLayoutID = mLayoutID;
    }

    public void setSelID(int selID) {
        this.selID = selID;
    }

    @Override
    public void convert(ViewHolder holder, Channel info) {
        String title = info.getName();

        switch (mLayoutID) {
            case R.layout.list_item:
                holder.setBackgroundResource(R.id.tvTitle, selID == info.getChId()
                        ? R.color.bg_color : R.color.transparent);
                holder.setText(R.id.tvTitle, title);
                break;
            case R.layout.program_item:
                holder.setSelected(R.id.ivChannelIcon, selID == info.getChId());
                holder.setImageResource(R.id.ivChannelIcon, R.drawable.channel_bg);
                holder.setText(R.id.tvChannelTitle, title);
                break;
            default:
                holder.setImageResource(R.id.ivCover, R.drawable.video);
                holder.setText(R.id.tvName, title);
                break;
        }
    }
}
