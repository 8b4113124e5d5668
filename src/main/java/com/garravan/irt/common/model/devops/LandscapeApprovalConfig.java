/*
 * Record of whether a landscape needs approval, who reviews it, and the label of its items.
 */
package com.garravan.irt.common.model.devops;

import com.garravan.irt.common.model.projection.UserInfo;

import java.util.List;

public record LandscapeApprovalConfig(boolean requireApproval, List<UserInfo> reviewers, String landscapeItemLabel) {
}
