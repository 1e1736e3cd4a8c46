/*
 * Jackson writes each user property as an object with "key", "type" and "value", taking the type
 * name from PropertyType.fromValue. An Array property becomes a JSON array of {type, value}
 * objects, one per element whose type is recognised; elements of other types are dropped. If the
 * top-level type is not recognised, only the key is written. Each value is inserted as raw JSON
 * produced by formatValue.
 */
package com.pelsanex.b4s.android.sdk.server;

import com.pelsanex.b4s.android.sdk.B4SUserProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Serializes a user property as a key with a typed value.
 */
public final class UserPropertySerializer extends JsonSerializer<Properties.UserProperty> {

    @Override
    public void serialize(Properties.UserProperty value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        jgen.writeStartObject();
        jgen.writeStringField("key", value.key);

        final Properties.PropertyType t = Properties.PropertyType.fromValue(value.value);

        // This branch casts the value to List, so it relies on Array being reported only for List
        // values.
        if (t != null && t == Properties.PropertyType.Array) {
            jgen.writeStringField("type", Properties.PropertyType.Array.toName());

            jgen.writeArrayFieldStart("value");
            for(Object v : (List<?>)value.value) {
                final Properties.PropertyType vType = Properties.PropertyType.fromValue(v);
                if (vType != null) {
                    jgen.writeStartObject();
                    jgen.writeStringField("type", vType.toName());

                    jgen.writeFieldName("value");
                    // writeRawValue copies the text verbatim, so formatValue must itself return
                    // valid JSON.
                    jgen.writeRawValue(formatValue(vType, v));
                    jgen.writeEndObject();
                }
            }
            jgen.writeEndArray();

        } else if (t != null) {
            jgen.writeStringField("type", t.toName());

            jgen.writeFieldName("value");
            jgen.writeRawValue(formatValue(t, value.value));
        }
        jgen.writeEndObject();
    }

    private String formatValue(Properties.PropertyType t, Object o) throws JsonProcessingException {
        final String value;

        switch (t) {
            case Gender:
                // A gender is sent as its enum ordinal: the third constant becomes 2. Reordering
                // the enum therefore changes the numbers that are sent.
                value = Integer.toString(((B4SUserProperty.Gender) o).ordinal());
                break;
            case Date:
                // The date is quoted by hand because the text is written raw.
                value = "\"" + Api2.RFC3339_FORMAT.format(((Date) o)) + "\"";
                break;
            default:
                // Every other type goes through the shared Jackson mapper, so strings come out
                // quoted and escaped and numbers appear as plain literals.
                value = Api2.get().getJackson().writeValueAsString(o);
                break;
        }

        return value;
    }
}
