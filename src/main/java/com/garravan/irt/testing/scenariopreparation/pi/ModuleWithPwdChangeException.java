/*
 * Unchecked exception type with no members or constructors of its own.
 */
package com.garravan.irt.testing.scenariopreparation.pi;

public class ModuleWithPwdChangeException extends RuntimeException {
}
