package com.quatezo.android.models.pojos;

import java.util.List;

/**
 * POJO for ShoppingList
 */
public class ShoppingList {

    /**
     * No allowed values for state are enforced in this class.
     */
    public String state;

    /**
     * list of the products contained in the ShoppingList
     */
    public List<ShoppingProduct> products;

}
