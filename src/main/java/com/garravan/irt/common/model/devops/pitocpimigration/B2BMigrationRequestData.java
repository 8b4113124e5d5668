/*
 * Serializable set of choices for a B2B migration: an agreement template and a scenario, then a
 * company side and a partner profile side. Each side has a system, a type system, a type system
 * version, a channel and identifiers. It is stored as the request part of B2BMigrationItem's
 * additional data JSON.
 */
package com.garravan.irt.common.model.devops.pitocpimigration;

import com.garravan.integration.tpm.entity.B2BScenarioInAgreementTemplate;
import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.integration.tpm.entity.trading.System;

import java.io.Serializable;

import lombok.Data;

/**
 * The choices a user makes to migrate a PI operation mapping into a B2B scenario of Trading
 * Partner Management.
 */
@Data
public class B2BMigrationRequestData implements Serializable {

    private String selectedAgreementTemplateGroupId;

    private B2BScenarioInAgreementTemplate selectedB2BScenario;

    private String selectedCompanyOrSubsidiaryGroupId;

    private String selectedCompanySystemId;

    private String selectedCompanyTypeSystemId;

    private String selectedCompanyTypeSystemVersionId;

    private Channel selectedCompanyChannel;

    private String companyTypeSystemIdentifierOnCompanySide;

    private String partnerProfileTypeSystemIdentifierOnCompanySide;

    private String selectedPartnerProfileGroupId;

    /**
     * Only the partner side keeps a whole System object next to its id; the company side holds ids
     * alone.
     */
    private System selectedPartnerProfileSystem;

    private String selectedPartnerProfileSystemId;

    private String selectedPartnerProfileTypeSystemId;

    private String selectedPartnerProfileTypeSystemVersionId;

    private Channel selectedPartnerProfileChannel;

    private String partnerProfileTypeSystemIdentifierOnPartnerProfileSide;

    private String companyTypeSystemIdentifierOnPartnerProfileSide;

    private boolean useGenericMapping;

    private boolean createGenericMapping;

    private String genericPostfix;

    private String b2bMigrationItemIdForWhichGenericMappingWasCreated;
}
