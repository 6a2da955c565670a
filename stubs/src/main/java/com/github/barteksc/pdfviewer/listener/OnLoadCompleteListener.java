// Stand-in for barteksc android-pdf-viewer 2.8's OnLoadCompleteListener (not served on Maven Central):
// a plain stand-in written from the app's callers.
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {

    void loadComplete(int nbPages);
}
