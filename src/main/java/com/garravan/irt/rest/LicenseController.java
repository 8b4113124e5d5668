/*
 * Handles license requests, sync, upload, reading and checks under /api/license for the caller's
 * organization. LicensePersistenceService stores and loads licenses and LicenseService validates
 * them; each endpoint passes it the organization id from UserSearchService. Signed license data is
 * accepted either as a JSON array of object licenses, which is validated before saving, or as a
 * single product license, parsed with the injected JSON ObjectMapper.
 */
package com.garravan.irt.rest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.dto.license.RequestObjectLicenseDto;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.license.IrtLicense;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.license.LicenseModelVersion;
import com.garravan.irt.license.ObjectLicense;
import com.garravan.irt.license.ProductLicense;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.LicensePersistenceService;
import com.garravan.irt.service.LicenseService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/license")
public class LicenseController {

    private final LicensePersistenceService licensePersistenceService;

    private final LicenseService licenseService;

    private final UserSearchService userSearchService;

    /**
     * The bean named jsonObjectMapper, chosen by the qualifier on the constructor parameter; it
     * parses signed license data.
     */
    private final ObjectMapper jsonObjectMapper;

    public LicenseController(
            LicensePersistenceService licensePersistenceService,
            LicenseService licenseService,
            UserSearchService userSearchService,
            @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper
    ) {
        this.licensePersistenceService = licensePersistenceService;
        this.licenseService = licenseService;
        this.userSearchService = userSearchService;
        this.jsonObjectMapper = jsonObjectMapper;
    }

    @PostMapping(path = "/request-object-licenses", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTLicenseRequester"})
    public ResponseDto requestObjectLicenses(@RequestBody List<RequestObjectLicenseDto> requestObjectLicenseDtoList) {
        log.debug("POST /api/license/request-object-licenses. Request body: {}", requestObjectLicenseDtoList);
        licensePersistenceService.requestObjectLicenses(requestObjectLicenseDtoList, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Object Licenses were successfully added");
    }

    @PostMapping(value = "/sync", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto syncLicense(@RequestBody(required = false) String licenseId) {
        log.debug("POST /api/license/sync");
        licensePersistenceService.syncLicense(licenseId, userSearchService.retrieveOrganizationId(), true, true);
        return ResponseDto.create().message("License has been synchronized");
    }

    @PostMapping(value = "/save-signed-license-data", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto saveSignedLicenseData(@RequestBody String licenseData) {
        log.debug("POST /api/license/save-signed-license-data");
        try {
            // The format is chosen by the first character alone: "[" means a list of object
            // licenses, anything else is parsed as one ProductLicense; a body such as " [ ... ]"
            // with leading whitespace therefore takes the product branch.
            if (licenseData.startsWith("[")) {
                List<ObjectLicense> objectLicenses = jsonObjectMapper.readValue(licenseData, new TypeReference<List<ObjectLicense>>() {});
                // Checked against the latest license model version; an invalid list throws here
                // and is turned into an ApplicationException by the catch below.
                if (!licenseService.validateObjectLicenses(objectLicenses, LicenseModelVersion.getLatestVersion())) {
                    throw new IllegalArgumentException("Provided object licenses are not valid");
                }
                licensePersistenceService.saveObjectLicenses(objectLicenses, userSearchService.retrieveOrganizationId());
            } else {
                ProductLicense productLicense = jsonObjectMapper.readValue(licenseData, ProductLicense.class);
                licensePersistenceService.saveProductLicenseByModel(productLicense, userSearchService.retrieveOrganizationId());
            }
        } catch (Exception ex) {
            String errorMessage = String.format("Couldn't save signed license data: %s", ex.getMessage());
            log.error(errorMessage, ex);
            throw new ApplicationException(errorMessage);
        }
        return ResponseDto.create().message("License has been saved");
    }

    @GetMapping(produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getLicense() {
        log.debug("GET /api/license");
        IrtLicense irtLicense = licensePersistenceService.getIrtLicenseByOrganizationId(userSearchService.retrieveOrganizationId(), true, false);
        // Validity is computed at read time and set on the object before it is returned.
        irtLicense.setValid(licenseService.validateLicense(irtLicense));
        // Validation has already run on the license as loaded when stubLicenseIdAndSecretKey is
        // applied to the object returned to the client.
        irtLicense.stubLicenseIdAndSecretKey();
        return ResponseDto.create().data(irtLicense);
    }

    @PostMapping(path = "/validate-devops-or-documentation-license", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto validateDevOpsOrDocumentationLicense() {
        log.debug("POST /api/license/validate-devops-or-documentation-license");
        // The result is not inspected; the success message is returned whenever this call
        // completes without throwing.
        licenseService.validateDevOpsOrDocumentationLicenseEndDate(userSearchService.retrieveOrganizationId(), true, false);
        return ResponseDto.create().message("License is successfully validated");
    }

    @PostMapping(path = "/validate-pi-to-cpi-migration-or-documentation-license", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto validateMigrationOrDocumentationLicense() {
        log.debug("POST /api/license/validate-pi-to-cpi-migration-or-documentation-license");
        // Like the DevOps check above, success is assumed when the validation call returns
        // normally.
        licenseService.validatePiToCpiMigrationOrDocumentationLicenseEndDate(userSearchService.retrieveOrganizationId(), true, false);
        return ResponseDto.create().message("License is successfully validated");
    }
}
