/*
 * Keeps a per-thread stack of locale arrays: attachLocales pushes, detachLocales pops, and
 * getLocales returns the top array, or a new one-element array holding Locale.getDefault() if the
 * stack is empty. The pushed array itself is returned, so changing it changes later reads, and
 * each attach needs a matching detach on the same thread.
 */
package com.ixnovia.xedutil.i18n;

import java.util.Locale;
import java.util.Stack;

public class SupportedLocales {

    private static ThreadLocal stack = new ThreadLocal() {
        @Override
        protected Object initialValue() {
            return new Stack();
        }
        
    };
    
    public static Locale[] getLocales() {
        Stack stack = (Stack) SupportedLocales.stack.get();
        if (stack.isEmpty())
            return new Locale[] { Locale.getDefault()};
        else
            return (Locale[]) stack.peek();
    }
    
    @SuppressWarnings("unchecked")
	public static void attachLocales(Locale[] locales) {
        ((Stack)stack.get()).push(locales);
    }
    
    @SuppressWarnings("unchecked")
	public static void detachLocales() {
        ((Stack)stack.get()).pop();
    }
    
}
