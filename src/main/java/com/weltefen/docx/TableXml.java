/*
 * Builds a DOCX table as one WordprocessingML string from a table in the layout model. render
 * sizes a grid, marks which slot each cell starts in and which slots its spans cover, then writes
 * the table properties, the column grid and one row per grid row. Each slot becomes a starting
 * cell, a vertical-merge continuation, a blank filler cell, or nothing when an earlier cell's
 * horizontal span already covers it. cellXml assembles each cell's properties and shading, and
 * passes paragraph output to TextBoxXml; paint is also reachable from elsewhere in the package.
 */
package com.weltefen.docx;

import java.util.List;
import java.util.Locale;

/** Renders IR story tables as native DOCX {@code w:tbl} XML. */
final class TableXml {

    private TableXml() {
    }

    static String render(Ir ir, Media media, Ir.TextFrame frame, Ir.Table table) {
        // The grid takes the larger of the declared count and the list size, so a table declaring
        // 3 rows with 4 row entries gets 4 grid rows.
        int rows = Math.max(table.rowCount(), table.rows().size());
        int cols = Math.max(table.columnCount(), table.columns().size());
        // An empty grid yields an empty string rather than a w:tbl with no rows.
        if (rows == 0 || cols == 0) {
            return "";
        }
        Ir.Cell[][] origins = new Ir.Cell[rows][cols];
        boolean[][] covered = new boolean[rows][cols];
        for (Ir.Cell cell : table.cells()) {
            // Cells that start outside the grid are dropped, and the spans of kept cells are
            // clipped to the grid edge by the loop bounds below.
            if (cell.rowIndex() >= rows || cell.columnIndex() >= cols) {
                continue;
            }
            // A second cell with the same start replaces the first here, but the slots of both
            // stay marked as covered.
            origins[cell.rowIndex()][cell.columnIndex()] = cell;
            for (int r = cell.rowIndex(); r < Math.min(rows, cell.rowIndex() + cell.rowSpan()); r++) {
                for (int c = cell.columnIndex(); c < Math.min(cols, cell.columnIndex() + cell.columnSpan()); c++) {
                    covered[r][c] = true;
                }
            }
        }

        StringBuilder out = new StringBuilder(1024);
        out.append("<w:tbl>").append(tableProperties(table, cols));
        out.append("<w:tblGrid>");
        for (int c = 0; c < cols; c++) {
            out.append("<w:gridCol w:w=\"").append(Units.twips(columnWidth(table, c))).append("\"/>");
        }
        out.append("</w:tblGrid>");
        for (int r = 0; r < rows; r++) {
            out.append("<w:tr>").append(rowProperties(table, r));
            for (int c = 0; c < cols; c++) {
                Ir.Cell origin = origins[r][c];
                if (origin != null) {
                    out.append(cellXml(ir, media, frame, table, origin,
                            origin.rowSpan() > 1 ? "restart" : null, origin.columnSpan()));
                    // Skips the slots this cell spans: a cell at column 1 with span 3 sets c to 3,
                    // and the loop then moves on to column 4.
                    c += origin.columnSpan() - 1;
                    continue;
                }
                // The slot holds no starting cell, so it checks whether a taller cell starting at
                // this same column in an earlier row reaches down into this row.
                Ir.Cell above = spanFromAbove(origins, r, c);
                if (above != null) {
                    // Continuation of a vertically merged cell started in an earlier row.
                    out.append(cellXml(ir, media, frame, table,
                            new Ir.Cell(r, c, 1, above.columnSpan(), above.style(), List.of()),
                            "continue", above.columnSpan()));
                    c += above.columnSpan() - 1;
                    continue;
                }
                // Slots that no span covers get an empty 1x1 cell so the row still fills the grid.
                // Covered slots that are not continuations emit nothing.
                if (!covered[r][c]) {
                    out.append(cellXml(ir, media, frame, table,
                            new Ir.Cell(r, c, 1, 1, null, List.of()), null, 1));
                }
            }
            out.append("</w:tr>");
        }
        out.append("</w:tbl>");
        return out.toString();
    }

    /**
     * Scans from the nearest earlier row upward. Only a candidate whose start column equals col
     * can be returned, so a cell at (0,2) with rowSpan 3 matches row 2, column 2, but not row 3.
     */
    private static Ir.Cell spanFromAbove(Ir.Cell[][] origins, int row, int col) {
        for (int r = row - 1; r >= 0; r--) {
            for (int c = col; c >= 0; c--) {
                Ir.Cell candidate = origins[r][c];
                if (candidate == null) {
                    continue;
                }
                boolean verticalCover = r + candidate.rowSpan() > row;
                boolean horizontalCover = c + candidate.columnSpan() > col;
                if (verticalCover && horizontalCover && c == col) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Looks up the width by column index rather than by list position; the first match wins, and a
     * missing column counts as 0 points.
     */
    private static double columnWidth(Ir.Table table, int index) {
        for (Ir.Column column : table.columns()) {
            if (column.index() == index) {
                return column.widthPt();
            }
        }
        return 0.0;
    }

    /**
     * The table width is the sum of the grid column widths. Fixed layout and a zero indent keep
     * the table at those widths.
     */
    private static String tableProperties(Ir.Table table, int columnCount) {
        double width = 0.0;
        for (int c = 0; c < columnCount; c++) {
            width += columnWidth(table, c);
        }
        StringBuilder out = new StringBuilder(256);
        out.append("<w:tblPr>");
        out.append("<w:tblW w:w=\"").append(Units.twips(width)).append("\" w:type=\"dxa\"/>");
        out.append("<w:tblInd w:w=\"0\" w:type=\"dxa\"/>");
        out.append("<w:tblLayout w:type=\"fixed\"/>");
        out.append(cellMargins("w:tblCellMar", table.inset()));
        out.append("</w:tblPr>");
        return out.toString();
    }

    private static String rowProperties(Ir.Table table, int rowIndex) {
        for (Ir.Row row : table.rows()) {
            // Only a positive height on the first matching row entry produces an exact row height;
            // otherwise no w:trPr is written.
            if (row.index() == rowIndex && row.heightPt() != null && row.heightPt() > 0.0) {
                return "<w:trPr><w:trHeight w:val=\"" + Units.twips(row.heightPt())
                        + "\" w:hRule=\"exact\"/></w:trPr>";
            }
        }
        return "";
    }

    private static String cellXml(Ir ir, Media media, Ir.TextFrame frame, Ir.Table table,
            Ir.Cell cell, String verticalMerge, int columnSpan) {
        StringBuilder out = new StringBuilder(256);
        out.append("<w:tc><w:tcPr>");
        double width = 0.0;
        // Width covers every grid column the cell spans, and for continuation cells it uses the
        // span of the cell above.
        for (int c = cell.columnIndex(); c < cell.columnIndex() + columnSpan; c++) {
            width += columnWidth(table, c);
        }
        out.append("<w:tcW w:w=\"").append(Units.twips(width)).append("\" w:type=\"dxa\"/>");
        if (columnSpan > 1) {
            out.append("<w:gridSpan w:val=\"").append(columnSpan).append("\"/>");
        }
        // "restart" writes w:val="restart", and any other non-null value writes a bare w:vMerge,
        // which OOXML reads as continuing the merge.
        if (verticalMerge != null) {
            out.append("<w:vMerge").append("restart".equals(verticalMerge)
                    ? " w:val=\"restart\"" : "").append("/>");
        }
        // The properties are appended in the sequence the OOXML cell-properties schema requires:
        // width, span, merge, borders, shading, margins, alignment.
        Ir.CellStyle style = cell.style();
        // Fill is worked out even for unstyled filler cells, so a picture behind the frame can
        // still shade them; without a style no tint is applied.
        String fill = cellFillColor(ir, frame, table, cell, columnSpan, style);
        if (style != null) {
            out.append(borders(style));
        }
        if (fill != null) {
            out.append("<w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"")
                    .append(paint(fill, style == null ? null : style.fillTint()))
                    .append("\"/>");
        }
        if (style != null) {
            if (style.inset() != null) {
                out.append(cellMargins("w:tcMar", style.inset()));
            }
            String valign = verticalAlignment(style.verticalAlign());
            if (valign != null) {
                out.append("<w:vAlign w:val=\"").append(valign).append("\"/>");
            }
        }
        out.append("</w:tcPr>");
        // A w:tc must contain at least one paragraph, so cells with nothing renderable get a
        // minimal empty paragraph.
        if (!cellHasRenderableContent(cell)) {
            out.append(TextBoxXml.minimalEmptyParagraph());
        } else {
            for (Ir.Paragraph paragraph : cell.paragraphs()) {
                out.append(TextBoxXml.paragraph(ir, media, paragraph));
            }
        }
        out.append("</w:tc>");
        return out.toString();
    }

    private static boolean cellHasRenderableContent(Ir.Cell cell) {
        for (Ir.Paragraph paragraph : cell.paragraphs()) {
            if (TextBoxXml.paragraphHasRenderableContent(paragraph)) {
                return true;
            }
        }
        return false;
    }

    private static String cellFillColor(Ir ir, Ir.TextFrame frame, Ir.Table table,
            Ir.Cell cell, int columnSpan, Ir.CellStyle style) {
        // The style's own fill wins unless it is null, blank or the literal "none".
        if (style != null && style.fillColor() != null
                && !style.fillColor().isBlank() && !"none".equals(style.fillColor())) {
            return style.fillColor();
        }
        return absorbedBackgroundFill(ir, frame, table, cell, columnSpan);
    }

    /**
     * Takes the fill of a filled picture lying behind the frame when it covers most of the
     * frame's height and most of the cell's width.
     */
    private static String absorbedBackgroundFill(Ir ir, Ir.TextFrame frame, Ir.Table table,
            Ir.Cell cell, int columnSpan) {
        // The cell's left edge is the frame's x plus the widths of all grid columns before it.
        double startX = frame.bounds().x();
        for (int c = 0; c < cell.columnIndex(); c++) {
            startX += columnWidth(table, c);
        }
        double width = 0.0;
        for (int c = cell.columnIndex(); c < cell.columnIndex() + columnSpan; c++) {
            width += columnWidth(table, c);
        }
        if (width <= 0.0) {
            return null;
        }
        double endX = startX + width;
        double top = frame.bounds().y();
        double bottom = top + frame.bounds().height();
        for (Ir.Picture picture : ir.picturesOn(frame.pageIndex())) {
            // Pictures with no fill are skipped, as are those with a zDepth greater than the
            // frame's. The first remaining picture that passes both overlap tests supplies the
            // fill.
            if (picture.fillColor() == null || picture.fillColor().isBlank()
                    || picture.zDepth() > frame.zDepth()) {
                continue;
            }
            Ir.Bounds b = picture.bounds();
            double verticalOverlap = overlap(top, bottom, b.y(), b.y() + b.height());
            // With a frame 100 points tall, a picture covering 85 points vertically passes; one
            // covering 79 is skipped.
            if (verticalOverlap < frame.bounds().height() * 0.8) {
                continue;
            }
            double horizontalOverlap = overlap(startX, endX, b.x(), b.x() + b.width());
            // With a cell 50 points wide, 30 points of horizontal overlap (exactly 60%) is enough.
            if (horizontalOverlap >= width * 0.6) {
                return picture.fillColor();
            }
        }
        return null;
    }

    /**
     * Returns the length of the intersection of two ranges, or 0 when they do not meet.
     */
    private static double overlap(double a1, double a2, double b1, double b2) {
        return Math.max(0.0, Math.min(a2, b2) - Math.max(a1, b1));
    }

    private static String cellMargins(String elementName, Ir.Inset inset) {
        // A null inset is written as Ir.Inset.NONE, so the margin element always has all four
        // sides.
        Ir.Inset i = inset == null ? Ir.Inset.NONE : inset;
        return "<" + elementName + ">"
                + "<w:top w:w=\"" + Units.twips(i.top()) + "\" w:type=\"dxa\"/>"
                + "<w:left w:w=\"" + Units.twips(i.left()) + "\" w:type=\"dxa\"/>"
                + "<w:bottom w:w=\"" + Units.twips(i.bottom()) + "\" w:type=\"dxa\"/>"
                + "<w:right w:w=\"" + Units.twips(i.right()) + "\" w:type=\"dxa\"/>"
                + "</" + elementName + ">";
    }

    private static String borders(Ir.CellStyle style) {
        String top = border("w:top", style.top());
        String left = border("w:left", style.left());
        String bottom = border("w:bottom", style.bottom());
        String right = border("w:right", style.right());
        // When no side paints, the w:tcBorders element is left out entirely.
        if (top.isEmpty() && left.isEmpty() && bottom.isEmpty() && right.isEmpty()) {
            return "";
        }
        return "<w:tcBorders>" + top + left + bottom + right + "</w:tcBorders>";
    }

    private static String border(String side, Ir.Border border) {
        if (border == null || !border.paints()) {
            return "";
        }
        return "<" + side + " w:val=\"" + strokeStyle(border.strokeType())
                + "\" w:sz=\"" + eighthsOfAPoint(border.weightPt())
                + "\" w:space=\"0\" w:color=\""
                + paint(border.color(), border.tint()) + "\"/>";
    }

    private static String strokeStyle(String type) {
        String value = type == null ? "" : type;
        // Matching is a case-insensitive substring test with "dotted" checked first, so "Dashed (3
        // and 2)" gives dashed and any unknown type gives single.
        if (value.matches("(?i).*dotted.*")) {
            return "dotted";
        }
        if (value.matches("(?i).*dashed.*")) {
            return "dashed";
        }
        return "single";
    }

    private static long eighthsOfAPoint(double points) {
        // w:sz is measured in eighths of a point, with a floor of 2: 1 pt gives 8, and 0.1 pt
        // would round to 1 but is raised to 2.
        return Math.max(2L, Math.round(points * 8.0));
    }

    static String paint(String hex, Double tint) {
        String base = hex(hex);
        // Only tints from 0 up to but not including 100 change the colour; null, negative or
        // 100-and-above values return the base hex.
        if (tint == null || tint < 0.0 || tint >= 100.0) {
            return base;
        }
        double amount = tint / 100.0;
        StringBuilder out = new StringBuilder(6);
        for (int i = 0; i < 3; i++) {
            int channel = Integer.parseInt(base.substring(i * 2, i * 2 + 2), 16);
            // Each channel is blended toward white: channel 0x40 (64) at tint 50 gives 255 − 191 ×
            // 0.5 = 159.5, which rounds to 160 (A0).
            long mixed = Math.round(255.0 - (255.0 - channel) * amount);
            mixed = Math.max(0L, Math.min(255L, mixed));
            out.append(String.format(Locale.ROOT, "%02X", mixed));
        }
        return out.toString();
    }

    private static String hex(String color) {
        String value = color == null ? "" : color;
        if (value.startsWith("#")) {
            value = value.substring(1);
        }
        // A leading '#' is stripped and only the first six characters are kept in upper case.
        // Shorter input falls back to black.
        return value.length() >= 6 ? value.substring(0, 6).toUpperCase(Locale.ROOT)
                : "000000";
    }

    private static String verticalAlignment(String indesignAlign) {
        if (indesignAlign == null) {
            return null;
        }
        // Matching ignores case; any value other than top, center or bottom yields null, and no
        // w:vAlign is written.
        return switch (indesignAlign.toUpperCase(Locale.ROOT)) {
            case "TOP" -> "top";
            case "CENTER" -> "center";
            case "BOTTOM" -> "bottom";
            default -> null;
        };
    }
}
