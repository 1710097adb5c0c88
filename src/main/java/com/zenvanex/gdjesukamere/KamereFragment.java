/*
 * Builds the main camera screen from the static state in GlobalValues, read through
 * KamereActivity.gv. The fragment does not keep this state; each onCreateView re-reads speed,
 * limit, progress, distance, location text and compass rotation. A configuration change detaches
 * and reattaches the fragment so the view is rebuilt, and onResume re-applies the visibility of
 * the submit button.
 */
package com.zenvanex.gdjesukamere;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class KamereFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_kamere, container, false);

        TextView lblBrzina = view.findViewById(R.id.lblBrzina);

        // Speed is shown without decimals, so 49.6 is displayed as "50".
        lblBrzina.setText(String.format("%.0f", KamereActivity.gv.brzina));

        TextView lblOgranicenje = view.findViewById(R.id.lblOgranicenje);
        // The null check lets layouts that lack this label inflate without a crash.
        if (lblOgranicenje != null) {
            // A limit of 0 or less hides the label instead of showing "0".
            if (KamereActivity.gv.ogranicenje <= 0)
                lblOgranicenje.setVisibility(View.INVISIBLE);
            else {
                lblOgranicenje.setVisibility(View.VISIBLE);
                lblOgranicenje.setText(String.format("%d", KamereActivity.gv.ogranicenje));
            }
        }

        ProgressBar progressBar = view.findViewById(R.id.circularProgressbar);
        if (progressBar != null)
            progressBar.setProgress(KamereActivity.gv.postotak);

        TextView lblUdaljenost = view.findViewById(R.id.lblUdaljenost);
        if (KamereActivity.gv.udaljenost != null) {
            lblUdaljenost.setVisibility(View.VISIBLE);
            lblUdaljenost.setText(KamereActivity.gv.udaljenost);
        } else
            lblUdaljenost.setVisibility(View.INVISIBLE);

        TextView lblLokacija = view.findViewById(R.id.lblLokacija);
        // With no location text set, a fallback string resource is shown instead.
        if (KamereActivity.gv.lokacija != null)
            lblLokacija.setText(KamereActivity.gv.lokacija);
        else
            lblLokacija.setText(getString(R.string.lblNemaKamera));

        ImageView imgCompass = view.findViewById(R.id.imgCompass);
        if (KamereActivity.gv.kompas != null) {
            imgCompass.setVisibility(View.VISIBLE);
            // A zero duration makes the image jump straight to the rotation angle instead of
            // animating.
            KamereActivity.gv.kompas.setDuration(0);
            imgCompass.startAnimation(KamereActivity.gv.kompas);
        } else {
            // Clearing the animation removes any earlier rotation before the image is hidden.
            imgCompass.clearAnimation();
            imgCompass.setVisibility(View.INVISIBLE);
        }

        FloatingActionButton floatingButton = view.findViewById(R.id.fabSubmitLocation);
        if (floatingButton != null) {
            if (KamereActivity.slanjePodataka)
                floatingButton.setVisibility(View.VISIBLE);
            else
                floatingButton.setVisibility(View.INVISIBLE);
        }

        // An ad is requested only when androidAutoMode is false.
        if (!KamereActivity.androidAutoMode) {
            AdView adView = view.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Detaching and reattaching rebuilds the view, so onCreateView re-reads the state for
            // the new configuration. Any failure, for example when no activity is attached, is
            // ignored.
            requireActivity().getSupportFragmentManager().beginTransaction().detach(this).attach(this).commit();
        } catch (Exception e) {
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The view exists here because onCreateView has already run. slanjePodataka can change
        // while the fragment is paused, so the button visibility is applied again.
        FloatingActionButton floatingButton = getView().findViewById(R.id.fabSubmitLocation);
        if (floatingButton != null) {
            if (KamereActivity.slanjePodataka)
                floatingButton.setVisibility(View.VISIBLE);
            else
                floatingButton.setVisibility(View.INVISIBLE);
        }
    }
}
