/*
 * Models a binary payload stored for an organization, with JSON metadata (name, extension, file
 * type, hash) kept as a string in additionalData. The payload can be zipped in place, and unzipped
 * either in place or as a separate array; it can also be turned into UTF-8 text for display.
 * Metadata is parsed lazily from additionalData into a cached object. The setter drops that cache
 * and serializeAdditionalData writes the cached object back, so changes to the parsed metadata
 * reach the string only once serializeAdditionalData is called.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.commons.ZipUtils;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString(callSuper = true)
public class BlobStoreEntry extends AbstractEntity {

    // Long enough for a readable preview of an attachment, short enough for a REST response.
    private static final int STRINGIFIED_PAYLOAD_MAX_LENGTH = 10000;

    /**
     * This is the zip entry name used when getNameWithExtension returns null or a blank name.
     */
    private static final String DEFAULT_ENTRY_NAME = "payload";

    private String organizationId;

    private BlobStoreEntryType entryType;

    @ToString.Exclude
    private byte[] payload;

    private boolean compressed;

    private long payloadSize;

    private Date creationDate;

    private String createdBy;

    private String additionalData;

    @JsonIgnore
    @ToString.Exclude
    private AdditionalData deserializedAdditionalData;

    // Text form of the payload for the UI; filled on demand and never stored.
    @ToString.Exclude
    private String stringifiedPayload;

    // Callers link the entry's id to its owner (a tracked object, a message) before it is stored.
    public BlobStoreEntry() {
        // Each new entry gets a random UUID id, so a copy made through copyBlobStoreEntry never
        // shares the source's id.
        super(UUID.randomUUID().toString());
    }

    /**
     * Copies everything but the id, so the copy is stored as a new entry.
     */
    public static BlobStoreEntry copyBlobStoreEntry(BlobStoreEntry source) {
        if (source == null) {
            return null;
        }
        BlobStoreEntry copy = new BlobStoreEntry();
        copy.organizationId = source.organizationId;
        copy.entryType = source.entryType;
        // The copy gets its own byte array, so writes into one array do not show in the other. The
        // cached parsed metadata is not carried over; the copy parses additionalData on first use.
        copy.payload = source.payload != null ? source.payload.clone() : null;
        copy.compressed = source.compressed;
        copy.payloadSize = source.payloadSize;
        copy.creationDate = source.creationDate;
        copy.createdBy = source.createdBy;
        copy.additionalData = source.additionalData;
        return copy;
    }

    public void compress() throws IOException {
        // When the payload is already compressed or absent, nothing happens, so calling compress
        // twice never zips the data twice.
        if (compressed || payload == null) {
            return;
        }
        // The zip entry is named from the metadata, so compressing needs readable additionalData.
        // Invalid JSON throws DataDeserializationException here.
        payload = ZipUtils.compress(payload, StringUtils.defaultIfBlank(getNameWithExtension(), DEFAULT_ENTRY_NAME));
        compressed = true;
    }

    public void compressSuppressingIOException() {
        try {
            compress();
        } catch (IOException ex) {
            // Wraps the checked IOException as an UncheckedIOException, so compressing can be
            // called where checked exceptions are not allowed.
            throw new UncheckedIOException("Couldn't compress payload of blob store entry " + id, ex);
        }
    }

    public void decompress() throws IOException {
        // The compressed flag, not the content of the bytes, decides whether the payload is
        // unzipped.
        if (!compressed || payload == null) {
            return;
        }
        payload = ZipUtils.decompress(payload);
        compressed = false;
    }

    /**
     * Leaves the stored payload as it is.
     */
    @JsonIgnore
    public byte[] getDecompressedPayload() {
        // When the payload is not compressed, the stored array itself is returned, so changes to
        // the result change the entry. A compressed payload yields a freshly unzipped array and
        // keeps the stored bytes zipped.
        if (!compressed || payload == null) {
            return payload;
        }
        try {
            return ZipUtils.decompress(payload);
        } catch (IOException ex) {
            throw new UncheckedIOException("Couldn't decompress payload of blob store entry " + id, ex);
        }
    }

    public BlobStoreEntry stringifyPayload() {
        byte[] decompressedPayload = getDecompressedPayload();
        // The bytes are read as UTF-8, and a null payload leaves stringifiedPayload null.
        stringifiedPayload = decompressedPayload != null ? new String(decompressedPayload, StandardCharsets.UTF_8) : null;
        return this;
    }

    public void stringifyAndTruncatePayload() {
        stringifyPayload();
        // Keeps at most the first 10000 characters, so a 25000-character payload is cut to 10000;
        // null passes through unchanged.
        stringifiedPayload = StringUtils.truncate(stringifiedPayload, STRINGIFIED_PAYLOAD_MAX_LENGTH);
    }

    public void clearPayload() {
        payload = null;
    }

    @JsonIgnore
    public String getNameWithExtension() {
        String name = getDeserializedAdditionalData().getName();
        String extension = getDeserializedAdditionalData().getExtension();
        // With no extension, or a name that already ends in it (case ignored), the name is
        // returned as is. For example, name "Order.XML" with extension "xml" stays "Order.XML",
        // while "Order" becomes "Order.xml".
        if (StringUtils.isBlank(extension) || StringUtils.endsWithIgnoreCase(name, "." + extension)) {
            return name;
        }
        return name + "." + extension;
    }

    @JsonIgnore
    public String getNameWithoutExtension() {
        String name = getDeserializedAdditionalData().getName();
        // Uses determineExtension, so an extension found only in the name is removed too. For
        // example, "report.PDF" with no stored extension gives "pdf", and 10 - 3 - 1 = 6
        // characters are kept, giving "report".
        String extension = determineExtension();
        if (StringUtils.isNotEmpty(extension) && StringUtils.endsWithIgnoreCase(name, "." + extension)) {
            return name.substring(0, name.length() - extension.length() - 1);
        }
        return name;
    }

    /**
     * The stored extension, else the one of the name; lower case, empty when neither has one.
     */
    public String determineExtension() {
        String extension = getDeserializedAdditionalData().getExtension();
        if (StringUtils.isBlank(extension)) {
            String name = getDeserializedAdditionalData().getName();
            // A null name or a name without a dot gives an empty extension, and "archive.tar.gz"
            // gives "gz".
            extension = name != null && name.contains(".") ? StringUtils.substringAfterLast(name, ".") : "";
        }
        // A stored extension such as ".XML" becomes "xml".
        return StringUtils.removeStart(extension, ".").toLowerCase();
    }

    public AdditionalData getDeserializedAdditionalData() {
        // Parsed once and then cached; only setAdditionalData resets the cache.
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Dropping the cache first makes the next getDeserializedAdditionalData parse the new
        // string instead of returning the old metadata.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // When nothing is cached, this parses additionalData and writes it back, so a null string
        // turns into the JSON of an empty AdditionalData.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for BlobStoreEntry model.", additionalData), ex);
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            // A null string gives empty metadata with every field null or false. The shared mapper
            // ignores unknown properties, and invalid JSON throws DataDeserializationException.
            return serializedAdditionalData != null
                ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                : new AdditionalData();
        } catch (IOException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for BlobStoreEntry model.", serializedAdditionalData), ex);
        }
    }

    /**
     * This is the metadata stored as JSON in additionalData, and its field names are the JSON
     * keys.
     */
    @Getter
    @Setter
    @ToString
    public static class AdditionalData implements Serializable {

        private String name;

        private String extension;

        private FileType fileType;

        private String payloadHash;

        private boolean hasConfidentialData;

        private String ticketId;
    }
}
