/*
 * Error dialog that shows a local string resource for a service error code when one is mapped, and
 * otherwise the server's own text.
 */
package com.belveno.dev.common.dialogs;

public class ServiceErrorDialog extends ErrorDialog {

    public ErrorDialog serviceError(int errorCode, String serverMessage) {
        int localMessageId = getMessageIdByErrorCode(errorCode);
        if (localMessageId != 0) {
            message(localMessageId);
        } else {
            message(serverMessage);
        }
        return this;
    }

    /**
     * 0 means no local message; this version maps nothing, so the server text is used unless a
     * subclass overrides it.
     */
    protected int getMessageIdByErrorCode(int errorCode) {
        return 0;
    }

}
