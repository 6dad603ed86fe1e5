/*
 * Downloads a cardset sized for the current card dimensions and returns RESULT_OK or
 * RESULT_CANCELED to the launching activity. startForResult refuses to launch while the static
 * downloadInProgress flag is set. onCreate checks the restriction, the connection and the cardset
 * type, then builds the URL and file name, shows a progress dialog and starts DownloadFileFromURL.
 * The task writes the response to a temporary file and deletes the saved sheet files for the
 * current card width. It then unzips the temporary file or renames it to the target name.
 * onPostExecute or onCancelled clears the flag and finishes; only success stores the chosen
 * cardset. Dismissing the progress dialog cancels the task.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Bundle;

import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;
import com.quameto.android.solitaire.queenie.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class DownloadFile extends SolitaireStubActivity {
    // Progress Dialog
    private ProgressDialog progress;
    /**
     * Static, so it holds across activity instances. It is set in onCreate just before the task
     * starts and cleared in onPostExecute or onCancelled.
     */
    private static boolean downloadInProgress;

    /**
     * -1 means no valid type has been read yet.
     */
    private int cardsetType = -1;

    public static void startForResult(Activity parent, int cardsetType) {
        // The helper is given downloadInProgress; when it returns true, no second download
        // activity is started.
        if (AdWhirlUtil.NonFatalError.checkAndReportIf(downloadInProgress)) {
            return;
        }

        Intent intent = new Intent(parent, DownloadFile.class);
        intent.putExtra("CARDSET_TYPE", cardsetType);
        // Brings an existing DownloadFile in the task to the front instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        parent.startActivityForResult(intent, 15085);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every early exit here shows an alert whose dismissal finishes with RESULT_CANCELED.
        if (D.GDPR_IGC_RESTRICTION) {
            showErrorAlert(R.string.action_restricted_short);
            return;
        }

        if (!DeviceInfoUtils.isOnline()) {
            showErrorAlert(R.string.downCardsetError);
            return;
        }

        Intent intent = getIntent();
        cardsetType = intent.getIntExtra("CARDSET_TYPE", -1);
        // A missing extra also reads as -1, so it too falls back to the selected cardset.
        if (cardsetType == -1) {
            //unknown - use preferred cardset as default
            cardsetType = CardsParameters.cardsParameters.getSelectedCardset();
        }

        // Valid types index the five-entry URL table in D, so 0 to 4; anything else finishes
        // without setting a result.
        if (cardsetType < 0 || cardsetType >= D.cardsetURLForType.length) {
            finish();
            return;
        }

        CardsParameters cardsParameters = CardsParameters.cardsParameters;
        // The suffix encodes the card size and is shared by the URL and the target file name. If
        // it ends in ".zip", the download is unzipped instead of renamed.
        final String cardSize = cardsParameters.getCardsetSuffix(cardsParameters.getCardWidth(), cardsParameters.getCardHeight());
        String cardsetAddress = cardsParameters.getCardsetFileURLPrefix(cardsetType) + cardSize;
        String cardsetFile = "cardset" + cardSize;

        // start downloading file
        downloadInProgress = true;
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.downloading));
        progress.setIndeterminate(true);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.show();
        // The two strings arrive in doInBackground as inputStrings[0] and inputStrings[1].
        new DownloadFileFromURL().execute(cardsetAddress, cardsetFile);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here also fires the dismiss listener set in onPreExecute, which cancels a
        // running task.
        dismissProgressDialog();
        super.onDestroy();
    }

    private void dismissProgressDialog(){
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    private void showErrorAlert(int messageId) {
        MyAlertDialogBuilder builder = new MyAlertDialogBuilder(this, null);
        builder.setMessage(messageId);
        builder.setPositiveButton(getString(R.string.close), null);
        // Whatever the error, closing the alert ends the activity with RESULT_CANCELED.
        builder.setOnDismissListener(di -> finishWithResult(RESULT_CANCELED));
        builder.show();
    }

    private void finishWithResult(int resultCode) {
        setResult(resultCode);
        if (resultCode == RESULT_OK) {
            // Only a successful download changes the selected cardset; the requested index below
            // is reset in every case.
            CardsParameters.cardsParameters.setSelectedCardset(cardsetType);
        }
        CardsetProvider.setRequestedCardsetIndex(-1);
        finish();
    }

    /**
     * Background Async Task to download file
     */
    class DownloadFileFromURL extends AsyncTask<String, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // cancel(false) does not interrupt the thread; doInBackground notices through
            // isCancelled checks.
            progress.setOnDismissListener(dialog -> cancel(false));
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected Integer doInBackground(String... inputStrings) {
            // Tags this thread's sockets for TrafficStats accounting.
            TrafficStats.setThreadStatsTag(1252712388);
            String requestedUrl = inputStrings[0];
            String targetFileName = inputStrings[1];
            // A one-element array lets the lambda pass its outcome out; each attempt overwrites
            // it, so the last attempt run decides the result.
            final boolean[] result = {false};

            // The lambda returns null on success or cancellation and returns the Throwable on
            // other failures.
            AdWhirlUtil.doWithProgressiveTimeoutAttempts(timeout -> {
                HttpsURLConnection urlConnection = null;
                try {
                    urlConnection = (HttpsURLConnection) new URL(requestedUrl).openConnection();
                    urlConnection.setConnectTimeout(timeout);
                    urlConnection.setReadTimeout(timeout);
                    urlConnection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                    urlConnection.connect();

                    // Cancellation is checked after connecting and before each chunk is written.
                    // The InterruptedException leads to the catch below, which sets the result to
                    // false.
                    if (isCancelled()) {
                        throw new InterruptedException();
                    }

                    // this will be useful so that we can show a TOTAL % bar
                    int contentLength = urlConnection.getContentLength();
                    // temporary file for the downloaded data
                    File file = getFileStreamPath("_tempDownload");

                    // download the file
                    try (InputStream inputStream = urlConnection.getInputStream();
                         FileOutputStream outputStream = new FileOutputStream(file)) {

                        int total = 0;
                        // The response is copied in 16 KiB chunks.
                        byte[] data = new byte[16 * 1024];
                        int count;
                        while ((count = inputStream.read(data)) != -1) {
                            //cancel manually
                            if (isCancelled()) {
                                throw new InterruptedException();
                            }
                            // The running total and contentLength go to onProgressUpdate;
                            // contentLength is -1 when the server sends no length.
                            total += count;

                            // Publishing the progress: total % bar (loaded byte array)
                            publishProgress(total, contentLength);
                            // Writing data to file
                            outputStream.write(data, 0, count);
                        }
                    }

                    //*** working with loaded stream ***

                    //delete old cardsets
                    CardsParameters cardsParameters = CardsParameters.cardsParameters;
                    int cardWidth = cardsParameters.getCardWidth();
                    int cardHeight = cardsParameters.getCardHeight();
                    // Counts down from sheetsCount − 1 to 0, e.g. 3 sheets deletes sheets 2, 1 and
                    // 0. This runs only after the whole body is written, so a failed transfer
                    // leaves the old sheets in place.
                    int sheetsCount = CardsParameters.getSheetsCountForWidth(cardWidth);
                    while (--sheetsCount >= 0) {
                        String sheetFileName = CardsParameters.getSavedSheetFileName(sheetsCount, cardWidth, cardHeight);
                        Utils.deleteSilently(sheetFileName);
                    }
                    // A zip file is unpacked and the temporary file is deleted; any other file is
                    // renamed to the target name in the app's files directory.
                    result[0] = targetFileName.endsWith(".zip") ? unzipAndDelete(file)
                            : file.renameTo(getFileStreamPath(targetFileName));
                    return null;
                } catch (InterruptedException ignored) {
                    // Cancellation counts as a completed attempt without success, not as an error.
                    result[0] = false;
                    return null;
                } catch (Throwable e) {
                    AdWhirlUtil.NonFatalError.collectReport("::DownloadFile:: exception", e);
                    result[0] = false;
                    return e;
                } finally {
                    // The connection is closed after every attempt, whether it succeeded or
                    // failed.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            });

            return result[0] ? RESULT_OK : RESULT_CANCELED;
        }

        /**
         * Updating progress bar
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            int currentProgress = values[0];
            int totalBytes = values[1];
            // The bar turns indeterminate when the count reaches the total, e.g. 1000 of 1000
            // bytes.
            DownloadFile.this.progress.setIndeterminate(currentProgress == totalBytes);
            DownloadFile.this.progress.setMax(totalBytes);
            DownloadFile.this.progress.setProgress(currentProgress);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The flag is cleared before finishing so that a new download can start.
            downloadInProgress = false;
            dismissProgressDialog();
            if (result == RESULT_OK) {
                finishWithResult(result);
            } else {
                // On failure the alert is shown instead, and its dismissal finishes with
                // RESULT_CANCELED.
                showErrorAlert(R.string.downCardsetError);
            }
        }

        @Override
        protected void onCancelled(Integer result) {
            downloadInProgress = false;
            finishWithResult(RESULT_CANCELED);
        }

        /**
         * Returns true only if extraction finishes without throwing. The temporary file is deleted
         * on both paths.
         */
        boolean unzipAndDelete(File file) {
            boolean successful;
            try (FileInputStream zippedStream = new FileInputStream(file)) {
                Utils.saveUnzippedFilesFromStream(zippedStream);
                successful = true;
            } catch (Throwable e) {
                AdWhirlUtil.NonFatalError.collectReport("::DownloadFile::unzip failed", e);
                successful = false;
            }
            Utils.deleteExistentFileSilently(file);
            return successful;
        }
    }
}
