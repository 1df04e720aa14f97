package com.weltefen.docx;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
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

    /** Reads one JSON object of InDesign family to .docx family; blank names are skipped. */
    static FontMap read(Path file) throws IOException {
        Map<String, String> families = new HashMap<>();
        for (Map.Entry<String, JsonNode> entry : new ObjectMapper().readTree(Files.readAllBytes(file)).properties()) {
            String to = entry.getValue().asText("");
            if (!entry.getKey().isBlank() && !to.isBlank()) {
                families.put(entry.getKey(), to);
            }
        }
        return new FontMap(families);
    }

    /** Returns null when the family is not mapped. */
    String resolve(String indesignFamily) {
        return families.get(indesignFamily);
    }
}
