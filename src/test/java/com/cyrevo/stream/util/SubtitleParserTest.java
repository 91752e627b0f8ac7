package com.cyrevo.stream.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrevo.stream.model.SubtitleCue;

import java.util.List;

import org.junit.Test;

public class SubtitleParserTest {

    @Test
    public void readsWebVttWithIdentifiersSettingsAndOptionalHours() {
        List<SubtitleCue> cues = SubtitleParser.parse("WEBVTT\n\nNOTE made here\n\n1\n00:00:01.000 --> 00:00:02.500\nFirst\n\n"
                + "intro\n01:02.250 --> 01:04.000 align:start position:10%\nTwo\nlines\n\n"
                + "1:00:00.000 --> 1:00:01.000\nAn hour in\n");
        assertEquals(3, cues.size());
        assertEquals("First", cues.get(0).text);
        assertEquals("Two\nlines", cues.get(1).text);
        assertTrue(cues.get(1).matches(62_250));
        assertTrue(cues.get(1).matches(64_000));
        assertFalse(cues.get(1).matches(62_249));
        assertFalse(cues.get(1).matches(64_001));
        assertTrue(cues.get(2).matches(3_600_000));
    }

    @Test
    public void readsSrtAndSkipsAMalformedBlock() {
        List<SubtitleCue> cues = SubtitleParser.parse("1\r\n00:00:01,000 --> 00:00:04,000\r\nHello\r\n\r\n"
                + "2\r\n00:00:05 -> 00:00:06\r\nBroken\r\n\r\n"
                + "3\r\n00:00:07,000 --> 00:00:09,000\r\n<i>Last</i>\r\n");
        assertEquals(2, cues.size());
        assertEquals("Hello", cues.get(0).text);
        assertTrue(cues.get(0).matches(1_000));
        assertTrue(cues.get(1).matches(8_000));
        assertEquals("<i>Last</i>", cues.get(1).text);
        assertTrue(SubtitleParser.parse("").isEmpty());
    }
}
