// Stand-in for the engine's XPath context factory: a JXPath context over the given bean.
package com.ixtero.rhapsody.symphonia.xpath;

import org.apache.commons.jxpath.JXPathContext;

public final class XPathContextFactory {

    private XPathContextFactory() {
    }

    public static JXPathContext newContext(Object bean) {
        return JXPathContext.newContext(bean);
    }
}
