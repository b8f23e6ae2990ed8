/*
 * Holds one list row's root view. It looks up the item number, title and thumbnail views the first
 * time each is asked for, then keeps them, so a reused row is not searched again.
 */
package com.prinotra.smart;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holder of a list_view_app_item row: its views are looked up on first use and kept.
 */
class AppRowWrapper {
    View base;
    TextView itemNo;
    TextView title;
    ImageView thumbnailImage;

    AppRowWrapper(View base) {
        this.base = base;
    }

    TextView getItemNo() {
        if (itemNo == null) {
            itemNo = (TextView) base.findViewById(R.id.itemNo);
        }
        return itemNo;
    }

    TextView getTitle() {
        if (title == null) {
            title = (TextView) base.findViewById(R.id.title);
        }
        return title;
    }

    ImageView getThumbnailImage() {
        if (thumbnailImage == null) {
            thumbnailImage = (ImageView) base.findViewById(R.id.thumbnailImage);
        }
        return thumbnailImage;
    }
}
