/*
 * Grammar token identified only by its name.
 */
package com.ixnovia.ndfa.impl;

import com.ixnovia.ndfa.Token;

public class TokenImpl implements Token {

    private final String name;

    public TokenImpl(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Equal to any Token of any class with the same name; name must be non-null here and in
     * hashCode, which hashes the name so equal tokens share a hash.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Token && name.equals(((Token) obj).getName());
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
