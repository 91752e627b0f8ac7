package com.cyrevo.stream.util;

import com.cyrevo.stream.model.SubtitleCue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the cues of a WebVTT text (what the proxy's /subtitle returns) or of plain SRT.
 */
public class SubtitleParser {
    // "hh:mm:ss.mmm --> hh:mm:ss.mmm", hours optional, ',' or '.' before the milliseconds; cue
    // settings after the end time are ignored.
    private static final Pattern TIMING = Pattern.compile(
            "^\\s*((?:\\d+:)?\\d{1,2}:\\d{2}[.,]\\d{1,3})\\s*-->\\s*((?:\\d+:)?\\d{1,2}:\\d{2}[.,]\\d{1,3})");

    private SubtitleParser() {
    }

    /**
     * Blocks are separated by blank lines; a block without a valid timing line is skipped.
     */
    public static List<SubtitleCue> parse(String content) {
        List<SubtitleCue> cues = new ArrayList<>();
        if (content == null) return cues;
        String[] blocks = content.replace("\r\n", "\n").replace('\r', '\n').split("\n\\s*\n");
        for (String block : blocks) {
            String[] lines = block.split("\n");
            for (int i = 0; i < lines.length; i++) {
                Matcher m = TIMING.matcher(lines[i]);
                if (!m.find()) continue;
                StringBuilder text = new StringBuilder();
                for (int j = i + 1; j < lines.length; j++) {
                    if (text.length() > 0) text.append('\n');
                    text.append(lines[j].trim());
                }
                cues.add(new SubtitleCue(toMillis(m.group(1)), toMillis(m.group(2)), text.toString()));
                break;
            }
        }
        return cues;
    }

    private static long toMillis(String time) {
        String[] parts = time.replace(',', '.').split(":");
        long ms = 0;
        for (int i = 0; i < parts.length - 1; i++) {
            ms = ms * 60 + Long.parseLong(parts[i]);
        }
        String[] secs = parts[parts.length - 1].split("\\.");
        String frac = (secs[1] + "00").substring(0, 3);
        return (ms * 60 + Long.parseLong(secs[0])) * 1000 + Long.parseLong(frac);
    }
}
