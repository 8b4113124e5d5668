package com.garravan.irt.common.model.devops;

import java.io.Serializable;

import lombok.Data;

/**
 * Email notification settings of a landscape, kept in its additional data.
 */
@Data
public class EmailNotificationConfig implements Serializable {
}
