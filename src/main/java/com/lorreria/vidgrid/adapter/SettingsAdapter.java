/*
 * Lists settings rows, each showing a title from the adapter's items and a subtitle from the
 * subtitles array at the same index, and reuses a given convertView. The last row is never
 * clickable, and the first row is also disabled while the app reports premium.
 */
package com.lorreria.vidgrid.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import butterknife.ButterKnife;

import com.lorreria.vidgrid.app.TheApp;
import com.lorreria.vidgridfree.R;
import com.belveno.dev.common.view.TypefaceTextView;

public class SettingsAdapter extends ArrayAdapter<String> {

    private String[] subtitles;

    public SettingsAdapter(Context context, String[] objects, String[] subtitles) {
        super(context, R.layout.item_settings, objects);
        this.subtitles = subtitles;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_settings, null);
        }

        TypefaceTextView title = (TypefaceTextView) ButterKnife.findById(convertView, R.id.itemTitle);
        TypefaceTextView subtitle = (TypefaceTextView) ButterKnife.findById(convertView, R.id.itemSubtitle);
        title.setText(getItem(position));
        // subtitles must have an entry for every item position, or this index throws.
        subtitle.setText(subtitles[position]);

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // With 5 rows, position 4 is always disabled, and position 0 is disabled only when
        // premium. Every other row falls back to the default.
        if (position == getCount() -1 || (position == 0 && TheApp.getApp().isPremium())) {
            return false;
        }
        return super.isEnabled(position);
    }
}
