/*
 * Shows a screen with a button that sends the user to this app's store listing. onViewCreated,
 * only while the fragment is attached, caches its Context and wires the button to openStore.
 * openStore builds a market details URI from the package name, starts a VIEW intent and then
 * finishes the host activity.
 */
package app.info.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welteza.deviceinfo.R;

public final class RateAppFragment extends Fragment {

    private Button rateButton;
    /**
     * Cached in onViewCreated and read later by openStore when the button is clicked.
     */
    private Context context;

    private static final void openStore(RateAppFragment fragment, View view) {
        Uri uri = Uri.parse("market://details?id=" + fragment.context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        try {
            fragment.startActivity(intent);
            // Reached only when startActivity returned, so the activity is closed only after the
            // store intent was handed off; requireActivity throws IllegalStateException if the
            // fragment is detached by then.
            FragmentActivity activity = fragment.requireActivity();
            activity.finish();
        } catch (ActivityNotFoundException e) {
            // No app can open the store link; stay on this screen.
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_layout_lic, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rateButton = view.findViewById(R.id.fragment_license_get_latestversion);
        // When not attached, neither the context nor the click listener is set, so the button does
        // nothing.
        if (this.isAdded()) {
            this.context = this.getContext();
            if (this.rateButton != null) {
                this.rateButton.setOnClickListener(clicked -> openStore(this, clicked));
            }
        }

    }

}
