// Stand-in for the IAB Open Measurement SDK (OM SDK build com.iab.omid.library.mobilityware): ScriptInjector.
package com.iab.omid.library.mobilityware;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ScriptInjector {

    private static final Pattern HEAD = Pattern.compile("<head(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
    private static final Pattern HTML = Pattern.compile("<html(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);

    private ScriptInjector() {}

    /** Puts the script into a script tag right after the html's head (or html) tag, else at its start. */
    public static String injectScriptContentIntoHtml(String scriptContent, String html) {
        if (scriptContent == null || scriptContent.isEmpty()) {
            throw new IllegalArgumentException("Script content cannot be empty");
        }
        if (html == null || html.isEmpty()) {
            throw new IllegalArgumentException("HTML cannot be empty");
        }

        String tag = "<script type=\"text/javascript\">" + scriptContent + "</script>";
        Matcher head = HEAD.matcher(html);
        Matcher root = HTML.matcher(html);
        int at = head.find() ? head.end() : root.find() ? root.end() : 0;
        return html.substring(0, at) + tag + html.substring(at);
    }
}
