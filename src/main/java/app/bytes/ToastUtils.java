/*
 * Shows short Android toasts and reuses one Toast per style, so a new message replaces the text of
 * the current toast instead of queueing another. Each Toast is built lazily on its first call, and
 * that call needs a non-null context.
 */
package app.bytes;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {
    /**
     * Each static Toast keeps the application Context of the first caller; later contexts are ignored.
     */
    public static Toast centerToast;
    public static Toast shortToast;

    public static void showShort(Context context, String msg) {
        // Null or empty messages are dropped without showing anything.
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        if (shortToast == null) {
            shortToast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        }
        shortToast.setText(msg);
        shortToast.setDuration(Toast.LENGTH_SHORT);
        shortToast.show();
    }

    public static void showCenter(Context context, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        if (centerToast == null) {
            centerToast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        }
        centerToast.setText(msg);
        // Gravity is set again on every call to the reused toast.
        centerToast.setGravity(Gravity.CENTER, 0, 0);
        centerToast.setDuration(Toast.LENGTH_SHORT);
        centerToast.show();
    }
}
