// Stand-in for barteksc android-pdf-viewer 2.8's OnErrorListener (not served on Maven Central):
// a plain stand-in written from the app's callers.
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {

    void onError(Throwable t);
}
