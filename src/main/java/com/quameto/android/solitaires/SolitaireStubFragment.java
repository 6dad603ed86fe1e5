package com.quameto.android.solitaires;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Framework Fragment base, as the settings PreferenceActivity can only host those; it sets up the
 * globals the way SolitaireStubActivity does.
 */
public class SolitaireStubFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Globals are set before super.onCreate, so anything run during it can already use them.
        CardGameApplication.ensureGlobalsInitialized(getActivity().getApplicationContext());
        super.onCreate(savedInstanceState);
    }
}
