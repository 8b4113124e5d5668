/*
 * Tags the files of a converted Java program as JAVA_PROGRAM.
 */
package com.garravan.irt.devops.pitocpimigration.resourceconversion;

public class JavaProgramConversionResult extends ResourceConversionResult {

    @Override
    public ResourceType getType() {
        return ResourceType.JAVA_PROGRAM;
    }
}
