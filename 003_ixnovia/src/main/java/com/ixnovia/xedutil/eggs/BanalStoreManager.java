/*
 * Mirrors banal beans into "bean" elements under one DOM element and reads them back. As a
 * Banal.Listener, onChange writes a changed banal's bean into the element whose name attribute
 * matches the banal, creating that element when there is none. load reads every banal of a context
 * from its matching element, then populates them all. Both paths call the optional Extension
 * before and after the work. load also sets the context's loading flag, which makes onChange
 * ignore changes while values are being read.
 */
package com.ixnovia.xedutil.eggs;

import java.util.Collections;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Essential class for storing Eggs banals to XML.
 *
 */
public class BanalStoreManager implements Banal.Listener {
    
    /**
     * Hooks run around load and store; the manager passes itself so a hook can reach the target
     * element or look up bean elements.
     */
    public interface Extension {
        
        void beforeLoad(BanalContext ctx, BanalStoreManager mgr);
        
        void afterLoad(BanalContext ctx, BanalStoreManager mgr);

        void beforeStore(Banal banal, BanalStoreManager mgr);
        
        void afterStore(Banal banal, BanalStoreManager mgr);
    }

    /**
     * Parent of newly created "bean" elements and the root searched by findBeanElement.
     */
    private final Element target;
    
    /**
     * May be null; every call site checks it before invoking a hook.
     */
    private final Extension ext;

    public BanalStoreManager(Element root) {
        this(root, null);
    }
    
    public BanalStoreManager(Element root, Extension ext) {
        this.target = root;
        this.ext = ext;
    }

    public Element getTarget() {
        return target;
    }

    public void onChange(Banal banal, ConfigBeanProperty property) {
        // Changes raised while load is reading values are ignored, so nothing is written back into
        // the element mid-load.
        if (banal.getContext().isLoading()) {
            return;
        }
        if (ext != null) {
            ext.beforeStore(banal, this);
        }
        if (!banal.getContext().isAutopopulation()) {
            banal.populate();
        }

        Element beanElem = findBeanElement(banal.getName());
        if (beanElem == null) {
            // A banal stored for the first time gets a new element, created by the target's own
            // document and appended as a direct child.
            beanElem = target.getOwnerDocument().createElement("bean");
            beanElem.setAttribute("name", banal.getName());
            target.appendChild(beanElem);
        }
        ConfigBeanUtils.storeBean(banal.getBean(), beanElem, Collections.emptySet(), true);
        if (ext != null) {
            ext.afterStore(banal, this);
        }
    }

    public Element findBeanElement(String name) {
        // getElementsByTagName searches all descendants in document order, not just direct
        // children, so the first element with a matching name attribute wins; name must not be
        // null because it is the receiver of equals.
        NodeList children = target.getElementsByTagName("bean");
        for (int i = 0; i < children.getLength(); i++) {
            Element beanElem = (Element) children.item(i);
            if (name.equals(beanElem.getAttribute("name"))) {
                return beanElem;
            }
        }
        return null;
    }

    public void load(BanalContext ctx) throws InvalidPropertyValueException {
        if (ext != null) {
            ext.beforeLoad(ctx, this);
        }
        // The flag is set before any bean is read and cleared in the finally block even when
        // loadBean throws; afterLoad also runs there, so it runs on failure too.
        ctx.setLoading(true);
        try {
            Set<String> bnames = ctx.getBanalNames();
            for (String bname : bnames) {
                Banal banal = ctx.getBanal(bname);
                Element beanElem = findBeanElement(banal.getName());
                if (beanElem != null) {
                    // Banals with no stored element keep their current bean values.
                    ConfigBeanUtils.loadBean(banal.getBean(), beanElem, Collections.emptySet());
                }
            }
            // populate only after all beans have been loaded
            for (String bname : bnames) {
                Banal banal = ctx.getBanal(bname);
                banal.populate();
            }
        } finally {
            ctx.setLoading(false);
            if (ext != null) {
                ext.afterLoad(ctx, this);
            }
        }
    }

}
