/*
 * Dialog fragment that asks the user for text. A custom layout, light device-default by default,
 * holds a title, an optional message, an edit field, and OK and Cancel buttons. Callers configure
 * it through the setters and prompt methods before it is shown, and onCreateDialog builds the
 * AlertDialog from those fields. The caller's OK listener reads the typed text through getPrompt,
 * while Cancel only dismisses.
 */
package com.belveno.dev.common.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belveno.dev.common.R;

public class PromptDialog extends DialogFragment {
    private String  message;
    private int     messageId;
    private View.OnClickListener    okayClick;
    /**
     * promptEdit and okay are assigned in onCreateDialog, so they stay null until the dialog has
     * been built.
     */
    private EditText    promptEdit;
    private View        okay;
    private int         type;
    /**
     * A layout set through setLayoutId is searched for the same ids; title, message, promptEdit
     * and buttonCancel are used on every build.
     */
    private int         layoutId = R.layout.common_dialog_prompt;
    private int         themeId  = android.R.style.Theme_DeviceDefault_Light;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ContextThemeWrapper   context = new ContextThemeWrapper(getActivity(), themeId);
        final AlertDialog           ad      = new AlertDialog.Builder(context).create();
        View                        dialogLayout = getActivity().getLayoutInflater().inflate(layoutId, null);
        View                        cancel;
        TextView                    msg;
        TextView                    title;

        okay    = dialogLayout.findViewById(R.id.buttonOk);
        cancel  = dialogLayout.findViewById(R.id.buttonCancel);
        msg     = (TextView) dialogLayout.findViewById(R.id.message);
        title   = (TextView) dialogLayout.findViewById(R.id.title);

        promptEdit = (EditText) dialogLayout.findViewById(R.id.promptEdit);
        // type stays 0 unless setInputType was called; then the layout's input type is kept.
        if (type != 0)
            promptEdit.setInputType(type);

        title.setText(R.string.app_name);

        // Here messageId must be positive, unlike ErrorDialog's non-zero test; with no message at
        // all the message view is hidden.
        if (message != null)
            msg.setText(message);
        else if (messageId > 0)
            msg.setText(messageId);
        else
            msg.setVisibility(View.GONE);

        // Nothing here makes OK dismiss the dialog, so the supplied listener has to dismiss it
        // when that is wanted.
        if (okayClick != null)
            okay.setOnClickListener(okayClick);


        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
            }
        });

        ad.setView(dialogLayout);

        return ad;
    }

    public void setLayoutId(int layoutId) { this.layoutId = layoutId; }
    public void setThemeId(int themeId) { this.themeId = themeId; }

    public PromptDialog prompt(View.OnClickListener promptListener) {
        okayClick = promptListener;
        return this;
    }

    /**
     * Each prompt overload sets only its own fields, so after both the int and String forms both
     * values are set and the String is shown.
     */
    public PromptDialog prompt(int msgId, View.OnClickListener promptListener) {
        messageId   = msgId;
        okayClick   = promptListener;
        return this;
    }

    public PromptDialog prompt(String msg, View.OnClickListener promptListener) {
        message     = msg;
        okayClick   = promptListener;
        return this;
    }

    /**
     * Works only after onCreateDialog has run, for example inside the OK listener.
     */
    public String getPrompt() { return promptEdit.getText().toString(); }

    public PromptDialog setInputType(int type) {
        this.type = type;
        return this;
    }
}
