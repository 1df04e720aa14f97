package com.weltefen.docx;

import java.util.Map;

/** Maps InDesign font families to the families that the .docx names. */
final class FontMap {

    private final Map<String, String> families;

    private FontMap(Map<String, String> families) {
        this.families = families;
    }

    static FontMap empty() {
        return new FontMap(Map.of());
    }

    /** Returns null when the family is not mapped. */
    String resolve(String indesignFamily) {
        return families.get(indesignFamily);
    }
}
