/*
 * Holds start and end as integer lists, together with a DueDay and a RecurringEvent. Event copies
 * share a single Group instance, because Event's copy constructor copies the reference.
 */
package br.com.lanvitec.model;

import java.util.List;

public class Group {

    private DueDay dueDay;
    private List<Integer> end;
    private RecurringEvent recurringEventResource;
    private List<Integer> start;

    public List<Integer> getEnd() {
        return end;
    }

    public List<Integer> getStart() {
        return start;
    }

    public DueDay getDueDay() {
        return dueDay;
    }

    public void setEnd(List<Integer> end) {
        this.end = end;
    }

    public void setStart(List<Integer> start) {
        this.start = start;
    }

    public void setDueDay(DueDay dueDay) {
        this.dueDay = dueDay;
    }

    /**
     * The accessor pair is named recurringEvent while the field is recurringEventResource. Both
     * setRecurringEvent and getRecurringEvent read and write that same field.
     */
    public void setRecurringEvent(RecurringEvent recurringEvent) {
        this.recurringEventResource = recurringEvent;
    }

    public RecurringEvent getRecurringEvent() {
        return recurringEventResource;
    }
}
