/*
 * Reads an IR JSON file into nested records (page size, pages, text frames with paragraphs, runs
 * and tables, and extracted pictures) and answers per-page and font lookups on them. The static
 * read method is the only way to build an instance. It walks each layer's elements, sends
 * TEXT_FRAME elements through readTextFrame, turns RENDERED_GROUP elements that carry an image
 * fileHref into Picture, groups both by pageIndex and sorts each page by zDepth. Frames, table
 * cells and inline images all share readParagraph, readStyle and the inset and bounds helpers.
 * Font lookups consult the map set by useFontMap before the IR's own fontMap, so useFontMap must
 * run before resolveFont to take effect.
 */
package com.weltefen.docx;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** IR 파일을 읽어서 필요한 필드를 뽑아내는 얇은 리더 */
public final class Ir {

    /**
     * Page dimensions from the IR's page object; read substitutes fixed defaults when width or
     * height is absent or not numeric.
     */
    public record PageSize(double widthPt, double heightPt) {}

    /**
     * The index defaults to the entry's position in the pages array, and the name is null when the
     * IR gives none.
     */
    public record Page(int index, String name) {}

    // 위치는 placement의 x/y가 있으면 그것, 없으면 bounds의 x/y. 크기는 bounds의 width/height.
    public record Bounds(double x, double y, double width, double height) {}

    // null = IR에 값이 없음
    public record Style(String fontFamily, Double fontSizePt, boolean bold, boolean italic,
                        String textColor, String backgroundColor,
                        Double trackingPt, Double horizontalScalePercent, Double baselineShiftPt,
                        String underlineShape, String underlineColor,
                        Double leadingPt, Double autoLeadingPercent) {}

    // 본문에 흐르는 추출된 이미지. overlays = 이미지 안/위에 그려진 텍스트(라벨·범례). fileHref != null.
    public record InlineObject(String id, String fileHref, double widthPt, double heightPt,
                               List<TextFrame> overlays) {}

    /**
     * The type defaults to "TEXT" and text to an empty string; equaText is null when absent, and
     * inlineObject is set only when the run's inlineObject has an image fileHref.
     */
    public record Run(String type, String text, String equaText, InlineObject inlineObject, Style style) {}

    /**
     * Every Double here is null unless the IR holds a number for it; the paragraph-level style is
     * parsed by the same readStyle used for runs.
     */
    public record Paragraph(String align, Double leadingPt, Double firstLineIndentPt,
                            Double leftIndentPt, Double rightIndentPt, Double spaceBeforePt,
                            Double spaceAfterPt, Style style, List<Run> runs) {}

    /**
     * Side widths of a frame, table or cell; readInset returns NONE for a missing or null inset
     * object, so parsed records never hold a null Inset.
     */
    public record Inset(double top, double right, double bottom, double left) {
        static final Inset NONE = new Inset(0, 0, 0, 0);
    }

    /**
     * paints is true only with a non-blank color and a positive weight; for example, a color with
     * weight 0 draws nothing.
     */
    public record Border(String color, Double tint, double weightPt, String strokeType) {
        boolean paints() { return color != null && !color.isBlank() && weightPt > 0; }
    }

    public record CellStyle(Inset inset, String verticalAlign, String fillColor, Double fillTint,
                            Border left, Border right, Border top, Border bottom) {}

    /**
     * readTable clamps both spans to at least 1, so a span of 0, a negative span or a missing span
     * all become 1.
     */
    public record Cell(int rowIndex, int columnIndex, int rowSpan, int columnSpan,
                       CellStyle style, List<Paragraph> paragraphs) {}

    /**
     * The index defaults to the row's position in the rows array.
     */
    public record Row(int index, Double heightPt) {}           // null = IR에 높이 없음
    public record Column(int index, double widthPt) {}

    /**
     * rowCount and columnCount fall back to the sizes of rows and columns; beforeParagraphIndex
     * comes from storyOrder and defaults to 0.
     */
    public record Table(String id, int rowCount, int columnCount, int beforeParagraphIndex,
                        Inset inset, List<Row> rows, List<Column> columns, List<Cell> cells) {}

    // 추출된 이미지는 별도 record로 유지한다.
    public record Picture(String id, int pageIndex, Bounds bounds, double zDepth, String fileHref, String fillColor,
                          List<TextFrame> overlays) {}

    /**
     * Overlay frames built by readOverlays carry pageIndex -1 and an empty tables list, and their
     * bounds ignore placement.
     */
    public record TextFrame(String id, int pageIndex, Bounds bounds, double zDepth, Inset inset,
                            String fillColor, String strokeColor, double strokeWeightPt,
                            double cornerRadiusPt, List<Paragraph> paragraphs, List<Table> tables) {}

    private final PageSize pageSize;
    private final List<Page> pages;
    private final String source;
    /**
     * Keyed by pageIndex, and each list is sorted by ascending zDepth; a page with no frames has
     * no key at all.
     */
    private final Map<Integer, List<TextFrame>> framesByPage;
    private final Map<Integer, List<Picture>> picturesByPage;
    /**
     * Only the first mapping seen for a family is kept, and entries with a blank family on either
     * side are dropped.
     */
    private final Map<String, String> fontsByFamily; // IR fontMap: InDesign family -> HWPX family

    private Ir(PageSize pageSize, List<Page> pages, String source,
               Map<Integer, List<TextFrame>> framesByPage, Map<Integer, List<Picture>> picturesByPage,
               Map<String, String> fontsByFamily) {
        this.pageSize = pageSize;
        // The page list is copied, while the maps below are stored as passed.
        this.pages = List.copyOf(pages);
        this.source = source;
        this.framesByPage = framesByPage;
        this.picturesByPage = picturesByPage;
        this.fontsByFamily = fontsByFamily;
    }

    // IDML 폰트 → docx 폰트 매핑. resolveFont에서 가장 먼저 조회한다.
    private FontMap docxFonts = FontMap.empty();

    /**
     * Mutates the instance after construction; passing null resets the lookup to an empty map
     * instead of storing null.
     */
    public void useFontMap(FontMap fontMap) {
        this.docxFonts = fontMap == null ? FontMap.empty() : fontMap;
    }

    /** InDesign 폰트 family를 docx에서 쓸 family로 변환. 매핑 없으면 IR의 fontMap, 그래도 없으면 원본. */
    public String resolveFont(String indesignFamily) {
        if (indesignFamily == null || indesignFamily.isBlank()) return null;   // 빈 문자열은 null
        // A non-null answer from the docx map wins. For example, with no docx mapping and an IR
        // entry A -> B, resolveFont("A") returns "B", and a family in neither map comes back
        // unchanged.
        String mapped = docxFonts.resolve(indesignFamily);
        if (mapped != null) return mapped;
        return fontsByFamily.getOrDefault(indesignFamily, indesignFamily);
    }

    public PageSize pageSize() { return pageSize; }
    public List<Page> pages() { return pages; }
    public String source() { return source; }
    /**
     * Returns the page's stored zDepth-sorted list, or an empty immutable list for a page without
     * frames.
     */
    public List<TextFrame> framesOn(int pageIndex) {
        return framesByPage.getOrDefault(pageIndex, List.of());
    }
    public List<Picture> picturesOn(int pageIndex) {
        return picturesByPage.getOrDefault(pageIndex, List.of());
    }

    /**
     * The whole file is read into memory; Jackson's parse errors are IOException subtypes, so
     * malformed JSON surfaces through the declared exception.
     */
    public static Ir read(Path irJson) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode root = mapper.readTree(Files.readAllBytes(irJson));

        JsonNode page = root.path("page");
        // The defaults apply only when the field is missing or not numeric.
        PageSize pageSize = new PageSize(page.path("width").asDouble(595.2755905511812),
                                         page.path("height").asDouble(841.8897637795277));

        List<Page> pages = new ArrayList<>();
        for (JsonNode node : root.path("pages")) {
            // A missing index falls back to the count so far, so a third entry without an index
            // gets 2.
            pages.add(new Page(node.path("index").asInt(pages.size()),
                               node.hasNonNull("name") ? node.get("name").asText() : null));
        }
        // An IR with no pages is rejected, so pages() always holds at least one entry.
        if (pages.isEmpty()) throw new IOException("IR has no pages: " + irJson);

        Map<Integer, List<TextFrame>> framesByPage = new HashMap<>();
        Map<Integer, List<Picture>> picturesByPage = new HashMap<>();
        for (JsonNode layer : root.path("layers")) {
            for (JsonNode element : layer.path("elements")) {
                if (!element.hasNonNull("pageIndex")) continue; // pageIndex 없는 요소는 건너뛴다
                String type = element.path("type").asText();
                if ("TEXT_FRAME".equals(type)) {
                    TextFrame frame = readTextFrame(element);
                    framesByPage.computeIfAbsent(frame.pageIndex(), k -> new ArrayList<>()).add(frame);
                } else if ("RENDERED_GROUP".equals(type) && element.path("image").hasNonNull("fileHref")) {
                    // Only RENDERED_GROUP elements with an image fileHref become pictures; every
                    // other element type is ignored.
                    Picture picture = new Picture(
                            element.path("id").asText(""),
                            element.path("pageIndex").asInt(),
                            readBounds(element.path("bounds"), element.path("placement")),
                            element.path("zDepth").asDouble(0.0),
                            element.path("image").get("fileHref").asText(),
                            renderedGroupFillColor(element),
                            readOverlays(element.path("overlayTextFrames")));
                    // Pictures are grouped the same way as frames, keyed by their own pageIndex.
                    picturesByPage.computeIfAbsent(picture.pageIndex(), k -> new ArrayList<>()).add(picture);
                }
            }
        }
        // 페이지 안에서는 zDepth 오름차순으로 정렬
        framesByPage.values().forEach(list -> list.sort(Comparator.comparingDouble(TextFrame::zDepth)));
        // List.sort is stable, so elements with equal zDepth keep the order they had in the
        // layers.
        picturesByPage.values().forEach(list -> list.sort(Comparator.comparingDouble(Picture::zDepth)));

        Map<String, String> fontsByFamily = new HashMap<>();
        // Each fontMap entry maps indesign.family to hwpx.family; a missing fontMap array yields
        // an empty map.
        for (JsonNode font : root.path("fontMap")) {
            String from = font.path("indesign").path("family").asText("");
            String to = font.path("hwpx").path("family").asText("");
            if (!from.isBlank() && !to.isBlank()) fontsByFamily.putIfAbsent(from, to);
        }

        // A missing source becomes an empty string rather than null.
        return new Ir(pageSize, pages, root.path("source").asText(""), framesByPage, picturesByPage, fontsByFamily);
    }

    /**
     * Paragraphs and tables are read into separate lists; a table's place in the text is given by
     * its beforeParagraphIndex, not by list order.
     */
    private static TextFrame readTextFrame(JsonNode element) {
        List<Paragraph> paragraphs = new ArrayList<>();
        for (JsonNode p : element.path("content").path("paragraphs")) paragraphs.add(readParagraph(p));
        List<Table> tables = new ArrayList<>();
        for (JsonNode t : element.path("content").path("tables")) tables.add(readTable(t));
        return new TextFrame(element.path("id").asText(""), element.path("pageIndex").asInt(),
                readBounds(element.path("bounds"), element.path("placement")), element.path("zDepth").asDouble(0.0),
                readInset(element.path("boxStyle").path("inset")),
                optionalText(element.path("boxStyle"), "fillColor"),
                optionalText(element.path("boxStyle"), "strokeColor"),
                element.path("boxStyle").path("strokeWeight").asDouble(0.0),
                readCornerRadius(element.path("boxStyle").path("cornerRadius")),
                paragraphs, tables);
    }

    /**
     * Uses the group's own non-blank fillColor first, then the first non-blank fillColor among
     * source.items, and otherwise returns null.
     */
    private static String renderedGroupFillColor(JsonNode element) {
        String self = optionalText(element.path("graphicProperties"), "fillColor");
        if (self != null) return self;
        for (JsonNode item : element.path("source").path("items")) {
            String color = optionalText(item.path("graphicProperties"), "fillColor");
            if (color != null) return color;
        }
        return null;
    }

    private static Table readTable(JsonNode node) {
        List<Row> rows = new ArrayList<>();
        // A row height is null unless it is numeric, matching the Row contract.
        for (JsonNode r : node.path("rows")) rows.add(new Row(r.path("index").asInt(rows.size()), optionalDouble(r, "height")));
        List<Column> columns = new ArrayList<>();
        // A missing column width becomes 0 rather than null.
        for (JsonNode c : node.path("columns")) columns.add(new Column(c.path("index").asInt(columns.size()), c.path("width").asDouble(0)));
        List<Cell> cells = new ArrayList<>();
        for (JsonNode c : node.path("cells")) {
            List<Paragraph> paragraphs = new ArrayList<>();
            for (JsonNode p : c.path("content").path("paragraphs")) paragraphs.add(readParagraph(p));
            // A missing rowIndex or columnIndex becomes 0, so malformed cells land in the top-left
            // corner.
            cells.add(new Cell(c.path("rowIndex").asInt(), c.path("columnIndex").asInt(),
                    Math.max(1, c.path("rowSpan").asInt(1)), Math.max(1, c.path("columnSpan").asInt(1)),
                    readCellStyle(c.path("style")), paragraphs));
        }
        return new Table(node.path("id").asText(""), node.path("rowCount").asInt(rows.size()),
                node.path("columnCount").asInt(columns.size()),
                node.path("storyOrder").path("beforeParagraphIndex").asInt(0),
                readInset(node.path("style").path("inset")), rows, columns, cells);
    }

    /**
     * A missing style object yields a missing node, so every field falls back: inset NONE, text
     * and tint fields null, and all borders null.
     */
    private static CellStyle readCellStyle(JsonNode s) {
        JsonNode b = s.path("borders");
        return new CellStyle(readInset(s.path("inset")),
                s.hasNonNull("verticalAlign") ? s.get("verticalAlign").asText() : null,
                s.hasNonNull("fillColor") ? s.get("fillColor").asText() : null,
                optionalDouble(s, "fillTint"),
                readBorder(b.path("left")), readBorder(b.path("right")),
                readBorder(b.path("top")), readBorder(b.path("bottom")));
    }

    private static Border readBorder(JsonNode b) {
        // A side absent from borders gives null, which differs from a present border that does not
        // paint.
        if (b.isMissingNode() || b.isNull()) return null;
        return new Border(b.hasNonNull("color") ? b.get("color").asText() : null,
                optionalDouble(b, "tint"), b.path("weight").asDouble(0), b.hasNonNull("strokeType") ? b.get("strokeType").asText() : null);
    }

    private static Inset readInset(JsonNode n) {
        if (n.isMissingNode() || n.isNull()) return Inset.NONE;
        return new Inset(n.path("top").asDouble(0), n.path("right").asDouble(0),
                n.path("bottom").asDouble(0), n.path("left").asDouble(0));
    }

    // 네 귀퉁이 반지름 중 최댓값 1개를 쓴다
    private static double readCornerRadius(JsonNode n) {
        // With corners 2, 0, 5 and 1, the single radius is 5; a missing object gives 0.
        if (n.isMissingNode() || n.isNull()) return 0;
        return Math.max(Math.max(n.path("topLeft").asDouble(0), n.path("topRight").asDouble(0)),
                Math.max(n.path("bottomRight").asDouble(0), n.path("bottomLeft").asDouble(0)));
    }

    private static Bounds readBounds(JsonNode bounds, JsonNode placement) {
        // Placement coordinates override bounds coordinates per axis. For example, placement
        // {x:10} with bounds {x:3, y:4} gives (10, 4); size always comes from bounds.
        double x = placement.hasNonNull("x") ? placement.get("x").asDouble() : bounds.path("x").asDouble();
        double y = placement.hasNonNull("y") ? placement.get("y").asDouble() : bounds.path("y").asDouble();
        return new Bounds(x, y, bounds.path("width").asDouble(), bounds.path("height").asDouble());
    }

    private static Paragraph readParagraph(JsonNode node) {
        JsonNode s = node.path("style");
        List<Run> runs = new ArrayList<>();
        for (JsonNode run : node.path("runs")) {
            // Each run's style is read on its own; nothing is inherited here from the paragraph
            // style.
            runs.add(new Run(run.path("type").asText("TEXT"),
                    run.path("text").asText(""),
                    run.hasNonNull("equaText") ? run.get("equaText").asText() : null,
                    readInlineObject(run.path("inlineObject")),
                    readStyle(run.path("style"))));
        }
        return new Paragraph(
                s.hasNonNull("align") ? s.get("align").asText() : null,
                optionalDouble(s, "leading"),
                optionalDouble(s, "firstLineIndent"),
                optionalDouble(s, "leftIndent"),
                optionalDouble(s, "rightIndent"),
                optionalDouble(s, "spaceBefore"),
                optionalDouble(s, "spaceAfter"),
                readStyle(s), runs);
    }

    /**
     * Only the size is taken from bounds, since inline images flow with the text and need no
     * position.
     */
    private static InlineObject readInlineObject(JsonNode node) {
        JsonNode image = node.path("image");
        // fileHref 없으면 심을 이미지가 없으므로 null
        if (!image.hasNonNull("fileHref")) return null;
        JsonNode b = node.path("bounds");
        return new InlineObject(node.path("id").asText(""), image.get("fileHref").asText(),
                b.path("width").asDouble(0), b.path("height").asDouble(0),
                readOverlays(node.path("overlayTextFrames")));
    }

    // 이미지 위에 그려진 텍스트(라벨·범례). 문단이 없는 프레임은 건너뛴다.
    private static List<TextFrame> readOverlays(JsonNode frames) {
        // Frames without paragraphs are skipped. Because the bounds are read directly without
        // placement, overlay coordinates are whatever the IR gives for the frame.
        List<TextFrame> overlays = new ArrayList<>();
        for (JsonNode f : frames) {
            List<Paragraph> paragraphs = new ArrayList<>();
            for (JsonNode p : f.path("content").path("paragraphs")) paragraphs.add(readParagraph(p));
            if (paragraphs.isEmpty()) continue;
            JsonNode b = f.path("bounds");
            overlays.add(new TextFrame(
                    f.path("id").asText(""), -1,
                    new Bounds(b.path("x").asDouble(0), b.path("y").asDouble(0),
                            b.path("width").asDouble(0), b.path("height").asDouble(0)),
                    f.path("zDepth").asDouble(0), readInset(f.path("boxStyle").path("inset")),
                    optionalText(f.path("boxStyle"), "fillColor"),
                    optionalText(f.path("boxStyle"), "strokeColor"),
                    f.path("boxStyle").path("strokeWeight").asDouble(0),
                    readCornerRadius(f.path("boxStyle").path("cornerRadius")),
                    paragraphs, List.of()));
        }
        return overlays;
    }

    private static Style readStyle(JsonNode s) {
        JsonNode u = s.path("underline");
        // When underline is disabled or missing, both the underline shape and its color stay null,
        // even if a color is present.
        boolean underline = u.path("enabled").asBoolean(false);
        String sourceType = u.path("sourceType").asText("");
        // fontWeight and fontStyle are matched as free text through isBold and isItalic, so a
        // missing value gives false, not null.
        return new Style(
                s.hasNonNull("fontFamily") ? s.get("fontFamily").asText() : null,
                optionalDouble(s, "fontSize"),
                isBold(s.path("fontWeight").asText("")),
                isItalic(s.path("fontStyle").asText("")),
                s.hasNonNull("textColor") ? s.get("textColor").asText() : null,
                s.hasNonNull("backgroundColor") ? s.get("backgroundColor").asText() : null,
                optionalDouble(s, "tracking"),
                optionalDouble(s, "horizontalScale"),
                optionalDouble(s, "baselineShift"),
                // 밑줄 모양: Wavy면 wave, 그 밖에는 single
                underline ? (sourceType.contains("Wavy") ? "wave" : "single") : null,
                underline && u.hasNonNull("color") ? u.get("color").asText() : null,
                optionalDouble(s, "leading"),
                optionalDouble(s, "autoLeading"));
    }

    // 스타일명에 bold/heavy/black이 들어 있으면 굵게 본다
    private static boolean isBold(String fontWeight) {
        // For example, "Extra Black" counts as bold but "Medium" does not; an empty string is
        // false.
        String w = fontWeight.toLowerCase(Locale.ROOT);
        return w.contains("bold") || w.contains("heavy") || w.contains("black");
    }

    private static boolean isItalic(String fontStyle) {
        String style = fontStyle.toLowerCase(Locale.ROOT);
        // The Korean term is matched on the original string, because lower-casing does not change
        // it.
        return style.contains("italic") || style.contains("oblique") || fontStyle.contains("이탤릭");
    }

    private static Double optionalDouble(JsonNode node, String field) {
        // Only JSON numbers count, so a quoted value such as "12" becomes null rather than 12.
        return node.hasNonNull(field) && node.get(field).isNumber() ? node.get(field).asDouble() : null;
    }

    // 값이 없거나 공백뿐이면 null
    private static String optionalText(JsonNode node, String field) {
        // Non-text nodes go through asText as well, so a numeric color value would be returned as
        // its text form.
        return node.hasNonNull(field) && !node.get(field).asText("").isBlank()
                ? node.get(field).asText() : null;
    }
}
