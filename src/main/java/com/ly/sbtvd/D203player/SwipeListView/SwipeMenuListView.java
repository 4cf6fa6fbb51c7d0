/*
 * onTouchEvent decides whether a gesture is a horizontal swipe. If it is, showMenu records the
 * open row in mOpenPosition and updates the rows currently attached. MenuAdapter re-applies
 * mOpenPosition every time a row is bound, so recycled views stay correct after scrolling.
 * createMenu builds each menu's views from the ISwipeMenuCreator and sends clicks back through
 * getPositionForView. Rows bound while no creator is set get no menu.
 */
package com.ly.sbtvd.D203player.SwipeListView;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView whose rows show their menu at the right end after a left swipe; a right swipe
 * closes it. Each adapter row is wrapped in a horizontal LinearLayout [row | menu], the menu
 * gone unless its row is the open one. Tapping a menu item calls the listener and closes the
 * menu; a plain tap stays an item click.
 */
public class SwipeMenuListView extends ListView {
    private ISwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mMenuListener;
    /**
     * Adapter position whose menu is shown; -1 means none.
     */
    private int mOpenPosition = -1;
    /**
     * Where the current gesture went down; used to measure its travel and to find the swiped row.
     */
    private float mDownX, mDownY;
    /**
     * True once the current gesture has been taken as a swipe; from then on this view consumes its
     * events.
     */
    private boolean mSwiping;

    public SwipeMenuListView(Context context) {
        super(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenuCreator(ISwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mMenuListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The wrapper builds the rows and passes counts, items and ids through to the given
        // adapter.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                // Each new gesture starts out as a possible tap or scroll, not a swipe.
                mSwiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                // A gesture becomes a swipe at most once: when its horizontal travel exceeds both
                // the touch slop and its vertical travel. For example, with a slop of 8 px, dx -20
                // and dy 5 start a swipe, while dx -20 and dy 30 stay a scroll.
                if (!mSwiping && Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                        && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    mSwiping = true;
                    // A left swipe (dx < 0) opens the row under the down point, and a right swipe
                    // closes all menus. pointToPosition returns -1 when the point is off every
                    // row, which also closes all.
                    showMenu(dx < 0 ? pointToPosition((int) mDownX, (int) mDownY) : -1);
                    // The list forgets this gesture, so its end is no item click
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                break;
        }
        // Once a gesture is a swipe, all its later events are swallowed, including the final up;
        // otherwise ListView scrolls and clicks as usual.
        return mSwiping || super.onTouchEvent(ev);
    }

    /**
     * Opens the menu of that position and closes the others; -1 closes all.
     */
    private void showMenu(int position) {
        mOpenPosition = position;
        // Only attached children are updated here; rows bound later take their state from
        // mOpenPosition in getView.
        for (int i = 0; i < getChildCount(); i++) {
            ViewGroup row = (ViewGroup) getChildAt(i);
            // A row without a menu has only its content child.
            if (row.getChildCount() > 1) {
                // Child i shows adapter position getFirstVisiblePosition() + i. For example, with
                // first visible position 4, position 6 opens child 2.
                row.getChildAt(1).setVisibility(getFirstVisiblePosition() + i == position ? VISIBLE : GONE);
            }
        }
    }

    private View createMenu(Context context) {
        final SwipeMenu menu = new SwipeMenu();
        // A fresh SwipeMenu per row, so each row's click listener passes along its own menu
        // object.
        mMenuCreator.create(menu);
        LinearLayout menuView = new LinearLayout(context);
        for (int i = 0; i < menu.mItems.size(); i++) {
            SwipeMenuItem item = menu.mItems.get(i);
            View view;
            // The icon takes precedence; the title is used only when icon is 0.
            if (item.icon != 0) {
                ImageView iv = new ImageView(context);
                iv.setScaleType(ImageView.ScaleType.CENTER);
                iv.setImageResource(item.icon);
                view = iv;
            } else {
                TextView tv = new TextView(context);
                tv.setGravity(Gravity.CENTER);
                tv.setText(item.title);
                // A size of 0 keeps the TextView default; otherwise setTextSize(int) takes the
                // value in sp.
                if (item.titleSize > 0) tv.setTextSize(item.titleSize);
                tv.setTextColor(item.titleColor);
                view = tv;
            }
            view.setBackground(item.background);
            // Copied into a final local so the listener reports this item's index.
            final int index = i;
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is looked up at click time, because a recycled row may now show
                    // a different position.
                    int position = getPositionForView(v);
                    // The menu is closed first, so mOpenPosition is already -1 when the listener
                    // runs.
                    showMenu(-1);
                    if (mMenuListener != null) {
                        mMenuListener.onMenuItemClick(position, menu, index);
                    }
                }
            });
            // Width is the item's width in px; height fills the row.
            menuView.addView(view, new LinearLayout.LayoutParams(item.width, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return menuView;
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * Wraps each row of the given adapter together with its menu.
     */
    private class MenuAdapter extends BaseAdapter {
        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
            // Forwards the wrapped adapter's change notices, so the list refreshes when the
            // caller's data changes.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public int getViewTypeCount() {
            // Same view types as the wrapped adapter, so a convertView of a given type holds a
            // wrapper whose content is of that type.
            return mAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView can only be a wrapper made by this method, so the cast holds; its child
            // 0 is the old content view.
            LinearLayout row = (LinearLayout) convertView;
            View old = row == null ? null : row.getChildAt(0);
            // The wrapped adapter may reuse old or return a new view.
            View content = mAdapter.getView(position, old, parent);
            if (row == null) {
                row = new LinearLayout(parent.getContext());
            }
            // A new content view replaces the old one at index 0, which keeps the menu at index 1.
            if (content != old) {
                if (old != null) row.removeView(old);
                ViewGroup.LayoutParams lp = content.getLayoutParams();
                // Width 0 with weight 1 lets the content take all the width the menu leaves. The
                // content keeps its own height, or WRAP_CONTENT when it has no layout params.
                row.addView(content, 0, new LinearLayout.LayoutParams(0,
                        lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height, 1));
            }
            // The menu is added only once per wrapper; reused wrappers keep theirs.
            if (row.getChildCount() == 1 && mMenuCreator != null) {
                row.addView(createMenu(parent.getContext()),
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            if (row.getChildCount() > 1) {
                // A recycled wrapper may still show another row's open menu, so visibility is
                // reset from mOpenPosition on every bind.
                row.getChildAt(1).setVisibility(position == mOpenPosition ? VISIBLE : GONE);
            }
            return row;
        }
    }
}
