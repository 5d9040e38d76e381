// Stand-in for Android-SpinKit's SpinKitView, which no registry reached here serves:
// an indeterminate loading indicator, drawn by the platform's ProgressBar.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Draws ProgressBar's default spinner, ignoring SpinKit style attributes the library reads.
 */
public class SpinKitView extends ProgressBar {

    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
