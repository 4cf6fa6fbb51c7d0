/*
 * Lists EPG day entries by their week label and marks the row whose position equals mSelectID with
 * a background color.
 */
package com.ly.sbtvd.D203player.Adapter;

import android.view.View;

import com.ly.sbtvd.D203player.Model.EPG;
import com.ly.sbtvd.D203player.R;

public class WeekAdapter extends CommonAdapter<EPG> {

    /**
     * A list position, not an ID; defaults to the first row.
     */
    private int mSelectID = 0;

    public WeekAdapter() {
        super(R.layout.list_item);
    }

    public void setDefSelect(int defSelect) {
        this.mSelectID = defSelect;
    }

    public int getSelectID() {
        return mSelectID;
    }

    @Override
    public void convert(ViewHolder holder, EPG info) {
        //主要高度相等或者父容器
        View view = holder.getConvertView();
        // Gives each row a seventh of the parent's height, e.g. 700 px gives 100 px rows; before
        // the parent is laid out this is 0.
        view.getLayoutParams().height = holder.getParentHeight() / 7;
        holder.setText(R.id.tvTitle, info.getWeek());
        holder.setBackgroundResource(R.id.tvTitle, mSelectID == holder.getPosition() ?
                R.color.bg_color : R.color.transparent);
    }

}
