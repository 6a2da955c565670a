// Stand-in for barteksc android-pdf-viewer 2.8's OnPageErrorListener (not served on Maven Central):
// a plain stand-in written from the app's callers.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageErrorListener {

    void onPageError(int page, Throwable t);
}
