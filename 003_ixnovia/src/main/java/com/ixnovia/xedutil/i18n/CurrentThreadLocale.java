/*
 * Keeps a per-thread stack of locales: attachLocale pushes, detachLocale pops, and getLocale
 * returns the top, or Locale.getDefault() if the stack is empty. Each attach needs a matching
 * detach on the same thread, or the locale stays in force for later work on that thread; detaching
 * from an empty stack throws EmptyStackException.
 */
package com.ixnovia.xedutil.i18n;

import java.util.Locale;
import java.util.Stack;

public class CurrentThreadLocale {

    private static ThreadLocal stack = new ThreadLocal() {
        @Override
        protected Object initialValue() {
            return new Stack();
        }

    };

    public static Locale getLocale() {
        Stack stack = (Stack) CurrentThreadLocale.stack.get();
        if (stack.isEmpty())
            return Locale.getDefault();
        else
            return (Locale) stack.peek();
    }

    @SuppressWarnings("unchecked")
	public static void attachLocale(Locale locale) {
        ((Stack)CurrentThreadLocale.stack.get()).push(locale);
    }

    @SuppressWarnings("unchecked")
	public static void detachLocale() {
    	((Stack)CurrentThreadLocale.stack.get()).pop();
    }

}
