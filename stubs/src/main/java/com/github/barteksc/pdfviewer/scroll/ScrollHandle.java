// Stand-in for barteksc android-pdf-viewer 2.8's ScrollHandle (not served on Maven Central): a plain
// stand-in written from the app's callers, which only pass one to PDFView.Configurator.scrollHandle.
package com.github.barteksc.pdfviewer.scroll;

public interface ScrollHandle {
}
