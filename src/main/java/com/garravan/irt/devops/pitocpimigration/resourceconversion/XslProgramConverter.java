package com.garravan.irt.devops.pitocpimigration.resourceconversion;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;
import com.garravan.irt.devops.pitocpimigration.utils.FileNameFormatter;

import lombok.Getter;

/**
 * An XSL archive program becomes an XSLT mapping of the iFlow, or the shared mapping of that name.
 */
public class XslProgramConverter implements ResourceConverter {

    private final String archiveProgramName;
    @Getter
    private final byte[] payload;
    private final SharedArtifactRegistry sharedArtifactRegistry;

    public XslProgramConverter(String archiveProgramName, byte[] payload, SharedArtifactRegistry sharedArtifactRegistry) {
        this.archiveProgramName = archiveProgramName;
        this.payload = payload;
        this.sharedArtifactRegistry = sharedArtifactRegistry;
    }

    /**
     * Works for the tracked object name and for the file name made of it, so the check and the
     * migration name the file alike.
     */
    public static String buildFileName(String archiveProgramName) {
        String fileName = FileNameFormatter.formatStringForFileName(archiveProgramName);
        return fileName.endsWith(".xsl") ? fileName : fileName + ".xsl";
    }

    @Override
    public XslProgramConversionResult convert() {
        String fileName = buildFileName(archiveProgramName);
        byte[] sharedMapping = sharedArtifactRegistry.matchWithSharedArtifact(fileName, TrackedObjectType.MAPPING);
        XslProgramConversionResult result = new XslProgramConversionResult();
        result.getFiles().put(ResourceConversionResult.MAPPING_FOLDER + fileName, sharedMapping != null ? sharedMapping : payload);
        return result;
    }
}
