/*
 * Turns stored font-setting strings into display labels and Typefaces. Names starting with "<" are
 * built-in tokens: "<d>", "<r>", "<n>" and "<m>" map to the platform default, serif, sans-serif
 * and monospace faces, and any other name is a file in the app's "fonts" subdirectory. Loaded file
 * typefaces are cached by name through weak references. While at least one object has called
 * acquire without a matching release, each newly loaded typeface is also held strongly in a list,
 * so its cache entry survives until the last release empties that list. addFontNames builds a
 * picker list with the four tokens in front of the sorted file names.
 */
package com.android.cts.squarehomepro;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class FontUtils {
    /**
     * Entries hold their Typeface weakly, so the garbage collector may clear one; getTypeface then
     * loads the file again and overwrites the entry.
     */
    private static HashMap<String, WeakReference<Typeface>> typefaceCache = new HashMap<>();
    /**
     * While users is non-empty, each newly loaded Typeface is also kept here strongly so its cache
     * entry survives; the last release empties it.
     */
    private static LinkedList<Typeface> pendingTypefaces = new LinkedList<>();
    /**
     * Duplicates are allowed: a user acquired twice needs two release calls, since remove drops
     * one occurrence.
     */
    private static LinkedList<Object> users = new LinkedList<>();

    /**
     * Null and names starting with "<" are built-in choices; an unknown "<" name also counts as
     * not custom, although getTypeface would try it as a file.
     */
    public static boolean isCustomFont(String fontName) {
        return fontName != null && !fontName.startsWith("<");
    }

    /**
     * Unknown "<" names and file names are shown as stored, and null shows the default label.
     * Example: "<r>" with BOLD | ITALIC yields the serif label, then ", " and the bold label, then
     * ", " and the italic label.
     */
    public static String getFontLabel(Context context, String fontName, int style) {
        StringBuilder builder = new StringBuilder();
        int textResId = R.string.text_default;
        if (fontName == null) {
            builder.append(context.getString(textResId));
        } else if (fontName.startsWith("<")) {
            if (fontName.equals("<d>")) {
                builder.append(context.getString(textResId));
            } else if (fontName.equals("<r>")) {
                textResId = R.string.serif;
                builder.append(context.getString(textResId));
            } else if (fontName.equals("<n>")) {
                textResId = R.string.sans;
                builder.append(context.getString(textResId));
            } else if (fontName.equals("<m>")) {
                textResId = R.string.monospace;
                builder.append(context.getString(textResId));
            }
        }
        if (builder.length() == 0) {
            builder.append(fontName);
        }
        if ((style & Typeface.BOLD) == Typeface.BOLD) {
            builder.append(", ");
            builder.append(context.getString(R.string.bold));
        }
        if ((style & Typeface.ITALIC) == Typeface.ITALIC) {
            builder.append(", ");
            builder.append(context.getString(R.string.italic));
        }
        return builder.toString();
    }

    /**
     * Appends the fonts directory's entries (none when listing fails), sorts the whole list by the
     * app locale's collation, then puts the four built-in tokens in front in fixed order; entries
     * already in the list are sorted too.
     */
    public static void addFontNames(Context context, List<String> fontNames) {
        File fontDir = UiUtils.getSubDir(context, "fonts");
        String[] children = fontDir.list();
        if (children != null) {
            Collections.addAll(fontNames, children);
        }
        Collator collator = Collator.getInstance(AppSettings2.getInstance(context).getLocale());
        Collections.sort(fontNames, new CollatorComparator(collator));
        fontNames.add(0, "<d>");
        fontNames.add(1, "<r>");
        fontNames.add(2, "<n>");
        fontNames.add(3, "<m>");
    }

    /**
     * Built-in tokens and null map to platform typefaces without touching the cache; other names
     * come from the cache while the weak reference holds, else from the file. A load failure
     * prints the trace, returns Typeface.DEFAULT and caches nothing.
     */
    public static Typeface getTypeface(Context context, String fontName) {
        if (fontName == null) {
            return Typeface.DEFAULT;
        }
        if (fontName.startsWith("<")) {
            if (fontName.equals("<d>")) {
                return Typeface.DEFAULT;
            }
            if (fontName.equals("<r>")) {
                return Typeface.SERIF;
            }
            if (fontName.equals("<n>")) {
                return Typeface.SANS_SERIF;
            }
            if (fontName.equals("<m>")) {
                return Typeface.MONOSPACE;
            }
        }
        if (typefaceCache.containsKey(fontName)) {
            Typeface typeface = typefaceCache.get(fontName).get();
            if (typeface != null) {
                return typeface;
            }
        }
        try {
            File file = new File(UiUtils.getSubDir(context, "fonts"), fontName);
            Typeface typeface = Typeface.createFromFile(file);
            if (typeface != null) {
                typefaceCache.put(fontName, new WeakReference<>(typeface));
                if (users.size() > 0) {
                    pendingTypefaces.add(typeface);
                }
                return typeface;
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return Typeface.DEFAULT;
    }

    public static void acquire(Object user) {
        users.add(user);
    }

    public static void release(Object user) {
        users.remove(user);
        if (users.size() == 0) {
            pendingTypefaces.clear();
        }
    }
}
