package br.com.lanvitec.model;

/**
 * A sport: name is the key that courts and events use, title the label shown.
 */
public class SportVariety {

    private String name;
    private String title;

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }
}
