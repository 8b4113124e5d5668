/*
 * Maps operator codes of one condition syntax onto enum constants and renders an AtomicCondition
 * as an XPath-style expression string. fromPiForm picks the constant, and fromPiToCpiForm on that
 * constant builds the expression. It uses the condition's left extractor value and, for every
 * operator except EXIST, its right extractor. Right extractors must be X_PATH or CONSTANT typed.
 * Unknown operators and other extractor types end in ConversionException.
 */
package com.garravan.irt.devops.pitocpimigration.model.component;

import com.garravan.integration.directory.dto.AtomicCondition;
import com.garravan.integration.directory.dto.Extractor;
import com.garravan.integration.directory.dto.ExtractorTypeCode;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionException;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum PiConditionalOperators {

    NOT_EQUAL("NE", "!="),
    EQUAL("EQ", "="),
    CP("CP", "matches"),
    EXIST("EX", ""),
    CONTAINS("contains", "contains");

    @Getter
    private final String piForm;
    @Getter
    private final String cpiForm;

    /**
     * Scans values() in declaration order and compares without case, so "ne" and "NE" both give
     * NOT_EQUAL; a null argument matches no constant and reaches the exception.
     */
    public static PiConditionalOperators fromPiForm(String piOperator) {
        for (PiConditionalOperators piConditionalOperator: values()) {
            if (piConditionalOperator.getPiForm().equalsIgnoreCase(piOperator)) {
                return piConditionalOperator;
            }
        }
        throw new ConversionException("Unsupported operator: " + piOperator);
    }

    public String fromPiToCpiForm(AtomicCondition condition) {
        StringBuilder buffer = new StringBuilder();
        // NOT_EQUAL never emits its own "!=" form; it wraps an equality in not(...), so left "a/b"
        // with constant right "x" gives not(a/b = 'x').
        switch (this) {
            case NOT_EQUAL:
                validateRightExtractor(condition.getRightExtractor());
                buffer.append("not(")
                    .append(condition.getLeftExtractor().getValue())
                    .append(" ")
                    .append(EQUAL.cpiForm)
                    .append(" ")
                    .append(rightOperand(condition.getRightExtractor()))
                    .append(")");
                break;
            case EQUAL:
            case CONTAINS:
                validateRightExtractor(condition.getRightExtractor());
                buffer.append(condition.getLeftExtractor().getValue())
                    .append(" ")
                    .append(this.cpiForm)
                    .append(" ")
                    .append(rightOperand(condition.getRightExtractor()));
                break;
            // The right extractor is neither read nor validated here, so left "a/b" alone yields
            // count(a/b) > 0.
            case EXIST:
                buffer.append("count(")
                    .append(condition.getLeftExtractor().getValue())
                    .append(") > 0");
                break;
            // Wildcards become regex syntax: "+" turns into "." and "*" into ".*", and the pattern
            // is anchored with ^ and $. For example, left "a/b" and right "AB*" give
            // a/b[matches(.,'^AB.*$')].
            case CP:
                String value = condition.getRightExtractor().getValue()
                        .replace("+", ".")
                        .replace("*", ".*");
                validateRightExtractor(condition.getRightExtractor());
                buffer.append(condition.getLeftExtractor().getValue());
                buffer.append("[");
                buffer.append(this.cpiForm);
                buffer.append("(.,'^");
                buffer.append(value);
                buffer.append("$')]");
                break;
        }
        return buffer.toString();
    }

    /**
     * An XPath operand is inserted as it stands so it is evaluated; any other value is wrapped in
     * single quotes as a string literal.
     */
    private static String rightOperand(Extractor extractor) {
        if (ExtractorTypeCode.X_PATH == extractor.getTypeID()) {
            return extractor.getValue();
        }
        return "'" + extractor.getValue() + "'";
    }

    /**
     * Only X_PATH and CONSTANT pass; the exception message carries the rejected type.
     */
    private void validateRightExtractor(Extractor extractor) {
        if (ExtractorTypeCode.X_PATH != extractor.getTypeID() && ExtractorTypeCode.CONSTANT != extractor.getTypeID()) {
            throw new ConversionException("Extractor type: " + extractor.getTypeID() + " not supported");
        }
    }

}
