package com.weltefen.docx;

import java.util.List;

/** Writes word/document.xml: one page per IR page, its drawings anchored to the page. */
final class DocumentXml {

    private DocumentXml() {
    }

    static String document(Ir ir, Media media) {
        StringBuilder out = new StringBuilder(8192);
        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>")
                .append("<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"")
                .append(" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"")
                .append(" xmlns:wp=\"http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing\"")
                .append(" xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"")
                .append(" xmlns:pic=\"http://schemas.openxmlformats.org/drawingml/2006/picture\"")
                .append(" xmlns:wps=\"http://schemas.microsoft.com/office/word/2010/wordprocessingShape\">")
                .append("<w:body>");
        boolean first = true;
        for (Ir.Page page : ir.pages()) {
            // Each page is one paragraph that holds its drawings. Every page after the first
            // starts with a paragraph of its own that breaks the page: LibreOffice 7.4 drops the
            // break of a paragraph whose text box holds an anchored drawing.
            out.append(first ? "<w:p>" : "<w:p><w:pPr><w:pageBreakBefore/></w:pPr></w:p><w:p>");
            // Frames and pictures come sorted apart; merged by zDepth, a picture before a frame
            // of the same depth, as a picture behind a frame can fill its table cells.
            List<Ir.TextFrame> frames = ir.framesOn(page.index());
            List<Ir.Picture> pictures = ir.picturesOn(page.index());
            int f = 0;
            int p = 0;
            while (f < frames.size() || p < pictures.size()) {
                if (p < pictures.size()
                        && (f == frames.size() || pictures.get(p).zDepth() <= frames.get(f).zDepth())) {
                    out.append(picture(ir, media, pictures.get(p++)));
                } else {
                    Ir.TextFrame frame = frames.get(f++);
                    out.append(TextBoxXml.textBox(ir, media, frame, "page", frame.bounds().x(),
                            "page", frame.bounds().y()));
                }
            }
            out.append("</w:p>");
            first = false;
        }
        // One section for all pages, at the IR's page size with no margins.
        return out.append("<w:sectPr><w:pgSz w:w=\"").append(Units.twips(ir.pageSize().widthPt()))
                .append("\" w:h=\"").append(Units.twips(ir.pageSize().heightPt()))
                .append("\"/><w:pgMar w:top=\"0\" w:right=\"0\" w:bottom=\"0\" w:left=\"0\"")
                .append(" w:header=\"0\" w:footer=\"0\" w:gutter=\"0\"/></w:sectPr></w:body></w:document>")
                .toString();
    }

    /** The picture anchored to the page, then its overlays in front, placed from its corner. */
    private static String picture(Ir ir, Media media, Ir.Picture picture) {
        Ir.Bounds b = picture.bounds();
        int id = media.nextDrawingId();
        StringBuilder out = new StringBuilder(DrawingXml.anchor(id, "page", b.x(), "page", b.y(),
                b.width(), b.height(), DrawingXml.picture(id, media.imageId(picture.fileHref()),
                        b.width(), b.height())));
        for (Ir.TextFrame overlay : picture.overlays()) {
            out.append(TextBoxXml.textBox(ir, media, overlay, "page", b.x() + overlay.bounds().x(),
                    "page", b.y() + overlay.bounds().y()));
        }
        return out.toString();
    }
}
