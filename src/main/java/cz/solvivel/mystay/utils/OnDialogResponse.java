package cz.solvivel.mystay.utils;

/**
 * Dialog result callback; the meaning of both codes is set per caller.
 */
public interface OnDialogResponse {
    /**
     *
     * @param response is a response code (f.i. yes/no)
     * @param dialogId is the id the caller gave when showing the dialog
     * @return result (success) is the result of processed message
     */
    boolean OnResponse(int response, int dialogId);
}
