/*
 * Feeds ConflictErrorHandler server error bodies and checks the message it builds, which depends
 * both on the kind of event being saved and on the kind it collides with.
 */
package br.com.lanvitec.util;

import static org.junit.Assert.assertEquals;

import br.com.lanvitec.model.Event;

import org.junit.Test;

public class ConflictErrorHandlerTest {

    /**
     * Shared people fragment; the message lists the customer's name, then the instructor's.
     */
    private static final String ANA = "\"customers\":[{\"id\":1,\"name\":\"Ana\"}],\"instructors\":[{\"id\":2,\"name\":\"Beto\"}]";

    private static Event saving(String purpose, String occurrence) {
        Event e = new Event();
        e.setPurpose(purpose);
        e.setOccurrenceType(occurrence);
        return e;
    }

    /**
     * One error holding one conflicting event, with dates as [year, month, day, hour, minute].
     */
    private static String conflict(String purpose, String occurrence) {
        return "[{\"message\":\"Single event conflict exception.\",\"conflictingEvents\":[{\"purpose\":\"" + purpose
                + "\",\"occurrenceType\":\"" + occurrence + "\",\"startDate\":[2024,3,5,19,0],\"endDate\":[2024,3,5,20,30],"
                + ANA + "}]}]";
    }

    /**
     * When a single rental is saved, the message names the conflicting kind: a single rental as
     * Avulso, a recurring one as Mensalista and a class as Escolinha.
     */
    @Test
    public void avulsoSavedOverEachKindNamesTheKindAndItsPeople() {
        Event avulso = saving("RENT", "DISCRETE");
        assertEquals("Conflito: Período reservado para Avulso, Ana, Beto.",
                ConflictErrorHandler.handleErrorResponse(avulso, conflict("RENT", "DISCRETE")));
        assertEquals("Conflito: Período reservado para Mensalista, Ana, Beto.",
                ConflictErrorHandler.handleErrorResponse(avulso, conflict("RENT", "RECURRENT")));
        assertEquals("Conflito: Período reservado para Escolinha, Ana, Beto.",
                ConflictErrorHandler.handleErrorResponse(avulso, conflict("SPORT_CLASS", "RECURRENT")));
    }

    @Test
    public void seriesSavedOverAnAvulsoNamesItsDateAndTime() {
        // A series saved over a single rental gets the slot instead: [2024,3,5,19,0] becomes
        // 05/03/2024, 19:00, so the month field is read as 1 to 12.
        assertEquals("05/03/2024, 19:00 - 20:30, está reservado para Jogo Avulso, Ana, Beto.",
                ConflictErrorHandler.handleErrorResponse(saving("SPORT_CLASS", "RECURRENT"), conflict("RENT", "DISCRETE")));
    }

    @Test
    public void recurrenceConflictIsNamedAsASeries() {
        // A recurrence conflict carries eventPurpose rather than a purpose and an occurrence type.
        String body = "[{\"message\":\"x\",\"conflictingRecurrences\":[{\"id\":7,\"eventPurpose\":\"SPORT_CLASS\"," + ANA + "}]}]";
        assertEquals("Conflito: O período está reservado para o Escolinha, Ana, Beto.",
                ConflictErrorHandler.handleErrorResponse(saving("RENT", "RECURRENT"), body));
    }

    @Test
    public void withoutConflictsTheServerMessageStays() {
        // With neither conflict list, the server's message comes back as it is.
        assertEquals("event end should be after event start", ConflictErrorHandler.handleErrorResponse(
                saving("RENT", "DISCRETE"), "[{\"message\":\"event end should be after event start\"}]"));
    }
}
