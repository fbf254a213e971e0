/*
 * Shows a consent dialog that cannot be cancelled, with a tappable policy link inside its message.
 * Agreeing stores a flag in shared preferences, closes the dialog and notifies the Result
 * callback. Declining ends the process. The callback lives in a static field set by newInstance,
 * so instances should come from newInstance, and the latest call replaces the callback for all
 * instances. Views are found and wired in onStart, after onCreateView has inflated the layout.
 */
package com.zenmerel.toolbox.Fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zenmerel.toolbox.NavigationView.PrivacyActivity;
import com.zenmerel.toolbox.R;
import com.zenmerel.toolbox.ToolBoxApplication;

public class PrivacyFragment extends DialogFragment {

    private static Result result;
    private Button agree;
    private Button disagree;
    private SpannableString spannableString;
    private TextView textView;

    private final String msgLeft ="根据相关法律法规要求，为保护个人信息，您可阅读";
    private final String msgRight ="了解详细信息。如您同意，请点击\"同意\"。";

    public PrivacyFragment() {}

    public static PrivacyFragment newInstance(Result res) {
        result = res;
        return new PrivacyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_privacy_layout, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Order matters here: initControl must run before the next two calls, which use the
        // TextView and buttons it looks up.
        init();
        initControl();
        initSpannableString();
        setBtClickListener();
    }

    private void init() {

        // Back presses and outside taps do not close the dialog, so the user has to pick one of
        // the two buttons.
        setCancelable(false);
    }

    private void initControl() {
        textView = getView().findViewById(R.id.showText);
        agree = getView().findViewById(R.id.agree);
        disagree = getView().findViewById(R.id.disagree);
    }

    private void initSpannableString() {
        //显示隐私政策。
        spannableString = new SpannableString("《隐私政策》");
        // The span covers the whole bracketed title, from index 0 to its length. Tapping it opens
        // PrivacyActivity.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent it = new Intent(getActivity(), PrivacyActivity.class);
                startActivity(it);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Overriding without calling super sets only this colour, so the default link
                // underline is not drawn.
                ds.setColor(Color.parseColor("#FF00A9CE"));
            }
        },0,spannableString.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Builds the message as left text, then the link, then the right text.
        textView.setText(msgLeft);
        textView.append(spannableString);
        textView.append(msgRight);
        // LinkMovementMethod is what lets the ClickableSpan receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setBtClickListener() {
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is saved before the callback runs, so the callback already sees isAgree
                // as true.
                saveAgreePrivacy();
                dismiss();
                result.onAgree();
            }
        });

        disagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends the whole process with status 0.
                System.exit(0);
            }
        });

        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void saveAgreePrivacy() {
        Context context = ToolBoxApplication.getContext();
        // Writes the isAgree key into the "toolbox" preferences file. commit writes synchronously
        // before the dialog is dismissed.
        SharedPreferences.Editor edit = context.getSharedPreferences("toolbox", getActivity().MODE_PRIVATE).edit();
        edit.putBoolean("isAgree",true);
        edit.commit();
    }

    /**
     * Implemented by the caller and passed to newInstance. It is invoked only after the user
     * agrees.
     */
    public interface Result {
        void onAgree();
    }
}
