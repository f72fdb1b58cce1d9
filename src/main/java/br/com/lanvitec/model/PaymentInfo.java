/*
 * Holds payment figures as doubles, namely full price, amount already paid and amount due. It also
 * holds a default reference text and a list of receipts. The class performs no arithmetic between
 * these values; each setter stores exactly what it is given.
 */
package br.com.lanvitec.model;

import java.util.List;

public class PaymentInfo {

    private double alreadyPaidAmount;
    private String defaultReferenceText;
    /**
     * Stored as given. Nothing here keeps it equal to fullPrice minus alreadyPaidAmount, so
     * callers that change one amount must update the others themselves.
     */
    private double dueAmount;
    private double fullPrice;
    private List<Receipt> receipts;

    public List<Receipt> getReceipts() {
        return receipts;
    }

    public void setReceipts(List<Receipt> receipts) {
        this.receipts = receipts;
    }

    public double getFullPrice() {
        return fullPrice;
    }

    public void setFullPrice(double fullPrice) {
        this.fullPrice = fullPrice;
    }

    public double getAlreadyPaidAmount() {
        return alreadyPaidAmount;
    }

    public void setAlreadyPaidAmount(double alreadyPaidAmount) {
        this.alreadyPaidAmount = alreadyPaidAmount;
    }

    public double getDueAmount() {
        return dueAmount;
    }

    public void setDueAmount(double dueAmount) {
        this.dueAmount = dueAmount;
    }

    public String getDefaultReferenceText() {
        return defaultReferenceText;
    }

    public void setDefaultReferenceText(String defaultReferenceText) {
        this.defaultReferenceText = defaultReferenceText;
    }
}
