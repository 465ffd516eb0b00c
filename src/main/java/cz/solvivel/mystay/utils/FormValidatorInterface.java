/*
 * Single-method contract that reports whether a string value passes one form check.
 */
package cz.solvivel.mystay.utils;

public interface FormValidatorInterface {
    boolean isValid(String value);
}
