/*
 * Turns a JSON error array from the server, received while saving an event, into one user-facing
 * message. handleErrorResponse parses the array with Gson and reads only its first error. It takes
 * the last conflicting event, preferring single events over recurrences, and picks a message by
 * comparing the naming of the event being saved with the naming of the conflicting one.
 * userListBuilder appends the conflicting event's customers and instructors, and the server's own
 * message is used when no rule matches.
 */
package br.com.lanvitec.util;

import br.com.lanvitec.model.Customer;
import br.com.lanvitec.model.Event;
import br.com.lanvitec.model.Instructor;
import br.com.lanvitec.model.RecurrentConflict;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ConflictErrorHandler {

    /**
     * Returns null for an empty array. Otherwise first.message is the fallback whenever no branch
     * below sets a message, including when toSave's naming is neither Avulso, Escola nor
     * Mensalista.
     */
    public static String handleErrorResponse(Event toSave, String response) {

        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds Error
        // objects rather than generic maps.
        Type type = new TypeToken<ArrayList<br.com.lanvitec.model.Error>>() {}.getType();
        List<br.com.lanvitec.model.Error> errors = gson.fromJson(response, type);
        String friendlyError = null;

        if (errors.size() > 0) {

            br.com.lanvitec.model.Error first = errors.get(0);
            List<Event> eventConflicts = first.conflictingEvents;
            List<RecurrentConflict> recurringConflicts = first.conflictingRecurrences;
            Event lastConflict = null;

            // Single-event conflicts win over recurrence conflicts, and the last entry of the list
            // is used, not the first. A recurrence is wrapped as an Event so both cases share the
            // naming and user-list logic.
            if (eventConflicts != null && eventConflicts.size() > 0) {
                lastConflict = eventConflicts.get(eventConflicts.size() - 1);
            } else if (recurringConflicts != null && recurringConflicts.size() > 0) {
                RecurrentConflict rc = recurringConflicts.get(recurringConflicts.size() - 1);
                lastConflict = new Event(rc);
            }

            if (lastConflict != null) {

                // The conflicting event's naming is matched with contains, while the new event's
                // naming must equal a value exactly, ignoring case.
                String drawnEventNaming = CommonUtils.
                        getEventNamingFromPurposeAndOccurrence(lastConflict);

                String newEventNaming = CommonUtils.
                        getEventNamingFromPurposeAndOccurrence(toSave);

                if (newEventNaming.equalsIgnoreCase("Avulso")) {

                    if (drawnEventNaming.contains("Avulso")) {

                        friendlyError = "Conflito: Período reservado para Avulso" + userListBuilder(lastConflict);

                    } else if (drawnEventNaming.contains("Mensalista")) {

                        friendlyError = "Conflito: Período reservado para Mensalista" + userListBuilder(lastConflict);

                    } else if (drawnEventNaming.contains("Escola")) {

                        friendlyError = "Conflito: Período reservado para Escolinha" + userListBuilder(lastConflict);

                    } else {
                        // For any other conflicting naming the event's comment is shown, or the
                        // naming itself when the comment is null or empty, and no user list is
                        // appended.
                        String customMessage = lastConflict.getComment();
                        friendlyError = "Conflito: Período reservado para " +
                                (customMessage==null || customMessage.isEmpty() ?
                                        drawnEventNaming : customMessage);
                    }

                } else if (newEventNaming.equalsIgnoreCase("Escola") ||
                        newEventNaming.equalsIgnoreCase("Mensalista")) {

                    if (drawnEventNaming.contains("Avulso")) {

                        // Only this case names the slot: the date is printed day/month/year with
                        // two-digit day and month and a four-digit year, followed by the start and
                        // end times joined by " - ".
                        String time = lastConflict.getStartTime() + " - " + lastConflict.getEndTime();
                        // start date is stored as [year, month, day]
                        int day = lastConflict.getStartDate().get(2);
                        int month = lastConflict.getStartDate().get(1);
                        int year = lastConflict.getStartDate().get(0);

                        friendlyError =
                                String.format("%02d/%02d/%04d", day, month, year) + ", " +
                                        time + ", está reservado para Jogo Avulso" + userListBuilder(lastConflict);

                    } else if (drawnEventNaming.contains("Mensalista")) {

                        friendlyError = "Conflito: O período está reservado para o Mensalista" + userListBuilder(lastConflict);

                    } else if (drawnEventNaming.contains("Escola")) {

                        friendlyError = "Conflito: O período está reservado para o Escolinha" + userListBuilder(lastConflict);

                    } else {
                        String customMessage = lastConflict.getComment();
                        friendlyError = "Conflito: Período reservado para " +
                                (customMessage==null || customMessage.isEmpty() ?
                                        drawnEventNaming : customMessage);
                    }
                }
            }
            if (friendlyError == null) {
                friendlyError = first.message;
            }
        }
        return friendlyError;
    }

    /**
     * Builds ", name, name." with customers first, then instructors. With neither list present it
     * returns just ".", so every message using it ends in a period.
     */
    private static String userListBuilder(Event e) {

        StringBuilder userList = new StringBuilder();

        if (e.getCustomers() != null) {
            for (Customer cus : e.getCustomers()) {
                userList.append(", ").append(cus.getName());
            }
        }

        if (e.getInstructors() != null) {
            for (Instructor ins : e.getInstructors()) {
                userList.append(", ").append(ins.getName());
            }
        }

        return userList.append(".").toString();
    }
}
