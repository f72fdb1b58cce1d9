/*
 * Models a booking: dates held as integer lists, court, customers, instructors, group, price and
 * status strings. Customers and instructors come from an existing event or from a
 * RecurrentConflict through constructors that rebuild each person. Helper methods read elements 2,
 * 3 and 4 of the date lists to produce "HH:mm" strings and fractional hours. They also work out
 * durations that cross midnight.
 */
package br.com.lanvitec.model;

import java.util.ArrayList;
import java.util.List;

public class Event {
    /**
     * Element 2 is compared with a day number, and elements 3 and 4 are read as hour and minute by
     * the time helpers below.
     */
    private List<Integer> startDate;
    private String price;
    private String status;
    private String comment;
    private boolean barbecueMakerAvailable;
    private Court court;
    private List<Integer> endDate;
    private String occurrenceType;
    private String purpose;
    private String selectSport;
    private int id;
    private List<Customer> customers;
    private List<Instructor> instructors;
    private Group group;

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public List<Customer> getCustomers() {
        return customers;
    }

    public void setCustomers(List<Customer> customers) {
        this.customers = customers;
    }

    public List<Integer> getEndDate() {
        return endDate;
    }

    public void setEndDate(List<Integer> endDate) {
        this.endDate = endDate;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public List<Instructor> getInstructors() {
        return instructors;
    }

    public void setInstructors(List<Instructor> instructors) {
        this.instructors = instructors;
    }

    public String getOccurrenceType() {
        return occurrenceType;
    }

    public void setOccurrenceType(String occurrenceType) {
        this.occurrenceType = occurrenceType;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public List<Integer> getStartDate() {
        return startDate;
    }

    public void setStartDate(List<Integer> startDate) {
        this.startDate = startDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSelectSport() {
        return selectSport;
    }

    public void setSelectSport(String selectSport) {
        this.selectSport = selectSport;
    }

    public Event() {
    }

    /**
     * Customers and instructors are rebuilt as new objects in new lists, and both date lists are
     * copied. Court and group are shared with the source.
     */
    public Event(Event event) {
        this.startDate = event.getStartDate() != null ? new ArrayList<>(event.getStartDate()) : null;
        this.price = event.getPrice();
        this.status = event.getStatus();
        this.comment = event.getComment();
        this.barbecueMakerAvailable = event.isBarbecueMakerAvailable();
        this.court = event.getCourt();
        this.endDate = event.getEndDate() != null ? new ArrayList<>(event.getEndDate()) : null;
        this.occurrenceType = event.getOccurrenceType();
        this.purpose = event.getPurpose();
        this.selectSport = event.getSelectSport();

        // A negative source id is not copied, which leaves this id at its default of 0.
        if (event.getId() >= 0) {
            this.id = event.getId();
        }

        this.customers = new ArrayList<>();
        if (event.getCustomers() != null) {
            for (Customer customer : event.getCustomers()) {
                Customer c = new Customer(customer);
                this.customers.add(c);
            }
        }

        this.instructors = new ArrayList<>();
        if (event.getInstructors() != null) {
            for (Instructor instructor : event.getInstructors()) {
                Instructor i = new Instructor(instructor);
                this.instructors.add(i);
            }
        }

        this.group = event.getGroup();
    }

    /**
     * Only occurrence type, purpose, id, customers and instructors are set. Dates, court, group
     * and price stay null, so getStartTime and getEndTime return "" for such an event.
     */
    public Event(RecurrentConflict recurrentConflict) {
        this.occurrenceType = "RECURRENT";

        // Falls back to "RENT" when the conflict's purpose is null or empty.
        this.purpose = "RENT";
        if (recurrentConflict.eventPurpose != null && !recurrentConflict.eventPurpose.isEmpty()) {
            this.purpose = recurrentConflict.eventPurpose;
        }

        if (recurrentConflict.id >= 0) {
            this.id = recurrentConflict.id;
        }

        this.customers = new ArrayList<>();
        if (recurrentConflict.customers != null) {
            for (Customer customer : recurrentConflict.customers) {
                Customer c = new Customer(customer);
                this.customers.add(c);
            }
        }

        this.instructors = new ArrayList<>();
        if (recurrentConflict.instructors != null) {
            for (Instructor instructor : recurrentConflict.instructors) {
                Instructor i = new Instructor(instructor);
                this.instructors.add(i);
            }
        }
    }

    public Court getCourt() {
        return court;
    }

    public void setCourt(Court court) {
        this.court = court;
    }

    /**
     * Zero-pads hour and minute, so hour 9 and minute 5 give "09:05". A null date or one with
     * fewer than five elements gives "".
     */
    public String getStartTime() {
        if (startDate != null && startDate.size() >= 5) {
            return String.format("%02d:%02d", startDate.get(3), startDate.get(4));
        }
        return "";
    }

    public String getEndTime() {
        if (endDate != null && endDate.size() >= 5) {
            return String.format("%02d:%02d", endDate.get(3), endDate.get(4));
        }
        return "";
    }

    /**
     * Needs startDate and endDate with at least five elements, because the lists are indexed
     * directly. For example, hour 22 and minute 30 give 22.5.
     */
    public float getStartTimeInHours(int dayOfEvent) {
        float startTime = 0;
        startTime += startDate.get(3);
        startTime += startDate.get(4) / 60f;

        // A start later than the end marks an overnight event. On any day other than the start
        // day, that event is counted from midnight, so 0 is returned. With start 22:30 and end
        // 01:15, asking for the next day returns 0.
        if (startTime > getEndTimeInHours() && dayOfEvent != startDate.get(2)) {
            return 0;
        }

        return startTime;
    }

    public float getEndTimeInHours() {
        float endTime = 0;
        endTime += endDate.get(3);
        endTime += endDate.get(4) / 60f;
        return endTime;
    }

    /**
     * On the start day the difference for 22:30 to 01:15 is 1.25 - 22.5 = -21.25. That is
     * negative, so 24 is added, giving 2.75 hours. On the following day the start counts as 0, so
     * the result is 1.25.
     */
    public float getDurationInHours(int dayOfEvent) {
        float duration = getEndTimeInHours() - getStartTimeInHours(dayOfEvent);
        if (duration < 0) {
            duration = getEndTimeInHours() + 24 - getStartTimeInHours(dayOfEvent);
        }
        return duration;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public boolean isBarbecueMakerAvailable() {
        return barbecueMakerAvailable;
    }

    public void setBarbecueMakerAvailable(boolean barbecueMakerAvailable) {
        this.barbecueMakerAvailable = barbecueMakerAvailable;
    }

}
