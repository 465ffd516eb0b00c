package cz.solvivel.mystay.utils;

/**
 * Dialog result callback; the meaning of both codes is set per caller.
 */
public interface OnDialogResponse {
    /**
     *
     * @param responseWhat is identification of sender (f.i. a button, a view, etc.)
     * @param responseType is a response code (f.i. yes/no)
     * @return result (success) is the result of processed message
     */
    boolean OnResponse(int responseWhat, int responseType);
}
