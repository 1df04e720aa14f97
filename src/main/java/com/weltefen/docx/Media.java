package com.weltefen.docx;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** What the drawings of one document share while it is written: ids and image files. */
final class Media {

    private final Path folder;
    private final List<Path> images = new ArrayList<>();
    private int lastDrawingId;

    /** Image hrefs are read against the folder, the IR file's. */
    Media(Path folder) {
        this.folder = folder;
    }

    /** Word wants every docPr id in the document unique; the count also sets the stacking order. */
    int nextDrawingId() {
        return ++lastDrawingId;
    }

    /**
     * The relationship id of the image, rId1 for the first file taken; each file is taken once.
     * Unchecked, as the paragraph writers that call it throw nothing; the start reports it.
     */
    String imageId(String fileHref) {
        Path file = folder.resolve(fileHref).normalize();
        int index = images.indexOf(file);
        if (index < 0) {
            if (!Files.isRegularFile(file)) {
                throw new UncheckedIOException(new NoSuchFileException(file.toString(), null, "image file not found"));
            }
            images.add(file);
            index = images.size() - 1;
        }
        return "rId" + (index + 1);
    }

    /** The image files in relationship id order. */
    List<Path> images() {
        return images;
    }

    static String extension(Path image) {
        String name = image.getFileName().toString();
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    static String contentType(String extension) {
        return switch (extension) {
            case "jpg" -> "image/jpeg";
            case "tif" -> "image/tiff";
            default -> "image/" + extension;
        };
    }
}
