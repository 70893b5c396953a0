/*
 * A TextView that draws its text with the iconfont.ttf typeface from the app assets, loading the
 * typeface anew in each constructor.
 */
package com.meta.chat.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class IconView extends TextView {

    public IconView(Context context) {
        super(context);
        this.context = context;
        setIconFont();
    }

    public Context context;

    private void setIconFont() {
        // createFromAsset throws if the asset is missing, so a missing font file makes
        // construction fail.
        Typeface iconfont = Typeface.createFromAsset(context.getAssets(), "iconfont.ttf");
        this.setTypeface(iconfont);
    }

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setIconFont();
    }

}
