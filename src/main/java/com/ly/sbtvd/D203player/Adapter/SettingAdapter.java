/*
 * Feeds an ExpandableListView with a fixed two-level settings menu built once in the constructor
 * from string resources: two groups, each with one child. Group rows show the title and an arrow
 * that follows the expanded state; child rows show the item title and blank a size label. Row
 * views are inflated on first use and reused when the list passes one back.
 */
package com.ly.sbtvd.D203player.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ly.sbtvd.D203player.Model.Set;
import com.ly.sbtvd.D203player.Model.SetItem;
import com.ly.sbtvd.D203player.R;

import java.util.ArrayList;
import java.util.List;

public class SettingAdapter extends BaseExpandableListAdapter {

    private final Context mContext;
    /**
     * Group and child positions index straight into this list and each Set's children.
     */
    private final List<Set> mSetList;

    public SettingAdapter(Context context) {
        this.mContext = context;
        this.mSetList = new ArrayList<>();

        List<SetItem> setItemList1 = new ArrayList<>();
        // The letter passed with each SetItem is stored as given; this adapter never reads it.
        setItemList1.add(new SetItem(getString(R.string.scan_channels), "A"));
        mSetList.add(new Set(getString(R.string.channels), setItemList1));

        List<SetItem> setItemList2 = new ArrayList<>();
        setItemList2.add(new SetItem(getString(R.string.exit_app), "C"));
        mSetList.add(new Set(getString(R.string.system_manage), setItemList2));
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public List<Set> getSetList() {
        return mSetList;
    }

    @Override
    public int getGroupCount() {
        return mSetList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mSetList.get(groupPosition).getChildren().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mSetList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mSetList.get(groupPosition).getChildren().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // IDs are plain positions, so children of different groups share IDs, which matches
        // hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with a null parent, so the layout root's layout_ attributes are not applied
            // as they would be with a parent.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.set_item, null);
        }

        Set set = mSetList.get(groupPosition);
        if (set != null) {
            TextView tvText = convertView.findViewById(R.id.tvText);
            tvText.setText(set.getTitle());
            ImageView ivImg = convertView.findViewById(R.id.ivIcon);
            if (isExpanded) {
                ivImg.setImageResource(R.drawable.down);
            } else {
                ivImg.setImageResource(R.drawable.up);
            }
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.child_item, null);
        }

        SetItem setItem = mSetList.get(groupPosition).getChildren().get(childPosition);

        TextView tvText = convertView.findViewById(R.id.tvCText);
        tvText.setText(setItem.getTitle());

        // The same variable is reused for the size label, which is always blanked so a recycled
        // row shows no stale text.
        tvText = convertView.findViewById(R.id.tvCSize);
        tvText.setText("");

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private String getString(int stringID) {
        return mContext.getString(stringID);
    }

}
