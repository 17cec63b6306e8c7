/*
 * Parses a selector string once into a tree of Literal, Ident, Binary, Unary and Test nodes, and
 * evaluates that tree against messages with three-valued logic in which null stands for UNKNOWN.
 * The Parser is a recursive descent in rising precedence: or, and, not, comparison, sum, product,
 * unary, primary. Identifiers read headers or properties through value(), which widens the integer
 * types to Long and Float to Double, so arithmetic and compare only ever see two numeric types.
 * Every node also renders fully parenthesized canonical text, which drives equals, hashCode and
 * toString. Only the source string is serialized; root() rebuilds the tree on demand.
 */
package com.dorbevel.server.jms;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.jms.DeliveryMode;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * A JMS 1.1 message selector: the SQL-92 conditional expression subset over message headers and
 * properties, evaluated with three-valued logic (a selector selects a message only when it is
 * TRUE). Selectors are equal when their canonical forms are.
 */
public final class MessageSelector implements Serializable {
    private final String m_sel;
    /**
     * Null both for an empty selector and after deserialization; root() tells the two apart by
     * looking at m_sel.
     */
    private transient Node m_root;
    private transient String m_canon;

    private MessageSelector(String sel) throws InvalidSelectorException {
        m_sel = sel;
        // A null, empty or blank selector gets no tree and matches every message; syntax errors
        // surface here as InvalidSelectorException from getSelector.
        m_root = JMSUtils.isNull(sel) || sel.trim().length() == 0 ? null : new Parser(sel).parse();
    }

    public static MessageSelector getSelector(String sel) throws InvalidSelectorException {
        return new MessageSelector(sel);
    }

    /**
     * The tree is transient, so after deserialization it is rebuilt here from m_sel. The checked
     * parse error becomes an IllegalStateException because matches and the other callers declare
     * none.
     */
    private Node root() {
        if (m_root == null && !JMSUtils.isNull(m_sel) && m_sel.trim().length() > 0) {
            try {
                m_root = new Parser(m_sel).parse();
            } catch (InvalidSelectorException ex) {
                throw new IllegalStateException(ex.getMessage());
            }
        }
        return m_root;
    }

    public String getSelectorString() {
        return m_sel;
    }

    /**
     * Example: "a=1 and b>2" becomes "((a = 1) AND (b > 2))". Keywords come out uppercased but
     * identifiers keep their case, so "A=1" and "a=1" differ. Every empty selector yields "", so
     * all of them are equal.
     */
    public String getCanonicalString() {
        if (m_canon == null) {
            m_canon = root() == null ? "" : root().canon();
        }
        return m_canon;
    }

    /** True when the selector selects every message: it is empty or always TRUE. */
    public boolean isIdempotent() {
        Node root = root();
        // hasIdent is checked first, so eval(null) only runs on trees that read no message. "1 =
        // 1" is idempotent, while "TRUE OR x = 1" is not, even though it always holds.
        return root == null || (!root.hasIdent() && Boolean.TRUE.equals(root.eval(null)));
    }

    public boolean matches(Message msg) {
        Node root = root();
        // UNKNOWN rejects just as FALSE does. With no price property, both "price > 10" and "NOT
        // price > 10" evaluate to null, so neither selects the message.
        return root == null || Boolean.TRUE.equals(root.eval(msg));
    }

    public boolean equals(Object o) {
        // Equality is by canonical text, so "a=1" and "(a = 1)" are equal.
        return o instanceof MessageSelector && ((MessageSelector) o).getCanonicalString().equals(getCanonicalString());
    }

    public int hashCode() {
        return getCanonicalString().hashCode();
    }

    public String toString() {
        return getCanonicalString();
    }

    /** Whether a name can be a property identifier: a Java identifier that is no keyword. */
    static boolean isIdentifier(String name) {
        if (name == null || name.length() == 0 || !Character.isJavaIdentifierStart(name.charAt(0))) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            if (!Character.isJavaIdentifierPart(name.charAt(i))) {
                return false;
            }
        }
        // The commas around the name keep a partial word such as "NO" from matching inside "NOT".
        // The check ignores case, so "and" and "Null" are rejected.
        return !KEYWORDS.contains("," + name.toUpperCase() + ",");
    }

    private static final String KEYWORDS = ",NOT,AND,OR,BETWEEN,LIKE,IN,IS,NULL,TRUE,FALSE,ESCAPE,";

    // === values

    private static Object value(Message msg, String name) {
        // JMSDeliveryMode comes back as the string "PERSISTENT" or "NON_PERSISTENT" so it can be
        // compared with a string literal. Any name not listed here, including other header names,
        // is looked up as a property.
        try {
            Object v;
            if (name.equals("JMSDeliveryMode")) {
                v = msg.getJMSDeliveryMode() == DeliveryMode.PERSISTENT ? "PERSISTENT" : "NON_PERSISTENT";
            } else if (name.equals("JMSPriority")) {
                v = new Long(msg.getJMSPriority());
            } else if (name.equals("JMSMessageID")) {
                v = msg.getJMSMessageID();
            } else if (name.equals("JMSTimestamp")) {
                v = new Long(msg.getJMSTimestamp());
            } else if (name.equals("JMSCorrelationID")) {
                v = msg.getJMSCorrelationID();
            } else if (name.equals("JMSType")) {
                v = msg.getJMSType();
            } else {
                v = msg.getObjectProperty(name);
            }
            // Widening Byte, Short and Integer to Long, and Float to Double, is what lets isNum
            // and the arithmetic code handle just two types.
            if (v instanceof Byte || v instanceof Short || v instanceof Integer) {
                return new Long(((Number) v).longValue());
            }
            if (v instanceof Float) {
                return new Double(((Float) v).doubleValue());
            }
            return v;
        } catch (JMSException ex) {
            // A failed read counts as a missing value, which is UNKNOWN.
            return null;
        }
    }

    private static Boolean bool(boolean b) {
        return b ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Any non-Boolean, including a missing value, is UNKNOWN to the logical operators.
     */
    private static Boolean asBool(Object v) {
        return v instanceof Boolean ? (Boolean) v : null;
    }

    private static boolean isNum(Object v) {
        return v instanceof Long || v instanceof Double;
    }

    /** Compares with op one of = <> < <= > >=; null for unknown. */
    private static Boolean compare(String op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        int c;
        if (isNum(a) && isNum(b)) {
            // Two Longs compare exactly; converting them to double would blur values above 2^53.
            c = (a instanceof Long && b instanceof Long)
                ? Long.compare(((Long) a).longValue(), ((Long) b).longValue())
                : Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        } else if ((a instanceof String && b instanceof String) || (a instanceof Boolean && b instanceof Boolean)) {
            if (!op.equals("=") && !op.equals("<>")) {
                return Boolean.FALSE;
            }
            // For strings and booleans c is only 0 or 1, which the = and <> branches below read
            // correctly.
            c = a.equals(b) ? 0 : 1;
        } else {
            return Boolean.FALSE;
        }
        if (op.equals("=")) return bool(c == 0);
        if (op.equals("<>")) return bool(c != 0);
        if (op.equals("<")) return bool(c < 0);
        if (op.equals("<=")) return bool(c <= 0);
        if (op.equals(">")) return bool(c > 0);
        // Reached only for ">=", since the parser and BETWEEN build no comparison with other
        // operators.
        return bool(c >= 0);
    }

    private static String quote(String s) {
        // Doubling quotes mirrors the lexer, so the canonical text parses back to the same string:
        // O'Brien becomes 'O''Brien'.
        return "'" + s.replace("'", "''") + "'";
    }

    // === expression tree

    private abstract static class Node {
        /**
         * Yields a Boolean, Long, Double or String, or null for UNKNOWN.
         */
        abstract Object eval(Message msg);

        abstract String canon();

        abstract boolean hasIdent();

        /** Whether the node can yield a boolean. */
        boolean isBool() {
            return true;
        }
    }

    private static final class Literal extends Node {
        final Object v;

        Literal(Object v) {
            this.v = v;
        }

        Object eval(Message msg) {
            return v;
        }

        String canon() {
            // Numbers print in their parsed form, so 0010 becomes 10 and 1.5e1 becomes 15.0.
            return v instanceof String ? quote((String) v) : v instanceof Boolean ? v.toString().toUpperCase() : String.valueOf(v);
        }

        boolean hasIdent() {
            return false;
        }

        boolean isBool() {
            return v instanceof Boolean;
        }
    }

    private static final class Ident extends Node {
        final String name;

        Ident(String name) {
            this.name = name;
        }

        Object eval(Message msg) {
            // A null message, as passed by isIdempotent, makes every identifier UNKNOWN.
            return msg == null ? null : value(msg, name);
        }

        String canon() {
            return name;
        }

        boolean hasIdent() {
            return true;
        }
    }

    private static final class Binary extends Node {
        final String op;
        final Node l, r;

        Binary(String op, Node l, Node r) {
            this.op = op;
            this.l = l;
            this.r = r;
        }

        /**
         * AND and OR evaluate the right side only when the left does not decide the result, FALSE
         * for AND and TRUE for OR. An UNKNOWN left side still lets the right decide: for null AND
         * FALSE, y is FALSE, false != true, so the result is FALSE, while TRUE AND null gives
         * null.
         */
        Object eval(Message msg) {
            Object a = l.eval(msg);
            if (op.equals("AND") || op.equals("OR")) {
                Boolean x = asBool(a);
                boolean and = op.equals("AND");
                if (x != null && x.booleanValue() != and) {
                    return x;
                }
                Boolean y = asBool(r.eval(msg));
                if (y != null && y.booleanValue() != and) {
                    return y;
                }
                return x == null || y == null ? null : bool(and);
            }
            Object b = r.eval(msg);
            if ("+-*/".indexOf(op) >= 0) {
                // Arithmetic on a missing or non-numeric operand is UNKNOWN.
                if (!isNum(a) || !isNum(b)) {
                    return null;
                }
                if (a instanceof Long && b instanceof Long) {
                    long x = ((Long) a).longValue(), y = ((Long) b).longValue();
                    // Integer division by zero is UNKNOWN rather than an ArithmeticException;
                    // double division gives Infinity or NaN instead.
                    if (op.equals("/") && y == 0) {
                        return null;
                    }
                    // Two Longs stay integral with Java's wrapping overflow, so 7 / 2 gives 3,
                    // while 7 / 2.0 falls through to the double branch and gives 3.5.
                    return new Long(op.equals("+") ? x + y : op.equals("-") ? x - y : op.equals("*") ? x * y : x / y);
                }
                double x = ((Number) a).doubleValue(), y = ((Number) b).doubleValue();
                return new Double(op.equals("+") ? x + y : op.equals("-") ? x - y : op.equals("*") ? x * y : x / y);
            }
            // Both sides were already evaluated, so comparisons never skip the right side.
            return compare(op, a, b);
        }

        String canon() {
            return "(" + l.canon() + " " + op + " " + r.canon() + ")";
        }

        boolean hasIdent() {
            return l.hasIdent() || r.hasIdent();
        }

        boolean isBool() {
            return "+-*/".indexOf(op) < 0;
        }
    }

    private static final class Unary extends Node {
        final String op;
        final Node x;

        Unary(String op, Node x) {
            this.op = op;
            this.x = x;
        }

        Object eval(Message msg) {
            Object v = x.eval(msg);
            // NOT flips a known value, and UNKNOWN stays UNKNOWN.
            if (op.equals("NOT")) {
                Boolean b = asBool(v);
                return b == null ? null : bool(!b.booleanValue());
            }
            // Unary plus returns a number unchanged, and any sign applied to a non-number gives
            // UNKNOWN, so -'a' is null.
            if (!isNum(v) || op.equals("+")) {
                return isNum(v) ? v : null;
            }
            // The cast to Double holds because isNum passed and the value is not a Long.
            return v instanceof Long ? (Object) new Long(-((Long) v).longValue()) : new Double(-((Double) v).doubleValue());
        }

        String canon() {
            return op.equals("NOT") ? "(NOT " + x.canon() + ")" : "(" + op + x.canon() + ")";
        }

        boolean hasIdent() {
            return x.hasIdent();
        }

        boolean isBool() {
            // Only NOT can stand as a condition; a signed value such as -x cannot.
            return op.equals("NOT");
        }
    }

    /** BETWEEN, LIKE, IN and IS NULL, each possibly negated. */
    private static final class Test extends Node {
        final String kind;
        final boolean not;
        final Node x;
        final Node lo, hi;
        final String pattern, escape;
        final List set;
        transient Pattern regex;

        Test(String kind, boolean not, Node x, Node lo, Node hi, String pattern, String escape, List set) {
            this.kind = kind;
            this.not = not;
            this.x = x;
            this.lo = lo;
            this.hi = hi;
            this.pattern = pattern;
            this.escape = escape;
            this.set = set;
        }

        /**
         * The negation is applied last and only to known results, so x NOT IN (...) on a missing x
         * stays UNKNOWN.
         */
        Object eval(Message msg) {
            Object v = x.eval(msg);
            Boolean b;
            if (kind.equals("IS")) {
                // IS NULL is never UNKNOWN: a missing property makes x IS NULL TRUE.
                b = bool(v == null);
            } else if (kind.equals("BETWEEN")) {
                Boolean ge = compare(">=", v, lo.eval(msg));
                Boolean le = compare("<=", v, hi.eval(msg));
                // Either failed bound gives FALSE even when the other is UNKNOWN: for x = 5, "x
                // BETWEEN y AND 3" with y missing gives FALSE, while "x BETWEEN y AND 10" gives
                // UNKNOWN.
                b = Boolean.FALSE.equals(ge) || Boolean.FALSE.equals(le) ? Boolean.FALSE : ge == null || le == null ? null : Boolean.TRUE;
            } else if (v == null) {
                b = null;
            } else if (!(v instanceof String)) {
                // LIKE and IN apply only to strings; a number or boolean is FALSE, not UNKNOWN.
                b = Boolean.FALSE;
            } else if (kind.equals("IN")) {
                b = bool(set.contains(v));
            } else {
                b = bool(regex().matcher((String) v).matches());
            }
            return b == null ? null : bool(b.booleanValue() != not);
        }

        /**
         * Built once per node. % matches any run of characters, newlines included, and _ matches
         * exactly one. The escape character makes the next character literal, and every other
         * character is quoted so that regex metacharacters such as '.' match only themselves. An
         * escape character in the last position has no escape effect and is handled like any other
         * pattern character. matches() needs the whole string to fit, so 'a\_%' ESCAPE '\' matches
         * "a_xyz" but not "abxyz".
         */
        private Pattern regex() {
            if (regex == null) {
                StringBuffer sb = new StringBuffer();
                char esc = escape == null ? 0 : escape.charAt(0);
                for (int i = 0; i < pattern.length(); i++) {
                    char c = pattern.charAt(i);
                    if (escape != null && c == esc && i + 1 < pattern.length()) {
                        sb.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
                    } else if (c == '%') {
                        sb.append("(?s:.*)");
                    } else if (c == '_') {
                        sb.append("(?s:.)");
                    } else {
                        sb.append(Pattern.quote(String.valueOf(c)));
                    }
                }
                regex = Pattern.compile(sb.toString());
            }
            return regex;
        }

        String canon() {
            // NOT is placed as the source syntax puts it: "(x IS NOT NULL)", "(x NOT BETWEEN 1 AND
            // 5)", "(x NOT IN ('a', 'b'))".
            String n = not ? " NOT" : "";
            if (kind.equals("IS")) {
                return "(" + x.canon() + " IS" + n + " NULL)";
            }
            if (kind.equals("BETWEEN")) {
                return "(" + x.canon() + n + " BETWEEN " + lo.canon() + " AND " + hi.canon() + ")";
            }
            if (kind.equals("LIKE")) {
                return "(" + x.canon() + n + " LIKE " + quote(pattern) + (escape == null ? "" : " ESCAPE " + quote(escape)) + ")";
            }
            // The IN list keeps its source order, so ('a','b') and ('b','a') give different
            // canonical texts and unequal selectors.
            StringBuffer sb = new StringBuffer("(" + x.canon() + n + " IN (");
            for (int i = 0; i < set.size(); i++) {
                sb.append(i == 0 ? "" : ", ").append(quote((String) set.get(i)));
            }
            return sb.append("))").toString();
        }

        boolean hasIdent() {
            // The LIKE pattern and the IN set are always literals, so only x and the BETWEEN
            // bounds can hold identifiers.
            return x.hasIdent() || (lo != null && lo.hasIdent()) || (hi != null && hi.hasIdent());
        }
    }

    // === parser

    private static final class Parser {
        private final String s;
        /**
         * Index of the next unread character; the current token already lies before it.
         */
        private int pos;
        /** Current token: kind is one of id, kw, str, num, op, end. */
        private String kind, text;
        /**
         * The literal value for str and num tokens and the name for id tokens, otherwise null.
         * text is the raw source slice of the token, uppercased for keywords.
         */
        private Object val;

        Parser(String s) throws InvalidSelectorException {
            this.s = s;
            // Reads the first token, so kind, text and val always describe the current unconsumed
            // token: a one-token lookahead.
            next();
        }

        private InvalidSelectorException error(String msg) {
            // pos usually lies just past the token that caused the error, not at its start.
            return new InvalidSelectorException("invalid selector \"" + s + "\": " + msg + " at position " + pos);
        }

        private void next() throws InvalidSelectorException {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
            val = null;
            if (pos >= s.length()) {
                kind = "end";
                text = "";
                return;
            }
            char c = s.charAt(pos);
            int start = pos;
            // Inside a string, two quotes stand for one: 'it''s' gives it's.
            if (c == '\'') {
                StringBuffer sb = new StringBuffer();
                pos++;
                while (true) {
                    if (pos >= s.length()) {
                        throw error("unterminated string");
                    }
                    char d = s.charAt(pos++);
                    if (d == '\'') {
                        if (pos < s.length() && s.charAt(pos) == '\'') {
                            pos++;
                        } else {
                            break;
                        }
                    }
                    sb.append(d);
                }
                kind = "str";
                val = sb.toString();
            } else if (Character.isDigit(c) || (c == '.' && pos + 1 < s.length() && Character.isDigit(s.charAt(pos + 1)))) {
                boolean approx = false;
                while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
                if (pos < s.length() && s.charAt(pos) == '.') {
                    approx = true;
                    pos++;
                    while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
                }
                if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                    approx = true;
                    pos++;
                    if (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) pos++;
                    if (pos >= s.length() || !Character.isDigit(s.charAt(pos))) {
                        throw error("bad exponent");
                    }
                    while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
                }
                String num = s.substring(start, pos);
                try {
                    val = approx ? (Object) Double.valueOf(num) : Long.valueOf(num);
                } catch (NumberFormatException ex) {
                    // Integers too long for a long, such as 99999999999999999999, end up here.
                    throw error("bad number " + num);
                }
                kind = "num";
            } else if (Character.isJavaIdentifierStart(c)) {
                while (pos < s.length() && Character.isJavaIdentifierPart(s.charAt(pos))) pos++;
                String word = s.substring(start, pos);
                // Keywords are found regardless of case and return early with the uppercased word,
                // because the raw slice assigned at the end of this method would otherwise replace
                // it.
                if (KEYWORDS.contains("," + word.toUpperCase() + ",")) {
                    kind = "kw";
                    text = word.toUpperCase();
                    return;
                }
                kind = "id";
                val = word;
            } else {
                String two = pos + 1 < s.length() ? s.substring(pos, pos + 2) : "";
                // Two-character operators are tried first so that "<=" is not split into "<" and
                // "=". A lone '-' is an operator, so "-5" becomes a sign and a number that unary()
                // combines.
                if (two.equals("<>") || two.equals("<=") || two.equals(">=")) {
                    pos += 2;
                } else if ("=<>+-*/(),".indexOf(c) >= 0) {
                    pos++;
                } else {
                    throw error("unexpected character '" + c + "'");
                }
                kind = "op";
            }
            text = s.substring(start, pos);
        }

        /**
         * For str tokens text still includes the quotes, so string literals are read through val
         * by string() instead of this method.
         */
        private boolean is(String k, String t) {
            return kind.equals(k) && text.equals(t);
        }

        private boolean accept(String k, String t) throws InvalidSelectorException {
            if (is(k, t)) {
                next();
                return true;
            }
            return false;
        }

        private void expect(String k, String t) throws InvalidSelectorException {
            if (!accept(k, t)) {
                throw error("expected " + t + " but found \"" + text + "\"");
            }
        }

        /**
         * The whole input has to be consumed, so "a = 1 b" fails at b. The top level has to be a
         * condition: "a + 1" is rejected, while a lone identifier a is accepted and selects only
         * when property a is Boolean true.
         */
        Node parse() throws InvalidSelectorException {
            Node n = or();
            if (!kind.equals("end")) {
                throw error("unexpected \"" + text + "\"");
            }
            if (!n.isBool()) {
                throw error("not a conditional expression");
            }
            return n;
        }

        /**
         * Applied to each operand of AND, OR and NOT.
         */
        private Node cond(Node n) throws InvalidSelectorException {
            if (!n.isBool()) {
                throw error("not a conditional expression");
            }
            return n;
        }

        /**
         * OR binds loosest and groups from the left: "a OR b OR c" becomes ((a OR b) OR c).
         */
        private Node or() throws InvalidSelectorException {
            Node n = and();
            while (accept("kw", "OR")) {
                n = new Binary("OR", cond(n), cond(and()));
            }
            return n;
        }

        /**
         * AND binds tighter than OR: "a OR b AND c" becomes (a OR (b AND c)).
         */
        private Node and() throws InvalidSelectorException {
            Node n = not();
            while (accept("kw", "AND")) {
                n = new Binary("AND", cond(n), cond(not()));
            }
            return n;
        }

        /**
         * NOT recurses on itself, so "NOT NOT a" is allowed, and binds tighter than AND: "NOT a
         * AND b" becomes ((NOT a) AND b).
         */
        private Node not() throws InvalidSelectorException {
            if (accept("kw", "NOT")) {
                return new Unary("NOT", cond(not()));
            }
            return comparison();
        }

        private Node comparison() throws InvalidSelectorException {
            Node x = sum();
            // At most one comparison is taken, so "a = 1 = 2" leaves the second "=" unconsumed and
            // parse() rejects it.
            if (kind.equals("op") && ("=".equals(text) || "<>".equals(text) || "<".equals(text) || "<=".equals(text) || ">".equals(text) || ">=".equals(text))) {
                String op = text;
                next();
                return new Binary(op, x, sum());
            }
            if (accept("kw", "IS")) {
                boolean not = accept("kw", "NOT");
                expect("kw", "NULL");
                // IS NULL, LIKE and IN need a plain identifier on the left; BETWEEN accepts any
                // arithmetic expression.
                return new Test("IS", not, ident(x), null, null, null, null, null);
            }
            // This NOT is the infix form, as in "x NOT LIKE ..."; a leading NOT was already taken
            // by not().
            boolean not = accept("kw", "NOT");
            if (accept("kw", "BETWEEN")) {
                Node lo = sum();
                // BETWEEN consumes its own AND, so in "x BETWEEN 1 AND 2 AND y" only the second
                // AND reaches and().
                expect("kw", "AND");
                return new Test("BETWEEN", not, x, lo, sum(), null, null, null);
            }
            if (accept("kw", "LIKE")) {
                String pattern = string();
                String escape = null;
                if (accept("kw", "ESCAPE")) {
                    escape = string();
                    if (escape.length() != 1) {
                        throw error("ESCAPE needs a single character");
                    }
                }
                return new Test("LIKE", not, ident(x), null, null, pattern, escape, null);
            }
            if (accept("kw", "IN")) {
                expect("op", "(");
                List set = new ArrayList();
                // An IN list needs at least one entry, and every entry has to be a string literal;
                // numbers are rejected.
                do {
                    set.add(string());
                } while (accept("op", ","));
                expect("op", ")");
                return new Test("IN", not, ident(x), null, null, null, null, set);
            }
            if (not) {
                // Catches forms such as "x NOT = 1".
                throw error("NOT must be followed by BETWEEN, LIKE or IN");
            }
            return x;
        }

        private Node ident(Node x) throws InvalidSelectorException {
            if (!(x instanceof Ident)) {
                throw error("an identifier is required");
            }
            return x;
        }

        /**
         * Consumes a string literal and returns its unquoted value.
         */
        private String string() throws InvalidSelectorException {
            if (!kind.equals("str")) {
                throw error("expected a string literal but found \"" + text + "\"");
            }
            String v = (String) val;
            next();
            return v;
        }

        /**
         * Left-associative, with * and / binding tighter: "1 - 2 - 3" is ((1 - 2) - 3), which is
         * -4, and "1 + 2 * 3" is (1 + (2 * 3)).
         */
        private Node sum() throws InvalidSelectorException {
            Node n = product();
            while (is("op", "+") || is("op", "-")) {
                String op = text;
                next();
                n = new Binary(op, n, product());
            }
            return n;
        }

        private Node product() throws InvalidSelectorException {
            Node n = unary();
            while (is("op", "*") || is("op", "/")) {
                String op = text;
                next();
                n = new Binary(op, n, unary());
            }
            return n;
        }

        private Node unary() throws InvalidSelectorException {
            // Signs may repeat: "--1" becomes (-(-1)).
            if (is("op", "+") || is("op", "-")) {
                String op = text;
                next();
                return new Unary(op, unary());
            }
            return primary();
        }

        private Node primary() throws InvalidSelectorException {
            Node n;
            // A parenthesized group holds a full or() expression, so conditions can be grouped;
            // whether the group counts as a condition depends on the node inside it.
            if (accept("op", "(")) {
                n = or();
                expect("op", ")");
                return n;
            }
            if (kind.equals("str") || kind.equals("num")) {
                n = new Literal(val);
            } else if (kind.equals("id")) {
                n = new Ident((String) val);
            } else if (is("kw", "TRUE") || is("kw", "FALSE")) {
                n = new Literal(Boolean.valueOf(text.equals("TRUE")));
            } else {
                throw error("unexpected \"" + text + "\"");
            }
            // Literals and identifiers consume their token only after the node is built from val
            // or text.
            next();
            return n;
        }
    }

    static final long serialVersionUID = -6237802417512245151L;
}
