/*
 * Dialog click listener whose action depends on the code given at construction. Code 0 opens the
 * capture screen from the main activity. Any other code treats target as an enum preference dialog
 * and applies the tapped item.
 */
package dialog;

import android.content.DialogInterface;
import android.content.Intent;

import com.sysator.aicapture.capture.CaptureActivity;
import com.sysator.aicapture.main.MainActivity;

import app.preference.EnumPreferenceDialog;

public final class DialogActionListener implements DialogInterface.OnClickListener {

    public final int actionType;
    public final Object target;

    public DialogActionListener(int actionType, Object target) {
        this.actionType = actionType;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (actionType) {
            case 0:
                // target must be a MainActivity for code 0 and an EnumPreferenceDialog otherwise,
                // or the cast throws ClassCastException.
                MainActivity activity = (MainActivity) target;
                activity.startActivity(new Intent(activity, CaptureActivity.class));
                break;
            default:
                // The tapped item is chosen and the dialog closes as if its positive button was pressed.
                EnumPreferenceDialog dlg = (EnumPreferenceDialog) target;
                dlg.mClickedDialogEntryIndex = which;
                dlg.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
                break;
        }
    }
}
