package com.garravan.irt.devops.namingvalidation.domain;

import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the naming convention rules CSV of an agent: a header line, then one rule a line with the
 * columns name;objectType;ruleType;ruleValue (comma-separated files are read too).
 */
@Slf4j
public final class NamingConventionRuleCsvRowConverter {

    private NamingConventionRuleCsvRowConverter() {
    }

    /**
     * Malformed content gives an empty list, which the caller treats as "no rules".
     */
    public static List<NamingConventionRuleCsvRow> convertCsvStringToObject(String rulesCsv) {
        List<NamingConventionRuleCsvRow> rows = new ArrayList<>();
        if (StringUtils.isBlank(rulesCsv)) {
            return rows;
        }
        String firstLine = rulesCsv.lines().findFirst().orElse("");
        // The separator is chosen from the header line only: any ';' there selects semicolon,
        // otherwise comma. If the header uses ';' and the data rows use ',', every row reads as
        // one column and is skipped.
        char separator = firstLine.contains(";") ? ';' : ',';
        try (CSVReader reader = new CSVReaderBuilder(new StringReader(rulesCsv))
            .withCSVParser(new CSVParserBuilder().withSeparator(separator).build())
            .withSkipLines(1)
            .build()) {
            for (String[] columns : reader.readAll()) {
                // Rows with fewer than four columns, or with a blank name, type or rule type, are
                // skipped without a log. A blank rule value is kept.
                if (columns.length < 4 || StringUtils.isAnyBlank(columns[0], columns[1], columns[2])) {
                    continue;
                }
                rows.add(new NamingConventionRuleCsvRow(columns[0].trim(), columns[1].trim(), columns[2].trim().toUpperCase(), columns[3].trim()));
            }
        } catch (IOException | CsvException ex) {
            log.warn("Naming convention rules CSV cannot be read: {}", ex.getMessage());
            // A new list is returned, so rows read before the error are dropped too.
            return new ArrayList<>();
        }
        return rows;
    }
}
