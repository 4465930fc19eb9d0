/*
 * Builds an AppConfig object tree from annotated fields and fills it with values from three JSON
 * sources ranked BASE, APP and SERVER. bind walks the annotated fields recursively, creating
 * nested objects and registering one Binding per leaf id or dictionary key, together with the raw
 * entries that match it. createParameters then turns those raw entries into Parameters attached to
 * their groups. The resolve steps run in a fixed order over the shared parameters list, each
 * removing or appending entries: deprecation, overriding, same-id priority, fallbacks, then
 * missing values. Finally each remaining parameter is converted by the adapter for its binding's
 * value class and written through its binding.
 */
package com.midavel.android.app_config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.midavel.android.R;
import com.midavel.tools.HashSetMultimap;
import com.midavel.tools.cache.stream.JsonStreamIO;
import com.midavel.tools.log.Logger;
import com.googlecode.totallylazy.Callables;
import com.googlecode.totallylazy.Group;
import com.googlecode.totallylazy.Maps;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Pair;
import com.googlecode.totallylazy.Sequences;
import com.googlecode.totallylazy.comparators.Maximum;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import static com.midavel.tools.functional.Fn.forEach;
import static com.midavel.tools.functional.Fn.ifSome;
import static com.googlecode.totallylazy.Maps.multiMap;
import static com.googlecode.totallylazy.Option.none;
import static com.googlecode.totallylazy.Option.option;
import static com.googlecode.totallylazy.Option.some;
import static com.googlecode.totallylazy.Pair.pair;
import static com.googlecode.totallylazy.Sequences.sequence;

/**
 * Parameters resolver. Resolves all the overrides between all the parameters, recursively builds up
 * an AppConfig structure from corresponding annotations and then writes all the actual values
 * into the structure.
 */
class ParameterResolver {

    /**
     * Value classes with an adapter are treated as leaf values in bind; a field of any other class
     * is instantiated and descended into as a nested object, so adding an entry here changes which
     * fields are bound.
     */
    private final Map<Class, ParameterIoAdapter> parameterIoAdapters = new HashMap<>();
    private final Logger logger = new Logger(getClass().getSimpleName());
    /**
     * Keyed by full dotted id; the write loop looks up each parameter's binding here, and every
     * parameter id comes either from a raw id that matched a binding or from a binding's own id.
     */
    private final Map<String, Binding> bindingsById = new HashMap<>();
    /**
     * Only raw entries whose id matched a binding land here, so JSON keys with no annotated field
     * are dropped before parameters are created.
     */
    private final Collection<RawParameter> boundRawParameters = new LinkedList<>();
    /**
     * Working list shared by the resolve steps: each one removes or appends entries, and whatever
     * is left at the end is written.
     */
    private final List<Parameter> parameters = new LinkedList<>();
    private final Map<String, ParameterGroup> groupsByName = new HashMap<>();
    private final Map<Param, ParameterGroup> groupsByDescription = new HashMap<>();
    /**
     * Keyed by the id named in overriddenBy; values are the parameters whose annotation declared
     * it, filled in createParameters.
     */
    private final HashSetMultimap<String, Parameter> overridden = new HashSetMultimap<>();
    private final Context context;


    /**
     * Nothing clears the collections above, so calling applyServerConfig again on the same
     * instance adds to the bindings, groups and parameters left by the first call.
     */
    ParameterResolver(Context context) {
        this.context = context;
        setupParameterIoAdapters();
    }


    void applyServerConfig(AppConfig app, JSONObject json, Option<ProgressCallback> progressCallbackOption) {
        JSONObject baseSettings;
        JSONObject localSettings;

        try {
            // If reading either bundled resource throws IOException, an empty object is used, so
            // only the other sources contribute values.
            baseSettings = (JSONObject) JsonStreamIO.INSTANCE.read(
                    context.getResources().openRawResource(R.raw.base_settings)
            );
        } catch (IOException exception) {
            exception.printStackTrace();
            baseSettings = new JSONObject();
        }
        try {
            localSettings = (JSONObject) JsonStreamIO.INSTANCE.read(
                    context.getResources().openRawResource(R.raw.app_settings)
            );
        } catch (IOException exception) {
            exception.printStackTrace();
            localSettings = new JSONObject();
        }

        // The three lists are joined in BASE, APP, SERVER order, and bind keeps that order when it
        // copies matching entries, which lets resolveParameterPriorities give a tie to the later
        // entry.
        bind(
                sequence(
                        Utils.readRawParametersFromJson(baseSettings, Parameter.Priority.BASE),
                        Utils.readRawParametersFromJson(localSettings, Parameter.Priority.APP),
                        Utils.readRawParametersFromJson(json, Parameter.Priority.SERVER)
                ).reduce(Sequences::join),
                app,
                Utils.ROOT_PARAMETER_ID
        );


        logger.log("----- BINDINGS (%s) -----", bindingsById.values().size());
        forEach(bindingsById.values(), logger::logObject);

        logger.log("----- RAW PARAMETERS (%s) -----", boundRawParameters.size());
        forEach(boundRawParameters, logger::logObject);

        createParameters();

        logger.log("----- PARAMETERS (%s) -----", parameters.size());
        // Collections.sort is stable, so parameters sharing an id keep their BASE, APP, SERVER
        // order after sorting.
        Collections.sort(parameters, Parameter::compareId);
        forEach(parameters, logger::logObject);

        logger.log("----- GROUPS (%s) -----", groupsByName.values().size());
        forEach(groupsByName.values(), logger::logObject);

        resolveDeprecatedParameters();

        logger.log("----- AFTER DEPRECATION (%s) -----", parameters.size());
        forEach(parameters, logger::logObject);

        resolveOverriddenParameters();

        logger.log("----- AFTER OVERRIDDEN (%s) -----", parameters.size());
        forEach(parameters, logger::logObject);

        resolveParameterPriorities();

        logger.log("----- AFTER PRIORITIES (%s) -----", parameters.size());
        forEach(parameters, logger::logObject);

        resolveFallbackParameters();
        // Fallback parameters are appended at the end, so the list is sorted by id again; the same
        // holds after missing parameters are appended.
        Collections.sort(parameters, (left, right) -> left.id.compareTo(right.id));

        logger.log("----- AFTER FALLBACKS (%s) -----", parameters.size());
        forEach(parameters, logger::logObject);

        resolveMissingParameters();
        Collections.sort(parameters, (left, right) -> left.id.compareTo(right.id));

        logger.log("----- AFTER MISSING (%s) -----", parameters.size());
        forEach(parameters, logger::logObject);

        // Progress is reported before each write as i divided by the count, so with four
        // parameters the callback sees 0, 0.25, 0.5 and 0.75; an empty list never calls it.
        for (int i = 0; i < parameters.size(); i++) {
            float progress = (float) i / parameters.size();
            progressCallbackOption.each($ -> {
                $.onProgress(progress);
                return null;
            });

            Parameter parameter = parameters.get(i);
            Binding binding = bindingsById.get(parameter.id);
            // The adapter parses the string value; a value it can't parse, such as "abc" for an
            // Integer field, throws out of this loop and leaves the remaining fields unwritten.
            binding.write(parameterIoAdapters.get(binding.valueClass).read(parameter));
        }

        logger.log("----- AFTER WRITING VALUES (%s) -----", parameters.size());
    }


    private void bind(Iterable<RawParameter> rawParameters, Object object, String prefix) {
        // getDeclaredFields returns only fields declared on the object's own class, so inherited
        // annotated fields are not bound.
        for (Field field : object.getClass().getDeclaredFields()) {
            Param param = field.getAnnotation(Param.class);

            if (param != null) {
                if (param.name().isEmpty()) {
                    throw new IllegalArgumentException(String.format(
                            "parameter name is empty for field '%s'",
                            field
                    ));
                }
                if (param.group().startsWith(ParameterGroup.RESERVED_PREFIX)) {
                    throw new IllegalArgumentException(String.format(
                            "group name should not start with '%s' (reserved): %s",
                            ParameterGroup.RESERVED_PREFIX,
                            param.group()
                    ));
                }

                // For example, prefix "config.ui" and name "size" give "config.ui.size".
                String id = Utils.makeId(prefix, param.name());
                // The annotation's default is void.class, so the field's own type is used unless
                // valueClass was set.
                boolean emptyValueClass = param.valueClass() == Void.class || param.valueClass() == void.class;
                Class valueClass = emptyValueClass
                        ? field.getType()
                        : param.valueClass();

                if (!parameterIoAdapters.containsKey(valueClass)) {
                    if (field.getType() != Dictionary.class) {
                        Object newNestedObject;

                        try {
                            // newInstance needs an accessible no-argument constructor; its
                            // failures are rethrown unchecked and abort the whole bind.
                            newNestedObject = valueClass.newInstance();
                            field.setAccessible(true);
                            field.set(object, newNestedObject);
                        } catch (InstantiationException exception) {
                            throw new RuntimeException(exception);
                        } catch (IllegalAccessException exception) {
                            throw new RuntimeException(exception);
                        }

                        // The nested object's id becomes the prefix for its own annotated fields.
                        bind(rawParameters, newNestedObject, id);
                    } else {
                        // The Dictionary type itself has no adapter, so a Dictionary field must
                        // name an adapted valueClass and is never instantiated as a nested object.
                        throw new RuntimeException(String.format(
                                "dictionary '%s' must have a valid valueClass parameter in @%s annotation",
                                field.getName(),
                                Param.class.getSimpleName()
                        ));
                    }
                } else {
                    if (field.getType() == Dictionary.class) {
                        Dictionary dictionary = new Dictionary();
                        try {
                            field.setAccessible(true);
                            field.set(object, dictionary);
                        } catch (IllegalAccessException exception) {
                            throw new RuntimeException(exception);
                        }

                        Map<String, Binding> keyBindings = new HashMap<>();
                        // Each raw id below the dictionary's id becomes a key: with id
                        // "config.colors", raw "config.colors.primary" binds key "primary", and a
                        // deeper raw id keeps its remaining dots, e.g. "a.b".
                        String keyPrefix = id + ".";

                        for (RawParameter raw : sequence(rawParameters)
                                .filter(each -> each.id.startsWith(keyPrefix))
                                .toList()
                        ) {
                            // Raw entries for the same key from several sources share one binding,
                            // while each raw is still kept so priorities can be resolved later.
                            Binding binding = keyBindings.get(raw.id);
                            if (binding == null) {
                                String key = raw.id.substring(keyPrefix.length());
                                // registerGroup runs once per new key, and groupsByDescription
                                // keeps only the group from the last call made with this
                                // annotation.
                                binding = new DictionaryKeyBinding(param, raw.id, valueClass, registerGroup(param), dictionary, key);
                            }
                            keyBindings.put(raw.id, binding);

                            boundRawParameters.add(raw);
                        }
                        for (Binding binding : keyBindings.values()) {
                            bindingsById.put(binding.id, binding);
                        }
                    } else {
                        // A plain field gets one binding and takes only raw entries whose id
                        // equals its own exactly.
                        bindingsById.put(id, new ObjectFieldBinding(param, id, valueClass, registerGroup(param), object, field));
                        boundRawParameters.addAll(
                                sequence(rawParameters).filter(each -> each.id.equals(id)).toList()
                        );
                    }
                }
            }
        }
    }


    private ParameterGroup registerGroup(Param param) {
        String groupName = param.group().isEmpty()
                ? ParameterGroup.newUniqueName()
                : param.group();
        ParameterGroup groupOfTheParameter = option(groupsByName.get(groupName))
                .getOrElse(() -> new ParameterGroup(groupName));

        groupsByName.put(groupOfTheParameter.name, groupOfTheParameter);
        // Keyed by the annotation; createParameters finds groups this way because a raw parameter
        // only reaches its binding's description.
        groupsByDescription.put(param, groupOfTheParameter);

        return groupOfTheParameter;
    }


    /**
     * Each parameter also goes into its group's own list; resolveDeprecatedParameters reads those
     * lists to collect every member of a deprecated group.
     */
    private void createParameters() {
        for (RawParameter raw : boundRawParameters) {
            Param description = bindingsById.get(raw.id).description;
            ParameterGroup groupOfTheParameter = groupsByDescription.get(description);

            Parameter parameter = new Parameter(raw, groupOfTheParameter, description);
            parameter.group.add(parameter);
            parameters.add(parameter);

            // Records that this parameter yields to whatever parameter carries the id named in
            // overriddenBy.
            if (!description.overriddenBy().isEmpty()) {
                overridden.put(description.overriddenBy(), parameter);
            }
        }
    }


    /**
     * For each parameter, compares the highest priority in its group with the highest among the
     * groups it deprecates and marks the losing side; removal waits until after the loop so every
     * decision sees the full list.
     */
    private void resolveDeprecatedParameters() {
        Set<ParameterGroup> groupsToClearOut = new HashSet<>();

        //key: deprecating group; values: deprecated groups
        Map<ParameterGroup, List<ParameterGroup>> deprecatedGroupsByDeprecatingGroup = multiMap(
                sequence(
                        sequence(parameters)
                        .map(parameter -> pair(parameter, parameter.description.deprecatedBy()))
                        .map(pair -> pair.second(Callables.apply(Maps::get, bindingsById)))
                        .filter(pair -> pair.second().isDefined())
                        .map(pair -> pair.second(Option::get))
                        .map(pair -> pair.second(Binding::description))
                        .map(pair -> pair.second(groupsByDescription::get))
                        .toList()
                )
                .groupBy(Pair::second)
                .map(group -> new Group<>(
                        group.key(),
                        group.map(Pair::first)
                                .map(Parameter::group)
                                .unique())
                )
                .flatMap(group -> group.map(dependencyGroup -> pair(group.key(), dependencyGroup)))
        );

        // deprecatedBy ids that match no binding are filtered out of the map above, so such
        // parameters never deprecate anything.
        for (Parameter parameter : parameters) {
            // parameters of all groups deprecated by this parameter's group
            List<Parameter> deprecatedParameters = Sequences.flatten((Iterable) Maps.get(deprecatedGroupsByDeprecatingGroup, parameter.group)
                    .map(Sequences::sequence)
                    .getOrElse(Sequences.empty()))
                    .toList();
            // Both folds start at LOWEST, so a group that deprecates nothing gets SYNTHESIZED
            // here, always passes the comparison below and clears nothing.
            Parameter.Priority deprecatedPriority = sequence(deprecatedParameters)
                    .map(Parameter::priority)
                    .fold(
                            Parameter.Priority.LOWEST,
                            Maximum.methods::maximum
                    );
            Parameter.Priority ownPriority = sequence(parameters)
                    .filter(each -> each.group == parameter.group)
                    .map(Parameter::priority)
                    .fold(
                            Parameter.Priority.LOWEST,
                            Maximum.methods::maximum
                    );

                    // When the highest priority in this parameter's group is at least the highest
                    // among the groups it deprecates, those groups are removed. Otherwise its own
                    // group is removed, so a SERVER value of a deprecated parameter beats a BASE
                    // value of its replacement.
                    if (ownPriority.ordinal() >= deprecatedPriority.ordinal()) {
                        groupsToClearOut.addAll(
                                sequence(deprecatedParameters)
                                        .map(Parameter::group)
                                        .unique()
                                        .toSet()
                        );
            } else {
                groupsToClearOut.add(parameter.group);
            }
        }

        // The filter copies into a new list first, so removing from parameters doesn't disturb the
        // iteration.
        for (Parameter parameter : sequence(parameters).filter(each -> groupsToClearOut.contains(each.group)).toList()) {
            parameters.remove(parameter);
            logger.log("DEPRECATED OUT %s", parameter);
        }
    }


    private void resolveOverriddenParameters() {
        Collection<Parameter> overriddenParameters = new LinkedList<>();

        for (Parameter parameter : parameters) {
            // Despite its name, overriding holds a parameter whose overriddenBy names this
            // parameter's id; the one with lower priority is removed, and this parameter wins a
            // tie. For example, an APP "config.b" against a SERVER "config.a" with overriddenBy
            // "config.b" removes "config.b". These entries include parameters already removed
            // during deprecation, and they still take part in the comparison.
            for (Parameter overriding : overridden.get(parameter.id)) {
                if (parameter.priority.ordinal() >= overriding.priority.ordinal()) {
                    overriddenParameters.add(overriding);
                } else {
                    overriddenParameters.add(parameter);
                }
            }
        }

        for (Parameter parameter : overriddenParameters) {
            parameters.remove(parameter);
            logger.log("OVERRIDDEN OUT %s", parameter);
        }
    }


    /**
     * Keeps one parameter per id, the one with the highest priority; the <= test lets a later
     * entry win a tie. For example, BASE then SERVER for "config.x" removes the BASE one.
     */
    private void resolveParameterPriorities() {
        Map<String, Parameter> parametersById = new HashMap<>();
        Collection<Parameter> toRemove = new LinkedList<>();

        for (Parameter newParameter : parameters) {
            Parameter oldParameter = parametersById.get(newParameter.id);

            if (oldParameter == null || oldParameter.priority.ordinal() <= newParameter.priority.ordinal()) {
                if (oldParameter != null) {
                    toRemove.add(oldParameter);
                }
                oldParameter = newParameter;
            } else {
                toRemove.add(newParameter);
            }
            parametersById.put(newParameter.id, oldParameter);
        }

        for (Parameter parameter : toRemove) {
            parameters.remove(parameter);
            logger.log("PRIORITIZE OUT %s", parameter);
        }
    }


    private void resolveFallbackParameters() {
        Map<String, Parameter> parametersById = mapParameterById();

        sequence(parameters).forEach(each -> parametersById.put(each.id, each));

        // The map is built once before this loop and not updated, so a fallback can only come from
        // a parameter that existed before this step; the copy takes the binding's id and group but
        // the fallback's value and priority.
        for (Binding binding : bindingsById.values()) {
            String fallbackId = binding.description.fallback();

            if (!fallbackId.isEmpty() &&
                    !parametersById.containsKey(binding.id) && parametersById.containsKey(fallbackId)
            ) {
                Parameter fallback = parametersById.get(fallbackId);
                parameters.add(new Parameter(binding, fallback));
            }
        }
    }


    private void resolveMissingParameters() {
        Map<String, Parameter> parametersById = mapParameterById();

        sequence(parameters).forEach(each -> parametersById.put(each.id, each));

        // Tries in order: the parameter under the id this binding's deprecatedBy names, then the
        // parameter of the first binding found that is deprecated by this one, then a SYNTHESIZED
        // default if hasDefaultValue is true; when all give none, nothing is added and the field
        // is not written.
        for (Binding binding : bindingsById.values()) {
            if (!parametersById.containsKey(binding.id)) {
                ifSome(
                        Maps.get(parametersById, binding.description.deprecatedBy())
                        .map(replacement -> new Parameter(binding, replacement))
                        .orElse(() -> sequence(bindingsById.values())
                                .find(each -> each.description.deprecatedBy().equals(binding.id))
                                .map(Binding::id)
                                .flatMap(Callables.apply(Maps::get, parametersById))
                                .map(replacement -> new Parameter(binding, replacement))
                        )
                        .orElse(parameterWithDefaultValue(binding)),
                        parameter -> {
                            logger.log("WAS MISSING: %s", parameter);
                            parameters.add(parameter);
                        }
                );
            }
        }
    }


    /**
     * The adapter lookup finds an entry, since bind only creates bindings for value classes
     * present in parameterIoAdapters; the default is a string, e.g. "0" for Integer, that the
     * adapter parses back when writing.
     */
    private Option<Parameter> parameterWithDefaultValue(Binding binding) {
        return binding.description.hasDefaultValue()
                ? some(parameterIoAdapters.get(binding.valueClass))
                    .map(ParameterIoAdapter::defaultValue)
                    .map(value -> new Parameter(binding, value))
                : none();
    }


    /**
     * Called after resolveParameterPriorities, so each id appears at most once in parameters at
     * that point.
     */
    private Map<String, Parameter> mapParameterById() {
        return Maps.map(sequence(parameters).map(each -> pair(each.id, each)));
    }


    private void setupParameterIoAdapters() {
        BooleanParameterIoAdapter booleanParameterIoAdapter = new BooleanParameterIoAdapter();
        IntegerParameterIoAdapter integerParameterIoAdapter = new IntegerParameterIoAdapter();
        FloatParameterIoAdapter floagParameterIoAdapter = new FloatParameterIoAdapter();

        // Primitive and boxed classes share one adapter because the value class comes from the
        // declared field type, which may be either.
        parameterIoAdapters.put(boolean.class, booleanParameterIoAdapter);
        parameterIoAdapters.put(Boolean.class, booleanParameterIoAdapter);
        parameterIoAdapters.put(int.class, integerParameterIoAdapter);
        parameterIoAdapters.put(Integer.class, integerParameterIoAdapter);
        parameterIoAdapters.put(float.class, floagParameterIoAdapter);
        parameterIoAdapters.put(Float.class, floagParameterIoAdapter);
        parameterIoAdapters.put(String.class, new StringParameterIoAdapter());
        parameterIoAdapters.put(Color.class, new ColorParameterIoAdapter());
        parameterIoAdapters.put(Bitmap.class, new BitmapParameterIoAdapter(context));
    }


    interface ProgressCallback {
        void onProgress(float progress);
    }

}
