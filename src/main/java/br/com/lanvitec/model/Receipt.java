package br.com.lanvitec.model;

/**
 * A payment already made for an event, as listed in its PaymentInfo.
 */
public class Receipt extends Payment {
}
