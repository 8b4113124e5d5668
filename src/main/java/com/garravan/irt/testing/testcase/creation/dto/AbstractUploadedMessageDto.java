package com.garravan.irt.testing.testcase.creation.dto;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.testing.utils.ByteArray;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * One message file of a manual test case upload with the data the user gave for it.
 */
@Getter
@Setter
@ToString(exclude = "payload")
public abstract class AbstractUploadedMessageDto {

    /**
     * Left out of toString, so payload bytes do not appear in log output.
     */
    private ByteArray payload;

    private String payloadFilename;

    private String orderNumber;

    // ISO-8601, with or without offset; a value without offset is read as UTC.
    private String processingDate;

    /**
     * A blank date gives null. The offset form is tried first and the local form at UTC second.
     * Only when both fail is the error raised, naming the file.
     */
    public Date getProcessingDateAsDate() {
        if (StringUtils.isBlank(processingDate)) {
            return null;
        }
        try {
            return Date.from(Instant.parse(processingDate));
        } catch (DateTimeParseException ex) {
            try {
                return Date.from(LocalDateTime.parse(processingDate).toInstant(ZoneOffset.UTC));
            } catch (DateTimeParseException nestedEx) {
                throw new ApplicationException(String.format("Processing date %s of %s is not an ISO-8601 date", processingDate, payloadFilename), nestedEx);
            }
        }
    }
}
