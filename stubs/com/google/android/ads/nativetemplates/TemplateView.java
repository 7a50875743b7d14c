/* Stand-in for the native ad templates, which no registry here serves: a plain FrameLayout. */
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.nativead.NativeAd;

public class TemplateView extends FrameLayout {
    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The blank ad has no parts to style. */
    public void setStyles(NativeTemplateStyle styles) {
    }

    /** The blank ad has nothing to draw: the view keeps the look its layout gives it. */
    public void setNativeAd(NativeAd nativeAd) {
    }
}
