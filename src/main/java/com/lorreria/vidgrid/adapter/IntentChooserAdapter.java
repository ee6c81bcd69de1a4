/*
 * Binds a list of ResolveInfo entries to item_chooser rows, loading each entry's label and icon
 * through the given PackageManager every time a row is shown.
 */
package com.lorreria.vidgrid.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lorreria.vidgridfree.R;

import java.util.List;

/**
 * Rows of share targets, each showing the target activity's label and icon.
 */
public class IntentChooserAdapter extends ArrayAdapter<ResolveInfo> {

    /**
     * Needed by loadLabel and loadIcon; it is set once in the constructor.
     */
    private PackageManager pm;

    public IntentChooserAdapter(Context context, List<ResolveInfo> objects, PackageManager pm) {
        super(context, R.layout.item_chooser, objects);
        this.pm = pm;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; only a fresh row is inflated.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_chooser, null);
        }

        // The row's views are looked up on every bind, since no holder caches them.
        TextView label = (TextView) ButterKnife.findById(convertView, R.id.chooserLabel);
        ImageView icon = (ImageView) ButterKnife.findById(convertView, R.id.chooserIcon);
        ResolveInfo info = getItem(position);
        label.setText(info.loadLabel(pm));
        icon.setImageDrawable(info.loadIcon(pm));

        return convertView;
    }
}
