/*
 * Public fields read by Event's RecurrentConflict constructor, which copies each person and uses
 * the purpose and a non-negative id.
 */
package br.com.lanvitec.model;

import java.util.List;

public class RecurrentConflict {
    public int id;
    public String eventPurpose;
    public List<Customer> customers;
    public List<Instructor> instructors;
}
