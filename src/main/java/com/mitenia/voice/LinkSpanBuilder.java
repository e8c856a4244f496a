/*
 * Turns the emoji table into face-panel pages and into picture spans in message text. init fills
 * the code-to-drawable map and the pages, and returns early once the map holds anything.
 * formatText looks up each bracketed code in that map, and formatTextWithLink adds link styling
 * over formatText's result. Before init has run, or when no drawable name resolved, formatText
 * returns the text with no pictures.
 */
package com.mitenia.voice;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;

import com.mitenia.model.Badge;
import com.mitenia.res.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The emoji: their pages for the face panel (20 emoji and the delete key a page), and the text of
 * a message with each emoji code drawn as its picture.
 */
public final class LinkSpanBuilder {
    private static final int PAGE_SIZE = 20;
    private static final LinkSpanBuilder instance = new LinkSpanBuilder();

    /** Filled in place by init, so the face panel may take it before init has run. */
    public final List<List<Badge>> groups = new ArrayList<List<Badge>>();
    private final Map<String, Integer> pictures = new HashMap<String, Integer>();

    public static LinkSpanBuilder getInstance() {
        return instance;
    }

    /** Takes the emoji table of ConfigLoader: code and drawable name. */
    public synchronized void init(List<String[]> table, Application application) {
        // Stops a second call from appending duplicate pages to groups. If nothing resolved the
        // first time, pictures is still empty and a later call tries again.
        if (!pictures.isEmpty()) {
            return;
        }
        List<Badge> page = new ArrayList<Badge>();
        for (String[] entry : table) {
            int id = application.getResources().getIdentifier(entry[1], "drawable", application.getPackageName());
            // getIdentifier gives 0 for an unknown drawable name; such entries take no slot on a
            // page.
            if (id == 0) {
                continue;
            }
            pictures.put(entry[0], id);
            page.add(new Badge(id, entry[0]));
            // A full page gets the delete key as a 21st item: 45 resolved emoji give pages of 20,
            // 20 and 5, each ending with the delete key.
            if (page.size() == PAGE_SIZE) {
                page.add(new Badge(R.drawable.face_del_icon, ""));
                groups.add(page);
                page = new ArrayList<Badge>();
            }
        }
        if (!page.isEmpty()) {
            page.add(new Badge(R.drawable.face_del_icon, ""));
            groups.add(page);
        }
    }

    public SpannableString formatText(Context context, String text) {
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        String plain = spannable.toString();
        // The scan resumes one past each '['. In "[a[smile]" the first try at "[a[smile]" misses,
        // and the inner "[smile]" is still found.
        for (int start = plain.indexOf('['); start >= 0; start = plain.indexOf('[', start + 1)) {
            int end = plain.indexOf(']', start);
            // No ']' after this '[' means there is none after any later '[' either.
            if (end < 0) {
                break;
            }
            Integer id = pictures.get(plain.substring(start, end + 1));
            if (id != null) {
                Drawable picture = context.getResources().getDrawable(id);
                // Pictures are 20 dp squares: density 2.0 gives 40 px.
                int size = (int) (20 * context.getResources().getDisplayMetrics().density);
                picture.setBounds(0, 0, size, size);
                spannable.setSpan(new ImageSpan(picture), start, end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    /** As formatText, with each occurrence of the keyword shown as a link. */
    public SpannableString formatTextWithLink(Context context, String text, String keyword) {
        SpannableString spannable = formatText(context, text);
        if (!TextUtils.isEmpty(keyword)) {
            String plain = spannable.toString();
            // Resuming after each match keeps the marks apart: "aa" in "aaa" is marked once, at 0.
            for (int start = plain.indexOf(keyword); start >= 0; start = plain.indexOf(keyword, start + keyword.length())) {
                int end = start + keyword.length();
                spannable.setSpan(new ForegroundColorSpan(Color.BLUE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }
}
