package com.weltefen.docx;

/** What the drawings of one document share while it is written. */
final class Media {

    private int lastDrawingId;

    /** Word wants every docPr id in the document unique; the count also sets the stacking order. */
    int nextDrawingId() {
        return ++lastDrawingId;
    }
}
