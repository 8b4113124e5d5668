package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.dto.filter.TrackedObjectFilter;

import lombok.Data;

/**
 * A search in the tracked objects of one agent: a page of the list, optionally narrowed by a
 * text or XPath query in the payloads or by a semantic (embedding) query. Pages start at 1.
 */
@Data
public class CttObjectSearchRequest {

    private String agentId;
    private String groupId;
    private String searchQuery;
    private String embeddingSearchQuery;
    private boolean searchInPayloads;
    private boolean recursive;
    private boolean lastOnly;
    private boolean showDeletedObjects;
    private boolean onlyReleasedVersions;
    private int currentPage = 1;
    /**
     * Has no default, so it is 0 when the body omits it.
     */
    private int countOfObjectsOnPage;
    /**
     * Holds only the raw fields. toTrackedObjectFilter turns them into the filter for one
     * organization.
     */
    private TrackedObjectFilterRequest trackedObjectsRequest;

    // Built on the server from trackedObjectsRequest, never read from the request body.
    private TrackedObjectFilter trackedObjectFilter;
}
