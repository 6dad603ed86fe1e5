/*
 * Shows a contact dialog with a free-text field whose Send button is enabled only while the text
 * is non-empty. Send records the text as feedback through DrivenReviewsModel and then asks whether
 * to also email a copy; the neutral button emails support directly. sendEmail builds a mailto
 * intent whose subject carries the app label and version, and, when the GPS restriction is off,
 * reports the message and appends the device id.
 */
package com.quameto.android.solitaires;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.textfield.TextInputEditText;
import com.quameto.android.solitaire.queenie.R;

import java.util.Locale;

public class ContactUsActivity extends SolitaireStubActivity {

	@NonNull
	public static Intent prepareIntent() {
		Intent intent = new Intent(CardGameApplication.getAppContext(), ContactUsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return intent;
	}

	/**
	 * Null input or null text both give an empty string, so callers never receive null.
	 */
	private String getMessage(TextInputEditText input) {
		if( input == null ) return "";

		Editable editable = input.getText();
		return editable == null ? "" : editable.toString();
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);

		@SuppressLint("InflateParams") View layout = getLayoutInflater().inflate(R.layout.contact_us_dialog, null);
		TextInputEditText userMessage = layout.findViewById(R.id.user_message);
		AlertDialog contactAlert = new MyAlertDialogBuilder(this, null).setTitle(R.string.pref_ContactUs)
				.setMessage(R.string.contactUsMessage)
				.setView(layout)
				.setPositiveButton(R.string.send, (dialog, which) -> sendShortMessage(getMessage(userMessage)))
				.setNegativeButton(R.string.cancel, (dialog, which) -> finish())
				.setNeutralButton(R.string.send_to_support, (dialog, which) -> {sendEmail(getMessage(userMessage), false); finish();})
				.show();
		if(contactAlert == null)
			return;
		if(userMessage != null) {
			userMessage.setMovementMethod(LinkMovementMethod.getInstance());
			userMessage.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Runs on each edit, so clearing the field disables Send again.
					updateButtons(contactAlert, s.length() != 0);
				}

				public void afterTextChanged(Editable s) { }

				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			});
		}

		Window dialogWindow = contactAlert.getWindow();
		if (dialogWindow != null) dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		// Called after show() because AlertDialog creates its buttons only when shown; Send starts
		// disabled.
		updateButtons(contactAlert, false);
	}

	private void updateButtons(@NonNull AlertDialog alertDialog, boolean hasUserMessage) {
		Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		positiveButton.setEnabled(hasUserMessage);
	}

	/**
	 * Both answers record the feedback; only yes also opens an email.
	 */
	private void sendShortMessage( @NonNull final String content ) {
		new MyAlertDialogBuilder(this, null).setTitle(R.string.pref_ContactUs)
				.setMessage(R.string.contactUsMessageCopyRequest)
				.setNegativeButton(R.string.no, (dialog, which) -> sendFeedback(content, false))
				.setPositiveButton(R.string.yes, (dialog, which) -> sendFeedback(content, true))
				.show();
	}

	/**
	 * Feedback is reported before any email intent is started, and the activity finishes either
	 * way.
	 */
	void sendFeedback( @NonNull String message, boolean sendEmail ) {
		DrivenReviewsModel.drivenReviewsModel.reportFeedback(this, message);
		if( sendEmail )
			sendEmail(message, true);
		finish();
	}

	private void sendEmail( @NonNull String comment, boolean mayContainCard ) {
		String subject = "";
		try {
			CharSequence applicationName = getPackageManager().getApplicationLabel(getApplicationInfo());
			String version = "5.1.1958";
			subject = String.format(Locale.US, getString(R.string.mail_subject), applicationName, version);
			// Every "(" and ")" in the subject becomes "[" and "]" when the message was sent with
			// a copy request.
			if (mayContainCard)
				subject = subject.replace("(", "[").replace(")", "]");
		} catch( Throwable ex ) {
			// Any failure while building the subject falls back to an empty one.
			subject = "";
		}

		// Only when the GPS restriction is off is the message logged with the account id and the
		// device id added to the body.
		if (!D.GDPR_GPS_RESTRICTION) {
			String deviceId;
			if (D.GOOGLE_GMS) {
				GoogleSignInAccount gAccount = GoogleSignIn.getLastSignedInAccount(this);
				deviceId = gAccount != null ? gAccount.getId() : "Not loged in";
			} else
				deviceId = "Not loged in";
			CardGameActivity activity = CardGameActivity.getLastKnownGameInstance();
			if (activity != null)
				activity.collectReportWithDecks("Mail sent: " + comment + " " + deviceId);
			else
				AdWhirlUtil.NonFatalError.collectReport("Mail sent: " + comment + " " + deviceId);
			comment = comment + "\n\nref: " + DeviceInfoUtils.getDeviceId(CardGameApplication.getAppContext());
		}

		// Subject and body are URI-encoded for the mailto link and also passed as extras for mail
		// apps that read those instead.
		String mailto = "mailto:support@mail.example" +
				"?subject=" + Uri.encode(subject) +
				"&body=" + Uri.encode(comment);

		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailto));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, comment);
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// When no app can handle the intent, the failure is reported and a toast is shown.
		try {
			startActivity(emailIntent);
		} catch (Throwable e) {
			AdWhirlUtil.NonFatalError.collectReport("Unable to send e-mail", e);
			Toast.makeText(this, R.string.externalIntentError, Toast.LENGTH_SHORT).show();
		}
	}
}
