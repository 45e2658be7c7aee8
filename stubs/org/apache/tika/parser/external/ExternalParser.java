package org.apache.tika.parser.external;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tika.metadata.Metadata;

/**
 * Stand-in for Tika's external parser: reads an external program's output and adds what its
 * metadata patterns match, each under its name (the first group, or the whole match).
 */
public final class ExternalParser {
    private Map<Pattern, String> metadataPatterns = Map.of();

    public void setMetadataExtractionPatterns(Map<Pattern, String> patterns) {
        this.metadataPatterns = patterns;
    }

    public static void extractMetadata(ExternalParser parser, InputStream stream, Metadata metadata) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                for (Map.Entry<Pattern, String> entry : parser.metadataPatterns.entrySet()) {
                    Matcher m = entry.getKey().matcher(line);
                    // Every match on a line is added here, whereas Tika's parser adds only the
                    // first match of each pattern on a line.
                    while (m.find()) {
                        metadata.add(entry.getValue(), m.groupCount() > 0 ? m.group(1) : m.group());
                    }
                }
            }
        } catch (IOException e) {
            // The program's output ended early; what was read stays.
        }
    }
}
