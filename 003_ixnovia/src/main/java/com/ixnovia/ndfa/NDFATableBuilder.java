/*
 * Reserves states 0 and 1 as start and end, then walks the tree recursively, giving each element
 * fresh entry and exit states, with a labelled move for each terminal and empty moves everywhere
 * else. The lists then go to NDFATable. build clears them first, so it may be called again.
 */
package com.ixnovia.ndfa;

import com.ixnovia.ndfa.impl.GroupImpl;
import com.ixnovia.ndfa.impl.SequenceImpl;
import com.ixnovia.ndfa.impl.TerminalImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a grammar tree into a nondeterministic automaton: every element gets its own entry and
 * exit state, joined to the enclosing ones by empty moves.
 */
public class NDFATableBuilder {

    private final GrammarElement root;
    private final List<int[]> moves = new ArrayList<int[]>();
    private final List<Token> labels = new ArrayList<Token>();
    private int states;

    public NDFATableBuilder(GrammarElement root) {
        this.root = root;
    }

    public NDFATable build() {
        moves.clear();
        labels.clear();
        states = 2;
        add(root, 0, 1);
        return new NDFATable(states, moves, labels, 0, 1);
    }

    /** A null label is an empty move. */
    private void move(int from, int to, Token label) {
        moves.add(new int[] {from, to});
        labels.add(label);
    }

    private void add(GrammarElement e, int in, int out) {
        Cardinality c = e.getCardinality();
        int i = states++, o = states++;
        move(in, i, null);
        move(o, out, null);
        // A bypass from in to out lets the element be skipped; a null cardinality matches neither
        // test and so acts as ONE.
        if (c == Cardinality.ZERO_OR_ONE || c == Cardinality.ZERO_OR_MORE) {
            move(in, out, null);
        }
        if (c == Cardinality.ONE_OR_MORE || c == Cardinality.ZERO_OR_MORE) {
            // The move from exit back to entry lets the element repeat.
            move(o, i, null);
        }
        if (e instanceof TerminalImpl) {
            move(i, o, ((TerminalImpl) e).getToken());
        } else if (e instanceof SequenceImpl) {
            // Each item runs from the previous item's exit to a fresh state, so a sequence of a
            // then b becomes i to n1 to n2, then an empty move to o.
            for (GrammarElement item : ((GroupImpl) e).getItems()) {
                int next = states++;
                add(item, i, next);
                i = next;
            }
            move(i, o, null);
        } else {
            // Any element that is neither a terminal nor a sequence is read as a choice: every
            // item spans the same i and o, so any one of them joins entry to exit.
            for (GrammarElement item : ((GroupImpl) e).getItems()) {
                add(item, i, o);
            }
        }
    }
}
