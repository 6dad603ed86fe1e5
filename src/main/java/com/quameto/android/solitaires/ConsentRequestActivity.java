/*
 * Stores a privacy-consent state as an integer preference and maps it onto the global restriction
 * flags in D. validateConsentStatus rechecks undecided states with the consent SDK on a background
 * thread, saves the result, and opens this activity when the state becomes NOTIFIED. The activity
 * shows a yes/no dialog; each answer saves the choice, recomputes the flags and finishes.
 */
package com.quameto.android.solitaires;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.adwhirl.util.AdWhirlUtil;
import com.talsaVik.skulist.AcquireFragment;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.quameto.android.solitaire.queenie.R;

public class ConsentRequestActivity extends SolitaireStubActivity {

	@NonNull
	public static Intent prepareIntent() {
		Intent intent = new Intent(CardGameApplication.getAppContext(), ConsentRequestActivity.class);
		// Brings an existing instance of this activity forward instead of stacking a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return intent;
	}

	public static void start(Context context) {
		context.startActivity(prepareIntent());
	}

	/**
	 * The status is saved first because updatePrivacyConsentFlags reads it back from preferences.
	 */
	private void processConsentResponse(final int status) {
        setPrivacyConsentStatus(status);
        updatePrivacyConsentFlags();
        finish();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Spanned msg = Html.fromHtml(getString(R.string.consent_prompt));
        Dialog alert = new MyAlertDialogBuilder(this, null)
                .setTitle(R.string.consent_title)
                .setMessage(msg)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    // Approval is also passed to the consent SDK as PERSONALIZED, and the flags
                    // are recomputed again afterwards.
                    processConsentResponse(APPROVED);
                    // We're gonna show personalized ads
                    ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.PERSONALIZED);
                    updatePrivacyConsentFlags();
                })
                .setNegativeButton(R.string.consent_no, (dialog, which) -> {
                    // We're gonna keep non-personalized ads
                    if(D.GDPR_TRIAL_PERIOD)
                        showShop();
                    // The trial flag is read just above, before this call clears it through
                    // updatePrivacyConsentFlags.
                    processConsentResponse(DECLINED);
                    updatePrivacyConsentFlags();
                })
                .setOnCancelListener(dialog -> finish()).show();
        // Guards against the builder returning no dialog, in which case no layout or link handling
        // is applied.
        if(alert==null)
            return;

        Window dialogWindow = alert.getWindow();
        if (dialogWindow != null) dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Makes links in the HTML consent prompt clickable.
        TextView textView = alert.findViewById(android.R.id.message);
        if(textView != null)
            textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Opens settings on the AcquireFragment page; any failure to start it is ignored.
     */
    private void showShop() {
        try {
            Intent i = new Intent(this, SettingsActivityV2.class);
            i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, AcquireFragment.class.getName());
            startActivity(i);
        } catch (Exception ignored) {}
    }

    /**
     * These values are stored in preferences, so changing them would change what saved states
     * mean.
     */
    final static int UNKNOWN = 0;
	final static int NOTIFIED = 1;
	final static int APPROVED = 2;
	final static int DECLINED = 3;
    
	/**
	 * Under test runs the state is always APPROVED, lifting every restriction.
	 */
	private static int getPrivacyConsentStatus() {
	    if(AdWhirlUtil.isRunningTest())
	        return APPROVED;
		return CardGameApplication.getAppPrefs().getInt("privacyConsentStatus", UNKNOWN); 
	}
	
	public static void setPrivacyConsentStatus(int status) {
		CardGameApplication.getAppPrefsEditor().putInt("privacyConsentStatus", status).apply();
	}

	/**
	 * UNKNOWN is handled like APPROVED and lifts every restriction, and Crashlytics is enabled
	 * only on the change from restricted to unrestricted. DECLINED and NOTIFIED set every
	 * restriction. Both branches clear the trial flag.
	 */
	public static void updatePrivacyConsentFlags() {
		switch( getPrivacyConsentStatus() ) {
			case UNKNOWN:
			case APPROVED:
				if( D.GDPR_FIREBASE_RESTRICTION ) {
					D.GDPR_FIREBASE_RESTRICTION = false;
					CardGameApplication.enableCrashlytics();
				}
				D.GDPR_IGC_RESTRICTION = false;
				D.GDPR_GPS_RESTRICTION = false;
				D.GDPR_PERSONAL_AD_RESTRICTION = false;
				D.GDPR_TRIAL_PERIOD = false;
				break;

			case DECLINED:
				//when we have no PA consent - we have no PA at all
			case NOTIFIED:
				D.GDPR_IGC_RESTRICTION = true;
				D.GDPR_FIREBASE_RESTRICTION = true;
				D.GDPR_GPS_RESTRICTION = true;
				D.GDPR_PERSONAL_AD_RESTRICTION = true;
				D.GDPR_TRIAL_PERIOD = false;
				break;
		}
	}

	/**
	 * Only UNKNOWN and NOTIFIED, or any other stored value, trigger a check; APPROVED and DECLINED
	 * are final.
	 */
	public static void validateConsentStatus(final Context context) {
		final int savedConsentStatus = getPrivacyConsentStatus();
		//recheck on personal consent required
		if(savedConsentStatus != APPROVED && savedConsentStatus != DECLINED) {
			(new Thread(() -> {
				ConsentInformation consentInformation = ConsentInformation.getInstance(context);
				String[] publisherIds = {context.getString(R.string.ADMOB_PUBLISHER_ID)};
				consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
					@Override
					public void onConsentInfoUpdated(ConsentStatus consentStatus) {
						// Outside the EEA the state is reset to UNKNOWN, which lifts restrictions.
						// A saved NOTIFIED with an SDK status of UNKNOWN inside the EEA matches
						// none of these branches, stays NOTIFIED, and shows the prompt again.
						if(!ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
							// user is not from Europe
							setPrivacyConsentStatus(UNKNOWN);
						} else if (consentStatus == ConsentStatus.UNKNOWN && savedConsentStatus == UNKNOWN) {
							setPrivacyConsentStatus(NOTIFIED);
						} else if (consentStatus == ConsentStatus.PERSONALIZED) {
							setPrivacyConsentStatus(APPROVED);
						}

						if( getPrivacyConsentStatus() == NOTIFIED )
							ConsentRequestActivity.start(context);

						updatePrivacyConsentFlags();
					}

					// On failure the stored state and flags are left as they were.
					@Override
					public void onFailedToUpdateConsentInfo(String errorDescription) {
					}
				});
			},"Solitaire.ConsentStatus")).start();
		}
	}
}
