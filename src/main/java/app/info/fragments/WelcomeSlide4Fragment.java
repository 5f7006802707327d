/*
 * The fragment only inflates the welcome_slide_4 layout and looks up its container by id; it keeps
 * no state and handles no input.
 */
package app.info.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.welteza.deviceinfo.R;

public final class WelcomeSlide4Fragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself; attaching here would add it twice.
        return inflater.inflate(R.layout.welcome_slide_4, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RelativeLayout rl = view.findViewById(R.id.welcome_Container4);
    }
}
