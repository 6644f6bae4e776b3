package mirror;

import java.lang.reflect.Field;

/**
 * A handle on a long field of a real class, hidden or final as it may be.
 */
public class RefLong {
    private final Field field;

    public RefLong(Field field) {
        this.field = field;
        field.setAccessible(true);
    }

    public long get(Object object) {
        try {
            return field.getLong(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public void set(Object object, long value) {
        try {
            field.setLong(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
