/*
 * Wraps an AlertDialog that displays a scrollable block of text in a custom layout. The
 * constructor inflates the layout and already shows the bare dialog. setContent fills the text,
 * and show then sizes the window and installs the inflated view as its content.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.method.ScrollingMovementMethod;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

public final class DiagnoseDialog {
    public AlertDialog dialog;
    private ViewGroup contentView;
    public Activity activity;
    private int dialogWidth = 0;

    public DiagnoseDialog(Activity activity) {
        this.activity = activity;
        WindowManager wm = activity.getWindowManager();
        // The width is the display width less 30 px, and show applies it with a wrapped height.
        this.dialogWidth = wm.getDefaultDisplay().getWidth() - 30;
        this.contentView = (ViewGroup) activity.getLayoutInflater().inflate(
                DiagProtocol.getResourceId(activity, "layout", "dialog_layout"),
                null
        );
        this.dialog = new AlertDialog.Builder(activity).create();
        // The dialog is shown at once, so until show runs the user sees it without this content.
        this.dialog.show();

        TextView contentTextView = this.contentView.findViewById(
                DiagProtocol.getResourceId(activity, "id", "diagnose_alert_dialog_content")
        );
        contentTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    public final DiagnoseDialog setContent(String content) {
        TextView contentTextView = this.contentView.findViewById(
                DiagProtocol.getResourceId(this.activity, "id", "diagnose_alert_dialog_content")
        );
        contentTextView.setText(content);
        // Returns this so that a call to show can follow in the same expression.
        return this;
    }

    public final void show() {
        this.dialog.getWindow().setLayout(this.dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.dialog.getWindow().setContentView(this.contentView);
    }
}
