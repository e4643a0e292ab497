package com.dortaro.util;

/**
 * Item lookups for the two search views of the Settings screen. Each takes the barcode as its only
 * parameter and returns Name, SellingPrice and Barcode (schema: src/main/sql/schema.sql).
 */
public class SqlQueries {
    /** Item Search View: the item's own barcode and selling price. */
    public static final String itemQueryItemCheck =
            "SELECT Name, SellingPrice, Barcode FROM Item WHERE Barcode = ?";
    /** Price Search View: the barcode's entry in the price list, with its item's name. */
    public static final String itemQueryDefault =
            "SELECT i.Name, p.SellingPrice, p.Barcode FROM ItemPrice p JOIN Item i ON i.ItemId = p.ItemId WHERE p.Barcode = ?";
}
