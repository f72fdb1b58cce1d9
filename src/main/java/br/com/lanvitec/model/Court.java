/*
 * Holds one court's name, numeric id, event length, sport and price entries, plus a list of sport
 * names. The name and sport getters return "" in place of null, so anything that copies through
 * them never holds a null name or sport.
 */
package br.com.lanvitec.model;

import java.util.List;

public class Court {

    private List<String> varietySports;
    private String name;
    private int id;
    private int eventLength;
    private String sport;
    private List<CourtPricing> prices;

    public Court() {
    }

    /**
     * Copies through the getters, so a source with a null name or sport gives a copy holding "".
     * The prices list is the same list object as the source's, not a new one, so changing it
     * through either court shows in both.
     */
    public Court(Court court) {
        this.name = court.getName();
        this.id = court.getId();
        this.eventLength = court.getEventLength();
        this.sport = court.getSport();
        this.prices = court.getPrices();
    }

    /**
     * Returns "" rather than null so callers can format or compare the name without a null check.
     */
    public String getName() {
        if (name != null) {
            return name;
        }
        return "";
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getEventLength() {
        return eventLength;
    }

    public void setEventLength(int eventLength) {
        this.eventLength = eventLength;
    }

    public String getSport() {
        if (sport != null) {
            return sport;
        }
        return "";
    }

    public void setSport(String sport) {
        this.sport = sport;
    }

    public List<CourtPricing> getPrices() {
        return prices;
    }

    public void setPrices(List<CourtPricing> prices) {
        this.prices = prices;
    }

    public List<String> getVarietySports() {
        return varietySports;
    }

    public void setVarietySports(List<String> varietySports) {
        this.varietySports = varietySports;
    }
}
