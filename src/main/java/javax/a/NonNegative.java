package javax.a;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a numeric value that is not negative.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@javax.annotation.meta.TypeQualifier(applicableTo = Number.class)
public @interface NonNegative {

    /**
     * Defaults to ALWAYS, so a bare annotation means the value is never negative.
     */
    javax.annotation.meta.When when() default javax.annotation.meta.When.ALWAYS;

    class NonNegativeChecker implements javax.annotation.meta.TypeQualifierValidator<NonNegative> {

        @Override
        public javax.annotation.meta.When forConstantValue(NonNegative annotation, Object value) {
            // Any non-Number constant is reported as NEVER satisfying the rule.
            if (!(value instanceof Number)) {
                return javax.annotation.meta.When.NEVER;
            }
            Number num = (Number) value;
            // Long, Double and Float are compared in their own type so that, for example, a Double
            // of -0.5 counts as negative instead of truncating to 0.
            boolean negative = num instanceof Long ? num.longValue() < 0 :
                    num instanceof Double ? num.doubleValue() < 0 :
                            num instanceof Float ? num.floatValue() < 0 :
                                    num.intValue() < 0;
            return negative ? javax.annotation.meta.When.NEVER : javax.annotation.meta.When.ALWAYS;
        }
    }
}
