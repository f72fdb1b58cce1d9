package br.com.lanvitec.model;

import java.util.List;

/**
 * The series a recurring event belongs to. endDate is [year, month, day], null while the series
 * has no end.
 */
public class RecurringEvent {

    private List<Integer> endDate;

    public List<Integer> getEndDate() {
        return endDate;
    }
}
