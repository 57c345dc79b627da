/*
 * Headless fragment whose onStart forwards each start of its host activity to the consent object,
 * once that object exists; attach adds at most one per activity by looking it up by tag.
 */
package com.beltatia.platform_unity.services.playerconsent;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

public class PlayerConsentFragment extends Fragment {
    private final static String TAG =PlayerConsentFragment.class.getSimpleName();

    @Override
    public void onStart() {
        super.onStart();
        // Null until PlayerConsentWrapper.Init has built the consent object; starts before that
        // are not forwarded.
        if(PlayerConsentWrapper.instance!=null) {
            PlayerConsentWrapper.instance.onActivityStart(getActivity());
        }
    }

    public static void attach(Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        Fragment existingFragment = fragmentManager.findFragmentByTag(TAG);
        if(existingFragment==null) {
            PlayerConsentFragment fragment = new PlayerConsentFragment();
            fragmentManager.beginTransaction().add(fragment, TAG).commit();
        }
    }
}
