/*
 * Body that ApiService.getItem posts: the barcode to look up plus location, branch and selling
 * price level ids, written only through setters and never read back in this code.
 */
package app.api.model;

public class ItemRequest {
    private String barcode;
    private int locId;
    private int branchId;
    private int sellingPriceLevel;

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public void setLocId(int locId) {
        this.locId = locId;
    }

    public void setBranchId(int branchId) {
        this.branchId = branchId;
    }

    public void setSellingPriceLevel(int sellingPriceLevel) {
        this.sellingPriceLevel = sellingPriceLevel;
    }
}
