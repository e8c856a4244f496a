package com.mitenia.voice;

import android.app.Application;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the emoji table, the asset "xn_emoji": one emoji a line, its code and its drawable's name.
 */
public final class ConfigLoader {

    public static List<String[]> load(Application application) {
        List<String[]> table = new ArrayList<String[]>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(application.getAssets().open("xn_emoji"), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] entry = line.trim().split("\\s+");
                if (entry.length == 2) {
                    table.add(entry);
                }
            }
        } catch (IOException e) {
            // No table: the chat shows no emoji.
        }
        return table;
    }
}
