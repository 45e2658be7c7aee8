package com.googlecode.tesseract.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Tesseract Android binding: hands the work on to Debian's tesseract program,
 * with the models in dataParent/tessdata. init is false when a language's model is absent.
 */
public final class TessBaseAPI {
    private String tessdata;
    private String lang;
    private File image;

    public boolean init(String dataParent, String lang) {
        File dir = new File(dataParent, "tessdata");
        for (String part : lang.split("\\+")) {
            if (!new File(dir, part + ".traineddata").isFile()) {
                return false;
            }
        }
        this.tessdata = dir.getPath();
        this.lang = lang;
        return true;
    }

    public void setImage(File file) {
        this.image = file;
    }

    // The recognised text.
    public String getUTF8Text() throws IOException, InterruptedException {
        Process process = new ProcessBuilder("tesseract", image.getPath(), "stdout", "--tessdata-dir", tessdata, "-l", lang)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(out);
        }
        if (process.waitFor() != 0) {
            throw new IOException("tesseract failed on " + image);
        }
        return out.toString(StandardCharsets.UTF_8).replace("\f", "");
    }

    // Releases the engine.
    public void recycle() {
        // Only the image reference is dropped here, whereas the binding's recycle frees its native
        // engine.
        image = null;
    }
}
