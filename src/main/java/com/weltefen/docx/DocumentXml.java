package com.weltefen.docx;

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
            // Each page is one paragraph that holds its drawings; every page after the first
            // starts a new page.
            out.append(first ? "<w:p>" : "<w:p><w:pPr><w:pageBreakBefore/></w:pPr>");
            for (Ir.TextFrame frame : ir.framesOn(page.index())) {
                out.append(TextBoxXml.textBox(ir, media, frame, "page", frame.bounds().x(),
                        "page", frame.bounds().y()));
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
}
