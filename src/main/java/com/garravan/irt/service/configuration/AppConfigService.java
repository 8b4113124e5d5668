package com.garravan.irt.service.configuration;

import com.garravan.irt.config.LogonMode;
import com.garravan.irt.rest.dto.AppConfigDto;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The features of this installation that depend on its settings, first of all the logon mode.
 */
@Service
public class AppConfigService {

    private final LogonMode logonMode;

    /**
     * Defaults to FORM_LOGON when the property is unset. Spring maps the text to a LogonMode
     * constant by name, so an unknown value stops the bean from being created.
     */
    public AppConfigService(@Value("${irt.config.logon-mode:FORM_LOGON}") LogonMode logonMode) {
        this.logonMode = logonMode;
    }

    /**
     * Both flags are derived from the mode on every call, so they always agree with it.
     */
    public AppConfigDto getFeaturesState() {
        AppConfigDto appConfigDto = new AppConfigDto();
        appConfigDto.setLogonMode(logonMode);
        appConfigDto.setFormLogonEnabled(logonMode.isFormLogonEnabled());
        appConfigDto.setSsoLogonEnabled(logonMode.isSsoLogonEnabled());
        return appConfigDto;
    }
}
