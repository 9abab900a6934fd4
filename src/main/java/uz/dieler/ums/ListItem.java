/*
 * Keeps the Russian and Uzbek texts, the price and up to three dial codes of one entry. Every
 * field is set once in the constructor and has no setter, so an item does not change after it is
 * built.
 */
package uz.dieler.ums;

import org.json.JSONObject;

/**
 * One entry of the catalogue, a package or a service, read from its JSON object. A key that the
 * object lacks reads as "", so every getter returns a non-null String.
 */
public class ListItem {

    /**
     * Texts come in Ru/Uz pairs; the same key names are read from the JSON object.
     */
    private String titleRu;
    private String titleUz;
    private String detailRu;
    private String detailUz;
    private String categoryRu;
    private String categoryUz;
    private String price;
    private String acceptCode;
    private String denyCode;
    private String settingsCode;

    /**
     * optString turns a non-string value, such as a numeric price, into its text, so a number in
     * the JSON still yields a String here.
     */
    public ListItem(JSONObject json) {
        titleRu = json.optString("titleRu");
        titleUz = json.optString("titleUz");
        detailRu = json.optString("detailRu");
        detailUz = json.optString("detailUz");
        categoryRu = json.optString("categoryRu");
        categoryUz = json.optString("categoryUz");
        price = json.optString("price");
        acceptCode = json.optString("acceptCode");
        denyCode = json.optString("denyCode");
        settingsCode = json.optString("settingsCode");
    }

    public String getTitleRu() {
        return titleRu;
    }

    public String getTitleUz() {
        return titleUz;
    }

    public String getDetailRu() {
        return detailRu;
    }

    public String getDetailUz() {
        return detailUz;
    }

    public String getCategoryRu() {
        return categoryRu;
    }

    public String getCategoryUz() {
        return categoryUz;
    }

    public String getPrice() {
        return price;
    }

    public String getAcceptCode() {
        return acceptCode;
    }

    public String getDenyCode() {
        return denyCode;
    }

    public String getSettingsCode() {
        return settingsCode;
    }
}
