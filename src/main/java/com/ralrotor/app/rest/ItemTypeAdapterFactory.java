package com.ralrotor.app.rest;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Lets a response carry its payload inside a "data" envelope: an object with a "data" member is
 * read as that member. Anything else, and all writing, goes to Gson's own adapters unchanged.
 */
public class ItemTypeAdapterFactory implements TypeAdapterFactory {

    private static final String DATA = "data";

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                delegate.write(out, value);
            }

            @Override
            public T read(JsonReader in) throws IOException {
                JsonElement element = elementAdapter.read(in);
                if (element.isJsonObject() && element.getAsJsonObject().has(DATA)) {
                    element = element.getAsJsonObject().get(DATA);
                }
                return delegate.fromJsonTree(element);
            }
        };
    }
}
