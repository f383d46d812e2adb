/*
 * Shows a PDF as a vertical stack of page images. onCreate picks the source from the intent. A
 * device file goes straight to showPdf. A URL goes through DownloadTask, which saves it to one
 * fixed cache file off the main thread and passes the file to showPdf back on the main thread.
 * showPdf renders every page up front into bitmaps, adding one ImageView per page. A failed
 * download or render ends in the same toast from showProblem.
 */
package com.taldarel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows a PDF's pages, one image per page, in a scrolling list. "fileOrUrl" "file" means "path"
 * is a file URI on the device; otherwise "path" is a URL, which is first downloaded to the cache
 * folder in the background. The up arrow returns to the screen that "backTo" names.
 */
public class PDFViewer extends AppCompatActivity {

    String backTo;
    /**
     * The container in the scrolling layout that receives one ImageView per page.
     */
    ViewGroup pagesHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_viewer_program);

        Intent intent = getIntent();
        backTo = intent.getStringExtra("backTo");
        String path = intent.getStringExtra("path");
        String fileOrUrl = intent.getStringExtra("fileOrUrl");

        setTitle(intent.getStringExtra("title"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        new CustomColors(this).updateScreen(this);

        pagesHolder = (ViewGroup) findViewById(R.id.pdf_pages);

        if ("file".equals(fileOrUrl)) {
            // path is a URI string, and only its path part becomes the File.
            showPdf(new File(Uri.parse(path).getPath()));
        } else {
            downloadAndShow(path);
        }
    }

    private void downloadAndShow(String fileUrl) {
        new DownloadTask().execute(fileUrl);
    }

    /** Downloads the PDF to the cache folder; null when that fails. */
    private class DownloadTask extends AsyncTask<String, String, File> {

        @Override
        protected File doInBackground(String... params) {
            // Every download reuses this one cache file name, overwriting the PDF saved before.
            File file = new File(getCacheDir(), "pdf_viewer.pdf");
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(params[0]).openConnection();
                c.connect();
                InputStream in = c.getInputStream();
                FileOutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int len;
                // read returns -1 at the end of the stream, and the loop stops on any count of
                // zero or less. Data is copied in 1024-byte chunks.
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                out.close();
                in.close();
                return file;
            } catch (Exception e) {
                Log.e("Exception", "PDF download: " + e.toString());
                // A bad URL, a network error or an HTTP error status raised by getInputStream all
                // give null, which onPostExecute turns into the problem toast.
                return null;
            }
        }

        @Override
        protected void onPostExecute(File file) {
            // Runs on the main thread, so showPdf can add views here.
            if (file != null) {
                showPdf(file);
            } else {
                showProblem();
            }
        }
    }

    /**
     * Renders each page at the screen's width on a white background.
     */
    private void showPdf(File file) {
        try {
            // PdfRenderer reads from a seekable file descriptor, so the source must be a file on
            // the device.
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(fd);
            int width = getResources().getDisplayMetrics().widthPixels;

            for (int i = 0; i < renderer.getPageCount(); i++) {
                // PdfRenderer allows only one open page at a time, so each page is closed before
                // the next one is opened.
                PdfRenderer.Page page = renderer.openPage(i);
                // Keeps the page's aspect ratio at screen width with integer division. For
                // example, a 612×792 page on a 1080-pixel screen gives 1080*792/612 = 1397 pixels.
                int height = width * page.getHeight() / page.getWidth();
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // render draws over the bitmap's existing pixels, so the bitmap is filled white
                // first to give the page a paper background.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();

                ImageView pageView = new ImageView(this);
                pageView.setAdjustViewBounds(true);
                pageView.setImageBitmap(bitmap);
                pagesHolder.addView(pageView);
            }
            renderer.close();
            fd.close();
        } catch (Exception e) {
            // A failure partway through leaves the pages already added on screen and still shows
            // the toast.
            Log.e("Exception", "PDF render: " + e.toString());
            showProblem();
        }
    }

    private void showProblem() {
        String TMess = "There was a problem loading the PDF";
        Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            InstNut.goBack(this, backTo);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
