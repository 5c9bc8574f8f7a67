package com.renvenix.golo.inspection.interfaces;

/**
 * Diag callback interface
 * 
 */
public interface DiagCallBack {

    /**
     * Current Diag View Progress Bar
     * 
     * @param activeProgress
     *            The active value of the progress bar
     * @param strMsg
     *            Progress bar message
     * @param strProgress
     *            Progress bar text
     * @param diagStep
     *            The current execution step
     */
    void diagProgress(int activeProgress, String strMsg, String strProgress,
            int diagStep);

    /**
     * Diag Success Callback Processing
     * 
     * @param activeProgress
     *            The active value of the progress bar
     * @param msg
     *            Message
     */
    void diagSuccess(int activeProgress, String msg);

    /**
     * Diag call failed
     * 
     * @param msg
     *            Message
     * @param diagStep
     *            The current execution step
     */
    void diagFailed(String msg, int diagStep);

    /**
     * Pop-up selection box, need to choose during diagnosis time, call this Api
     * 
     * @param msg
     *            Message
     * @param activeProgress
     *            The active value of the progress bar
     */
    void diagDialogShow(String msg, int activeProgress);

    /**
     * Dismiss the pop-up selection box
     */
    void diagDialogDismiss();

    /**
     * Back key call
     */
    void diagBackPressed();
}
