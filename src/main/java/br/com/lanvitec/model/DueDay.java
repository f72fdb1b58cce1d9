package br.com.lanvitec.model;

/**
 * Due day of a month group: type FIXED_DAY_OF_MONTH uses dayOfMonth, any other type means the
 * last day of the month.
 */
public class DueDay {

    private int dayOfMonth;
    private String type;

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public String getType() {
        return type;
    }
}
