/*
 * Turns a list of OpenPeriods into a map from Calendar weekday constants to sorted lists of
 * seconds since midnight. The constructor converts each day name to a constant and turns start and
 * end into seconds. It appends both values to that day's list and re-sorts it. getWorkingHours
 * then looks up one weekday, returning an empty list when the day has no entry.
 */
package br.com.lanvitec.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class OpenPeriodsMap {

    /**
     * Each value is a flat list of boundaries, not pairs, so two periods on one day give four
     * values.
     */
    private HashMap<Integer, List<Integer>> map = new HashMap<>();

    public OpenPeriodsMap(List<OpenPeriods> openPeriods) {

        if (openPeriods != null && openPeriods.size() > 0) {
            for (OpenPeriods openPeriod : openPeriods) {

                int dayOfWeekCalendar = dayOfWeekCalendarMap(openPeriod.getDayOfWeek());

                List<Integer> timeSegments;
                if (map.containsKey(dayOfWeekCalendar)) {
                    timeSegments = map.get(dayOfWeekCalendar);
                } else {
                    timeSegments = new ArrayList<>();
                }

                // Seconds since midnight: 08:30 becomes 8*3600 + 30*60 = 30600.
                int startTime = openPeriod.getStartHour().get(0) * 60 * 60 + openPeriod.getStartHour().get(1) * 60;
                int endTime = openPeriod.getEndHour().get(0) * 60 * 60 + openPeriod.getEndHour().get(1) * 60;
                timeSegments.add(startTime);
                timeSegments.add(endTime);
                // Sorting after each add orders the boundaries whatever the input order. Monday
                // 14:00–18:00 followed by 08:00–12:00 gives [28800, 43200, 50400, 64800].
                Collections.sort(timeSegments);
                map.put(dayOfWeekCalendar, timeSegments);

            }
        }

    }

    /**
     * Returns the stored list itself when the day is present, so changes made by a caller show up
     * in later lookups. A day with no entry gets a fresh empty list.
     */
    public List<Integer> getWorkingHours(int dayOfWeekCalendar) {
        if (map.containsKey(dayOfWeekCalendar)) {
            return map.get(dayOfWeekCalendar);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Matching ignores case, and any unrecognised name maps to Calendar.SUNDAY. A null name throws
     * a NullPointerException from toUpperCase.
     */
    private int dayOfWeekCalendarMap(String dayOfWeekBackEnd) {
        switch (dayOfWeekBackEnd.toUpperCase()) {
            case "SUNDAY":
                return Calendar.SUNDAY;
            case "MONDAY":
                return Calendar.MONDAY;
            case "TUESDAY":
                return Calendar.TUESDAY;
            case "WEDNESDAY":
                return Calendar.WEDNESDAY;
            case "THURSDAY":
                return Calendar.THURSDAY;
            case "FRIDAY":
                return Calendar.FRIDAY;
            case "SATURDAY":
                return Calendar.SATURDAY;
            default:
                return Calendar.SUNDAY;
        }
    }
}
