package com.garravan.irt.changetracking;

import java.util.List;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Packages whose technical name starts with one of the configured prefixes are left out of every
 * Cloud Integration synchronization.
 */
@Slf4j
@Service
public class CpiPackagesFilterService {

    @Getter
    private final List<String> excludePackagePrefixes;

    /**
     * Blank entries are dropped and the rest trimmed, so an empty property leaves no prefixes and
     * no package is skipped.
     */
    public CpiPackagesFilterService(@Value("${irt.config.exclude-package-prefixes:}") List<String> excludePackagePrefixes) {
        this.excludePackagePrefixes = excludePackagePrefixes.stream().filter(StringUtils::isNotBlank).map(String::trim).toList();
    }

    /**
     * A null name is never skipped. The match is a case-sensitive prefix test.
     */
    public boolean checkIfPackageShouldBeSkipped(String packageTechnicalName) {
        return packageTechnicalName != null && excludePackagePrefixes.stream().anyMatch(packageTechnicalName::startsWith);
    }
}
