/*
 * Checks that OpenPeriodsMap groups JSON open periods by weekday, accepting the day name in either
 * case, and turns them into sorted boundaries.
 */
package br.com.lanvitec.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

public class OpenPeriodsMapTest {

    @Test
    public void twoPeriodsOfADayAreSortedBoundariesAndAnotherDayIsClosed() {
        List<OpenPeriods> periods = new Gson().fromJson("[{\"dayOfWeek\":\"monday\",\"startHour\":[14,0],\"endHour\":[18,0]},"
                + "{\"dayOfWeek\":\"MONDAY\",\"startHour\":[8,30],\"endHour\":[12,0]}]",
                new TypeToken<List<OpenPeriods>>() {}.getType());
        OpenPeriodsMap map = new OpenPeriodsMap(periods);
        // Boundaries are seconds from midnight: 8:30 is 8*3600+30*60 = 30600, 12:00 is 43200,
        // 14:00 is 50400 and 18:00 is 64800, in this order although the afternoon period came
        // first.
        assertEquals(Arrays.asList(30600, 43200, 50400, 64800), map.getWorkingHours(Calendar.MONDAY));
        assertTrue(map.getWorkingHours(Calendar.TUESDAY).isEmpty());
    }
}
