package com.taldarel;

import com.taldarel.support.TimeHelper;

import org.junit.Test;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

public class TimeHelperTest {

    @Test
    public void utcHereAddsSummerTimeOnlyWhileItIsInEffect() {
        TimeZone before = TimeZone.getDefault();
        // an hour ahead of UTC, with an hour of summer time on the 1st of next month only
        int nextMonth = (Calendar.getInstance().get(Calendar.MONTH) + 1) % 12;
        TimeZone.setDefault(new SimpleTimeZone(3600000, "Test", nextMonth, 1, 0, 0, nextMonth, 2, 0, 0, 3600000));
        try {
            assertEquals(System.currentTimeMillis() / 1000 + 3600, new TimeHelper().timestampUTCHere(), 1);
        } finally {
            TimeZone.setDefault(before);
        }
    }
}
