/*
 * Holds a company name, web address and email as constants for other code to read.
 */
package com.ixnovia.ext;

public interface IxnoviaInfo {
    public static final String companyName = "Example Company";
    public static final String companyWeb = "www.company.example";
    public static final String companyEmail = "info@company.example";
}
