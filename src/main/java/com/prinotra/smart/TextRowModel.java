/*
 * Holds one row of the text table plus its display color, which starts light gray. Rows sort by
 * item number: compareTo zero-pads both numbers to three digits, so 5 becomes "005" and comes
 * before 12 ("012").
 */
package com.prinotra.smart;

import android.graphics.Color;

public class TextRowModel implements Comparable<Object> {
    int id;
    int itemNo;
    String text;
    String type;
    String etc;

    int color;

    TextRowModel(int id, int itemNo, String text, String type, String etc) {
        this.id = id;
        this.itemNo = itemNo;
        this.text = text;
        this.type = type;
        this.etc = etc;

        this.color = Color.LTGRAY;
    }

    @Override
    public int compareTo(Object obj) {
        TextRowModel other = (TextRowModel) obj;
        String objA = String.format("%03d", itemNo);
        String objB = String.format("%03d", other.itemNo);

        return objA.compareToIgnoreCase(objB);
    }
}
