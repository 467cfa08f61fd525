/*
 * Adds message-property access on top of another MessageXPathContext. A path written as '$'
 * followed by at least one character is read from or written to a property of the wrapped Message.
 * Other paths, and calls that take no path, go to the delegate unchanged. A property path answers
 * as a single value: extractValue and extractMap give one entry, getCount gives 1, toXPath returns
 * the path as is, and both element lists are empty.
 */
package com.ixtero.rhapsody.messageparsing.format.spi;

import com.ixtero.rhapsody.message.Message;
import com.ixtero.rhapsody.messageparsing.xpath.MessageXPathContext;
import com.ixtero.rhapsody.messageparsing.xpath.XPathException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class PropertyXPathContext implements MessageXPathContext
{
  /**
   * Receives every call that is not a property path; this class holds no parsed state of its own.
   */
  private final MessageXPathContext delegate;

  /**
   * Source and target of property values, read and written directly on each call.
   */
  private final Message message;

  PropertyXPathContext(Message message, MessageXPathContext delegate)
  {
    this.message = message;
    this.delegate = delegate;
  }

  /**
   * Requires more than one character, so a lone "$" falls through to the delegate: "$Sender"
   * matches, while "$" and "Sender" do not.
   */
  private boolean isProperty(String name)
    { return name.length() > 1 && name.charAt(0) == '$'; }

  private String getProperty(String name)
  {
    assert name != null;
    assert name.length() > 0;

    // Strips the leading '$', so "$Sender" looks up the property "Sender"; a property the message
    // lacks yields null rather than an exception.
    name = name.substring(1);

    return !message.hasProperty(name)
      ? null
      : message.getProperty(name).getValue();
  }
  
  private void setProperty(String name, String value)
  {
    // Same '$' stripping as getProperty, so writing to "$Sender" sets the value of the property
    // the message returns for "Sender".
    name = name.substring(1);
    
    message.getProperty(name).setValue(value);
  }
  
  @Override
  public Map<String, String> extractMap(String xpath) throws XPathException
  {

    if (isProperty(xpath)) {
      // The key keeps the '$' prefix, so callers find the value under the same path they passed;
      // the value is null when the property is absent.
      Map<String, String> result = new HashMap<String, String>();

      result.put(xpath, getProperty(xpath));

      return result;
    }

    return delegate.extractMap(xpath);
  }

  @Override
  public List<String> extractValue(String xpath) throws XPathException
  {

    if (isProperty(xpath)) {
      // Always a one-element list, possibly holding null, which matches the count of 1 that
      // getCount reports.
      List<String> result = new ArrayList<String>();

      result.add(getProperty(xpath));

      return result;
    }

    return delegate.extractValue(xpath);
  }

  /**
   * Parameter pointers are never treated as property paths, even when xpath starts with '$'.
   */
  @Override
  public String getActualParamPointer(String xpath, String param)
    { return delegate.getActualParamPointer(xpath, param); }

  @Override
  public MessageXPathContext.OutputMessage getOutputMessage()
    { return delegate.getOutputMessage(); }

  @Override
  public String getMessageName()
    { return delegate.getMessageName(); }

  @Override
  public void insertValue(String xpath, String value) throws XPathException
  {
    if (isProperty(xpath)) {
      setProperty(xpath, value);
      return;
    }
    
    delegate.insertValue(xpath, value);
  }

  @Override
  public void setIteratingElements(Set<String> iterators)
    { delegate.setIteratingElements(iterators); }

  @Override
  public void setMessageBytes(byte[] messageData) throws XPathException
    { delegate.setMessageBytes(messageData); }

  @Override
  public void setMessageBytes(byte[] messageData, String encoding) throws XPathException
    { delegate.setMessageBytes(messageData, encoding); }

  @Override
  public String toXPath(String xpath) throws XPathException
  {
    if (isProperty(xpath))
      // A property reference is returned unchanged
      return xpath;

    return delegate.toXPath(xpath);
  }

  @Override
  public int getCount(String xpath) throws XPathException
  {
    // Reports one occurrence whether or not the property exists on the message.
    if (isProperty(xpath))
      return 1;

    return delegate.getCount(xpath);
  }

  @Override
  public String getField(String xpath) throws XPathException
  {
    if (isProperty(xpath))
      return getProperty(xpath);

    return delegate.getField(xpath);
  }

  @Override
  public List<Object> extractReadonlyElements(String xpath) throws XPathException
  {
    if (isProperty(xpath))
      // Properties have no readable elements.
      return Collections.emptyList();

    return delegate.extractReadonlyElements(xpath);
  }

  @Override
  public List<Object> extractWritableElements(String xpath) throws XPathException
  {
    if (isProperty(xpath))
      // Properties have no writable elements.
      return Collections.emptyList();

    return delegate.extractWritableElements(xpath);
  }

  @Override
  public Object getReadableRootElement()
    { return delegate.getReadableRootElement(); }

  @Override
  public Object getWritableRootElement()
    { return delegate.getWritableRootElement(); }

  @Override
  public List<Object> validate()
    { return delegate.validate(); }

  @Override
  public void insertXPathValue(String xpath, String value) throws XPathException
  {
    // Same routing as insertValue, so both insert methods write properties the same way.
    if (isProperty(xpath))
    {
      setProperty(xpath, value);
     return;
    }
   
    delegate.insertXPathValue(xpath, value);

  }

  /**
   * Forwarded without the '$' check, so a property path here is resolved by the delegate.
   */
  @Override
  public List<String> extractXPaths(String xpath)
    { return delegate.extractXPaths(xpath); }

  @Override
  public String getActualElementPath(String xpath, String elementPath)
    { return delegate.getActualElementPath(xpath, elementPath); }

  @Override
  public String toElementXPath(String path) throws XPathException
    { return delegate.toElementXPath(path); }

  @Override
  public void insertActualParam(String xpath, String param, String value)
    throws XPathException
  {
    // Parameter inserts always go to the delegate, even for a path that starts with '$'.
    delegate.insertActualParam(xpath, param, value);
  }
}
