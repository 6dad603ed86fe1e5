/*
 * Opens Contact Us from the settings, types a message and sends it, then checks that the local
 * stub server receives it as feedback and that a mail intent carrying a copy is started. The stub
 * server is started before each test and stopped after it, and the app preferences are cleared
 * first. The second test checks the toast shown when no app can take the mail intent.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.gson.JsonObject;
import com.quameto.android.solitaire.queenie.R;
import com.quameto.stubserver.OwnServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContactUsTest {
    private static final String MESSAGE = "The undo button is hard to reach";

    @Before
    public void noPreferences() throws Exception {
        // The globals must exist before the preferences editor is fetched.
        CardGameApplication.ensureGlobalsInitialized(RuntimeEnvironment.getApplication());
        CardGameApplication.getAppPrefsEditor().clear().commit();
        OwnServer.start();
    }

    @After
    public void stopServer() {
        OwnServer.stop();
    }

    @Test
    public void sendPostsTheMessageAsFeedbackAndMailsACopyWhenAsked() {
        StartupV2 screen = StartScreenTest.start(null);
        SettingsActivityV2 settings = GameFlow.openSettingsHeader(screen, R.string.pref_ContactUs);
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        Button send = form.getButton(DialogInterface.BUTTON_POSITIVE);
        // Send stays disabled until the message field has text.
        assertFalse(send.isEnabled());
        ((EditText) form.findViewById(R.id.user_message)).setText(MESSAGE);
        assertTrue(send.isEnabled());

        send.performClick();
        GameFlow.settle(100);
        // After sending, a second dialog asks whether to mail a copy; its positive button says
        // yes.
        AlertDialog copy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(contact.getString(R.string.contactUsMessageCopyRequest),
                ((TextView) copy.findViewById(android.R.id.message)).getText().toString());
        copy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameFlow.settle(100);

        // The post is sent in the background, so this waits up to 50 rounds of 100 ms for the
        // server to record it.
        for (int i = 0; i < 50 && OwnServer.reviews().isEmpty(); i++) GameFlow.settle(100);
        // The message arrives as the first status in the first review the server received.
        JsonObject feedback = OwnServer.reviews().get(0).getAsJsonArray("statuses").get(0).getAsJsonObject();
        assertEquals("feedback", feedback.get("type").getAsString());
        assertEquals(MESSAGE, feedback.get("message").getAsString());
        Intent mail = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:support@mail.example?subject="));
        assertEquals("Queenie Solitaire 5.1.1958: message to support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body is the message, a blank line, then a ref line.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(MESSAGE + "\n\nref: "));
        assertTrue(contact.isFinishing());
    }

    @Test
    public void withoutAMailAppSendToSupportSaysSo() {
        // With activity checking on, starting an intent that no activity resolves throws, as it
        // does with no mail app installed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Robolectric.buildActivity(ContactUsActivity.class, ContactUsActivity.prepareIntent()).setup();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button sends to support by mail.
        form.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        GameFlow.settle(100);

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.externalIntentError),
                ShadowToast.getTextOfLatestToast());
    }
}
