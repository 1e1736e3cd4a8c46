/*
 * Supplies a Jackson deserializer that reads the current token's text as an Integer and gives null
 * when that text is not a whole number. installInMapper registers it for Integer on a given
 * ObjectMapper.
 */
package com.quatezo.android.models.pojos;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.module.SimpleModule;

/**
 * Deserializes integers leniently: values that can't be parsed become null.
 */
public class OptIntegerDeserializer extends JsonDeserializer<Integer> {

    /**
     * Parses the token text: "42" gives 42, while "abc" or "4.5" give null through
     * NumberFormatException.
     */
    @Override
    public Integer deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        Integer r = null;
        try {
            r = Integer.valueOf(jp.getText());
        } catch (JsonParseException | NumberFormatException e) {
            r = null;
        }
        return r;
    }

    /**
     * Wraps the deserializer in a module and registers it, so every Integer target read by that
     * mapper afterwards uses the lenient parsing.
     */
    public static void installInMapper(ObjectMapper objectMapper) {
        SimpleModule module =
                new SimpleModule("OptIntegerModule", new Version(1, 0, 0, null));
        module.addDeserializer(Integer.class, new OptIntegerDeserializer());
        objectMapper.registerModule(module);
    }
}
