/*
 * Stand-in for the maker's privacy-notice library (cn.wch.privacynotice), which is not to be
 * fetched. Written from the screens' calls: it lays a notice with a title and a message over the
 * activity while a permission is being asked for.
 */
package cn.wch.privacynotice;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PrivacyBlurNotifier {
    private final Activity activity;
    private LinearLayout notice;

    private PrivacyBlurNotifier(Activity activity) {
        this.activity = activity;
    }

    public static PrivacyBlurNotifier getInstance(Activity activity) {
        return new PrivacyBlurNotifier(activity);
    }

    /**
     * Shows the notice at the top of the activity, over a dimmed screen; a second call replaces it.
     */
    public void showPrivacyNotice(String title, String message) {
        closePrivacyNotice();
        notice = new LinearLayout(activity);
        notice.setOrientation(LinearLayout.VERTICAL);
        notice.setBackgroundColor(Color.argb(0xCC, 0, 0, 0));
        notice.setPadding(48, 96, 48, 48);
        notice.addView(text(title, 18));
        notice.addView(text(message, 15));
        activity.addContentView(notice, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP));
    }

    private TextView text(String content, int size) {
        TextView textView = new TextView(activity);
        textView.setText(content);
        textView.setTextSize(size);
        textView.setTextColor(Color.WHITE);
        textView.setPadding(0, 16, 0, 16);
        return textView;
    }

    public void closePrivacyNotice() {
        if (notice != null) {
            ((ViewGroup) notice.getParent()).removeView(notice);
            notice = null;
        }
    }
}
