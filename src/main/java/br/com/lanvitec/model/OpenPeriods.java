/*
 * One opening window for a named weekday. OpenPeriodsMap reads the day name without regard to
 * case, and takes elements 0 and 1 of each hour list as hour and minute.
 */
package br.com.lanvitec.model;

import java.util.List;

public class OpenPeriods {

    private String dayOfWeek;
    /**
     * Needs at least two elements when passed to OpenPeriodsMap, which reads indexes 0 and 1
     * directly.
     */
    private List<Integer> endHour;
    private int id;
    private List<Integer> startHour;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public void setStartHour(List<Integer> startHour) {
        this.startHour = startHour;
    }

    public List<Integer> getStartHour() {
        return startHour;
    }

    public void setEndHour(List<Integer> endHour) {
        this.endHour = endHour;
    }

    public List<Integer> getEndHour() {
        return endHour;
    }
}
