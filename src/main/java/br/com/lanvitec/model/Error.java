/*
 * Carries an error code and message together with the events and recurrences that conflicted.
 */
package br.com.lanvitec.model;

import java.util.List;

public class Error {

    public String code;
    public List<RecurrentConflict> conflictingRecurrences;
    public String message;
    public List<Event> conflictingEvents = null;

}
