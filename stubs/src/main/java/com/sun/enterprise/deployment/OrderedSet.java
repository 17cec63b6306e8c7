// Stands in for the insertion-ordered set of the J2EE reference implementation's deployment model (com.sun.enterprise.deployment.OrderedSet).
package com.sun.enterprise.deployment;

/**
 * A set that iterates in insertion order.
 */
public class OrderedSet extends java.util.LinkedHashSet
{
}
