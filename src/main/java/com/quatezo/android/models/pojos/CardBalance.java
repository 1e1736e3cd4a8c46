/*
 * Plain holder for a card owner's details, two balance amounts and two integer codes.
 */
package com.quatezo.android.models.pojos;

public class CardBalance {

    public String name;

    public String surname;

    public String email;

    public Float solde;

    public Float todaySolde;

    public int errorcode;

    public int mag;
}
