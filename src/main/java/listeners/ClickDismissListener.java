/*
 * Dismisses the dialog it was built around when the view it is set on is clicked.
 */
package listeners;

import android.app.Dialog;
import android.view.View;

public class ClickDismissListener implements View.OnClickListener {
    private final Dialog dialog;

    public ClickDismissListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
