/*
 * Checks CommonUtils' event naming and colouring and its phone formatting under Robolectric, which
 * supplies the resources the colours come from.
 */
package br.com.lanvitec.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import br.com.lanvitec.R;
import br.com.lanvitec.model.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    private static Event event(String purpose, String occurrence, String comment) {
        Event e = new Event();
        e.setPurpose(purpose);
        e.setOccurrenceType(occurrence);
        e.setComment(comment);
        return e;
    }

    @Test
    public void eachKindHasItsNameAndColour() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Each row is an event, its expected name and its expected colour resource: rentals and
        // classes have fixed names, while an internal event takes its comment as name, falling
        // back to Interno for an empty comment or a null purpose.
        Object[][] cases = {
                {event("RENT", "RECURRENT", null), "Mensalista", R.color.wq_event_type_mensalista},
                {event("RENT", "DISCRETE", null), "Avulso", R.color.wq_event_type_avulso},
                {event("SPORT_CLASS", "RECURRENT", null), "Escola", R.color.wq_event_type_escola},
                {event("INTERNAL", "DISCRETE", "Manutenção"), "Manutenção", R.color.wq_event_type_interno},
                {event("INTERNAL", "DISCRETE", ""), "Interno", R.color.wq_event_type_interno},
                {event(null, null, null), "Interno", R.color.wq_event_type_interno},
        };
        for (Object[] c : cases) {
            Event e = (Event) c[0];
            assertEquals(c[1], CommonUtils.getEventNamingFromPurposeAndOccurrence(e));
            // The colour is compared as the resolved int, not as the resource id.
            assertEquals(ctx.getResources().getColor((Integer) c[2]), CommonUtils.getColorForEventType(e, ctx));
        }
    }

    @Test
    public void phonesGetAreaCodeAndHyphen() {
        // Spaces are dropped, the two-digit area code is padded to three, and the number is split
        // 5-4 for nine digits or 4-4 for eight.
        assertEquals("(011) 98765-4321", CommonUtils.getFormattedPhone(" 11 98765 4321 "));
        assertEquals("(011) 3456-7890", CommonUtils.getFormattedPhone("1134567890"));
    }
}
