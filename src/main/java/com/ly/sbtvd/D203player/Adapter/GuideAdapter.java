/*
 * Binds EPG.Detail entries into list rows as start time, "--", end time, six spaces, then the
 * program name.
 */
package com.ly.sbtvd.D203player.Adapter;

import com.ly.sbtvd.D203player.Model.EPG;
import com.ly.sbtvd.D203player.R;

public class GuideAdapter extends CommonAdapter<EPG.Detail> {

    public GuideAdapter() {
        super(R.layout.list_item);
    }

    @Override
    public void convert(ViewHolder holder, EPG.Detail info) {
        String title = info.getStartTime() + "--" + info.getEndTime() + "      " + info.getName();
        holder.setText(R.id.tvTitle, title);
    }
}
