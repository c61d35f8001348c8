/*
 * Lets Gson store a polymorphic Draggable list. Writing adds a lower-case class name under "type"
 * to the subclass's own fields. Reading matches that name against a fixed set of classes and hands
 * the JSON back to Gson as that class.
 */
package com.evririo.internal.wysiwyg;

import com.evririo.internal.wysiwyg.model.Draggable;
import com.evririo.internal.wysiwyg.model.Icon;
import com.evririo.internal.wysiwyg.model.Image;
import com.evririo.internal.wysiwyg.model.Line;
import com.evririo.internal.wysiwyg.model.Logo;
import com.evririo.internal.wysiwyg.model.Text;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Locale;

/**
 * Writes each Draggable as its own fields plus "type" (text, image, icon, logo or line) and reads it back by that type.
 */
public class DraggableJsonSerializer implements JsonSerializer<Draggable>, JsonDeserializer<Draggable> {

    private static final String TYPE = "type";
    /**
     * A Draggable subclass missing here can be written but not read back.
     */
    private static final Class<?>[] TYPES = {Text.class, Image.class, Icon.class, Logo.class, Line.class};

    @Override
    public JsonElement serialize(Draggable src, Type typeOfSrc, JsonSerializationContext context) {
        // Passing src.getClass() rather than typeOfSrc makes Gson write the subclass's fields. If
        // this adapter is registered only for Draggable, it is not called again here.
        JsonObject json = context.serialize(src, src.getClass()).getAsJsonObject();
        // Locale.US keeps lower-casing independent of the device language; Text is stored as
        // "text".
        json.addProperty(TYPE, src.getClass().getSimpleName().toLowerCase(Locale.US));
        return json;
    }

    @Override
    public Draggable deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonElement type = json.getAsJsonObject().get(TYPE);
        for (Class<?> draggableClass : TYPES) {
            // Matching ignores case, so "Text" and "text" both give Text. A missing "type" matches
            // nothing.
            if (type != null && draggableClass.getSimpleName().equalsIgnoreCase(type.getAsString())) {
                return context.deserialize(json, draggableClass);
            }
        }
        // Reached for unknown or missing types, which read as "null" in the message.
        throw new JsonParseException("Unknown draggable type: " + type);
    }
}
