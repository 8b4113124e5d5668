/*
 * Carries a search query and result limit, checks both, cleans the query text and prefixes it with
 * a fixed label to form the text used for embedding.
 */
package com.garravan.irt.service.iflowsearchcontent.infrastructure.web.dto;

import com.garravan.irt.common.util.Validator;

import java.text.Normalizer;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class BpmnSearchRequest {

    private String query;

    private int limit;

    public void validate() {
        Validator<IllegalArgumentException> validator = Validator.requestValidator(true);

        validator.requireStringIsNotBlank(query, "Query must not be empty.");
        if (query != null) {
            String cleanedQueryCandidate = query.trim().replaceAll("\\s+", " ");
            // Length is measured after trimming and collapsing whitespace runs, so "  a   b "
            // counts as 3 characters.
            validator.requireConditionIsMet(() -> cleanedQueryCandidate.length() <= 200, "Query is too long; it must contain at most 200 characters.");
        }

        validator.requireConditionIsMet(() -> this.limit > 0, "Limit must be greater than zero.");

        validator.throwIfAtLeastOneErrorRegistered();
    }

    public void normalize() {
        // A null query becomes an empty string, so the query is never null after this method.
        if (this.query == null) {
            this.query = "";
            return;
        }

        // NFKC folds compatibility forms, for example full-width letters into their ASCII forms.
        String normalizedQuery = Normalizer.normalize(this.query, Normalizer.Form.NFKC);
        // remove control characters and normalize newlines/tabs/multiple whitespace into single space
        normalizedQuery = normalizedQuery.replaceAll("\\p{Cntrl}", " ");
        normalizedQuery = normalizedQuery.replaceAll("[\\r\\n\\t]", " ");
        // Collapses the spaces left by the replacements and trims the ends, so a query of a, two
        // tabs, b and a newline ends as "a b".
        normalizedQuery = normalizedQuery.replaceAll("\\s+", " ").trim();

        this.query = normalizedQuery;
    }

    public String buildEmbeddingQueryText() {
        return "SAP Cloud Integration (CPI) integration flow search: " + this.query;
    }
}
