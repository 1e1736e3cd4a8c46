package com.quatezo.android.models.pojos;

import java.util.List;

/**
 * POJO for server API discussions
 */
public class WinchProduct {

    /**
     * ean of the product
     */
    public String ean;

    /**
     * label of the product
     */
    public String label;

    /**
     * category of the product
     */
    public String pnns;

    /**
     * brand of the product
     */
    public String brand;

    /**
     * superbrand of the product
     */
    public String superBrand;

    /**
     * product criterias
     */
    public List<WinchCriteria> criterias;
    
    public String weight;

    /**
     * Winch product mocked to mimic real Product
     * @return Product
     */
    public Product mockProduct() {
        // Only ean, label and pnns carry over, with pnns going into mention. Brand, superBrand,
        // criterias and weight are dropped from the mocked product.
        Product p = new Product();
        p.ean = this.ean;
        p.label = this.label;
        p.mention = this.pnns;
        return p;
    }

}
