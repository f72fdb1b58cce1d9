/*
 * Holds a center's name, URL context, feature names and opening periods. The opening periods list
 * is in the form that OpenPeriodsMap's constructor accepts to build per-weekday hours.
 */
package br.com.lanvitec.model;

import java.util.List;

public class SportCenter {

    private List<String> availableFeatures;
    private String name;
    /**
     * May be null. OpenPeriodsMap treats null and empty lists alike and yields no working hours
     * for any day.
     */
    private List<OpenPeriods> openPeriods;
    private String urlContext;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setOpenPeriods(List<OpenPeriods> openPeriods) {
        this.openPeriods = openPeriods;
    }

    public List<OpenPeriods> getOpenPeriods() {
        return openPeriods;
    }

    public void setUrlContext(String urlContext) {
        this.urlContext = urlContext;
    }

    public String getUrlContext() {
        return urlContext;
    }

    public void setAvailableFeatures(List<String> availableFeatures) {
        this.availableFeatures = availableFeatures;
    }

    public List<String> getAvailableFeatures() {
        return availableFeatures;
    }
}
