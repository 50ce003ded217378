package com.zenverix.mobile.base.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;

/**
 * URLSpan extension class to handle URLSpans that can linkify themselves and return them to the view for display.
 * Also provides a means to react in-app to clicks on web address URLSpans
 */
public class LinkSpan extends URLSpan {

    private final LinkSpanListener listener;

    /**
     * @param url The URL string to display as a link, this will be the string returned to the LinkSpanListener
     *            when activated
     * */
    public LinkSpan(String url, LinkSpanListener listener){
        super(url);
        this.listener = listener;
    }


    /**
     * React to the span being clicked by invoking the LinkSpanListener's onUrlClicked if the listener has been set,
     * else do nothing.
     *
     * @param widget Implicit ignored argument
     * */
    @Override
    public void onClick(View widget){
        String url = this.getURL();

        // With a null listener, a click does nothing.
        if (listener != null){
            listener.onUrlClicked(url);
        }
    }


    /**
     * Linkify the provided string by converting all of it's URLs to URLSpans and replacing them in the resulting Spannable.
     * If URLs are found, they are replaced with instances of this class
     *
     * @param string The string to linkify
     * @param listener The class to call back if/when a displayed URL is tapped
     *
     *@return A Spannable holding the linkified string
     * */
    public static Spannable linkfy(String string, LinkSpanListener listener){
        Spannable spanText = new SpannableString(string);
        Linkify.addLinks(spanText, Linkify.WEB_URLS);
        // This also picks up any URLSpans that were already present. addLinks only adds web URLs
        // here.
        URLSpan[] spans = spanText.getSpans(0, spanText.length(), URLSpan.class);

        for (URLSpan span : spans){
            // The replacement takes over the original range before the old span is removed.
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at the edges out of the link.
            spanText.setSpan(new LinkSpan(span.getURL(), listener), spanText.getSpanStart(span), spanText.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanText.removeSpan(span);
        }

        return spanText;
    }
}
