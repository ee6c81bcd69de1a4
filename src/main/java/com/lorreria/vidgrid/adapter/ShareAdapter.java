/*
 * Lists share targets, pairing each label in the adapter's items with the drawable resource id at
 * the same index in icons. A row view is inflated only when no convertView is given, and is
 * otherwise reused.
 */
package com.lorreria.vidgrid.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lorreria.vidgridfree.R;

public class ShareAdapter extends ArrayAdapter<String> {

    private int[] icons;

    public ShareAdapter(Context context, String[] objects, int[] icons) {
        super(context, R.layout.item_share, objects);
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null){
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_share, null);
        }

        TextView text = (TextView) ButterKnife.findById(convertView, R.id.text);
        ImageView icon = (ImageView) ButterKnife.findById(convertView, R.id.icon);

        text.setText(getItem(position));
        // icons must hold a resource id for every label position, or this index throws.
        icon.setImageResource(icons[position]);

        return convertView;
    }
}
