package com.duapps.screen.recorder.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
    @Test
    public void labelsTakeTheFormOfTheirRange() {
        assertEquals("01:05", TimeFormatter.format(65_400));
        assertEquals("1:02:03", TimeFormatter.format(3_723_000));
        assertEquals("00:12.3", TimeFormatter.format(12_300, 60_000));
        // Within a range of an hour or more even short times show the hour.
        assertEquals("0:00:12.3", TimeFormatter.format(12_300, 3_600_000));
    }
}
