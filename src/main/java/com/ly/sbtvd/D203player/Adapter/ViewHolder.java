/*
 * Wraps one inflated row and caches its child views by ID so repeated binding avoids findViewById
 * searches. The holder stores itself as the row's tag; get builds a new holder for a fresh row or
 * takes it back from a recycled row's tag and updates position and parent. Each set method looks
 * up a view through the cache, applies one property and returns the holder, so calls can be
 * chained.
 */
package com.ly.sbtvd.D203player.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewHolder {

    /**
     * Keyed by view ID; an ID not found is stored as null and searched again on every later call.
     */
    private final SparseArray<View> mViews;
    private final View mConvertView;
    private ViewGroup mParent;
    private int mPosition;

    private ViewHolder(ViewGroup parent, int layoutID, int position, int itemSize) {
        this.mPosition = position;
        this.mViews = new SparseArray<>();
        // Inflating against the parent without attaching keeps the layout root's size attributes
        // and leaves attachment to the list.
        this.mConvertView = LayoutInflater.from(parent.getContext())
                .inflate(layoutID, parent, false);
        this.mParent = parent;

        // MATCH_PARENT width; for example, itemSize 120 makes every row exactly 120 px tall,
        // and 0 or less keeps the layout's height.
        if (itemSize > 0) {
            mConvertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemSize));
        }

        mConvertView.setTag(this);
    }

    public static ViewHolder get(View convertView, ViewGroup parent, int layoutID, int position, int itemSize) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder(parent, layoutID, position, itemSize);
        } else {
            // Requires every recycled view to come from this class with the same layout; layoutID
            // and itemSize are ignored on this path.
            holder = (ViewHolder) convertView.getTag();
            holder.mPosition = position;
            holder.mParent = parent;
        }
        return holder;
    }

    public <T extends View> T getViewByID(int viewID) {
        View view = mViews.get(viewID);
        if (view == null) {
            view = mConvertView.findViewById(viewID);
            mViews.put(viewID, view);
        }
        // Unchecked cast: asking for the wrong view type fails with ClassCastException at the
        // caller's assignment, not here.
        return (T) view;
    }

    public View getConvertView() {
        return mConvertView;
    }

    public Context getParentContext() {
        return mParent.getContext();
    }

    public int getPosition() {
        return mPosition;
    }

    /**
     * Reads the parent's current height, which is 0 before the parent has been laid out.
     */
    public int getParentHeight() {
        return mParent.getHeight();
    }

    //    ----------------   set data ----------------------------------
    public ViewHolder setText(int viewID, String text) {
        TextView view = getViewByID(viewID);
        view.setText(text);
        return this;
    }

    public ViewHolder setTextColor(int viewID, int textColor) {
        TextView view = getViewByID(viewID);
        view.setTextColor(textColor);
        return this;
    }

    public ViewHolder setImageResource(int viewID, int resID) {
        ImageView view = getViewByID(viewID);
        view.setImageResource(resID);
        return this;
    }

    public ViewHolder setSelected(int viewID, boolean isSelected) {
        View view = getViewByID(viewID);
        view.setSelected(isSelected);
        return this;
    }

    public ViewHolder setImageBitmap(int viewID, Bitmap bm) {
        ImageView view = getViewByID(viewID);
        view.setImageBitmap(bm);
        return this;
    }

    public ViewHolder setBackgroundResource(int viewID, int resID) {
        View view = getViewByID(viewID);
        view.setBackgroundResource(resID);
        return this;
    }

    public ViewHolder setVisibility(int viewID, int state) {
        View view = getViewByID(viewID);
        view.setVisibility(state);
        return this;
    }

    public ViewHolder setChecked(int viewID, boolean checked) {
        CheckBox view = getViewByID(viewID);
        view.setChecked(checked);
        return this;
    }

    /**
     * Requires the view to sit in a RelativeLayout; isLeft false sets ALIGN_PARENT_RIGHT, true
     * sets it to 0, which turns the rule off.
     */
    public ViewHolder setLayoutParams(int viewID, boolean isLeft) {
        View view = getViewByID(viewID);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, !isLeft ? 1 : 0);
        view.setLayoutParams(params);
        return this;
    }

    public ViewHolder setTag(int viewID, Object obj) {
        View view = getViewByID(viewID);
        view.setTag(obj);
        return this;
    }

    public ViewHolder setFocusable(int viewID, boolean isFocus) {
        View view = getViewByID(viewID);
        view.setFocusable(isFocus);
        return this;
    }

    //    ----------------   set data ----------------------------------

}
