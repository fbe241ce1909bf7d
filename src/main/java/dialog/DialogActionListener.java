package dialog;

import android.content.DialogInterface;
import android.content.Intent;

import com.sysator.aicapture.capture.CaptureActivity;
import com.sysator.aicapture.main.MainActivity;

/**
 * Type 0 expects a MainActivity target and opens CaptureActivity. A target of another kind fails
 * the cast with ClassCastException. (The enum preference dialog's item click is its own lambda.)
 */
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
                MainActivity activity = (MainActivity) target;
                activity.startActivity(new Intent(activity, CaptureActivity.class));
                break;
        }
    }
}
