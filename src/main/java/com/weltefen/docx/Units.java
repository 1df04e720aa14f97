package com.weltefen.docx;

/** Converts IR points into the units that Word XML and DrawingML use. */
final class Units {

    private Units() {
    }

    /** Twentieths of a point, rounded. */
    static long twips(double points) {
        return Math.round(points * 20.0);
    }

    /** English Metric Units, 12,700 to a point, rounded. */
    static long emu(double points) {
        return Math.round(points * 12700.0);
    }
}
