package mirror;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Joins a mirror class to the real class it mirrors.
 */
public class RefClass {

    /**
     * Fills each static RefLong field of the mirror class with a handle on the real class's field
     * of the same name, and returns the real class.
     */
    public static Class<?> load(Class<?> mirrorClass, Class<?> realClass) {
        for (Field field : mirrorClass.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == RefLong.class) {
                try {
                    field.set(null, new RefLong(realClass.getDeclaredField(field.getName())));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("no field " + field.getName() + " in " + realClass, e);
                }
            }
        }
        return realClass;
    }
}
