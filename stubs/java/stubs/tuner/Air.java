// Stand-in for what is on air: reads the broadcast file (-Dair, default stubs/air.txt), one block per frequency.
package stubs.tuner;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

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

    /** "yyyy/MM/dd HH:mm:ss" moved by the given seconds. */
    public static String shift(String time, int seconds) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return f.format(new Date(f.parse(time).getTime() + seconds * 1000L));
        } catch (ParseException e) {
            return time;
        }
    }

    /** The block as it is on air the given seconds after it was put on: its stream time moved on by them. */
    public static String at(String block, int seconds) {
        String[] t = value(block, "time").split(" ");
        return block.replaceFirst("(?m)^time .*$", "time " + shift(t[0] + " " + t[1], seconds) + " " + t[2]);
    }

    /** The first value of the key, or null. */
    public static String value(String block, String key) {
        List<String> values = values(block, key);
        return values.isEmpty() ? null : values.get(0);
    }
}
