/*
 * Request to run an XSLT template on the XML of a source PI channel.
 */
package com.garravan.irt.devops.pitocpimigration.dto.request;

import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;

import lombok.Data;
import lombok.ToString;

@Data
@ToString(of = {"iflowTrackedObjectId", "profileType"})
public class RunXsltTemplateRequest {

    private String sourcePiChannelXml;

    private String xsltTemplate;

    private String iflowTrackedObjectId;

    private ProfileType profileType;
}
