/*
 * A contact whose instructor flag starts as "off", with a copy constructor that moves the contact
 * fields across through setters.
 */
package br.com.lanvitec.model;

public class Customer extends Contact {

    public Customer() {
        setInstructor("off");
    }

    /**
     * The flag is copied rather than reset, so a copy keeps whatever value the source holds.
     */
    public Customer(Customer customer) {
        this.setInstructor(customer.getInstructor());
        this.setEmail(customer.getEmail());
        this.setId(customer.getId());
        this.setPhone(customer.getPhone());
        this.setName(customer.getName());
        this.setMobilePhone(customer.getMobilePhone());
    }

}
