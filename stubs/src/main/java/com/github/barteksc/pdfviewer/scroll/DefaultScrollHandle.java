// Stand-in for barteksc android-pdf-viewer 2.8's DefaultScrollHandle (not served on Maven Central): a
// plain stand-in written from the app's callers. The stand-in PDFView draws nothing, so there is
// nothing to scroll.
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;
import android.widget.RelativeLayout;

public class DefaultScrollHandle extends RelativeLayout implements ScrollHandle {

    public DefaultScrollHandle(Context context) {
        super(context);
    }
}
