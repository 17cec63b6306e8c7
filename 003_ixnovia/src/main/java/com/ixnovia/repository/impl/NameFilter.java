/*
 * Tests a document's name against a regular expression compiled once; matches() requires the whole
 * name to fit, so 'a.c' accepts 'abc' but not 'abcd'.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.repository.RepositoryDocument;

import java.util.regex.Pattern;

/**
 * Accepts documents whose whole name matches a regular expression.
 */
public class NameFilter {

    private final Pattern pattern;

    public NameFilter(String regex, boolean caseSensitive) {
        // CASE_INSENSITIVE alone folds only US-ASCII letters.
        pattern = Pattern.compile(regex, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
    }

    public boolean accept(RepositoryDocument document) {
        return pattern.matcher(document.getName()).matches();
    }
}
