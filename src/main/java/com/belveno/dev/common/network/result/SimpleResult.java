package com.belveno.dev.common.network.result;

/**
 * A web service answer parsed from JSON: {"success": false, "error": {"code": 1, "message": "..."}}.
 */
public class SimpleResult {
    private boolean success;
    private InnerError error;

    public boolean isSuccess() { return success; }

    /**
     * Null when the answer carries no error.
     */
    public InnerError getError() { return error; }

    public static class InnerError {
        private int code;
        private String message;

        public int getCode() { return code; }

        public String getMessage() { return message; }
    }
}
