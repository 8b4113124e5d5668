package com.garravan.irt.devops.pitocpimigration.dto;

/**
 * How receiver and interface determination of the pipeline is stored in the Partner Directory.
 */
public enum XsltMode {
    P2P,
    SINGLE_XSLT,
    MULTIPLE_XSLTS
}
