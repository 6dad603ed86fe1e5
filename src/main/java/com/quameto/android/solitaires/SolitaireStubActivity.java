/*
 * Activity that only makes sure application globals are initialized before the standard AppCompat
 * creation runs.
 */
package com.quameto.android.solitaires;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SolitaireStubActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CardGameApplication.ensureGlobalsInitialized(getApplicationContext());
        super.onCreate(savedInstanceState);
    }
}
