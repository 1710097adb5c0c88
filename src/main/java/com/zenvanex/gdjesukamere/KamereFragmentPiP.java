/*
 * Builds the compact picture-in-picture screen from the same static state as the main fragment. It
 * shows only speed, limit, progress and distance, with no compass, location text, button or ad. It
 * rebuilds its view on configuration changes in the same way as the main fragment.
 */
package com.zenvanex.gdjesukamere;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class KamereFragmentPiP extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_kamere_pip, container, false);

        TextView lblBrzina = view.findViewById(R.id.lblBrzina);

        // Speed is rounded to a whole number for display, so 49.6 shows as "50".
        lblBrzina.setText(String.format("%.0f", KamereActivity.gv.brzina));

        TextView lblOgranicenje = view.findViewById(R.id.lblOgranicenje);
        if (lblOgranicenje != null) {
            // A limit of 0 or less hides the label.
            if (KamereActivity.gv.ogranicenje <= 0)
                lblOgranicenje.setVisibility(View.INVISIBLE);
            else {
                lblOgranicenje.setVisibility(View.VISIBLE);
                lblOgranicenje.setText(String.format("%d", KamereActivity.gv.ogranicenje));
            }
        }

        ProgressBar progressBar = view.findViewById(R.id.circularProgressbar);
        if (progressBar != null) {
            // Swaps in a SeperatedProgressbar drawable, built from three colors read from
            // resources, before the progress is set, so the value is drawn with it.
            progressBar.setProgressDrawable(new SeperatedProgressbar(4, ContextCompat.getColor(getActivity(), R.color.red), ContextCompat.getColor(getActivity(), R.color.darkRed), ContextCompat.getColor(getActivity(), R.color.transparent)));
            progressBar.setProgress(KamereActivity.gv.postotak);
        }

        TextView lblUdaljenost = view.findViewById(R.id.lblUdaljenost);
        // Without a distance string, the label is hidden rather than left empty.
        if (KamereActivity.gv.udaljenost != null) {
            lblUdaljenost.setVisibility(View.VISIBLE);
            lblUdaljenost.setText(KamereActivity.gv.udaljenost);
        } else
            lblUdaljenost.setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Reattaching forces onCreateView to run again for the new size; any failure is
            // ignored.
            requireActivity().getSupportFragmentManager().beginTransaction().detach(this).attach(this).commit();
        } catch (Exception e) {
        }
    }
}
