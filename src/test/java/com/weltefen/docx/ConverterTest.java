package com.weltefen.docx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConverterTest {

    @TempDir
    Path dir;

    /** Runs the start on the IR (single quotes for double) and returns the parts it wrote. */
    private Map<String, String> convert(String ir, String... more) throws IOException {
        Path json = dir.resolve("ir.json");
        Files.writeString(json, ir.replace('\'', '"'));
        String[] args = new String[2 + more.length];
        args[0] = json.toString();
        args[1] = dir.resolve("out.docx").toString();
        System.arraycopy(more, 0, args, 2, more.length);
        assertEquals(0, Main.run(args));
        Map<String, String> parts = new TreeMap<>();
        try (InputStream in = Files.newInputStream(dir.resolve("out.docx"));
                ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                parts.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void convertsTwoPagesIntoTextBoxes() throws Exception {
        Map<String, String> parts = convert("{'page':{'width':400,'height':600},'pages':[{'index':0},{'index':1}],"
                + "'layers':[{'elements':[{'type':'TEXT_FRAME','id':'a','pageIndex':1,'zDepth':1,"
                + "'bounds':{'x':10,'y':20,'width':100,'height':50},'placement':{'x':50},"
                + "'boxStyle':{'fillColor':'#FF0000','strokeColor':'#0000FF','strokeWeight':2},"
                + "'content':{'paragraphs':[{'runs':[{'text':'a <b> & c\\td'}]}]}}]}]}");
        assertEquals("[Content_Types].xml _rels/.rels word/_rels/document.xml.rels word/document.xml",
                String.join(" ", parts.keySet()));
        String xml = parts.get("word/document.xml");
        DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.ISO_8859_1)));
        assertTrue(xml.contains("<w:pgSz w:w=\"8000\" w:h=\"12000\"/>"));
        assertEquals(1, count(xml, "<w:pageBreakBefore/>"));
        // The frame stands on the second page, x from its placement and y from its bounds.
        assertTrue(xml.indexOf("<w:pageBreakBefore/>") < xml.indexOf("<wp:anchor"));
        assertTrue(xml.contains("<wp:positionH relativeFrom=\"page\"><wp:posOffset>635000</wp:posOffset>"
                + "</wp:positionH><wp:positionV relativeFrom=\"page\"><wp:posOffset>254000</wp:posOffset>"
                + "</wp:positionV><wp:extent cx=\"1270000\" cy=\"635000\"/>"));
        assertTrue(xml.contains("<a:solidFill><a:srgbClr val=\"FF0000\"/></a:solidFill>"
                + "<a:ln w=\"25400\"><a:solidFill><a:srgbClr val=\"0000FF\"/></a:solidFill></a:ln>"));
        assertTrue(xml.contains("<w:r><w:t xml:space=\"preserve\">a &lt;b&gt; &amp; c</w:t><w:tab/>"
                + "<w:t xml:space=\"preserve\">d</w:t></w:r>"));
    }

    /** Runs the start on the IR and returns what it printed to stderr, checking the exit code. */
    private String refused(int exitCode, String ir) throws IOException {
        Path json = dir.resolve("bad.json");
        Files.writeString(json, ir.replace('\'', '"'));
        PrintStream stderr = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            assertEquals(exitCode, exitCode == 2 ? Main.run(json.toString())
                    : Main.run(json.toString(), dir.resolve("bad.docx").toString()));
        } finally {
            System.setErr(stderr);
        }
        assertTrue(Files.notExists(dir.resolve("bad.docx")));
        return printed.toString(StandardCharsets.UTF_8);
    }

    @Test
    void refusesWrongArgumentsAnIrWithoutPagesAndAMissingImage() throws IOException {
        assertTrue(refused(2, "{}").startsWith("usage:"));
        assertTrue(refused(1, "{'pages':[]}").startsWith("IR has no pages"));
        assertTrue(refused(1, "{'pages':[{}],'layers':[{'elements':[{'type':'RENDERED_GROUP','pageIndex':0,"
                + "'image':{'fileHref':'gone.png'}}]}]}").contains(dir.resolve("gone.png") + ": image file not found"));
    }

    /** Asserts that the parts stand in the text in this order. */
    private static void assertInOrder(String text, String... parts) {
        int at = 0;
        for (String part : parts) {
            at = text.indexOf(part, at);
            assertTrue(at >= 0, part);
        }
    }

    @Test
    void writesPicturesAndInlineImagesWithTheirOverlays() throws IOException {
        Files.write(dir.resolve("a.png"), new byte[] {1, 2, 3});
        Map<String, String> parts = convert("{'pages':[{}],'layers':[{'elements':["
                + "{'type':'TEXT_FRAME','pageIndex':0,'zDepth':2,'bounds':{'width':100,'height':100},'content':"
                + "{'paragraphs':[{'runs':[{'inlineObject':{'image':{'fileHref':'a.png'},'bounds':{'width':30,'height':20},"
                + "'overlayTextFrames':[{'bounds':{'x':1,'y':2},'content':{'paragraphs':[{'runs':[{'text':'in'}]}]}}]}}]}]}},"
                + "{'type':'RENDERED_GROUP','pageIndex':0,'zDepth':1,'bounds':{'x':10,'y':20,'width':50,'height':40},"
                + "'image':{'fileHref':'a.png'},'overlayTextFrames':[{'bounds':{'x':5,'y':6},"
                + "'content':{'paragraphs':[{'runs':[{'text':'over'}]}]}}]}]}]}");
        // One file, taken once for both drawings.
        assertEquals("\u0001\u0002\u0003", parts.get("word/media/image1.png"));
        assertEquals(5, parts.size());
        assertTrue(parts.get("word/_rels/document.xml.rels").contains("<Relationship Id=\"rId1\" Type=\""
                + "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image\" Target=\"media/image1.png\"/>"));
        assertTrue(parts.get("[Content_Types].xml").contains("<Default Extension=\"png\" ContentType=\"image/png\"/>"));
        // The picture stands behind the frame of higher zDepth; each overlay follows its image.
        assertInOrder(parts.get("word/document.xml"),
                "<wp:posOffset>127000</wp:posOffset></wp:positionH><wp:positionV relativeFrom=\"page\"><wp:posOffset>254000<",
                "<wp:extent cx=\"635000\" cy=\"508000\"/>", "<a:blip r:embed=\"rId1\"/>",
                "<wp:posOffset>190500</wp:posOffset></wp:positionH><wp:positionV relativeFrom=\"page\"><wp:posOffset>330200<", ">over<",
                "<w:txbxContent><w:p><w:r><w:drawing><wp:anchor", "<wp:positionH relativeFrom=\"character\"><wp:posOffset>12700<",
                "<wp:positionV relativeFrom=\"line\"><wp:posOffset>25400<", ">in<",
                "<wp:inline distT=\"0\" distB=\"0\" distL=\"0\" distR=\"0\"><wp:extent cx=\"381000\" cy=\"254000\"/>",
                "<a:blip r:embed=\"rId1\"/>");
    }

    /** One frame on one page whose story holds the given paragraphs. */
    private static String frameWith(String paragraphs) {
        return "{'pages':[{}],'layers':[{'elements':[{'type':'TEXT_FRAME','pageIndex':0,"
                + "'bounds':{'width':100,'height':100},'content':{'paragraphs':[" + paragraphs + "]}}]}],"
                + "'fontMap':[{'indesign':{'family':'Both'},'hwpx':{'family':'ByIr'}},"
                + "{'indesign':{'family':'IrOnly'},'hwpx':{'family':'ByIr'}}]}";
    }

    @Test
    void writesParagraphAndRunFormatting() throws IOException {
        String xml = convert(frameWith("{'style':{'align':'justify','spaceBefore':6,'spaceAfter':3,"
                + "'autoLeading':120,'leftIndent':10,'rightIndent':5,'firstLineIndent':-8,'fontSize':9.5,"
                + "'fontWeight':'Bold'},'runs':[{'text':'x','style':{'fontFamily':'F','fontStyle':'Italic',"
                + "'textColor':'#112233','backgroundColor':'#FFFF00','tracking':0.5,'horizontalScale':90,"
                + "'baselineShift':-2,'underline':{'enabled':true,'sourceType':'Wavy','color':'#FF0000'}}}]},"
                + "{'style':{'align':'Center','leading':14,'firstLineIndent':12},'runs':[{'text':'y'}]}"))
                .get("word/document.xml");
        assertTrue(xml.contains("<w:p><w:pPr><w:spacing w:before=\"120\" w:after=\"60\" w:line=\"288\""
                + " w:lineRule=\"auto\"/><w:ind w:left=\"200\" w:right=\"100\" w:hanging=\"160\"/>"
                + "<w:jc w:val=\"both\"/></w:pPr><w:r><w:rPr><w:rFonts w:ascii=\"F\" w:hAnsi=\"F\""
                + " w:eastAsia=\"F\" w:cs=\"F\"/><w:b/><w:i/><w:color w:val=\"112233\"/>"
                + "<w:spacing w:val=\"10\"/><w:w w:val=\"90\"/><w:position w:val=\"-4\"/>"
                + "<w:sz w:val=\"19\"/><w:szCs w:val=\"19\"/><w:u w:val=\"wave\" w:color=\"FF0000\"/>"
                + "<w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"FFFF00\"/></w:rPr>"), xml);
        assertTrue(xml.contains("<w:p><w:pPr><w:spacing w:line=\"280\" w:lineRule=\"exact\"/>"
                + "<w:ind w:firstLine=\"240\"/><w:jc w:val=\"center\"/></w:pPr><w:r><w:t"), xml);
    }

    @Test
    void mapsFontsByTheFileThenTheIrThenAsTheyAre() throws IOException {
        Path fonts = dir.resolve("fonts.json");
        Files.writeString(fonts, "{\"Both\": \"ByFile\", \" \": \"Blank\", \"Stays\": \" \"}");
        String xml = convert(frameWith("{'runs':[{'text':'a','style':{'fontFamily':'Both'}},"
                + "{'text':'b','style':{'fontFamily':'IrOnly'}},{'text':'c','style':{'fontFamily':'Stays'}}]}"),
                fonts.toString()).get("word/document.xml");
        assertTrue(xml.contains("w:ascii=\"ByFile\""), xml);
        assertTrue(xml.contains("w:ascii=\"ByIr\""), xml);
        assertTrue(xml.contains("w:ascii=\"Stays\""), xml);
    }

    @Test
    void writesTablesInTheirPlaceInTheStory() throws IOException {
        Files.write(dir.resolve("a.png"), new byte[] {1});
        String xml = convert("{'pages':[{}],'layers':[{'elements':["
                + "{'type':'RENDERED_GROUP','pageIndex':0,'zDepth':0,'bounds':{'width':300,'height':100},"
                + "'image':{'fileHref':'a.png'},'graphicProperties':{'fillColor':'#00FF00'}},"
                + "{'type':'TEXT_FRAME','pageIndex':0,'zDepth':1,'bounds':{'width':200,'height':100},'content':{"
                + "'paragraphs':[{'runs':[{'text':'p0'}]},{'runs':[{'text':'p1'}]}],'tables':["
                + "{'storyOrder':{'beforeParagraphIndex':9},'rowCount':1,'columnCount':1},"
                + "{'storyOrder':{'beforeParagraphIndex':1},'rows':[{'height':20},{}],"
                + "'columns':[{'width':50},{'width':60},{'width':70}],'cells':["
                + "{'rowIndex':0,'columnIndex':0,'rowSpan':2,'style':{'fillColor':'#0000FF','fillTint':50}},"
                + "{'rowIndex':0,'columnIndex':1,'columnSpan':2,'style':{'borders':{'top':{'color':'#FF0000','weight':1}}},"
                + "'content':{'paragraphs':[{'runs':[{'text':'c'}]}]}}]}]}}]}]}").get("word/document.xml");
        assertInOrder(xml, ">p0<", "<w:tbl><w:tblPr><w:tblW w:w=\"3600\" w:type=\"dxa\"/>"
                + "<w:tblInd w:w=\"0\" w:type=\"dxa\"/><w:tblLayout w:type=\"fixed\"/>",
                "<w:tr><w:trPr><w:trHeight w:val=\"400\" w:hRule=\"exact\"/></w:trPr><w:tc><w:tcPr>"
                + "<w:tcW w:w=\"1000\" w:type=\"dxa\"/><w:vMerge w:val=\"restart\"/><w:shd w:val=\"clear\""
                + " w:color=\"auto\" w:fill=\"8080FF\"/>",
                "<w:tcW w:w=\"2600\" w:type=\"dxa\"/><w:gridSpan w:val=\"2\"/><w:tcBorders><w:top w:val=\"single\""
                + " w:sz=\"8\" w:space=\"0\" w:color=\"FF0000\"/></w:tcBorders><w:shd w:val=\"clear\" w:color=\"auto\""
                + " w:fill=\"00FF00\"/>", ">c<", "<w:tr><w:tc><w:tcPr><w:tcW w:w=\"1000\" w:type=\"dxa\"/><w:vMerge/>",
                "</w:tbl><w:p><w:r><w:t xml:space=\"preserve\">p1<", "</w:p><w:tbl>",
                "</w:tbl>" + TextBoxXml.minimalEmptyParagraph() + "</w:txbxContent>");
    }
}
