package com.ixnovia.xedutil.eggs;

/**
 * Defines the scale of expert levels for properties.
 */
public enum ExpertLevel {
    laic,
    lowest,
    lower,
    medium,
    higher,
    highest,
    guru;
}
