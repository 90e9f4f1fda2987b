/*
 * Parses an XML string into a tree of maps and reads values back out of it. Each element becomes a
 * LinkedHashMap with $name, an optional $attr map and $text, and its children are stored under
 * their names, with repeated names chained through $next. parse drives pushElement and popElement
 * over a shared static stack. findByPath, getText and the array readers then walk the finished
 * tree.
 */
package com.htc.tetheringguard.Verizon;

import android.util.Log;

import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlObjectParser
{
  public XmlObjectParser()
  {
  }

  // elements that are still being built while parsing
  static Object[] stack = new Object[128];
  static int stackSize = 0;

  static Object pushElement(XmlPullParser xml_pull_parser, String element_name)
  {
    HashMap element;
    // Past 128 entries the element and its attributes are dropped and null is returned.
    if (stackSize >= 128)
    {
      Log.d("my","*error: xobj stack overflow");
      element = null;
    }
    else
    {
      element = new LinkedHashMap();
      element.put("$name",element_name);
      element.put("$open","1");
      int attr_index;
      int attr_count = xml_pull_parser.getAttributeCount();
      if (attr_count>0)
      {
        HashMap attr = new LinkedHashMap();
        for (attr_index=0; attr_index<attr_count; attr_index++)
        {
          String attr_name = xml_pull_parser.getAttributeName(attr_index);
          String attr_value = xml_pull_parser.getAttributeValue(attr_index);
          attr.put(attr_name,attr_value);
        }
        element.put("$attr",attr);
      }
      stack[stackSize++] = element;
    }
    return element;
  }

  public static String stripCdata(String input_string)
  {
    String cdata_tag = "![CDATA[";
    // Keeps only what lies between the marker and the next ']', so "<![CDATA[abc]]>" gives "abc";
    // text without the marker is returned unchanged.
    int cdata_tag_start = input_string.indexOf(cdata_tag);
    if (cdata_tag_start>=0)
    {
      input_string = input_string.substring(cdata_tag_start+cdata_tag.length());
      int cdata_end = input_string.indexOf(']');
      if (cdata_end>=0)
        input_string = input_string.substring(0,cdata_end);
    }
    return input_string;
  }

  static void popElement(XmlPullParser xml_pull_parser, String element_name, String pending_text)
  {
    int index = findOpenIndex(element_name);
    if (index < 0)
    {
      Log.d("my","*error: xobj_stack_find "+element_name);
    }
    else
    {
      HashMap last_element = (HashMap) stack[index];
      last_element.remove("$open");
      // An element on top has no children yet, so it takes the pending text and stays on the stack
      // for its parent; otherwise the children above are folded in and its own text is not stored.
      if (index == stackSize-1)
      {
        if (pending_text != null && pending_text.length() > 0)
          last_element.put("$text",pending_text);
      }
      else
      {
        // attach the elements above this one as its children; repeated names are chained via "$next"
        for (int j=index+1; j<stackSize; j++)
        {
          HashMap child = ((HashMap)stack[j]);
          String child_name = (String) child.get("$name");
          HashMap old_value = (HashMap) last_element.get(child_name);
          if (old_value!=null)
          {
            HashMap current = old_value;
            HashMap next;
            while ((next = (HashMap) current.get("$next")) != null)
              current = next;
            current.put("$next",stack[j]);
          }
          else
            last_element.put(child_name,stack[j]);
          stack[j] = null;
        }
        // For <a><b>x</b><b>y</b></a> the stack [a, b, b] becomes [a], with a.b pointing to the
        // first b and that b's $next to the second.
        stackSize = index+1;
      }
    }
  }

  static int findOpenIndex(String element_name)
  {
    // Searches down from the top. A name matches the nearest element of that name, open or already
    // ended, while null matches the nearest element still marked $open.
    int index = stackSize-1;
    while (index>=0)
    {
      HashMap element = (HashMap) stack[index];
      String name = (String) element.get("$name");
      if (name!=null)
      {
        if (element_name==null)
        {
          String open = (String) element.get("$open");
          if (open != null)
            return index;
        }
        else if (element_name.equals(name))
          return index;
      }
      index--;
    }
    return -1;
  }

  /**
   * Being static synchronized, calls run one at a time on the shared stack. Returns the root map,
   * or null when the parser cannot be set up, the input is null, or other than one element is
   * left.
   */
  public static synchronized Object parse(String xml_string)
  {
    Object result = null;
    XmlPullParser xml_pull_parser;
    int event_type;
    try
    {
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      factory.setNamespaceAware(true);
      xml_pull_parser = factory.newPullParser();
      xml_pull_parser.setInput(new StringReader(xml_string));
      event_type = xml_pull_parser.getEventType();
    }
    catch (Exception e)
    {
      return result;
    }
    stackSize = 0;
    String pending_text = null;
    while (event_type!=XmlPullParser.END_DOCUMENT)
    {
      switch (event_type)
      {
      case XmlPullParser.START_DOCUMENT:
        break;
      case XmlPullParser.START_TAG:
        pushElement(xml_pull_parser,xml_pull_parser.getName());
        // Text is reset at each start tag, so a leaf element gets the last TEXT event before its
        // end tag.
        pending_text = null;
        break;

      case XmlPullParser.END_TAG:
        popElement(xml_pull_parser,xml_pull_parser.getName(),pending_text);
        break;
      case XmlPullParser.TEXT:
        pending_text = xml_pull_parser.getText();
      }
      try
      {
        event_type = xml_pull_parser.next();
      }
      catch (Exception e)
      {
        Log.d("my","*error: xml_xobj stack_n="+stackSize);
        for (int i=0; i<stackSize; i++)
          Log.d("my",""+i+" "+stack[i]);
        break;
      }
    }
    // close any elements left open
    int k = stackSize;
    int num_levels = k;
    // popElement with a null name folds everything above the nearest open element into it;
    // num_levels stops the loop if the stack stops shrinking.
    while (stackSize>1)
    {
      popElement(xml_pull_parser,null,null);
      num_levels--;
      if (num_levels<0)
        break;
    }
    if (stackSize==1)
      result = stack[0];
    else
      result = null;
    while (stackSize>0)
      stack[--stackSize] = null;
    return result;
  }

  /**
   * Segments are split on ':'. A segment equal to the current node's $name is skipped, and
   * otherwise the walk moves to the child of that name, so "StatusType:statusCode" works from the
   * parent or from StatusType itself. Any missing step gives null.
   */
  static public Object findByPath(Object dom_node, String element_path)
  {
    if (dom_node!=null&&element_path!=null)
    {
      String [] path = element_path.split(":");
      for (int i=0; i<path.length; i++)
      {
        String name = getString(dom_node,"$name");
        if (name==null)
        {
          dom_node = null;
          break;
        }
        if (!name.equals(path[i]))
        {
          dom_node = get(dom_node,path[i]);
          if (dom_node==null)
            break;
        }
      }
    }
    else
      dom_node = null;
    return dom_node;
  }

  public static int countSiblings(Object dom_node)
  {
    // Counts the node itself plus every node on its $next chain; null gives 0.
    int count = 0;
    while (dom_node!=null)
    {
      count += 1;
      dom_node = getNext(dom_node);
    }
    return count;
  }

  static public Object getNext(Object dom_node)
  {
    return get(dom_node,"$next");
  }

  static public String getText(Object dom_node, String element_path)
  {
    String text;
    dom_node = findByPath(dom_node,element_path);
    if (dom_node==null)
      text = null;
    else
    {
      text = getString(dom_node,"$text");
      if (text!=null)
        text = stripCdata(text);
    }
    return text;
  }

  /**
   * For the node_path match and each $next sibling, collects the text of element_path under it; a
   * sibling without that child yields a null item.
   */
  public static String[] getTextArray(Object dom_node, String node_path, String element_path)
  {
    Object node = findByPath(dom_node,node_path);
    String[] result;
    if (node==null)
      result = null;
    else
    {
      int element_count = countSiblings(node);
      result = new String[element_count];
      int index = 0;
      while (node!=null)
      {
        result[index] = getText(node,element_path);
        node = getNext(node);
        index += 1;
      }
    }
    return result;
  }

  public static String[] getElementArray(Object dom_node, String element_path)
  {
    Object node = findByPath(dom_node,element_path);
    String[] result;
    if (node==null)
      result = null;
    else
    {
      int element_count = countSiblings(node);
      result = new String[element_count];
      int index = 0;
      while (node!=null)
      {
        // Passing the node's own name makes findByPath stop at the node itself, so this reads each
        // sibling's own text.
        result[index] = getText(node,getString(node,"$name"));
        node = getNext(node);
        index += 1;
      }
    }
    return result;
  }

  public static Object get(Object container, String key)
  {
    Object result;
    if (container==null)
      result = null;
    else
    {
      HashMap hash_map = (HashMap) container;
      result = hash_map.get(key);
    }
    return result;
  }

  public static String getString(Object container, String key)
  {
    String result;
    if (container==null)
      result = null;
    else
    {
      HashMap hash_map = (HashMap) container;
      result = (String) hash_map.get(key);
    }
    return result;
  }
}
