package com.weltefen.docx;

import java.util.List;
import java.util.Locale;

/** Writes IR text frames as DrawingML text boxes, and their paragraphs as Word XML. */
final class TextBoxXml {

    private TextBoxXml() {
    }

    /** The frame as a wps text box anchored at x, y from the given frames of reference. */
    static String textBox(Ir ir, Media media, Ir.TextFrame frame, String horizontalFrom, double x,
            String verticalFrom, double y) {
        // The box takes its id before its content, so drawings inside it stand in front.
        int id = media.nextDrawingId();
        Ir.Bounds b = frame.bounds();
        Ir.Inset inset = frame.inset();
        StringBuilder out = new StringBuilder(1024);
        // The children follow the schema order of wps:wsp and wps:spPr.
        out.append("<a:graphic><a:graphicData uri=\"http://schemas.microsoft.com/office/word/2010/wordprocessingShape\">")
                .append("<wps:wsp><wps:cNvSpPr txBox=\"1\"/><wps:spPr><a:xfrm><a:off x=\"0\" y=\"0\"/>")
                .append("<a:ext cx=\"").append(Units.emu(b.width())).append("\" cy=\"")
                .append(Units.emu(b.height())).append("\"/></a:xfrm>");
        if (frame.cornerRadiusPt() > 0) {
            // roundRect's adjustment is the radius over the shorter side, in 100,000ths, at most half.
            long adjust = Math.min(50000L,
                    Math.round(frame.cornerRadiusPt() / Math.min(b.width(), b.height()) * 100000.0));
            out.append("<a:prstGeom prst=\"roundRect\"><a:avLst><a:gd name=\"adj\" fmla=\"val ")
                    .append(adjust).append("\"/></a:avLst></a:prstGeom>");
        } else {
            out.append("<a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom>");
        }
        out.append(frame.fillColor() == null ? "<a:noFill/>" : solidFill(frame.fillColor()));
        if (frame.strokeColor() != null && frame.strokeWeightPt() > 0) {
            out.append("<a:ln w=\"").append(Units.emu(frame.strokeWeightPt())).append("\">")
                    .append(solidFill(frame.strokeColor())).append("</a:ln>");
        } else {
            out.append("<a:ln><a:noFill/></a:ln>");
        }
        out.append("</wps:spPr><wps:txbx><w:txbxContent>").append(story(ir, media, frame))
                .append("</w:txbxContent></wps:txbx><wps:bodyPr wrap=\"square\" lIns=\"")
                .append(Units.emu(inset.left())).append("\" tIns=\"").append(Units.emu(inset.top()))
                .append("\" rIns=\"").append(Units.emu(inset.right())).append("\" bIns=\"")
                .append(Units.emu(inset.bottom()))
                .append("\" anchor=\"t\"><a:noAutofit/></wps:bodyPr></wps:wsp></a:graphicData></a:graphic>");
        return DrawingXml.anchor(id, horizontalFrom, x, verticalFrom, y, b.width(), b.height(),
                out.toString());
    }

    private static String story(Ir ir, Media media, Ir.TextFrame frame) {
        boolean renderable = false;
        for (Ir.Paragraph paragraph : frame.paragraphs()) {
            renderable |= paragraphHasRenderableContent(paragraph);
        }
        List<Ir.Paragraph> paragraphs = renderable ? frame.paragraphs() : List.of();
        StringBuilder out = new StringBuilder(512);
        boolean lastIsParagraph = false;
        for (int i = 0; i <= paragraphs.size(); i++) {
            // A table stands before the paragraph at its index, after the last at or past the end.
            for (Ir.Table table : frame.tables()) {
                if (Math.max(0, Math.min(table.beforeParagraphIndex(), paragraphs.size())) == i) {
                    out.append(TableXml.render(ir, media, frame, table));
                    lastIsParagraph = false;
                }
            }
            if (i < paragraphs.size()) {
                out.append(paragraph(ir, media, paragraphs.get(i)));
                lastIsParagraph = true;
            }
        }
        // w:txbxContent must hold a paragraph, and Word wants one last.
        if (!lastIsParagraph) {
            out.append(minimalEmptyParagraph());
        }
        return out.toString();
    }

    private static String solidFill(String color) {
        return "<a:solidFill><a:srgbClr val=\"" + TableXml.paint(color, null) + "\"/></a:solidFill>";
    }

    static String paragraph(Ir ir, Media media, Ir.Paragraph paragraph) {
        StringBuilder out = new StringBuilder(256);
        out.append("<w:p>").append(paragraphProperties(paragraph));
        for (Ir.Run run : paragraph.runs()) {
            Ir.InlineObject image = run.inlineObject();
            if (image != null) {
                // The overlays come first so that their anchor stands at the image's left edge;
                // anchored drawings stand in front of the text and so of the image.
                for (Ir.TextFrame overlay : image.overlays()) {
                    out.append(textBox(ir, media, overlay, "character", overlay.bounds().x(),
                            "line", overlay.bounds().y()));
                }
                int id = media.nextDrawingId();
                out.append(DrawingXml.inline(id, image.widthPt(), image.heightPt(), DrawingXml.picture(
                        id, media.imageId(image.fileHref()), image.widthPt(), image.heightPt())));
            }
            if (!run.text().isEmpty()) {
                out.append("<w:r>").append(runProperties(ir, run.style(), paragraph.style()))
                        .append(text(run.text())).append("</w:r>");
            }
        }
        return out.append("</w:p>").toString();
    }

    private static String paragraphProperties(Ir.Paragraph paragraph) {
        StringBuilder spacing = new StringBuilder();
        twips(spacing, "w:before", paragraph.spaceBeforePt());
        twips(spacing, "w:after", paragraph.spaceAfterPt());
        Double autoLeading = paragraph.style().autoLeadingPercent();
        if (paragraph.leadingPt() != null) {
            twips(spacing, "w:line", paragraph.leadingPt());
            spacing.append(" w:lineRule=\"exact\"");
        } else if (autoLeading != null) {
            // Proportional spacing counts in 240ths of a line, so 100 % is single.
            spacing.append(" w:line=\"").append(Math.round(autoLeading * 2.4)).append("\" w:lineRule=\"auto\"");
        }
        StringBuilder indent = new StringBuilder();
        twips(indent, "w:left", paragraph.leftIndentPt());
        twips(indent, "w:right", paragraph.rightIndentPt());
        Double firstLine = paragraph.firstLineIndentPt();
        if (firstLine != null) {
            // A negative first-line indent hangs.
            twips(indent, firstLine < 0 ? "w:hanging" : "w:firstLine", Math.abs(firstLine));
        }
        String justification = paragraph.align() == null ? null
                : switch (paragraph.align().toUpperCase(Locale.ROOT)) {
                    case "LEFT" -> "left";
                    case "CENTER" -> "center";
                    case "RIGHT" -> "right";
                    case "JUSTIFY" -> "both";
                    default -> null;
                };
        // The children follow the schema order of w:pPr.
        String properties = (spacing.length() > 0 ? "<w:spacing" + spacing + "/>" : "")
                + (indent.length() > 0 ? "<w:ind" + indent + "/>" : "")
                + (justification != null ? "<w:jc w:val=\"" + justification + "\"/>" : "");
        return properties.isEmpty() ? "" : "<w:pPr>" + properties + "</w:pPr>";
    }

    /** Each field comes from the run's style, or where that is null, from the paragraph's. */
    private static String runProperties(Ir ir, Ir.Style run, Ir.Style paragraph) {
        StringBuilder out = new StringBuilder(256);
        // The children follow the schema order of w:rPr.
        String family = ir.resolveFont(either(run.fontFamily(), paragraph.fontFamily()));
        if (family != null) {
            String f = escape(family);
            out.append("<w:rFonts w:ascii=\"").append(f).append("\" w:hAnsi=\"").append(f)
                    .append("\" w:eastAsia=\"").append(f).append("\" w:cs=\"").append(f).append("\"/>");
        }
        if (run.bold() || paragraph.bold()) {
            out.append("<w:b/>");
        }
        if (run.italic() || paragraph.italic()) {
            out.append("<w:i/>");
        }
        String color = either(run.textColor(), paragraph.textColor());
        if (color != null) {
            out.append("<w:color w:val=\"").append(TableXml.paint(color, null)).append("\"/>");
        }
        Double tracking = either(run.trackingPt(), paragraph.trackingPt());
        if (tracking != null) {
            out.append("<w:spacing w:val=\"").append(Units.twips(tracking)).append("\"/>");
        }
        Double scale = either(run.horizontalScalePercent(), paragraph.horizontalScalePercent());
        if (scale != null) {
            out.append("<w:w w:val=\"").append(Math.round(scale)).append("\"/>");
        }
        // Position and size count in half points; a positive position raises the text.
        Double shift = either(run.baselineShiftPt(), paragraph.baselineShiftPt());
        if (shift != null) {
            out.append("<w:position w:val=\"").append(Math.round(shift * 2.0)).append("\"/>");
        }
        Double size = either(run.fontSizePt(), paragraph.fontSizePt());
        if (size != null) {
            long halfPoints = Math.round(size * 2.0);
            out.append("<w:sz w:val=\"").append(halfPoints).append("\"/><w:szCs w:val=\"")
                    .append(halfPoints).append("\"/>");
        }
        String underline = either(run.underlineShape(), paragraph.underlineShape());
        if (underline != null) {
            String underlineColor = either(run.underlineColor(), paragraph.underlineColor());
            out.append("<w:u w:val=\"").append(underline).append('"');
            if (underlineColor != null) {
                out.append(" w:color=\"").append(TableXml.paint(underlineColor, null)).append('"');
            }
            out.append("/>");
        }
        String background = either(run.backgroundColor(), paragraph.backgroundColor());
        if (background != null) {
            out.append("<w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"")
                    .append(TableXml.paint(background, null)).append("\"/>");
        }
        return out.length() == 0 ? "" : "<w:rPr>" + out + "</w:rPr>";
    }

    private static <T> T either(T run, T paragraph) {
        return run != null ? run : paragraph;
    }

    private static void twips(StringBuilder out, String attribute, Double points) {
        if (points != null) {
            out.append(' ').append(attribute).append("=\"").append(Units.twips(points)).append('"');
        }
    }

    /** A paragraph one point high, for places where Word wants a paragraph and the IR has none. */
    static String minimalEmptyParagraph() {
        return "<w:p><w:pPr><w:spacing w:before=\"0\" w:after=\"0\" w:line=\"20\" w:lineRule=\"exact\"/>"
                + "<w:rPr><w:sz w:val=\"2\"/></w:rPr></w:pPr></w:p>";
    }

    static boolean paragraphHasRenderableContent(Ir.Paragraph paragraph) {
        for (Ir.Run run : paragraph.runs()) {
            if (!run.text().isEmpty() || run.inlineObject() != null) {
                return true;
            }
        }
        return false;
    }

    /** Run content: a tab becomes w:tab and a line break w:br, the rest w:t with its spaces kept. */
    private static String text(String text) {
        StringBuilder out = new StringBuilder(text.length() + 32);
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            char ch = i < text.length() ? text.charAt(i) : '\n';
            if (ch != '\t' && ch != '\n') {
                continue;
            }
            if (i > start) {
                out.append("<w:t xml:space=\"preserve\">").append(escape(text.substring(start, i)))
                        .append("</w:t>");
            }
            if (i < text.length()) {
                out.append(ch == '\t' ? "<w:tab/>" : "<w:br/>");
            }
            start = i + 1;
        }
        return out.toString();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
