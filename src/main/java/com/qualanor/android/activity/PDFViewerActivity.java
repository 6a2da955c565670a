/*
 * Downloads a PDF from the address passed in the pdf extra and shows it full screen, with a titled
 * toolbar, an up button and a share action. onCreate shows a blocking progress dialog, derives the
 * title from the URI's file name without its extension, then starts LoadPDFStream; its background
 * step opens the HTTP connection and its UI-thread step hands the stream to the PDF view. The
 * dialog is dismissed in loadComplete once the document is ready, or together with the error
 * message and close when the download or the parsing fails. Back and up both go through
 * onBackPressed, which also clears MainActivity's background flag.
 */
package com.qualanor.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.shockwave.pdfium.PdfDocument;
import com.qualanor.android.R;
import com.qualanor.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class PDFViewerActivity extends AppCompatActivity implements OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener, OnErrorListener {

    PDFView pdfView;
    SharedPreferences pref;
    private static final String PREFS_FILE = "WODGlobalPrefs";
    /**
     * Last page reported by onPageChanged; starts at 0.
     */
    Integer pageNumber = 0;
    Activity activity;
    private ProgressDialog progressDialog;
    String pdf;
    String pdfTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_pdfviewer);

        pref = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setContentInsetStartWithNavigation(0);


        ActionBar supportedActionBar = getSupportActionBar();
        if (supportedActionBar != null) {
            supportedActionBar.setHomeButtonEnabled(true);
            supportedActionBar.setDisplayHomeAsUpEnabled(true);
        }

        activity = this;

        // Indeterminate and not cancelable, so the user waits until the document loads or an error
        // closes the screen.
        progressDialog = ProgressDialog.show(activity, "", "Loading...", true);
        progressDialog.setCancelable(false);

        final Bundle callingIntentBundle = getIntent().getExtras();
        // The same string is used three ways: parsed as a Uri for the title, opened as a URL for
        // the download, and shared as text.
        pdf = callingIntentBundle.getString("pdf");
        pdfTitle = getFileName(Uri.parse(pdf));

        setTitle(pdfTitle);

        pdfView = findViewById(R.id.pdfView);

        // The download runs off the UI thread; its result comes back in onPostExecute.
        new LoadPDFStream().execute(pdf);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.empty_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar up arrow is handled the same way as the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else {

            return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clearing the flag stops MainActivity's onResume from refreshing home on account of the
        // onStop it got when this viewer opened over it.
        MainActivity.isAppMinimize = false;

    }


    /**
     * Shares the document's link as plain text, with the derived title as subject, through a
     * chooser.
     */
    public void onShareButtonClicked(View view) {

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, pdfTitle);
        share.putExtra(Intent.EXTRA_TEXT, pdf);

        startActivity(Intent.createChooser(share, "Share link"));

    }

    @Override
    public void loadComplete(int nbPages) {
        // Dismissed here, once the view has parsed the document, not when the download finishes.
        progressDialog.dismiss();
        printBookmarksTree(pdfView.getTableOfContents(), "-");
    }

    /**
     * Walks the bookmark tree depth-first, recursing into children with sep one dash longer per
     * level: "-" at the top, "--" for their children.
     */
    public void printBookmarksTree(List<PdfDocument.Bookmark> tree, String sep) {
        for (PdfDocument.Bookmark b : tree) {

            if (b.hasChildren()) {
                printBookmarksTree(b.getChildren(), sep + "-");
            }
        }

    }

    @SuppressLint("StaticFieldLeak")
    class LoadPDFStream extends AsyncTask<String, Void, InputStream> {

        /**
         * Returns an open buffered stream only for an HTTP 200 response; any other status
         * disconnects and returns null, and an IOException also yields null, so onPostExecute
         * handles every download failure as one null case.
         */
        @Override
        protected InputStream doInBackground(String... strings) {
            InputStream inputStream = null;
            try {
                URL url = new URL(strings[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = new BufferedInputStream(connection.getInputStream());
                } else {
                    connection.disconnect();
                }
            } catch (IOException e) {
                return null;
            }
            return inputStream;
        }

        @Override
        protected void onPostExecute(InputStream inputStream) {
            // The stream goes to the view unread; failures while parsing it arrive later through
            // onError.
            if (inputStream != null) {
                pdfView.fromStream(inputStream)
                        .enableAnnotationRendering(true)
                        .scrollHandle(new DefaultScrollHandle(PDFViewerActivity.this))
                        .spacing(3) // in dp
                        .onPageError(PDFViewerActivity.this)
                        .onError(PDFViewerActivity.this)
                        .enableAntialiasing(true)
                        .onLoad(PDFViewerActivity.this)
                        .onPageChange(PDFViewerActivity.this)
                        .swipeHorizontal(false)
                        .enableDoubletap(true)
                        .load();
                pdfView.useBestQuality(true);
                pdfView.fitToWidth();
            } else {
                progressDialog.dismiss();
                Utils.showErrorAndClose("Error", "Oops! Something went wrong. Please try again",PDFViewerActivity.this);
            }
        }
    }

    /**
     * Uses the display-name column for a content URI; otherwise, or if no row is found, the last
     * path segment. Example: a URL ending in /docs/plan.v2.pdf gives plan.v2.pdf, and cutting at
     * the last dot leaves plan.v2.
     */
    public String getFileName(Uri uri) {
        String result = null;
        // For content URIs the cursor is closed in finally whether or not a row was read.
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            // A path without a slash is kept whole.
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }

        // Strip the file extension, if there is one
        int extensionStart = result.lastIndexOf('.');
        // Only the last dot counts, so a name without a dot is returned unchanged.
        if (extensionStart != -1) {
            result = result.substring(0, extensionStart);
        }
        return result;

    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        pageNumber = page;
    }

    @Override
    public void onPageError(int page, Throwable throwable) {
    }

    /** The body could not be opened as a PDF: the same error as a failed download. */
    @Override
    public void onError(Throwable t) {
        progressDialog.dismiss();
        Utils.showErrorAndClose("Error", "Oops! Something went wrong. Please try again",PDFViewerActivity.this);
    }
}
