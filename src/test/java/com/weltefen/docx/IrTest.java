/*
 * Checks that Ir.read parses a JSON layout file and that framesOn(0) returns page 0's text frames
 * ordered by rising zDepth, with a placement overriding only the axes it names.
 */
package com.weltefen.docx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IrTest {

    @TempDir
    Path dir;

    @Test
    void placesEachAxisOnItsOwnAndStacksFramesByZDepth() throws IOException {
        Path json = dir.resolve("ir.json");
        // Single quotes are swapped for double quotes afterwards to avoid escaping. The frame
        // named nowhere has no pageIndex and is expected to be absent from page 0.
        Files.writeString(json, ("{'pages':[{}],'layers':[{'elements':["
                + "{'type':'TEXT_FRAME','id':'front','pageIndex':0,'zDepth':5,"
                + "'bounds':{'x':1,'y':2,'width':3,'height':4},'placement':{'y':20}},"
                + "{'type':'TEXT_FRAME','id':'back','pageIndex':0,'zDepth':1,'bounds':{'x':1,'y':2}},"
                + "{'type':'TEXT_FRAME','id':'nowhere'}]}]}").replace('\'', '"'));
        List<Ir.TextFrame> frames = Ir.read(json).framesOn(0);
        // back (zDepth 1) must come before front (zDepth 5), although front is listed first.
        assertEquals(List.of("back", "front"), frames.stream().map(Ir.TextFrame::id).toList());
        // Placement y 20 replaces bounds y 2, while x 1, width 3 and height 4 are kept.
        assertEquals(new Ir.Bounds(1, 20, 3, 4), frames.get(1).bounds());
    }
}
