// Stand-in for Forge's net.minecraftforge.common.ForgeConfigSpec on night-config: a tree of typed values with defaults,
// ranges and comments, bound to a TOML file that it corrects (missing/invalid values set to defaults, unknown keys removed).
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

/** A config specification: every value's path, default, validity and comment. */
public class ForgeConfigSpec {
    private final Config spec;
    private final Config values;
    private final Map<List<String>, String> levelComments;
    private CommentedConfig childConfig;

    private ForgeConfigSpec(Config spec, Config values, Map<List<String>, String> levelComments) {
        this.spec = spec;
        this.values = values;
        this.levelComments = levelComments;
    }

    /** The tree of {@link ConfigValue}s, sections as sub-configs. */
    public UnmodifiableConfig getValues() {
        return values;
    }

    /** Whether a config file is bound. */
    public boolean isLoaded() {
        return childConfig != null;
    }

    /** Binds the values to a loaded config. */
    public void setConfig(CommentedConfig config) {
        this.childConfig = config;
    }

    /** Saves the bound config when it is a file. */
    public void save() {
        if (childConfig instanceof FileConfig file) {
            file.save();
        }
    }

    /** Whether every value is present and valid and no unknown key is present. */
    public boolean isCorrect(CommentedConfig config) {
        return fix(config, false) == 0;
    }

    /**
     * Sets every missing or invalid value to its default, writes the comments and removes
     * keys the spec does not know.
     *
     * @return how many values were changed
     */
    public int correct(CommentedConfig config) {
        return fix(config, true);
    }

    private int fix(CommentedConfig config, boolean write) {
        int count = 0;
        for (List<String> path : leafPaths(spec, new ArrayList<>())) {
            ValueSpec vs = spec.get(path);
            Object current = config.get(path);
            if (!vs.test(current)) {
                count++;
                if (write) {
                    config.set(path, vs.toFile(vs.getDefault()));
                }
            }
            if (write && vs.comment != null) {
                config.setComment(path, vs.comment);
            }
        }
        if (write) {
            levelComments.forEach(config::setComment);
        }
        count += removeUnknown(config, new ArrayList<>(), write);
        return count;
    }

    // Keys present in the file but not in the spec, removed as Forge does.
    private int removeUnknown(UnmodifiableConfig level, List<String> prefix, boolean write) {
        int count = 0;
        for (String key : new ArrayList<>(level.valueMap().keySet())) {
            List<String> path = new ArrayList<>(prefix);
            path.add(key);
            Object specEntry = spec.get(path);
            Object value = level.valueMap().get(key);
            if (specEntry == null) {
                count++;
                if (write && level instanceof Config c) {
                    c.remove(List.of(key));
                }
            } else if (specEntry instanceof Config && value instanceof UnmodifiableConfig sub) {
                count += removeUnknown(sub, path, write);
            } else if (specEntry instanceof Config != value instanceof UnmodifiableConfig) {
                // A section where a value belongs, or the reverse.
                count++;
                if (write && level instanceof Config c) {
                    c.remove(List.of(key));
                }
            }
        }
        return count;
    }

    private static List<List<String>> leafPaths(UnmodifiableConfig cfg, List<String> prefix) {
        List<List<String>> out = new ArrayList<>();
        for (Map.Entry<String, Object> e : cfg.valueMap().entrySet()) {
            List<String> here = new ArrayList<>(prefix);
            here.add(e.getKey());
            if (e.getValue() instanceof UnmodifiableConfig sub) {
                out.addAll(leafPaths(sub, here));
            } else {
                out.add(here);
            }
        }
        return out;
    }

    private static Config newTree() {
        return Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
    }

    private static List<String> split(String path) {
        return Arrays.asList(path.split("\\."));
    }

    /** Builds a spec: sections by push/pop, values by define*. */
    public static class Builder {
        private final Config storage = newTree();
        private final Config values = newTree();
        private final Map<List<String>, String> levelComments = new HashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> built = new ArrayList<>();
        private String comment;

        /** Makes an empty builder. */
        public Builder() {
        }

        /** Sets the comment of the next value or section (lines joined). */
        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        /** Sets the translation key of the next value (for config screens; kept nowhere here). */
        public Builder translation(String key) {
            return this;
        }

        /** Opens a section (dotted path); a pending comment becomes the section's. */
        public Builder push(String path) {
            return push(split(path));
        }

        /** Opens a section. */
        public Builder push(List<String> path) {
            currentPath.addAll(path);
            if (comment != null) {
                levelComments.put(new ArrayList<>(currentPath), comment);
                comment = null;
            }
            return this;
        }

        /** Closes the innermost section. */
        public Builder pop() {
            return pop(1);
        }

        /** Closes {@code count} sections. */
        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + currentPath);
            }
            for (int i = 0; i < count; i++) {
                currentPath.remove(currentPath.size() - 1);
            }
            return this;
        }

        /** A value whose file entry must be of the default's class. */
        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(path, defaultValue, o -> o != null && defaultValue.getClass().isAssignableFrom(o.getClass()));
        }

        /** A value checked by a validator. */
        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(this, path(path), () -> defaultValue), validator, null);
        }

        /** A boolean value. */
        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(this, path(path), () -> defaultValue), o -> o instanceof Boolean, null);
        }

        /** An int value within [min, max]. */
        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(this, path(path), () -> defaultValue),
                    o -> isIntegral(o) && ((Number) o).longValue() >= min && ((Number) o).longValue() <= max,
                    "Range: " + min + " ~ " + max);
        }

        /** A long value within [min, max]. */
        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(this, path(path), () -> defaultValue),
                    o -> isIntegral(o) && ((Number) o).longValue() >= min && ((Number) o).longValue() <= max,
                    "Range: " + min + " ~ " + max);
        }

        /** A double value within [min, max]. */
        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(this, path(path), () -> defaultValue),
                    o -> (o instanceof Double || o instanceof Float)
                            && ((Number) o).doubleValue() >= min && ((Number) o).doubleValue() <= max,
                    "Range: " + min + " ~ " + max);
        }

        /** A list value whose every element passes the validator. */
        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                                                            Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(this, path(path), () -> defaultValue),
                    o -> o instanceof List<?> l && l.stream().allMatch(elementValidator), null);
        }

        /** The spec of every value defined. */
        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(storage, values, levelComments);
            built.forEach(v -> v.spec = spec);
            return spec;
        }

        private List<String> path(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            return full;
        }

        private <V extends ConfigValue<?>> V add(V value, Predicate<Object> validator, String extraComment) {
            String text = comment;
            if (extraComment != null) {
                text = text == null ? extraComment : text + "\n" + extraComment;
            }
            List<String> path = value.getPath();
            if (storage.contains(path)) {
                throw new IllegalArgumentException("Duplicate config value path: " + path);
            }
            storage.set(path, new ValueSpec(value, validator, text));
            values.set(path, value);
            built.add(value);
            comment = null;
            return value;
        }

        private static boolean isIntegral(Object o) {
            return o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte;
        }
    }

    // The spec of one value: validity and comment.
    private static final class ValueSpec {
        private final ConfigValue<?> value;
        private final Predicate<Object> validator;
        private final String comment;

        private ValueSpec(ConfigValue<?> value, Predicate<Object> validator, String comment) {
            this.value = value;
            this.validator = validator;
            this.comment = comment;
        }

        private boolean test(Object o) {
            return o != null && validator.test(o);
        }

        private Object getDefault() {
            return value.getDefault();
        }

        private Object toFile(Object v) {
            return value.toFile(v);
        }
    }

    /** One value of a spec. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final Supplier<T> defaultSupplier;
        private ForgeConfigSpec spec;

        ConfigValue(Builder parent, List<String> path, Supplier<T> defaultSupplier) {
            this.path = List.copyOf(path);
            this.defaultSupplier = defaultSupplier;
        }

        /** The value's path of section names and key. */
        public List<String> getPath() {
            return path;
        }

        /** The value in the bound config, or the default before one is bound. */
        @Override
        public T get() {
            if (spec == null || spec.childConfig == null) {
                return getDefault();
            }
            Object raw = spec.childConfig.get(path);
            return raw == null ? getDefault() : fromFile(raw);
        }

        /** The default value. */
        public T getDefault() {
            return defaultSupplier.get();
        }

        /** Sets the value in the bound config (saved by {@link #save()}). */
        public void set(T value) {
            if (spec == null || spec.childConfig == null) {
                throw new IllegalStateException("Cannot set config value before config is loaded: " + path);
            }
            spec.childConfig.set(path, toFile(value));
        }

        /** Saves the bound config. */
        public void save() {
            if (spec == null || spec.childConfig == null) {
                throw new IllegalStateException("Cannot save config value before config is loaded: " + path);
            }
            spec.save();
        }

        @SuppressWarnings("unchecked")
        T fromFile(Object raw) {
            return (T) raw;
        }

        Object toFile(Object value) {
            return value;
        }
    }

    /** A boolean value. */
    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Builder parent, List<String> path, Supplier<Boolean> defaultSupplier) {
            super(parent, path, defaultSupplier);
        }
    }

    /** An int value. */
    public static class IntValue extends ConfigValue<Integer> {
        IntValue(Builder parent, List<String> path, Supplier<Integer> defaultSupplier) {
            super(parent, path, defaultSupplier);
        }

        @Override
        Integer fromFile(Object raw) {
            return ((Number) raw).intValue();
        }
    }

    /** A long value. */
    public static class LongValue extends ConfigValue<Long> {
        LongValue(Builder parent, List<String> path, Supplier<Long> defaultSupplier) {
            super(parent, path, defaultSupplier);
        }

        @Override
        Long fromFile(Object raw) {
            return ((Number) raw).longValue();
        }
    }

    /** A double value. */
    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(Builder parent, List<String> path, Supplier<Double> defaultSupplier) {
            super(parent, path, defaultSupplier);
        }

        @Override
        Double fromFile(Object raw) {
            return ((Number) raw).doubleValue();
        }
    }

    /** An enum value, kept in the file as its constant's name. */
    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        EnumValue(Builder parent, List<String> path, Supplier<T> defaultSupplier, Class<T> type) {
            super(parent, path, defaultSupplier);
            this.type = type;
        }

        @Override
        T fromFile(Object raw) {
            if (type.isInstance(raw)) {
                return type.cast(raw);
            }
            for (T c : type.getEnumConstants()) {
                if (c.name().equalsIgnoreCase(raw.toString())) {
                    return c;
                }
            }
            return getDefault();
        }

        @Override
        Object toFile(Object value) {
            return value instanceof Enum<?> e ? e.name() : value;
        }
    }
}
