/*
 * Holds a package file document as raw bytes rather than as a zip, under the file name taken from
 * the tracked object's additional data. Because isArchive returns false, the fingerprint is a hash
 * of the bytes themselves.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * A file document of a package; the content is the file itself, saved under its file name.
 */
@Getter
@ToString(callSuper = true)
public class CpiFileDocumentModel extends CpiObjectModel {

    private final String fileName;

    private CpiFileDocumentModel(String technicalName, byte[] bundledModel, String fileName) {
        super(technicalName, bundledModel);
        this.fileName = fileName;
    }

    public static CpiFileDocumentModel create(String technicalName, byte[] bundledModel, String fileName) {
        return new CpiFileDocumentModel(technicalName, bundledModel, fileName);
    }

    @Override
    protected boolean isArchive() {
        return false;
    }

    @Override
    @JsonIgnore
    public MutablePair<String, byte[]> getModelFileNameAndContent() {
        // Falls back to the technical name when no file name was given: with fileName null and
        // technical name "Doc1", the result is ("Doc1", content).
        return MutablePair.of(fileName != null ? fileName : getTechnicalName(), getBundledModel());
    }
}
