/*
 * Price data inside an ItemResponse; sellingPrice stays 0.0 when the reply never fills it.
 */
package app.api.model;

public class ItemInfo {
    private double sellingPrice;

    public double getSellingPrice() {
        return sellingPrice;
    }
}
