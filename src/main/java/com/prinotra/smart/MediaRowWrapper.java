package com.prinotra.smart;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holder of a list_view_media_item row: its views are looked up on first use and kept.
 */
class MediaRowWrapper {
    View base;
    TextView itemNo;
    TextView fileName;
    ImageView thumbnailImage;

    MediaRowWrapper(View base) {
        this.base = base;
    }

    TextView getItemNo() {
        if (itemNo == null) {
            itemNo = (TextView) base.findViewById(R.id.itemNo);
        }
        return itemNo;
    }

    TextView getFileName() {
        if (fileName == null) {
            fileName = (TextView) base.findViewById(R.id.fileName);
        }
        return fileName;
    }

    ImageView getThumbnailImage() {
        if (thumbnailImage == null) {
            thumbnailImage = (ImageView) base.findViewById(R.id.thumbnailImage);
        }
        return thumbnailImage;
    }
}
