package com.ixnovia.ndfa;

import java.util.BitSet;
import java.util.List;
import java.util.Set;

/**
 * Runs an input through an {@link NDFATable} to tell which tokens may come next.
 */
public class TokenInspector {

    private final NDFATable table;
    private final List<Token> input;

    public TokenInspector(NDFATable table, List<Token> input) {
        this.table = table;
        this.input = input;
    }

    /**
     * @return the tokens allowed after the first offset input tokens (EmptyToken among them when
     *         those tokens form a complete match), or null when they cannot be matched
     */
    public Set<Token> suggest(int offset) {
        BitSet states = table.getStartStates();
        // Only the first offset tokens are read; offset 0 gives the tokens a match may start with.
        for (int i = 0; i < offset; i++) {
            states = table.step(states, input.get(i));
            // No state left means no path accepts this prefix, so later tokens cannot help.
            if (states.isEmpty()) {
                return null;
            }
        }
        return table.getTokens(states);
    }
}
