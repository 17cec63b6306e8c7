package com.ixnovia.ext;

/**
 * Interface fields are implicitly public static final, so these are constants like those of
 * IxnoviaInfo.
 */
public interface ICZInfo {
    String companyName = "Sample Company";
    String companyWeb = "http://sample.example";
    String companyEmail = "marketing@sample.example";
}
