package com.garravan.irt.rest;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.UserDao;
import com.garravan.irt.dao.service.UserSearchService;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

/**
 * Base of the controllers that return tracked objects to the UI.
 */
@RequiredArgsConstructor
public abstract class TrackedObjectAbstractController {

    protected final UserSearchService userSearchService;

    protected final UserDao userDao;

    /**
     * Shows the program's user name instead of the SAP user that changed an object, where the
     * organization maps that SAP user. The objects are changed in place, so call this only on
     * objects about to be returned, never on ones that will be saved.
     */
    protected void substituteChangeByValue(List<TrackedObject> trackedObjects, String organizationId) {
        // Read once for the whole list, not once per object.
        Map<String, String> sapUserNameToIrtUserName = userDao.getSapUserNameToIrtUserName(organizationId, false);
        for (TrackedObject trackedObject : trackedObjects) {
            String irtUserName = sapUserNameToIrtUserName.get(trackedObject.getChangeBy());
            // SAP users the organization has not mapped keep their original name.
            if (irtUserName != null) {
                trackedObject.setChangeBy(irtUserName);
            }
        }
    }
}
