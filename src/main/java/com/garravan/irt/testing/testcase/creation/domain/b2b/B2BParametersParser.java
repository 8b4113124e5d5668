/*
 * Reads B2B interchange parameters from an EDIFACT or X12 payload by evaluating segment and
 * element expressions through DocumentHelper. The values are packed into a B2BParameters record
 * with a fixed document standard name. Any other file type, null included, is rejected with an
 * ApplicationException.
 */
package com.garravan.irt.testing.testcase.creation.domain.b2b;

import com.garravan.commons.DocumentHelper;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.exception.ApplicationException;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the interchange envelope of EDIFACT (UNB/UNH) and X12 (ISA/GS/ST) payloads.
 */
public final class B2BParametersParser {

    private static final String EDIFACT_DOCUMENT_STANDARD = "UN-EDIFACT";
    private static final String X12_DOCUMENT_STANDARD = "ASC-X12";

    private B2BParametersParser() {
    }

    /**
     * For EDIFACT the message version joins version and release; if one is missing only the other
     * is used, and if both are missing it is "" rather than null.
     */
    public static B2BParameters extractB2BParametersFromPayload(byte[] payload, FileType fileType) {
        if (FileType.EDIFACT.equals(fileType)) {
            return new B2BParameters(
                EDIFACT_DOCUMENT_STANDARD,
                value(fileType, "UNH.2.1", payload),
                // Version and release together, e.g. "D" and "96A" give "D96A".
                StringUtils.defaultString(value(fileType, "UNH.2.2", payload)) + StringUtils.defaultString(value(fileType, "UNH.2.3", payload)),
                value(fileType, "UNB.2.1", payload),
                value(fileType, "UNB.2.2", payload),
                value(fileType, "UNB.3.1", payload),
                value(fileType, "UNB.3.2", payload)
            );
        }
        // For X12 the version comes from GS.8, and each identifier is read from the ISA element
        // after its qualifier: sender ISA.6 after ISA.5, receiver ISA.8 after ISA.7.
        if (FileType.X12.equals(fileType)) {
            return new B2BParameters(
                X12_DOCUMENT_STANDARD,
                value(fileType, "ST.1", payload),
                value(fileType, "GS.8", payload),
                value(fileType, "ISA.6", payload),
                value(fileType, "ISA.5", payload),
                value(fileType, "ISA.8", payload),
                value(fileType, "ISA.7", payload)
            );
        }
        throw new ApplicationException(String.format("B2B parameters can be read only from EDIFACT and X12 payloads, but the payload is %s", fileType));
    }

    /**
     * Trimmed to null, so absent or blank values reach the record as null; B2BParameters turns
     * them into empty parts when building its default message and partner.
     */
    private static String value(FileType fileType, String expression, byte[] payload) {
        return StringUtils.trimToNull(DocumentHelper.extractMessageValueFromPayload(fileType, expression, payload));
    }
}
