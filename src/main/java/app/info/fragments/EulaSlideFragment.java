/*
 * Shows a welcome slide whose license text view gets one sentence ending in a tappable EULA link.
 * onViewCreated builds the text in a SpannableStringBuilder: a fixed lead-in, then the link parsed
 * from HTML, then a white color span over just the link, then a closing period. LinkMovementMethod
 * is then set so that taps on the link are handled. Any Throwable raised along the way is caught
 * and logged at debug level instead of propagating.
 */
package app.info.fragments;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welteza.deviceinfo.R;

public final class EulaSlideFragment extends Fragment {
    /**
     * Set in onViewCreated; stays null if the layout has no view with that id.
     */
    private TextView licenseText;

    public EulaSlideFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.welcome_slide_6, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RelativeLayout rl = view.findViewById(R.id.welcome_Container6);
        this.licenseText = view.findViewById(R.id.textview_license_Agreement_text);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        try {

                spannableStringBuilder.append("By using this app, you agree with Device Info 360's ");
                // Recorded before the link is appended, so start and end bound exactly the link
                // text for the color span.
                int start = spannableStringBuilder.length();
                String url = "https://www.appmaker.example/eula/";
                // From API 24 (N) the flags overload of fromHtml is used; older devices get the
                // single-argument form, which is deprecated on newer ones.
                spannableStringBuilder.append(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        Html.fromHtml("<a href=" + url + ">EULA</a>", Html.FROM_HTML_MODE_LEGACY) :
                        Html.fromHtml("<a href=" + url + ">EULA</a>"));

                int end = spannableStringBuilder.length();
                int textColor = Color.WHITE;
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge, such as the period
                // appended next, from taking the white color.
                spannableStringBuilder.setSpan(new ForegroundColorSpan(textColor),start,end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.append(".");

                // findViewById returns null when the id is missing from the inflated layout, so
                // both calls are guarded.
                if (licenseText != null) {
                    licenseText.setText(spannableStringBuilder);
                }

                if (licenseText != null) {
                    // Without a movement method the link spans are only drawn, and taps on them do
                    // nothing.
                    licenseText.setMovementMethod(LinkMovementMethod.getInstance());
                }


        } catch (Throwable e) {
            Log.d("Exception Handled", "Handled");
        }

    }
}
