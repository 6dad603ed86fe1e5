/*
 * Shows the settings header list with an up button in the action bar. onBuildHeaders filters the
 * headers loaded from XML and attaches intents, the home menu item acts as back, and permission
 * results are passed on to a listener when one is set.
 */
package com.quameto.android.solitaires;

import android.view.MenuItem;

import com.quameto.android.solitaire.queenie.R;

import java.util.Iterator;
import java.util.List;

@SuppressWarnings({"Convert2Lambda", "AccessStaticViaInstance"})
public class SettingsActivityV2 extends AppCompatPreferenceActivity{

    private PermissionResultListener mPermissionResultListener;

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.preferences_headers, target);
        Iterator<Header> iterator = target.iterator();
        while (iterator.hasNext()) {
            Header header = iterator.next();
            // A header with this fixed id is removed when D.GOOGLE_IAP is false. The iterator's
            // remove is used so the list can change during the loop.
            if (!D.GOOGLE_IAP && header.id == 2131361799L) iterator.remove();
            // The privacy and contact headers open the intents prepared by those activities
            // instead of a fragment.
            if(header.id == R.id.pref_privacy) header.intent = ConsentRequestActivity.prepareIntent();
            if(header.id == R.id.pref_contact_us) header.intent = ContactUsActivity.prepareIntent();
        }
        try{
            // A missing action bar or a failure here is ignored, so the headers still load.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button behaves like back. If that throws, the item falls through to the default
        // handling.
        if(item.getItemId() == android.R.id.home){
            try{
                onBackPressed();
                return true;
            } catch (Exception ignored) {
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The listener is called only after the default handling, and only when it is non-null.
        if (mPermissionResultListener != null) {
            mPermissionResultListener.onPermissionResult(requestCode, grantResults);
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return true;
    }
}
