package com.ixtero.rhapsody.messageparsing.xpath.spi;

import com.orion.symphonia3.MessageElement;

import java.util.Locale;

import org.apache.commons.jxpath.ri.QName;
import org.apache.commons.jxpath.ri.model.NodePointer;
import org.apache.commons.jxpath.ri.model.NodePointerFactory;

/** Implements the NodePointerFactory interface for MessageElement objects.
 * It recognizes MessageElement objects.
 */
@SuppressWarnings("nls")
public class MessageElementPointerFactory
    implements
    NodePointerFactory
{

    private static final int MESSAGE_ELEMENT_POINTER_FACTORY_ORDER = 100;

    /**
     * Returns the factory order
     * @return int
     */
    @Override
    public int getOrder()
    {
        return MESSAGE_ELEMENT_POINTER_FACTORY_ORDER;
    }

    /** Creates new MessageElement NodePointer
     * @param qname  expected name to compare to, for reflection may be null
     * @param bean MessageElement supplied. If the object isn't a MessageElement returns null
     * @param locale the preferred Locale if supported..
     * @return MessageElement NodePointer
     */
    @Override
    public NodePointer createNodePointer(
        final QName qname,
        final Object bean,
        final Locale locale)
    {
        if (bean instanceof MessageElement)
        {
            return new MessageElementPointer((MessageElement) bean, locale);
        }
        else
        {
            return null;
        }
    }

    /** Creates new MessageElement NodePointer
     * @param parent the parent pointer
     * @param qname  expected name to compare to, for reflection may be null
     * @param bean MessageElement supplied. If the object isn't a MessageElement returns null
     * @return MessageElement NodePointer
     */
    @Override
    public NodePointer createNodePointer(
        final NodePointer parent,
        final QName qname,
        final Object bean)
    {
        if (bean instanceof MessageElement)
        {
            return new MessageElementPointer(
                parent,
                (MessageElement) bean);
        }
        else
        {
            return null;
        }
    }
}
