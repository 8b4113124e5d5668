/*
 * Tags the files of a converted XSL program as XSL_PROGRAM.
 */
package com.garravan.irt.devops.pitocpimigration.resourceconversion;

public class XslProgramConversionResult extends ResourceConversionResult {

    @Override
    public ResourceType getType() {
        return ResourceType.XSL_PROGRAM;
    }
}
