// Stands in for com.datdo.mobilib.util.MblLinkRecognizer of the datdo mobilib library (not served by any registry).
package com.datdo.mobilib.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Wraps web URLs, e-mail addresses and phone numbers of an HTML-encoded text in &lt;a&gt; tags. */
public class MblLinkRecognizer {

    static final Pattern WEB_URL = Pattern.compile("(?i)\\bhttps?://[\\w\\-.~:/?#\\[\\]@!$&'()*+,;=%]+");
    static final Pattern EMAIL = Pattern.compile("[\\w.+\\-]+@[\\w\\-]+(\\.[\\w\\-]+)+");
    static final Pattern PHONE = Pattern.compile("\\+?\\d[\\d\\-]{7,}\\d");

    public static class MblOptions {
        boolean mWebUrl;
        boolean mEmail;
        boolean mPhone;

        public MblOptions setRecognizeWebUrl(boolean on) {
            mWebUrl = on;
            return this;
        }

        public MblOptions setRecognizeEmail(boolean on) {
            mEmail = on;
            return this;
        }

        public MblOptions setRecognizePhone(boolean on) {
            mPhone = on;
            return this;
        }
    }

    public static String getLinkRecognizedHtmlText(String htmlText, MblOptions options) {
        if (htmlText == null) {
            return null;
        }
        List<String> parts = new ArrayList<String>();
        if (options.mWebUrl) parts.add("(" + WEB_URL.pattern() + ")");
        if (options.mEmail) parts.add("(" + EMAIL.pattern() + ")");
        if (options.mPhone) parts.add("(" + PHONE.pattern() + ")");
        if (parts.isEmpty()) {
            return htmlText;
        }
        StringBuilder regex = new StringBuilder();
        for (String p : parts) {
            regex.append(regex.length() > 0 ? "|" : "").append(p);
        }
        Matcher m = Pattern.compile(regex.toString()).matcher(htmlText);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String link = m.group();
            String href;
            if (options.mWebUrl && WEB_URL.matcher(link).matches()) {
                href = link;
            } else if (options.mEmail && EMAIL.matcher(link).matches()) {
                href = "mailto:" + link;
            } else {
                href = "tel:" + link;
            }
            m.appendReplacement(sb, Matcher.quoteReplacement("<a href=\"" + href + "\">" + link + "</a>"));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
