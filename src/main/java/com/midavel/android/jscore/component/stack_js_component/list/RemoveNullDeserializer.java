/*
 * Gson deserializer that drops members whose value is null, going into nested objects, then binds
 * the cleaned tree to the requested type. For example, {"a":null,"b":{"c":null,"d":1}} becomes
 * {"b":{"d":1}}.
 */
package com.midavel.android.jscore.component.stack_js_component.list;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;

public class RemoveNullDeserializer implements JsonDeserializer<Object>
{

    @Override
    public Object deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException
    {
        // A fresh Gson has no adapters registered, so nested values do not pass through this
        // deserializer again; input that is not a JSON object makes getAsJsonObject throw
        // IllegalStateException.
        return new Gson().fromJson(removeNull(json), typeOfT);
    }

    private JsonObject removeNull(JsonElement json)
    {
        final JsonObject withOutNull = new JsonObject();
        final Set<Map.Entry<String, JsonElement>> entrySet = json.getAsJsonObject().entrySet();
        for (Map.Entry<String, JsonElement> entry : entrySet)
        {
            final JsonElement value = entry.getValue();
            if (value.isJsonObject())
            {
                // Only object members are filtered; arrays are copied as they are, so nulls inside
                // them stay.
                withOutNull.add(entry.getKey(), removeNull(value));
            }
            else if (value.isJsonNull()) continue;
            else
            {
                withOutNull.add(entry.getKey(), value);
            }
        }
        return withOutNull;
    }
}
