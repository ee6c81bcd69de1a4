/*
 * Dialog fragment that shows an error message under the app name in a custom layout, with an OK
 * button that dismisses it. The message is set through the chained message methods before the
 * fragment is shown. onCreateDialog then builds an AlertDialog from those fields.
 */
package com.belveno.dev.common.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belveno.dev.common.R;

public class ErrorDialog extends DialogFragment {
    private String  message;
    private int     messageId;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Wrapping the activity in a light device-default theme makes the builder and its dialog
        // use that theme rather than the activity's own.
        final ContextThemeWrapper   context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Light);
        final AlertDialog           ad      = new AlertDialog.Builder(context).create();
        View                        dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.common_dialog_error, null);
        Button                      okay    = (Button) dialogLayout.findViewById(R.id.buttonOk);
        TextView                    msg     = (TextView) dialogLayout.findViewById(R.id.message);
        TextView                    title   = (TextView) dialogLayout.findViewById(R.id.title);

        title.setText(R.string.app_name);

        // A string message wins over a resource id; if neither is set, the layout's own text for
        // the message view stays.
        if (message != null)
            msg.setText(message);
        else if (messageId != 0)
            msg.setText(messageId);

        okay.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 ad.dismiss();
             }
        });

        ad.setView(dialogLayout);

        return ad;
    }

    /**
     * Returns this so calls chain, e.g. new ErrorDialog().message(id); calling the String form as
     * well makes the string win.
     */
    public ErrorDialog message(int msgId) {
        messageId = msgId;
        return this;
    }

    public ErrorDialog message(String msg) {
        message = msg;
        return this;
    }
}
