/*
 * A contact whose instructor flag starts as "on", with a copy constructor that moves the contact
 * fields across through setters.
 */
package br.com.lanvitec.model;

public class Instructor extends Contact {

    public Instructor() {
        setInstructor("on");
    }

    /**
     * Copies the flag as it stands instead of forcing "on", so the copy matches the source.
     */
    public Instructor(Instructor instructor) {
        this.setInstructor(instructor.getInstructor());
        this.setEmail(instructor.getEmail());
        this.setId(instructor.getId());
        this.setPhone(instructor.getPhone());
        this.setName(instructor.getName());
        this.setMobilePhone(instructor.getMobilePhone());
    }

}
