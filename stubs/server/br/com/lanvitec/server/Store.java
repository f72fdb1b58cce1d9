/*
 * Part of the replacement for the sport center's REST server (see ReplacementServer): the in-memory
 * store behind it, seeded from lanvitec-seed.json. Written from the app's calls, for the
 * tests and the start command. Every answer of the server is computed from what is held here.
 */
package br.com.lanvitec.server;

import com.google.gson.*;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Normalizer;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class Store {

    /** Weekly occurrences materialised for each recurring series. */
    static final int WEEKS = 8;
    static final List<String> METHODS = Arrays.asList(
            "MONEY", "CREDIT_CARD", "DEBIT_CARD", "PIX", "BOLETO", "CHEQUE", "MONEY_TRANSFER", "OTHER");
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter MY = DateTimeFormatter.ofPattern("MM/yyyy");

    /** A refused request: HTTP status plus the {"errors":[{code, message, ...}]} body the app reads. */
    static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final JsonObject error = new JsonObject();

        Refusal(int status, String code, String message) {
            super(message);
            this.status = status;
            error.addProperty("code", code);
            error.addProperty("message", message);
        }

        JsonObject body() { return obj("errors", List.of(error), "errorMessage", getMessage()); }
    }

    static final class Account { String email, password, name; List<String> features; transient Center center; }
    static final class Period { int id, start, end; DayOfWeek day; }          // minutes of the day, end <= 1440
    static final class Band { DayOfWeek day; int start, end; BigDecimal price, monthly; }
    static final class Court { int id, eventLength; String name, sport; List<String> varietySports; transient List<Band> bands = new ArrayList<>(); }
    static final class Contact { int id; String name, email, phone, mobilePhone; boolean instructor; }
    static final class Series { int id; LocalDate start, endDate; List<Group> groups = new ArrayList<>(); }
    /** Billing group of a series: one calendar month, with its month price and due day (null = last day). */
    static final class Group { Series series; YearMonth month; BigDecimal price; Integer dueDay; }

    static final class Event {
        int id;
        Court court;
        LocalDateTime start, end;
        BigDecimal price;                      // for events without group; a group's occurrences show its price
        String status, comment, occurrenceType, purpose, selectSport, cancellationReason;
        boolean barbecue;
        List<Contact> customers = new ArrayList<>(), instructors = new ArrayList<>();
        Group group;

        boolean cancelled() { return "CANCELED".equals(status); }
        BigDecimal price() { return group != null ? group.price : price; }
    }

    static final class Payment {
        int id, receiptNumber;
        BigDecimal value;
        LocalDateTime date;
        String method, comment, reference, emailTo;
        Contact payer;
        Event event;
    }

    static final class Center {
        String name, urlContext;
        List<String> features;
        JsonArray sports;
        transient List<Period> periods = new ArrayList<>();
        transient List<Court> courts = new ArrayList<>();
        transient Map<Integer, Contact> contacts = new LinkedHashMap<>();
        transient List<Event> events = new ArrayList<>();
        transient List<Payment> payments = new ArrayList<>();
        transient int nextReceipt = 1;
    }

    private static final Gson SEED = new Gson();
    private static final Comparator<Event> BY_START = Comparator.comparing((Event e) -> e.start).thenComparingInt(e -> e.id);

    final LocalDate today;
    final List<Account> accounts = new ArrayList<>();
    private int nextContact = 1, nextEvent = 1, nextSeries = 1, nextPayment = 1;

    // ------------------------------------------------------------------ seed

    /** Seed form of open periods and price bands: weekdays, "HH:mm" start and end, prices as text. */
    private static final class Times { List<String> days; String start, end, price, monthlyPrice; }

    Store(JsonObject seed, LocalDate today) {
        this.today = today;
        List<Center> centers = new ArrayList<>();
        for (JsonElement ce : seed.getAsJsonArray("sportCenters")) centers.add(loadCenter(ce.getAsJsonObject()));
        for (JsonElement ae : seed.getAsJsonArray("accounts")) {
            Account a = SEED.fromJson(ae, Account.class);
            a.center = centers.get(ae.getAsJsonObject().get("sportCenter").getAsInt());
            accounts.add(a);
        }
    }

    private Center loadCenter(JsonObject o) {
        Center c = SEED.fromJson(o, Center.class);
        for (Times t : SEED.fromJson(o.get("openPeriods"), Times[].class))
            for (String d : t.days) {
                Period p = new Period();
                p.day = DayOfWeek.valueOf(d);
                p.start = minutes(t.start);
                p.end = minutes(t.end);
                c.periods.add(p);
            }
        c.periods.sort(Comparator.comparing((Period p) -> p.day).thenComparingInt(p -> p.start));
        for (int i = 0; i < c.periods.size(); i++) c.periods.get(i).id = i + 1;
        for (JsonElement ce : o.getAsJsonArray("courts")) {
            Court ct = SEED.fromJson(ce, Court.class);
            for (Times t : SEED.fromJson(ce.getAsJsonObject().get("prices"), Times[].class))
                for (String d : t.days) {
                    Band band = new Band();
                    band.day = DayOfWeek.valueOf(d);
                    band.start = minutes(t.start);
                    band.end = minutes(t.end);
                    band.price = money(new JsonPrimitive(t.price));
                    band.monthly = money(new JsonPrimitive(t.monthlyPrice));
                    ct.bands.add(band);
                }
            c.courts.add(ct);
        }
        for (String kind : new String[]{"customers", "instructors"})
            for (JsonElement ke : o.getAsJsonArray(kind)) {
                Contact k = SEED.fromJson(ke, Contact.class);
                k.instructor = kind.equals("instructors");
                nextContact = Math.max(nextContact, k.id + 1);
                c.contacts.put(k.id, k);
            }
        // Events: POST bodies plus day offsets from today, start/end times, a ref and an optional due day.
        Map<String, List<Event>> refs = new HashMap<>();
        for (JsonElement ee : o.getAsJsonArray("events")) {
            JsonObject b = ee.getAsJsonObject().deepCopy();
            LocalDate d = today.plusDays(b.remove("day").getAsInt());
            LocalTime st = LocalTime.parse(b.remove("start").getAsString());
            LocalTime en = LocalTime.parse(b.remove("end").getAsString());
            JsonElement endDay = b.remove("endDay");
            LocalDate d2 = endDay != null ? today.plusDays(endDay.getAsInt()) : en.isAfter(st) ? d : d.plusDays(1);
            b.addProperty("startDate", d.atTime(st).toString());
            b.addProperty("endDate", d2.atTime(en).toString());
            String ref = b.remove("ref").getAsString();
            JsonElement due = b.remove("dueday");
            refs.put(ref, create(c, b, due == null ? null : due.getAsString()));
        }
        // Payments: the POST /payments body, with the paid event as ref + occurrence index, and a day offset + time.
        for (JsonElement pe : o.getAsJsonArray("payments")) {
            JsonObject b = pe.getAsJsonObject().deepCopy();
            List<Event> evs = refs.get(b.remove("event").getAsString());
            JsonElement occ = b.remove("occurrence");
            JsonObject ev = new JsonObject();
            ev.addProperty("id", evs.get(occ == null ? 0 : occ.getAsInt()).id);
            b.add("event", ev);
            LocalDateTime at = today.plusDays(b.remove("day").getAsInt()).atTime(LocalTime.parse(b.remove("time").getAsString()));
            pay(c, b, null, at);
        }
        return c;
    }

    Account account(String email) {
        for (Account a : accounts) if (a.email.equalsIgnoreCase(email)) return a;
        return null;
    }

    // ------------------------------------------------------------------ lookups and parsing

    Court court(Center c, JsonElement ref) {
        if (ref == null || ref.isJsonNull()) throw new Refusal(422, "COURT_REQUIRED", "court is required");
        int id = (ref.isJsonObject() ? ref.getAsJsonObject().get("id") : ref).getAsInt();
        for (Court ct : c.courts) if (ct.id == id) return ct;
        throw new Refusal(404, "COURT_NOT_FOUND", "court not found: " + id);
    }

    Event event(Center c, int id) {
        for (Event e : c.events) if (e.id == id) return e;
        throw new Refusal(404, "EVENT_NOT_FOUND", "event not found: " + id);
    }

    /** A contact given as {"id": n} or n. */
    private static Contact contact(Center c, JsonElement ref) {
        int id = (ref.isJsonObject() ? ref.getAsJsonObject().get("id") : ref).getAsInt();
        Contact k = c.contacts.get(id);
        if (k == null) throw new Refusal(422, "CONTACT_NOT_FOUND", "contact not found: " + id);
        return k;
    }

    private static List<Contact> contacts(Center c, JsonElement list) {
        List<Contact> r = new ArrayList<>();
        if (list != null && !list.isJsonNull())
            for (JsonElement x : list.getAsJsonArray()) if (!r.contains(contact(c, x))) r.add(contact(c, x));
        return r;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** The text at key, trimmed; "" when absent or null. */
    private static String trimmed(JsonObject o, String key) {
        String v = str(o, key);
        return v == null ? "" : v.trim();
    }

    private static int minutes(String hhmm) {
        String[] p = hhmm.trim().split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    /** "120.00", "120,00", "R$ 1.234,56" or a JSON number; null when absent. */
    static BigDecimal money(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        String s = e.getAsString().replace("R$", "").replace(" ", "").trim();
        if (s.contains(",")) s = s.replace(".", "").replace(',', '.');
        try {
            return new BigDecimal(s).setScale(2, RoundingMode.HALF_UP);
        } catch (NumberFormatException ex) {
            throw new Refusal(422, "INVALID_VALUE", "invalid amount: " + e.getAsString());
        }
    }

    static LocalDateTime dateTime(JsonElement e, String what) {
        if (e == null || e.isJsonNull()) throw new Refusal(422, "DATE_REQUIRED", what + " is required");
        try {
            if (e.isJsonArray()) {
                JsonArray a = e.getAsJsonArray();
                return LocalDateTime.of(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt(), a.get(3).getAsInt(), a.get(4).getAsInt());
            }
            return LocalDateTime.parse(e.getAsString().trim());
        } catch (RuntimeException ex) {
            throw new Refusal(422, "INVALID_DATE", "invalid " + what + ": " + e);
        }
    }

    private static String upper(String s) { return s == null || s.trim().isEmpty() ? null : s.trim().toUpperCase(Locale.ROOT); }

    private static String status(String s) {
        String st = upper(s);
        if (st == null) return null;
        if (!st.equals("PENDING") && !st.equals("CONFIRMED")) throw new Refusal(422, "INVALID_STATUS", "invalid status: " + s);
        return st;
    }

    /** Due day from a query value: 30 (or none) means the last day of the month, which is stored as null. */
    private static Integer dueDay(String s, boolean required) {
        if (s == null || s.trim().isEmpty()) {
            if (required) throw new Refusal(422, "INVALID_DUE_DAY", "dueday is required");
            return null;
        }
        try {
            int d = Integer.parseInt(s.trim());
            if (d >= 1 && d <= 31) return d == 30 ? null : d;
        } catch (NumberFormatException ignored) { }
        throw new Refusal(422, "INVALID_DUE_DAY", "invalid due day: " + s);
    }

    static String normalized(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    // ------------------------------------------------------------------ rules

    /** t's minute of the day when t falls on day d, else the fallback. */
    private static int minuteOn(LocalDate d, LocalDateTime t, int fallback) {
        return d.equals(t.toLocalDate()) ? t.getHour() * 60 + t.getMinute() : fallback;
    }

    /** True when every minute of [s, e) lies inside an open period of its weekday. */
    private static boolean isOpen(Center c, LocalDateTime s, LocalDateTime e) {
        for (LocalDate d = s.toLocalDate(); d.atStartOfDay().isBefore(e); d = d.plusDays(1)) {
            int a = minuteOn(d, s, 0), b = minuteOn(d, e, 1440);
            if (a >= b) continue;
            boolean inside = false;
            for (Period p : c.periods) inside |= p.day == d.getDayOfWeek() && p.start <= a && b <= p.end;
            if (!inside) return false;
        }
        return true;
    }

    /** End after start, and (not for INTERNAL) inside the open periods. */
    private static void checkTimes(Center c, String purpose, List<LocalDateTime[]> slots) {
        for (LocalDateTime[] s : slots)
            if (!s[1].isAfter(s[0])) throw new Refusal(422, "INVALID_PERIOD", "event end should be after event start");
        if (!"INTERNAL".equals(purpose))
            for (LocalDateTime[] s : slots)
                if (!isOpen(c, s[0], s[1])) throw new Refusal(422, "SPORT_CENTER_CLOSED", "sport center is not operational at this period");
    }

    /** Every event but an INTERNAL one needs a customer or an instructor. */
    private static void requireParticipants(String purpose, List<Contact> customers, List<Contact> instructors) {
        if (!purpose.equals("INTERNAL") && customers.isEmpty() && instructors.isEmpty())
            throw new Refusal(422, "PARTICIPANT_REQUIRED", "event needs at least one customer or instructor");
    }

    /** checkTimes, then no overlap with another non-cancelled event of the court (those in ignore aside). */
    private void validate(Center c, Court ct, String purpose, List<LocalDateTime[]> slots, Collection<Event> ignore) {
        checkTimes(c, purpose, slots);
        List<Event> conflicts = new ArrayList<>();
        for (LocalDateTime[] s : slots)
            for (Event o : c.events)
                if (!o.cancelled() && o.court == ct && !ignore.contains(o) && o.start.isBefore(s[1]) && s[0].isBefore(o.end)
                        && !conflicts.contains(o)) conflicts.add(o);
        if (!conflicts.isEmpty()) {
            conflicts.sort(BY_START);
            Refusal r = new Refusal(409, "SINGLE_EVENT_CONFLICT", "Single event conflict exception.");
            r.error.add("conflictingEvents", arr(conflicts.stream().map(Store::eventJson).collect(Collectors.toList())));
            throw r;
        }
    }

    private static Band bandAt(Court ct, LocalDateTime t) {
        int m = t.getHour() * 60 + t.getMinute();
        Band first = null;
        for (Band b : ct.bands) {
            if (b.day != t.getDayOfWeek()) continue;
            if (b.start <= m && m < b.end) return b;
            if (first == null) first = b;
        }
        return first;
    }

    /** Monthly: the monthly price of the band at the start. Otherwise each band's hourly price times the hours in it. */
    BigDecimal periodPrice(Center c, Court ct, LocalDateTime s, LocalDateTime e, boolean monthly) {
        // Same time errors as a save; no conflict check, since the edit dialog asks for the price of an event's own slot.
        checkTimes(c, "RENT", List.<LocalDateTime[]>of(new LocalDateTime[]{s, e}));
        Band atStart = bandAt(ct, s);
        if (monthly) return atStart == null ? BigDecimal.ZERO.setScale(2) : atStart.monthly;
        BigDecimal total = BigDecimal.ZERO;
        for (LocalDate d = s.toLocalDate(); d.atStartOfDay().isBefore(e); d = d.plusDays(1)) {
            int a = minuteOn(d, s, 0), b = minuteOn(d, e, 1440);
            int uncovered = Math.max(0, b - a);
            for (Band band : ct.bands) {
                if (band.day != d.getDayOfWeek()) continue;
                int overlap = Math.max(0, Math.min(b, band.end) - Math.max(a, band.start));
                total = total.add(band.price.multiply(BigDecimal.valueOf(overlap)));
                uncovered -= overlap;
            }
            if (atStart != null) total = total.add(atStart.price.multiply(BigDecimal.valueOf(uncovered)));
        }
        return total.divide(BigDecimal.valueOf(60), 2, RoundingMode.HALF_UP);
    }

    // ------------------------------------------------------------------ events

    List<Event> eventsOn(Center c, LocalDate d) {
        LocalDateTime from = d.atStartOfDay(), to = d.plusDays(1).atStartOfDay();
        return c.events.stream().filter(e -> !e.cancelled() && e.start.isBefore(to) && e.end.isAfter(from))
                .sorted(Comparator.comparing((Event e) -> e.court.name.toLowerCase(Locale.ROOT)).thenComparing(BY_START))
                .collect(Collectors.toList());
    }

    /** POST /events: one event, or a weekly series (RECURRENT) of WEEKS occurrences with month groups. */
    List<Event> create(Center c, JsonObject b, String dueday) {
        String purpose = upper(str(b, "purpose"));
        String occ = upper(str(b, "occurrenceType"));
        if (purpose == null) purpose = "RENT";
        if (!Arrays.asList("RENT", "SPORT_CLASS", "INTERNAL").contains(purpose))
            throw new Refusal(422, "INVALID_PURPOSE", "invalid purpose: " + purpose);
        if (purpose.equals("SPORT_CLASS")) occ = "RECURRENT";
        else if (purpose.equals("INTERNAL") || occ == null) occ = "DISCRETE";
        if (!occ.equals("DISCRETE") && !occ.equals("RECURRENT"))
            throw new Refusal(422, "INVALID_OCCURRENCE_TYPE", "invalid occurrenceType: " + occ);
        Court ct = court(c, b.get("court"));
        LocalDateTime start = dateTime(b.get("startDate"), "startDate"), end = dateTime(b.get("endDate"), "endDate");
        boolean internal = purpose.equals("INTERNAL");
        List<Contact> customers = internal ? new ArrayList<>() : contacts(c, b.get("customers"));
        List<Contact> instructors = internal ? new ArrayList<>() : contacts(c, b.get("instructors"));
        requireParticipants(purpose, customers, instructors);
        BigDecimal price = internal ? null : money(b.get("price"));
        if (price == null) price = BigDecimal.ZERO.setScale(2);
        String st = status(str(b, "status"));
        String sport = str(b, "selectSport");
        if (sport == null && !internal && !ct.varietySports.isEmpty()) sport = ct.varietySports.get(0);
        boolean recurrent = occ.equals("RECURRENT");
        Integer due = recurrent ? dueDay(dueday, false) : null;

        List<LocalDateTime[]> slots = new ArrayList<>();
        for (int i = 0; i < (recurrent ? WEEKS : 1); i++) slots.add(new LocalDateTime[]{start.plusWeeks(i), end.plusWeeks(i)});
        validate(c, ct, purpose, slots, List.of());

        Series series = null;
        if (recurrent) {
            series = new Series();
            series.id = nextSeries++;
            series.start = start.toLocalDate();
        }
        List<Event> created = new ArrayList<>();
        for (LocalDateTime[] s : slots) {
            Event e = new Event();
            e.id = nextEvent++;
            e.court = ct;
            e.start = s[0];
            e.end = s[1];
            e.purpose = purpose;
            e.occurrenceType = occ;
            e.status = st == null ? "PENDING" : st;
            e.comment = trimmed(b, "comment");
            e.barbecue = b.has("barbecueMakerAvailable") && !b.get("barbecueMakerAvailable").isJsonNull() && b.get("barbecueMakerAvailable").getAsBoolean();
            e.selectSport = sport;
            e.customers.addAll(customers);
            e.instructors.addAll(instructors);
            e.price = price;
            if (series != null) e.group = group(series, YearMonth.from(s[0]), price, due);
            c.events.add(e);
            created.add(e);
        }
        return created;
    }

    private static Group group(Series series, YearMonth month, BigDecimal price, Integer due) {
        for (Group g : series.groups) if (g.month.equals(month)) return g;
        Group g = new Group();
        g.series = series;
        g.month = month;
        g.price = price;
        g.dueDay = due;
        series.groups.add(g);
        return g;
    }

    private static List<Event> occurrences(Center c, Group g) {
        return c.events.stream().filter(e -> e.group == g).sorted(BY_START).collect(Collectors.toList());
    }

    /** The series' occurrences, not cancelled, that start at from or later. */
    private static Stream<Event> liveFrom(Center c, Series s, LocalDateTime from) {
        return c.events.stream().filter(x -> x.group != null && x.group.series == s && !x.cancelled() && !x.start.isBefore(from));
    }

    private static List<Group> groupsFrom(Group g, boolean following) {
        if (!following) return List.of(g);
        return g.series.groups.stream().filter(x -> !x.month.isBefore(g.month)).collect(Collectors.toList());
    }

    /** PUT /events/{id}: DISCRETE = this occurrence only; RECURRENT = this and the following occurrences of its series. */
    List<Event> update(Center c, Event e, JsonObject b) {
        if (e.cancelled()) throw new Refusal(409, "EVENT_CANCELED", "event is cancelled: " + e.id);
        boolean following = e.group != null && "RECURRENT".equals(upper(str(b, "occurrenceType")));
        List<Event> targets = following
                ? liveFrom(c, e.group.series, e.start).sorted(BY_START).collect(Collectors.toList())
                : List.of(e);
        LocalDateTime start = b.has("startDate") ? dateTime(b.get("startDate"), "startDate") : e.start;
        LocalDateTime end = b.has("endDate") ? dateTime(b.get("endDate"), "endDate") : start.plus(ChronoUnit.MINUTES.between(e.start, e.end), ChronoUnit.MINUTES);
        Court ct = b.has("court") ? court(c, b.get("court")) : e.court;
        List<Contact> customers = b.has("customers") ? contacts(c, b.get("customers")) : e.customers;
        List<Contact> instructors = b.has("instructors") ? contacts(c, b.get("instructors")) : e.instructors;
        requireParticipants(e.purpose, customers, instructors);
        BigDecimal price = money(b.get("price"));
        String st = status(str(b, "status"));
        long shiftDays = ChronoUnit.DAYS.between(e.start.toLocalDate(), start.toLocalDate());
        long minutes = ChronoUnit.MINUTES.between(start, end);
        List<LocalDateTime[]> slots = new ArrayList<>();
        for (Event t : targets) {
            LocalDateTime s = t == e ? start : t.start.toLocalDate().plusDays(shiftDays).atTime(start.toLocalTime());
            slots.add(new LocalDateTime[]{s, t == e ? end : s.plusMinutes(minutes)});
        }
        validate(c, ct, e.purpose, slots, targets);

        for (int i = 0; i < targets.size(); i++) {
            Event t = targets.get(i);
            t.start = slots.get(i)[0];
            t.end = slots.get(i)[1];
            if (t.group != null) t.group = group(t.group.series, YearMonth.from(t.start), t.group.price, t.group.dueDay);
            t.court = ct;
            t.customers = new ArrayList<>(customers);
            t.instructors = new ArrayList<>(instructors);
            if (b.has("comment")) t.comment = trimmed(b, "comment");
            if (b.has("barbecueMakerAvailable")) t.barbecue = b.get("barbecueMakerAvailable").getAsBoolean();
            if (st != null) t.status = st;
            if (b.has("selectSport")) t.selectSport = str(b, "selectSport");
        }
        if (price != null) {
            if (e.group == null) e.price = price;
            else for (Group g : groupsFrom(e.group, following)) g.price = price;
        }
        return targets;
    }

    /** PUT /events/{id}/update-price: the month price of this month's group (DISCRETE) or of this and later months. */
    List<Event> updatePrice(Center c, Event e, String priceText, String scope) {
        BigDecimal price = priceText == null ? null : money(new JsonPrimitive(priceText));
        if (price == null || price.signum() < 0) throw new Refusal(422, "INVALID_VALUE", "invalid price: " + priceText);
        if (e.group == null) {
            e.price = price;
            return List.of(e);
        }
        List<Event> r = new ArrayList<>();
        for (Group g : groupsFrom(e.group, "RECURRENT".equalsIgnoreCase(scope))) {
            g.price = price;
            r.addAll(occurrences(c, g));
        }
        return r;
    }

    /** PUT /events/{id}/update-duedate: sets the due day like update-price; always answers the month group's occurrences. */
    List<Event> updateDueDate(Center c, Event e, String dueday, String scope) {
        Integer due = dueDay(dueday, true);
        if (e.group == null) return List.of(e);
        for (Group g : groupsFrom(e.group, "RECURRENT".equalsIgnoreCase(scope))) g.dueDay = due;
        return occurrences(c, e.group);
    }

    /** DELETE /events/{id}: this occurrence; with GROUP the whole series, or with endDate D its occurrences from D on. */
    List<Event> cancel(Center c, Event e, String reason, boolean group, LocalDate endDate) {
        List<Event> targets = List.of(e);
        if (group && e.group != null) {
            Series s = e.group.series;
            targets = liveFrom(c, s, endDate == null ? LocalDateTime.MIN : endDate.atStartOfDay()).collect(Collectors.toList());
            if (endDate != null) s.endDate = endDate.minusDays(1);
        }
        for (Event t : targets) {
            if (t.cancelled()) continue;
            t.status = "CANCELED";
            t.cancellationReason = reason;
        }
        return targets;
    }

    // ------------------------------------------------------------------ payments

    static String naming(Event e) {
        if (e.purpose.equals("SPORT_CLASS")) return "Escola";
        if (e.purpose.equals("RENT")) return e.occurrenceType.equals("RECURRENT") ? "Mensalista" : "Avulso";
        return e.comment == null || e.comment.isEmpty() ? "Interno" : e.comment;
    }

    static String reference(Event e) {
        return naming(e) + " " + (e.group != null ? e.group.month.format(MY) : e.start.format(DMY));
    }

    JsonObject paymentInfo(Center c, Event e) {
        List<Event> paid = e.group != null ? occurrences(c, e.group) : List.of(e);
        BigDecimal full = e.price(), already = BigDecimal.ZERO.setScale(2);
        List<JsonObject> receipts = new ArrayList<>();
        for (Payment p : c.payments) {
            if (!paid.contains(p.event)) continue;
            already = already.add(p.value);
            receipts.add(paymentJson(p, false));
        }
        return obj("fullPrice", full, "alreadyPaidAmount", already, "dueAmount", full.subtract(already).max(BigDecimal.ZERO.setScale(2)),
                "defaultReferenceText", reference(e), "receipts", receipts);
    }

    Payment pay(Center c, JsonObject b, String emailTo, LocalDateTime at) {
        BigDecimal value = money(b.get("value"));
        if (value == null || value.signum() <= 0) throw new Refusal(422, "INVALID_VALUE", "value must be greater than zero");
        JsonElement payer = b.get("customer"), ev = b.get("event");
        if (payer == null || !payer.isJsonObject() || ev == null || !ev.isJsonObject())
            throw new Refusal(422, "INVALID_PAYMENT", "customer and event are required");
        Contact k = contact(c, payer);
        Event e = event(c, ev.getAsJsonObject().get("id").getAsInt());
        String method = upper(str(b, "method"));
        if (method == null) method = "MONEY";
        if (!METHODS.contains(method)) throw new Refusal(422, "INVALID_METHOD", "invalid payment method: " + method);
        Payment p = new Payment();
        p.id = nextPayment++;
        p.receiptNumber = c.nextReceipt++;
        p.value = value;
        p.date = at;
        p.method = method;
        p.comment = trimmed(b, "comment");
        p.reference = reference(e);
        p.emailTo = emailTo;
        p.payer = k;
        p.event = e;
        c.payments.add(p);
        return p;
    }

    /** GET /payments: local date-time range, part of the payer's name, an instructor of the paid event; newest first. */
    List<Payment> payments(Center c, LocalDateTime from, LocalDateTime to, String name, int instructor) {
        String n = normalized(name == null ? "" : name.trim());
        return c.payments.stream()
                .filter(p -> from == null || !p.date.isBefore(from))
                .filter(p -> to == null || !p.date.isAfter(to))
                .filter(p -> n.isEmpty() || normalized(p.payer.name).contains(n))
                .filter(p -> instructor <= 0 || p.event.instructors.stream().anyMatch(i -> i.id == instructor))
                .sorted(Comparator.comparing((Payment p) -> p.date).thenComparingInt(p -> p.id).reversed())
                .collect(Collectors.toList());
    }

    // ------------------------------------------------------------------ contacts

    Contact addContact(Center c, JsonObject b, boolean instructor) {
        Contact k = new Contact();
        k.name = trimmed(b, "name");
        if (k.name.isEmpty()) throw new Refusal(422, "NAME_REQUIRED", "name is required");
        k.email = str(b, "email");
        k.phone = str(b, "phone");
        k.mobilePhone = str(b, "mobilePhone");
        k.instructor = instructor;
        k.id = nextContact++;
        c.contacts.put(k.id, k);
        return k;
    }

    // ------------------------------------------------------------------ JSON

    /** A JSON object from key, value pairs; values are JsonElements, Strings, Numbers, Booleans, string lists or null. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            JsonElement e;
            if (v == null) e = JsonNull.INSTANCE;
            else if (v instanceof JsonElement) e = (JsonElement) v;
            else if (v instanceof Number) e = new JsonPrimitive((Number) v);
            else if (v instanceof Boolean) e = new JsonPrimitive((Boolean) v);
            else if (v instanceof List) e = arr((List<?>) v);
            else e = new JsonPrimitive(v.toString());
            o.add((String) kv[i], e);
        }
        return o;
    }

    static JsonArray arr(List<?> items) {
        JsonArray a = new JsonArray();
        for (Object x : items) a.add(x instanceof JsonElement ? (JsonElement) x : new JsonPrimitive(x.toString()));
        return a;
    }

    private static JsonArray ints(int... v) {
        JsonArray a = new JsonArray();
        for (int i : v) a.add(i);
        return a;
    }

    static JsonArray dateJson(LocalDate d) { return ints(d.getYear(), d.getMonthValue(), d.getDayOfMonth()); }

    private static JsonArray dateTimeJson(LocalDateTime t) { return ints(t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute()); }

    private static JsonArray hm(int minutes) { return minutes >= 1440 ? ints(23, 59) : ints(minutes / 60, minutes % 60); }

    static String text(BigDecimal v) { return v.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    static JsonObject contactJson(Contact k) {
        return obj("id", k.id, "name", k.name, "email", k.email, "phone", k.phone, "mobilePhone", k.mobilePhone);
    }

    static JsonObject courtJson(Court ct) {
        List<JsonObject> prices = ct.bands.stream().map(b -> obj("dayOfWeek", b.day.name(), "startHour", hm(b.start),
                "endHour", hm(b.end), "price", text(b.price), "monthlyPrice", text(b.monthly))).collect(Collectors.toList());
        return obj("id", ct.id, "name", ct.name, "sport", ct.sport, "eventLength", ct.eventLength,
                "varietySports", ct.varietySports, "prices", prices);
    }

    static JsonObject eventJson(Event e) {
        JsonObject o = obj("id", e.id,
                "startDate", dateTimeJson(e.start), "endDate", dateTimeJson(e.end),
                "price", text(e.price()), "status", e.status, "comment", e.comment, "barbecueMakerAvailable", e.barbecue,
                "court", courtJson(e.court), "occurrenceType", e.occurrenceType, "purpose", e.purpose, "selectSport", e.selectSport,
                "customers", e.customers.stream().map(Store::contactJson).collect(Collectors.toList()),
                "instructors", e.instructors.stream().map(Store::contactJson).collect(Collectors.toList()));
        if (e.group != null) {
            Group g = e.group;
            Series s = g.series;
            LocalDate start = g.month.atDay(1), end = g.month.atEndOfMonth();
            if (start.isBefore(s.start)) start = s.start;
            if (s.endDate != null && end.isAfter(s.endDate)) end = s.endDate.isBefore(start) ? start : s.endDate;
            o.add("group", obj("start", dateJson(start), "end", dateJson(end),
                    "dueDay", obj("type", g.dueDay == null ? "LAST_DAY_OF_MONTH" : "FIXED_DAY_OF_MONTH",
                            "dayOfMonth", g.dueDay == null ? g.month.lengthOfMonth() : g.dueDay),
                    "recurringEventResource", obj("id", s.id, "endDate", s.endDate == null ? null : dateJson(s.endDate))));
        }
        if (e.cancelled()) o.addProperty("cancellationReason", e.cancellationReason);
        return o;
    }

    static JsonObject paymentJson(Payment p, boolean withEvent) {
        JsonObject o = obj("id", p.id, "receiptNumber", p.receiptNumber, "value", p.value,
                "paymentDate", p.date.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), "method", p.method,
                "comment", p.comment, "reference", p.reference, "customer", contactJson(p.payer));
        if (withEvent) o.add("event", eventJson(p.event));
        if (p.emailTo != null) o.addProperty("emailTo", p.emailTo);
        return o;
    }

    static JsonObject centerJson(Center c) {
        List<JsonObject> periods = c.periods.stream().map(p -> obj("id", p.id, "dayOfWeek", p.day.name(),
                "startHour", hm(p.start), "endHour", hm(p.end))).collect(Collectors.toList());
        return obj("name", c.name, "urlContext", c.urlContext, "availableFeatures", c.features, "openPeriods", periods);
    }

    static JsonObject meJson(Account a) { return obj("email", a.email, "name", a.name, "features", a.features); }
}
