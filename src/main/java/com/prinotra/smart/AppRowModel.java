package com.prinotra.smart;

import android.graphics.drawable.Drawable;

/**
 * A row of the app table, ordered by item number; the icon is loaded when the row is first shown.
 */
public class AppRowModel implements Comparable<Object> {
    int id;
    int itemNo;
    String title;
    String packageName;
    String etc;
    Drawable icon;

    AppRowModel(int id, int itemNo, String title, String packageName, String etc) {
        this.id = id;
        this.itemNo = itemNo;
        this.title = title;
        this.packageName = packageName;
        this.etc = etc;
    }

    @Override
    public int compareTo(Object obj) {
        return Integer.compare(itemNo, ((AppRowModel) obj).itemNo);
    }
}
