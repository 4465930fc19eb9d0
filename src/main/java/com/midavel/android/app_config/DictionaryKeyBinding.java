package com.midavel.android.app_config;

/**
 * Binding, that represents a key in a dictionary (map).
 * Denotes to a specific dictionary key, associated with a parameter.
 */
class DictionaryKeyBinding extends Binding {

    private final Dictionary dictionary;
    private final String key;


    DictionaryKeyBinding(Param description, String id, Class valueClass, ParameterGroup group, Dictionary dictionary,
                         String key) {
        super(description, id, valueClass, group);
        this.dictionary = dictionary;
        this.key = key;
    }


    @Override
    void write(Object value) {
        // Keys are stored without the dictionary ID prefix, so "config.colors.main" is stored
        // under key "main".
        dictionary.put(key, value);
    }

}
