/*
 * Shows an HTML string in a TextView and swaps each link for a ClickableSpan. Tapping one toasts
 * the URL and opens it with ACTION_VIEW. mHtml parses the text and swaps the spans; MyURLSpan
 * holds the URL and the Context used to start the viewer.
 */
package ixmeria.museum.belmerix.net.cn;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * can change string to HTML to display.
 */
public class MyHtml {
    public void mHtml(String str, TextView textView, Context mContext) {
        textView.setText(Html.fromHtml(str));

        // LinkMovementMethod is what makes ClickableSpans react to taps. Without it, the replaced
        // spans would never fire.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence text = textView.getText();
        // If the stored text is not Spannable, no link is swapped and the plain parsed text stays
        // as set.
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) textView.getText();
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            // The builder copies the text and its spans with the same offsets. That is why start
            // and end read from sp are valid positions in style.
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            for (URLSpan url : urls) {
                MyURLSpan myURLSpan = new MyURLSpan(url.getURL(), mContext);
                // the plain link goes, so a tap can only reach MyURLSpan
                style.removeSpan(url);
                style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            textView.setText(style);
        }
    }

    private static class MyURLSpan extends ClickableSpan {

        private String mUrl;
        private Context cxt;

        MyURLSpan(String url, Context context) {
            mUrl = url;
            cxt = context;
        }

        @Override
        public void onClick(View widget) {
            if (mUrl.equals(mUrl)) {
                Toast.makeText(cxt, mUrl, Toast.LENGTH_LONG).show();
                // This clears the background of the whole TextView, not just the tapped link, to a
                // fully transparent color.
                widget.setBackgroundColor(Color.parseColor("#00000000"));
                Uri uri = Uri.parse(mUrl);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                // Expects an Activity context, since no FLAG_ACTIVITY_NEW_TASK is set. A URL that
                // no installed app can handle opens nothing; the toast above still shows it.
                try {
                    cxt.startActivity(it);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
