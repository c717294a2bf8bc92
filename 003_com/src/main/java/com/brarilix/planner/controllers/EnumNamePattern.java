/*
 * Bean Validation constraint for enum fields and parameters: the nested Validator compiles the
 * annotation's regexp once in initialize, then isValid checks each value's name() against it.
 */
package com.brarilix.planner.controllers;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;
import java.util.regex.Pattern;

/**
 * The name of the annotated enum value must match regexp; null is valid.
 */
@Documented
@Target({FIELD, PARAMETER})
@Retention(RUNTIME)
@Constraint(validatedBy = EnumNamePattern.Validator.class)
public @interface EnumNamePattern {

    String regexp();

    // The {regexp} placeholder is filled from the annotation's own attribute.
    String message() default "must match \"{regexp}\"";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<EnumNamePattern, Enum<?>> {

        private Pattern pattern;

        @Override
        public void initialize(EnumNamePattern annotation) {
            pattern = Pattern.compile(annotation.regexp());
        }

        @Override
        public boolean isValid(Enum<?> value, ConstraintValidatorContext context) {
            // matches() needs the whole name to fit, so regexp "A|B" accepts B but rejects AB.
            return value == null || pattern.matcher(value.name()).matches();
        }
    }
}
