/*
 * Reply to ApiService.getItem: a success flag and the ItemInfo that carries the price.
 */
package app.api.model;

public class ItemResponse {
    private boolean success;
    private ItemInfo itemInfo;

    public boolean isSuccess() {
        return success;
    }

    public ItemInfo getItemInfo() {
        return itemInfo;
    }
}
