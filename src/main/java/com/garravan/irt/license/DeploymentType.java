/*
 * Where a licensed product runs; the constant's name enters the product licence's signed text.
 */
package com.garravan.irt.license;

public enum DeploymentType {

    CLOUD,
    ON_PREMISE
}
