/*
 * A generic BaseAdapter that keeps its own copy of the items, inflates rows through ViewHolder and
 * leaves binding of each item to the subclass's convert. An optional data view and no-data label
 * are swapped by item count. Selection is kept in a separate map from item to flag, so it survives
 * row recycling but depends on the items' equals and hashCode.
 */
package com.ly.sbtvd.D203player.Adapter;

import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class CommonAdapter<T> extends BaseAdapter {

    private static final int ITEM_TYPE_CAMERA = 0;
    private static final int ITEM_TYPE_NORMAL = 1;
    protected boolean isFirst;
    private List<T> mList;
    private int mLayoutID;
    private TextView mTvNoData;
    private View mDataView;
    /**
     * Row height in pixels handed to ViewHolder; 0 keeps the layout's own height.
     */
    private int mItemSize = 0;
    private ArrayMap<T, Boolean> mSelectMap = null;

    public CommonAdapter(int layoutID) {
        initData(layoutID, null, null, 0);
    }

    public CommonAdapter(int layoutID, View dataView, TextView tvNoData) {
        initData(layoutID, dataView, tvNoData, 0);
    }

    public CommonAdapter(int layoutID, View dataView, TextView tvNoData, int mItemSize) {
        initData(layoutID, dataView, tvNoData, mItemSize);
    }

    private void initData(int layoutID, View dataView, TextView tvNoData, int itemSize) {
        mSelectMap = new ArrayMap<>();
        mLayoutID = layoutID;
        mList = new ArrayList<>();
        mDataView = dataView;
        mTvNoData = tvNoData;
        this.mItemSize = itemSize;
        isFirst = true;
    }

    /**
     * Copies the elements into the adapter's own list, so later changes to the caller's list do
     * not show until the next call; a null argument throws at size(). Selection is cleared because
     * its keys belonged to the old items.
     */
    public synchronized void refreshData(List<T> mList) {
        this.mList.clear();
        clearSelectMap();
        if (mList.size() > 0) this.mList.addAll(mList);
        showList(this.mList.size());
        notifyDataSetChanged();
        isFirst = true;
    }

    public List<T> getDataList() {
        return mList;
    }

    /**
     * Updates the empty-state views but does not call notifyDataSetChanged, and the removed item
     * keeps any entry in the selection map.
     */
    public void removeByPosition(int position) {
        mList.remove(position);
        showList(mList.size());
    }

    public void showList(int count) {
        if (mTvNoData != null && mDataView != null) {
            if (count > 0) {
                mTvNoData.setVisibility(View.GONE);
                mDataView.setVisibility(View.VISIBLE);
            } else {
                mTvNoData.setVisibility(View.VISIBLE);
                mDataView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Toggles the flag: an absent or false item becomes true, a true one becomes false; returns
     * the new state.
     */
    public boolean setSelectMap(T info) {
        boolean selState = !(mSelectMap.containsKey(info) && mSelectMap.get(info));
        mSelectMap.put(info, selState);
        return selState;
    }

    public void setSelectMap(T info, boolean selState) {
        mSelectMap.put(info, selState);
    }

    public void setSelectAll(boolean selState) {
        for (T obj : getDataList())
            setSelectMap(obj, selState);
    }

    protected boolean getCheckResult(T obj) {
        return mSelectMap.containsKey(obj) && mSelectMap.get(obj);
    }

    protected void clearSelectMap() {
        if (mSelectMap != null) {
            mSelectMap.clear();
        }
    }

    /**
     * Order follows the map's iteration, not list position; entries toggled back to false stay in
     * the map but are skipped.
     */
    public List<T> getSelectItems() {
        List<T> list = new ArrayList<>();
        for (Map.Entry<T, Boolean> entry : mSelectMap.entrySet()) {
            if (entry.getValue()) {
                list.add(entry.getKey());
            }
        }

        return list;
    }

    public int getSelectCount() {
        return getSelectItems().size();
    }

    /**
     * Returns the first true entry in map iteration order, or null when nothing is selected.
     */
    public T getSelectObject() {
        T obj = null;
        for (Map.Entry<T, Boolean> entry : mSelectMap.entrySet()) {
            if (entry.getValue()) {
                obj = entry.getKey();
                break;
            }
        }

        return obj;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public T getItem(int position) {
        // Null only for an empty list; with items, an out-of-range position still throws.
        return mList.size() > 0 ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder = ViewHolder.get(convertView, parent, mLayoutID, position, mItemSize);
        convert(holder, getItem(position));
        return holder.getConvertView();
    }

    public abstract void convert(ViewHolder holder, T item);

}
