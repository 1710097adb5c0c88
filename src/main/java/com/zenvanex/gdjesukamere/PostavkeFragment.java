/*
 * Builds a settings screen that restores each control from a private SharedPreferences file, then,
 * on every user change, writes the new value back through one shared editor and mirrors it into
 * static fields of KamereActivity so the rest of the app sees it at once. The settings are the
 * warning sound (which also enables or disables the play button), Bluetooth audio, amplified
 * sound, warning distance, theme and personal data consent. A banner ad is loaded unless Android
 * Auto mode is on. On a configuration change the fragment detaches and reattaches itself so that
 * onCreateView runs again and the screen is rebuilt.
 */
package com.zenvanex.gdjesukamere;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class PostavkeFragment extends Fragment {

    /**
     * Each control is given its saved state before its listener is attached, so restoring values
     * does not write them back or show toasts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater , ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout is not attached to the container here; the fragment manager adds the returned
        // view itself.
        final View rootView = inflater.inflate(R.layout.fragment_postavke , container , false);

        //---------------------------Prikaz udaljenosti---------------------------//
        final TextView tabTextViewUdaljenost = rootView.findViewById(R.id.lblOdabirUdaljenosti);
        // The label takes its number from the static distance held by KamereActivity, not from the
        // seek bar, and it is only refreshed again when the seek bar changes.
        tabTextViewUdaljenost.setText(getString(R.string.lblOdabirUdaljenosti).replace("###", Integer.toString(KamereActivity.udaljenostUpozorenje)));

        //---------------------------Prebacivanje teme---------------------------//
        final Switch tabSwitchTema = rootView.findViewById(R.id.swTemaAplikacije);
        tabSwitchTema.setText(getString(R.string.lblOdabirTemeAplikacije).replace("###", KamereActivity.temaAplikacije));

        // All reads and the single editor below use this one private preferences file, whose name
        // comes from a string resource.
        SharedPreferences sharedPref = inflater.getContext().getSharedPreferences(getString(R.string.preference_file_key) , Context.MODE_PRIVATE);

        // One editor is shared by every listener; each listener calls commit, which writes
        // synchronously, right after its put.
        final SharedPreferences.Editor editor = sharedPref.edit();

        //---------------------------Odabir zvuka upozorenja---------------------------//
        String savedZvuk = sharedPref.getString("zvuk_upozorenja" , "Glasovno upozorenje");

        // Picks the spinner entry whose text equals the saved string; if no entry matches, the
        // spinner keeps its default position.
        final Spinner spZvukUpozorenja = rootView.findViewById(R.id.spZvukUpozorenja);
        for (int i = 0 ; i < spZvukUpozorenja.getCount() ; i++) {
            if (savedZvuk.equals(spZvukUpozorenja.getItemAtPosition(i))){
                spZvukUpozorenja.setSelection(i);
                break;
            }
        }

        spZvukUpozorenja.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0 , View selectedItemView , int position , long id) {
                // Along with saving, the choice is copied into KamereActivity, and the play button
                // is made unclickable for the silent option.
                spZvukUpozorenja.setSelection(position);
                editor.putString("zvuk_upozorenja" , spZvukUpozorenja.getItemAtPosition(position).toString());
                editor.commit();
                KamereActivity.zvukUpozorenja = spZvukUpozorenja.getItemAtPosition(position).toString();

                Button btnPlay = rootView.findViewById(R.id.btnPlay);

                if (KamereActivity.zvukUpozorenja.equals("Bez zvuka"))
                    btnPlay.setClickable(false);
                else
                    btnPlay.setClickable(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        // The initial button state comes from the static field in KamereActivity, not from the
        // value just read from preferences.
        Button btnPlay = rootView.findViewById(R.id.btnPlay);

        if (KamereActivity.zvukUpozorenja.equals("Bez zvuka"))
            btnPlay.setClickable(false);
        else
            btnPlay.setClickable(true);

        //---------------------------Korišenje Bluetooth uređaja za audio---------------------------//
        Boolean koristiBluetooth = sharedPref.getBoolean("koristi_bluetooth" , false);
        final Switch swBluetoothZvuk = rootView.findViewById(R.id.swBluetoothZvuk);
        swBluetoothZvuk.setChecked(koristiBluetooth);

        swBluetoothZvuk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView , boolean isChecked) {
                // Each toggle is persisted and also copied into the matching static field in
                // KamereActivity.
                editor.putBoolean("koristi_bluetooth" , isChecked);
                editor.commit();
                KamereActivity.koristiBluetooth = isChecked;
            }
        });

        //---------------------------Pojačani zvuk upozorenja---------------------------//
        Boolean pojacanZvuk = sharedPref.getBoolean("pojacan_zvuk" , false);
        final Switch swPojacanZvuk = rootView.findViewById(R.id.swPojacanZvuk);
        swPojacanZvuk.setChecked(pojacanZvuk);

        swPojacanZvuk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView ,
                                         boolean isChecked) {
                editor.putBoolean("pojacan_zvuk" , isChecked);
                editor.commit();
                KamereActivity.pojacanZvuk = isChecked;
                // The toast appears only in debug mode and shows the new value.
                if (KamereActivity.debug)
                    Toast.makeText(getContext() , "Poja\u010dan zvuk: " + KamereActivity.pojacanZvuk , Toast.LENGTH_SHORT).show();
            }
        });

        //---------------------------Odabir udaljenosti upozorenja---------------------------//

        Integer udaljenostUpozorenje = sharedPref.getInt("udaljenost_upozorenje" , 50);

        final SeekBar sbOdabirUdaljenosti = rootView.findViewById(R.id.sbOdabirUdaljenosti);
        // The restored progress is the raw stored value; the distance in metres is only derived
        // when the listener fires.
        sbOdabirUdaljenosti.setProgress(udaljenostUpozorenje);
        sbOdabirUdaljenosti.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar , int progress , boolean fromUser) {
                //Snap the value down to a multiple of 25
                sbOdabirUdaljenosti.setProgress(progress - (progress % 25));
                editor.putInt("udaljenost_upozorenje" , sbOdabirUdaljenosti.getProgress());
                editor.commit();
                // Maps the snapped progress to metres as 200 plus 8 per step. For example, a
                // progress of 60 snaps to 50, so the distance is 200 + 400 = 600.
                KamereActivity.udaljenostUpozorenje = 200 + (8 * sbOdabirUdaljenosti.getProgress());
                tabTextViewUdaljenost.setText(getString(R.string.lblOdabirUdaljenosti).replace("###", Integer.toString(KamereActivity.udaljenostUpozorenje)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //It will be called when touch started
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //It will be called when touch stopped
            }
        });

        //---------------------------Prebacivanje teme---------------------------//

        String savedTema = sharedPref.getString("tema_aplikacije" , "dark");

        // This is the same view as tabSwitchTema. A stored value of "dark" leaves it unchecked,
        // and any other stored value checks it, meaning light.
        final Switch swTemaAplikacije = rootView.findViewById(R.id.swTemaAplikacije);
        if (savedTema.equals("dark"))
            swTemaAplikacije.setChecked(false);
        else
            swTemaAplikacije.setChecked(true);

        // Captures the switch state when the screen was built, so the toast below only shows when
        // the theme differs from that state, not when it is toggled back.
        final boolean tmpChecked = swTemaAplikacije.isChecked();
        swTemaAplikacije.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView ,
                                         boolean isChecked) {
                if (isChecked) {
                    editor.putString("tema_aplikacije" , "light");
                    KamereActivity.temaAplikacije = getString(R.string.strLightMode);
                }
                else {
                    editor.putString("tema_aplikacije" , "dark");
                    KamereActivity.temaAplikacije = getString(R.string.strDarkMode);
                }
                // The label shows the localized theme name that was just stored in KamereActivity.
                tabSwitchTema.setText(getString(R.string.lblOdabirTemeAplikacije).replace("###", KamereActivity.temaAplikacije));
                editor.commit();
                if (tmpChecked != isChecked)
                    Toast.makeText(getContext() , getString(R.string.strPromjenaTeme) , Toast.LENGTH_SHORT).show();
            }
        });

        //---------------------------Pristanak slanja osobnih podataka---------------------------//
        Boolean slanjePodataka = sharedPref.getBoolean("slanje_osobnih_podataka" , true);
        final Switch swSlanjaPodataka = rootView.findViewById(R.id.swSlanjaPodataka);
        swSlanjaPodataka.setChecked(slanjePodataka);

        swSlanjaPodataka.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView ,
                                         boolean isChecked) {
                editor.putBoolean("slanje_osobnih_podataka" , isChecked);
                editor.commit();
                KamereActivity.slanjePodataka = isChecked;
            }
        });

        // Ads are requested only outside Android Auto mode; in that mode the ad view is left
        // unloaded.
        if (!KamereActivity.androidAutoMode){
            AdView mAdView = rootView.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }


        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Detaching and reattaching the fragment makes onCreateView run again, so every label
            // and control is rebuilt for the new configuration; any exception from the transaction
            // is ignored.
            requireActivity().getSupportFragmentManager().beginTransaction().detach(this).attach(this).commit();
        } catch (Exception e) {
        }
    }

}
