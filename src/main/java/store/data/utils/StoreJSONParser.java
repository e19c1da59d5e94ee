/*
 * Builds one Product from a product JSON object, reading every field with org.json's strict
 * getters. It returns null instead of throwing when any required key is missing or cannot be
 * converted.
 */
package store.data.utils;

import org.json.JSONException;
import org.json.JSONObject;

import store.data.Product;

public class StoreJSONParser {

    public static Product jsonToProduct(JSONObject productJson) {


        // Callers must check for null, which stands for any parse failure.
        Product product = null;
        try {
            // getInt accepts numbers and numeric strings, and a decimal such as 4.99 is truncated
            // to 4; a missing key throws.
            int id = productJson.getInt("id");
            int appId = productJson.getInt("app_id");
            boolean active = productJson.getBoolean("active");
            String updatedAt = productJson.getString("updated_at");
            String createdAd = productJson.getString("created_at");
            String paymentMethod = productJson.getString("payment_method_id");
            String sku = productJson.getString("sku");
            String name = productJson.getString("title");
            if (name == null) {
                name = "";
            }
            String countryCode = productJson.getString("country_code");
            if (countryCode == null) {
                countryCode = "";
            }
            String description = productJson.getString("description");
            if (description == null) {
                description = "";
            }
            // Credits and value are read as whole numbers, so fractional prices lose their
            // fraction here.
            int credits = productJson.getInt("credits");
            int value = productJson.getInt("value");
            String currency = productJson.getString("currency");

            // The product is created only after every read has succeeded, so a partly filled
            // Product is never returned.
            product = new Product();
            product.setSku(sku);
            product.setId(id);
            product.setAppId(appId);
            product.setActive(active);
            product.setCountryCode(countryCode);
            product.setCreatedAt(createdAd);
            product.setCredits(credits);
            product.setCurrency(currency);
            product.setDescription(description);
            product.setValue(value);
            product.setName(name);
            product.setUpdatedAt(updatedAt);
            product.setPaymentMethodId(paymentMethod);

        } catch (JSONException e) {
            e.printStackTrace();
            // Any single bad field discards the whole product.
            product = null;
        }

        return product;
    }
}
