/*
 * Holds one price entry: a day-of-week string, start and end values as integer lists, and a price
 * and monthly price kept as strings. The only constructor copies another entry field by field, and
 * the copy takes over the same list objects.
 */
package br.com.lanvitec.model;

import java.util.List;

public class CourtPricing {
    private List<Integer> endHour;

    private String dayOfWeek;

    private List<Integer> startHour;

    private String price;

    private String monthlyPrice;

    /**
     * The end and start hour lists are shared with the source, so editing one entry's lists
     * changes the other's. This is the only constructor declared.
     */
    public CourtPricing(CourtPricing courtPricing) {
        this.endHour = courtPricing.getEndHour();
        this.dayOfWeek = courtPricing.getDayOfWeek();
        this.startHour = courtPricing.getStartHour();
        this.price = courtPricing.getPrice();
        this.monthlyPrice = courtPricing.getMonthlyPrice();
    }

    public List<Integer> getEndHour() {
        return endHour;
    }

    public void setEndHour(List<Integer> endHour) {
        this.endHour = endHour;
    }

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public List<Integer> getStartHour() {
        return startHour;
    }

    public void setStartHour(List<Integer> startHour) {
        this.startHour = startHour;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getMonthlyPrice() {
        return monthlyPrice;
    }

    public void setMonthlyPrice(String monthlyPrice) {
        this.monthlyPrice = monthlyPrice;
    }
}
