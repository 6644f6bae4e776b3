package javax.a;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a numeric value that is not negative.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@javax.a.b.c_2(applicableTo = Number.class)
public @interface NonNegative {

    /**
     * Defaults to ALWAYS, so a bare annotation means the value is never negative.
     */
    javax.a.b.g when() default javax.a.b.g.ALWAYS;

    class NonNegativeChecker implements javax.a.b.f<NonNegative> {

        @Override
        public javax.a.b.g forConstantValue(NonNegative annotation, Object value) {
            // Any non-Number constant is reported as NEVER satisfying the rule.
            if (!(value instanceof Number)) {
                return javax.a.b.g.NEVER;
            }
            Number num = (Number) value;
            // Long, Double and Float are compared in their own type so that, for example, a Double
            // of -0.5 counts as negative instead of truncating to 0.
            boolean negative = num instanceof Long ? num.longValue() < 0 :
                    num instanceof Double ? num.doubleValue() < 0 :
                            num instanceof Float ? num.floatValue() < 0 :
                                    num.intValue() < 0;
            return negative ? javax.a.b.g.NEVER : javax.a.b.g.ALWAYS;
        }
    }
}
