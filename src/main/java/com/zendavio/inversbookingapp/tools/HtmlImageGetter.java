/*
 * Resolves images named in HTML text by parsing each source as an integer resource id, loading it
 * through the TextView's resources and bounding it to its intrinsic size.
 */
package com.zendavio.inversbookingapp.tools;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

public class HtmlImageGetter implements Html.ImageGetter {

    private TextView textView;

    public HtmlImageGetter(TextView textView) {
        this.textView = textView;
    }

    // The image source is expected to be a drawable resource id
    public Drawable getDrawable(String source) {
        // A source that is not a decimal integer makes Integer.parseInt throw
        // NumberFormatException.
        Drawable d = textView.getResources().getDrawable(Integer.parseInt(source));
        if(d != null) d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        return d;
    }
}
