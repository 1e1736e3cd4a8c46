/*
 * Loads the category list once from the bundled asset json/categories.json with Jackson and caches
 * it in a static field. Each category carries its sections. After parsing, every section's
 * categoryId is set from its parent's id, so a section can point back to its category.
 */
package com.quatezo.android.models.pojos;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import nl.qbusict.cupboard.annotation.Ignore;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class Category {

    /**
     * Process-wide cache: null until the first successful load, then the same list instance is
     * returned on every later call.
     */
    private static List<Category> allCategories = null;

    @JsonProperty("n")
    public String name;

    @JsonProperty("id")
    public Long _id;

    @JsonProperty("c")
    public String code;

    @JsonProperty("o")
    public int order;

    @Ignore
    @JsonProperty("r")
    public List<Section> sections;

    public static List<Category> getAllCategories(Context context) {
        if (allCategories != null) {
            return allCategories;
        }
        ObjectMapper objectMapper = new ObjectMapper();
        // Keys in the asset that have no matching field are skipped instead of failing the whole
        // load.
        objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            InputStream categoriesJsonIs = context.getAssets().open("json/categories.json");
            allCategories = objectMapper.readValue(categoriesJsonIs, new TypeReference<List<Category>>() {
            });
            for (Category cat : allCategories) {
                for (Section sect : cat.sections) {
                    sect.categoryId = cat._id;
                }
            }
            return allCategories;
        } catch (IOException e) {
            // An unreadable asset becomes an unchecked RuntimeException. The cache stays null in
            // that case, so a later call tries again.
            throw new RuntimeException("Can't load the categories.json file that should be included in /assets.");
        }
    }
}
