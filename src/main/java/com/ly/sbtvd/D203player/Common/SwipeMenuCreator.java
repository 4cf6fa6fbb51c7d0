package com.ly.sbtvd.D203player.Common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.ly.sbtvd.D203player.R;
import com.ly.sbtvd.D203player.SwipeListView.ISwipeMenuCreator;
import com.ly.sbtvd.D203player.SwipeListView.SwipeMenu;
import com.ly.sbtvd.D203player.SwipeListView.SwipeMenuItem;

public class SwipeMenuCreator implements ISwipeMenuCreator {
    private Context mContext;

    public SwipeMenuCreator(Context context) {
        mContext = context;
    }

    @Override
    public void create(SwipeMenu menu) {
        // create "open" item
        SwipeMenuItem openItem = new SwipeMenuItem(mContext);

        // set item background
        openItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9,
                0xCE)));

        // set item width
        openItem.setWidth(Unit.dp2px(80, mContext));

        // set item title
        openItem.setTitle(R.string.play);

        // set item title fontsize
        openItem.setTitleSize(18);

        // set item title font color
        openItem.setTitleColor(Color.WHITE);

        // add to menu
        menu.addMenuItem(openItem);

        // create "delete" item
        SwipeMenuItem deleteItem = new SwipeMenuItem(
                mContext);

        deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
                0x25)));

        deleteItem.setWidth(Unit.dp2px(80, mContext));

        // The delete item shows only an icon and has no title.
        deleteItem.setIcon(R.drawable.ic_delete);

        // add to menu
        menu.addMenuItem(deleteItem);
    }
}
