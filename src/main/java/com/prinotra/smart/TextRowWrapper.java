package com.prinotra.smart;

import android.view.View;
import android.widget.TextView;

/**
 * Holder of a list_view_text_item (or _2_line) row: its views are looked up on first use and kept.
 */
class TextRowWrapper {
    View base;
    TextView itemNo;
    TextView text;
    TextView etc;

    TextRowWrapper(View base) {
        this.base = base;
    }

    TextView getItemNo() {
        if (itemNo == null) {
            itemNo = (TextView) base.findViewById(R.id.itemNo);
        }
        return itemNo;
    }

    TextView getText() {
        if (text == null) {
            text = (TextView) base.findViewById(R.id.text);
        }
        return text;
    }

    TextView getEtc() {
        if (etc == null) {
            etc = (TextView) base.findViewById(R.id.etc);
        }
        return etc;
    }
}
