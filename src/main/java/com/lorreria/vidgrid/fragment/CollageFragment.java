/*
 * Base for collage screens that holds the collage being edited, set from outside through
 * setCollage, and a billing helper that subclasses assign. showBuyDialog offers the full version
 * and passes a Buy tap to the helper's upgrade flow.
 */
package com.lorreria.vidgrid.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lorreria.vidgrid.inapp.VGIabHelper;
import com.lorreria.vidgrid.model.Collage;
import com.lorreria.vidgridfree.R;

public class CollageFragment extends Fragment {

    protected Collage collage;
    protected VGIabHelper iabHelper;

    public void setCollage(Collage collage) {
        this.collage = collage;
    }

    public Collage getCollage() {
        return collage;
    }

    protected void showBuyDialog() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
        dlg.setTitle(R.string.alert_buy_full_title);
        dlg.setMessage(R.string.alert_buy_full);
        dlg.setPositiveButton(android.R.string.cancel, null);
        dlg.setNegativeButton(R.string.btn_buy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The tap can come after the fragment has left its activity, or before a subclass
                // has set the helper, so both are checked before the flow starts.
                if (iabHelper != null && getActivity() != null)
                    iabHelper.startUpgradeFlow(getActivity());
            }
        });
        AlertDialog dlgShw = dlg.show();

        // The message view is looked up on the dialog returned by show and is centred only if it
        // is found.
        TextView txtMessage = ButterKnife.findById(dlgShw, android.R.id.message);
        if (txtMessage != null)
            txtMessage.setGravity(Gravity.CENTER);
    }
}
