// Stand-in for what is on air: reads the broadcast file (-Dair, default stubs/air.txt), one block per frequency.
package stubs.tuner;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Air {
    /** The raw blocks by frequency in kHz, each from its "freq" line up to the next "freq" line. */
    public static Map<Integer, String> blocks() {
        String text;
        try {
            text = Files.readString(Path.of(System.getProperty("air", "stubs/air.txt")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return blocks(text);
    }

    /** The blocks of a text in the broadcast file's form, by frequency in kHz. */
    public static Map<Integer, String> blocks(String text) {
        Map<Integer, String> blocks = new LinkedHashMap<>();
        for (String block : text.split("(?m)^(?=freq )")) {
            if (block.startsWith("freq ")) {
                blocks.put(Integer.parseInt(value(block, "freq")), block);
            }
        }
        return blocks;
    }

    /** The rest of every line of the block that starts with the key and a space. */
    public static List<String> values(String block, String key) {
        List<String> values = new ArrayList<>();
        for (String line : block.split("\n")) {
            if (line.startsWith(key + " ")) {
                values.add(line.substring(key.length() + 1).trim());
            }
        }
        return values;
    }

    /** The first value of the key, or null. */
    public static String value(String block, String key) {
        List<String> values = values(block, key);
        return values.isEmpty() ? null : values.get(0);
    }
}
