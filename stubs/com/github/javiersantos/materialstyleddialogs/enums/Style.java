// Stand-in for the MaterialStyledDialogs library (not served by any registry): only what the app calls.
package com.github.javiersantos.materialstyleddialogs.enums;

public enum Style {
    HEADER_WITH_ICON, HEADER_WITH_TITLE
}
