/*
 * Backs the home menu with three fixed entries built in the constructor, each drawn as an icon
 * above its title.
 */
package com.ly.sbtvd.D203player.Adapter;

import com.ly.sbtvd.D203player.Act.App;
import com.ly.sbtvd.D203player.Model.Home;
import com.ly.sbtvd.D203player.R;

import java.util.ArrayList;
import java.util.List;

public class HomeAdapter extends CommonAdapter<Home> {

    public HomeAdapter() {
        super(R.layout.home_item);
        List<Home> list = new ArrayList<>();
        list.add(new Home(App.getStrings(R.string.live_tv), R.drawable.tv_click, 0));
        list.add(new Home(App.getStrings(R.string.records), R.drawable.recode_click, 2));
        list.add(new Home(App.getStrings(R.string.set), R.drawable.set_click, 4));
        // refreshData copies these entries into the adapter's own list; the local list is not
        // kept.
        refreshData(list);
    }

    @Override
    public void convert(ViewHolder holder, Home info) {
        holder.setImageResource(R.id.ivHomeIcon, info.icon);
        holder.setText(R.id.tvHomeTitle, info.title);
    }
}
