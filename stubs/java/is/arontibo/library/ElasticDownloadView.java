/*
 * Stand-in for the ElasticDownloadView library, which no registry here serves: a horizontal
 * progress bar that shows the download's progress, blue while it runs, green on success and red
 * on failure.
 */
package is.arontibo.library;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ElasticDownloadView extends ProgressBar {

    public ElasticDownloadView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setMax(100);
    }

    public void startIntro() {
        setProgressTintList(ColorStateList.valueOf(Color.rgb(33, 150, 243)));
    }

    public void success() {
        setProgressTintList(ColorStateList.valueOf(Color.rgb(67, 160, 71)));
    }

    public void fail() {
        setProgressTintList(ColorStateList.valueOf(Color.rgb(229, 57, 53)));
    }
}
