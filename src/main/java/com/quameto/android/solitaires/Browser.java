/*
 * Shows a page in a WebView, taking the URL and a title string resource from the launching intent.
 * Local URLs load directly, while URLs starting with "http" are fetched as text on a background
 * task and then shown as HTML. Clicked links that aren't file URLs go to an external viewer, and
 * back navigation walks the WebView history before leaving the activity. The fetched text stays in
 * message, so a later onResume shows it again without fetching. showHelp builds such an intent for
 * the localized help page in the assets.
 */
package com.quameto.android.solitaires;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.solitaire.queenie.R;

import java.util.Arrays;

public class Browser extends SolitaireStubActivity {
    /**
     * Holds the downloaded HTML; while it is empty, onResume starts a new download for an http
     * URL.
     */
    private String message = "";
    /**
     * Holds the text of the last download exception; a non-empty value makes onPostExecute show
     * the error dialog instead of content.
     */
    private String errorMessage = "";
    private AlertDialog errorAlert;
    private WebView web;
    private Intent intent;
    private ProgressBar pDialog;

    @Override
    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        WebView lWebView = findViewById(R.id.view);
        // Installs a plain WebViewClient, replacing the one set in onResume, before stepping back
        // through history.
        lWebView.setWebViewClient(new WebViewClient());
        if (lWebView.canGoBack()) {
            lWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.help);

        intent = getIntent();
        Log.d("Browser", "onCreate");
        // A title id of 0 means no title was passed, so the default title stays.
        int titleId = intent.getIntExtra("title", 0);
        if (titleId != 0) {
            setTitle(getString(titleId));
        }
        Toolbar toolbar = findViewById(R.id.solitaireToolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
        pDialog = findViewById(R.id.startProgress);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onResume() {
        super.onResume();
        // Setup runs on every resume, so the client and settings are installed again each time the
        // activity returns to the foreground.
        web = findViewById(R.id.view);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        // Only a debuggable build lets a debugger attach to the page.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                dismissProgressDialog();
                // Outside test runs the page stays at its top; in test runs it is scrolled to the
                // element with id statsPerDealHeader.
                if (!AdWhirlUtil.isRunningTest()) {
                    return;
                }
                //statsPerDealHeader
                String javascript = "javascript:document.getElementById('statsPerDealHeader')"
                        + ".scrollIntoView(true)";
                view.loadUrl(javascript);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL without "file:" is handed to an ACTION_VIEW intent and consumed, so the
                // WebView never loads it. Returning false lets the WebView load local pages
                // itself. If no app handles the intent, a toast is shown and the link is still
                // consumed.
                if (!url.contains("file:")) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(CardGameApplication.getAppContext(), R.string.noApplication, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    return true;
                }
                else {
                    return false;
                }
            }
        });
        String pageUrl = intent.getStringExtra("url");
        // Without a URL there is nothing to show, so the activity closes at once.
        if (pageUrl == null || pageUrl.isEmpty()) {
            finish();
            return;
        }
        // The "http" prefix matches both http and https addresses.
        if (pageUrl.startsWith("http")) {
            // Only a resume with no stored text downloads; if a fetch returned nothing, message
            // stays empty and the next resume fetches again.
            if (message.isEmpty()) {
                new DownloadStatProgress().execute(pageUrl);
            } else {
                showDownloadedContent();
            }
        } else {
            web.loadUrl(pageUrl);
        }
        web.setBackgroundColor(Color.TRANSPARENT);
        web.getSettings().setLightTouchEnabled(true);
        if (!web.hasFocus())
            web.requestFocus();
    }

    private void showErrorAlert(String errorStr) {
        MyAlertDialogBuilder builder = new MyAlertDialogBuilder(this, null);
        builder.setMessage(errorStr);

        builder.setPositiveButton(getString(R.string.close), (dialog, which) -> finish());

        errorAlert = builder.show();
    }

    /**
     * Fetches off the UI thread; doInBackground writes the activity's message and errorMessage,
     * which onPostExecute then reads on the UI thread.
     */
    class DownloadStatProgress extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Downloading file in background thread
         * */
        @Override
        protected String doInBackground(String... urls) {
            // Both fields are cleared first, so a failure or a null response leaves message empty.
            message = "";
            errorMessage = "";

            try {
                String response = AdWhirlUtil.serverGet(urls[0], "*/*");
                if (response != null) {
                    message = response;
                }
            } catch (Exception e) {
                errorMessage += e.getLocalizedMessage();
            } catch (Throwable e) {
            }
            return null;
        }

        /**
         * After completing background task
         * Dismiss the progress dialog
         * **/
        @Override
        protected void onPostExecute(String result) {
            // dismiss the dialog after the file was downloaded
            dismissProgressDialog();
			// On error, the alert offers a close button that finishes the activity. On success,
			// any earlier alert is dismissed and the fetched HTML is shown, even if it is empty.
			if (errorMessage != null && !errorMessage.isEmpty()) {
				showErrorAlert(errorMessage + "\n" + getString(R.string.helpAtConnectionError));
			} else {
                if (errorAlert != null) {
                    errorAlert.dismiss();
                    errorAlert = null;
                }
				showDownloadedContent();
			}
        }
    }

    private void dismissProgressDialog() {
        pDialog.setVisibility(View.GONE);
    }

    private void showDownloadedContent() {
        // With a null base URL, relative links in the fetched HTML resolve against about:blank.
        web.loadDataWithBaseURL(null, message, "text/html", "utf-8", null);
    }

    public static void showHelp(Activity context) {

        // The asset folder name comes from the localized ISOLocaleName string.
        String lang = context.getString(R.string.ISOLocaleName);

        try {
            //Search for local html
            if (
                    !Arrays.asList(context.getAssets().list(lang)).contains("index.htm")) {
                // Falls back to the ENG folder when the localized folder has no index.htm; the
                // catch below does the same if listing the assets fails.
                lang = "ENG";
            }
        } catch (Throwable e) {
            lang = "ENG";
        }


        // open browser with specified page
        Intent i = new Intent(context, Browser.class);
        i.putExtra("title", R.string.helpBut);
        String url = "file:///android_asset/" + lang + "/index.htm";
        i.putExtra("url", url);

        // The caller receives the result under request code 65261.
        context.startActivityForResult(i, 65261);
    }
}
