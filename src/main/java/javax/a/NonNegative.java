/*
 * Declares a runtime-retained type qualifier for numbers that are not negative, with a nested
 * validator that judges a constant value: a value that is not a Number gets NEVER, a negative
 * number gets NEVER, and any other number gets ALWAYS.
 */
package javax.a;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.annotation.meta.TypeQualifier;
import javax.annotation.meta.TypeQualifierValidator;
import javax.annotation.meta.When;

/**
 * Marks a numeric value that is not negative.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@TypeQualifier(applicableTo = Number.class)
public @interface NonNegative {

    When when() default When.ALWAYS;

    class NonNegativeChecker implements TypeQualifierValidator<NonNegative> {

        @Override
        public When forConstantValue(NonNegative annotation, Object value) {
            if (!(value instanceof Number)) {
                return When.NEVER;
            }
            Number num = (Number) value;
            // Long, Double and Float are compared in their own type, and any other Number, such as
            // Integer or Short, goes through intValue(). A Double or Float NaN counts as not
            // negative, because NaN < 0 is false.
            boolean negative = num instanceof Long ? num.longValue() < 0 :
                    num instanceof Double ? num.doubleValue() < 0 :
                            num instanceof Float ? num.floatValue() < 0 :
                                    num.intValue() < 0;
            return negative ? When.NEVER : When.ALWAYS;
        }
    }
}
