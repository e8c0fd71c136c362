/*
 * Feeds the drawer ListView from a list of SlideMenuItem, one row per item, with each row's ID
 * equal to its position. getView reuses a recycled row when it is given one and always sets both
 * the icon and the title. A recycled row therefore never keeps another item's values.
 */
package com.valtevik.moviequotes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtevik.moviequotes.ListItems.SlideMenuItem;

import java.util.List;

/**
 * Drawer rows: the icon is child 0 and the title child 1 of each row, as ActivityHome reads them.
 */
public class SlideMenuAdapter extends BaseAdapter {

    /**
     * The caller's list is kept by reference, so later changes to it appear in the rows the next
     * time they are drawn.
     */
    private List<SlideMenuItem> items;
    private Context context;

    public SlideMenuAdapter(List<SlideMenuItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with attachToRoot false because the ListView adds the row itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_slide_menu, parent, false);
        }
        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.imgSlideMenuIcon);
        TextView txtTitle = (TextView) convertView.findViewById(R.id.txtSlideMenuTitle);

        imgIcon.setImageResource(items.get(position).getIcon());
        txtTitle.setText(items.get(position).getTitle());

        return convertView;
    }
}
