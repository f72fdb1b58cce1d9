/*
 * Read-only record of one payment listed by the server. Each field has a getter but no setter or
 * constructor, so its values are filled in by a reflective JSON reader such as Gson; Receipt
 * inherits all seven fields unchanged.
 */
package br.com.lanvitec.model;

/**
 * One payment as the server lists it. paymentDate is in epoch milliseconds.
 */
public class Payment {

    private String comment;
    private Customer customer;
    private Event event;
    private long paymentDate;
    private long receiptNumber;
    private String reference;
    private double value;

    public String getComment() {
        return comment;
    }

    public Customer getCustomer() {
        return customer;
    }

    public Event getEvent() {
        return event;
    }

    public long getPaymentDate() {
        return paymentDate;
    }

    public long getReceiptNumber() {
        return receiptNumber;
    }

    public String getReference() {
        return reference;
    }

    public double getValue() {
        return value;
    }
}
