package com.quatezo.android.models.pojos;

/**
 * POJO for Card and Shop link
 */
public class ShopForCard {

    /**
     * id of shop (shop._id). shopId is held as an int, while Shop._id is a Long.
     */
    public int shopId;

    public String state;

}
