/*
 * Compiles the builder's move list into per-state arrays of labelled moves, plus a closure per
 * state over the empty moves. Callers then walk a set of states token by token with step and read
 * off what can follow with getTokens. Every set handed out is a fresh one, so callers may change
 * it.
 */
package com.ixnovia.ndfa;

import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Nondeterministic automaton over tokens, with empty moves folded into per-state closures. A set
 * of current states is a BitSet.
 */
public class NDFATable {

    private final int end;
    private final BitSet startSet;
    private final int[][] targets;
    private final Token[][] labels;
    /**
     * closures[s] holds s and every state reachable from s by empty moves alone.
     */
    private final BitSet[] closures;

    /**
     * Moves with a null label are empty moves; the others are first counted per source state so
     * each state's arrays get their exact size, then filled in list order.
     */
    NDFATable(int states, List<int[]> moves, List<Token> moveLabels, int start, int end) {
        this.end = end;
        closures = new BitSet[states];
        int[] counts = new int[states];
        for (int k = 0; k < moves.size(); k++) {
            if (moveLabels.get(k) != null) {
                counts[moves.get(k)[0]]++;
            }
        }
        targets = new int[states][];
        labels = new Token[states][];
        for (int s = 0; s < states; s++) {
            targets[s] = new int[counts[s]];
            labels[s] = new Token[counts[s]];
            counts[s] = 0;
            closures[s] = new BitSet();
            closures[s].set(s);
        }
        for (int k = 0; k < moves.size(); k++) {
            int[] m = moves.get(k);
            if (moveLabels.get(k) != null) {
                targets[m[0]][counts[m[0]]] = m[1];
                labels[m[0]][counts[m[0]]++] = moveLabels.get(k);
            }
        }
        // Repeats until no closure grows: if the closure of s holds an empty move's source, it
        // takes in the target's closure. Example: with empty moves 0 to 2 and 3 to 1 and a move 2
        // to 3 labelled a, closures[0] becomes {0,2} and closures[3] becomes {1,3}.
        for (boolean grown = true; grown;) {
            grown = false;
            for (int k = 0; k < moves.size(); k++) {
                int[] m = moves.get(k);
                if (moveLabels.get(k) == null) {
                    for (int s = 0; s < states; s++) {
                        if (closures[s].get(m[0])) {
                            int size = closures[s].cardinality();
                            closures[s].or(closures[m[1]]);
                            grown |= closures[s].cardinality() != size;
                        }
                    }
                }
            }
        }
        startSet = (BitSet) closures[start].clone();
    }

    public BitSet getStartStates() {
        return (BitSet) startSet.clone();
    }

    /**
     * States reached from current by reading token; AnyToken on either side matches anything.
     */
    public BitSet step(BitSet current, Token token) {
        BitSet next = new BitSet();
        for (int s = current.nextSetBit(0); s >= 0; s = current.nextSetBit(s + 1)) {
            for (int k = 0; k < labels[s].length; k++) {
                Token l = labels[s][k];
                // Landing on a target adds its whole closure; in the example above, stepping {0,2}
                // on a gives {1,3}.
                if (l.equals(token) || AnyToken.INSTANCE.equals(l) || AnyToken.INSTANCE.equals(token)) {
                    next.or(closures[targets[s][k]]);
                }
            }
        }
        return next;
    }

    /**
     * Tokens readable from current, plus EmptyToken when current holds the final state.
     */
    public Set<Token> getTokens(BitSet current) {
        Set<Token> tokens = new HashSet<Token>();
        for (int s = current.nextSetBit(0); s >= 0; s = current.nextSetBit(s + 1)) {
            for (Token l : labels[s]) {
                tokens.add(l);
            }
        }
        // end in the set means the input read so far is a complete match; for {1,3} in the
        // example, EmptyToken is the only token returned.
        if (current.get(end)) {
            tokens.add(EmptyToken.INSTANCE);
        }
        return tokens;
    }
}
