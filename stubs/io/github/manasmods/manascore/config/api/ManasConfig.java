// Stand-in for ManasCore's ManasConfig: a TOML file under the config folder, read into and written from the public fields.
package io.github.manasmods.manascore.config.api;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import dev.architectury.platform.Platform;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public abstract class ManasConfig {
    private CommentedFileConfig config;

    /** Path below the config folder, without the .toml extension. */
    public abstract String getFileName();

    public Path getConfigPath() {
        return Platform.getConfigFolder().resolve(getFileName() + ".toml");
    }

    /** The loaded file, or null before the first load. */
    public CommentedFileConfig getConfig() {
        return config;
    }

    /** Reads the file into the fields (keeping defaults for missing entries), then writes every field back. */
    public void load() {
        Path path = getConfigPath();
        try {
            Files.createDirectories(path.getParent());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + path.getParent(), e);
        }
        if (config != null) config.close();
        config = CommentedFileConfig.builder(path).sync().preserveInsertionOrder().build();
        if (Files.exists(path)) config.load();
        read(config, "", this);
        save();
    }

    /** Writes the fields and their comments into the file. */
    public void save() {
        if (config == null) {
            load();
            return;
        }
        write(config, "", this);
        config.save();
    }

    private static List<Field> fields(Object holder) {
        List<Field> fields = new ArrayList<>();
        for (Field field : holder.getClass().getFields()) {
            int mods = field.getModifiers();
            if (!Modifier.isStatic(mods) && !Modifier.isFinal(mods) && !Modifier.isTransient(mods)) fields.add(field);
        }
        return fields;
    }

    private static void read(Config file, String prefix, Object holder) {
        for (Field field : fields(holder)) {
            String path = prefix + field.getName();
            Object value = file.get(path);
            try {
                if (ManasSubConfig.class.isAssignableFrom(field.getType())) {
                    Object section = field.get(holder);
                    if (section != null && value instanceof Config) read(file, path + ".", section);
                } else if (value != null) {
                    field.set(holder, getFieldValueConverted(field, value));
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // A value that does not fit keeps the field's default.
            }
        }
    }

    private static void write(CommentedConfig file, String prefix, Object holder) {
        for (Field field : fields(holder)) {
            String path = prefix + field.getName();
            try {
                Object value = field.get(holder);
                if (value instanceof ManasSubConfig) {
                    write(file, path + ".", value);
                } else if (value != null) {
                    file.set(path, value instanceof Enum<?> e ? e.name() : value instanceof List<?> l ? new ArrayList<>(l) : value);
                }
                Comment comment = field.getAnnotation(Comment.class);
                if (comment != null) file.setComment(path, " " + comment.value());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Converts a value read from TOML to the field's type (numbers, enums, typed lists). */
    public static Object getFieldValueConverted(Field field, Object value) {
        return convert(field.getType(), field.getGenericType(), value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Class<?> type, Type generic, Object value) {
        if (value == null) return null;
        if (value instanceof Number n) {
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == float.class || type == Float.class) return n.floatValue();
            if (type == short.class || type == Short.class) return n.shortValue();
            if (type == byte.class || type == Byte.class) return n.byteValue();
        }
        if (type.isEnum() && value instanceof String s) return Enum.valueOf((Class) type, s);
        if (List.class.isAssignableFrom(type) && value instanceof List<?> list) {
            Type element = generic instanceof ParameterizedType p ? p.getActualTypeArguments()[0] : Object.class;
            Class<?> elementClass = element instanceof Class<?> c ? c : Object.class;
            List<Object> out = new ArrayList<>(list.size());
            for (Object item : list) out.add(convert(elementClass, element, item));
            return out;
        }
        if (type == String.class) return value.toString();
        return value;
    }
}
