/*
 * Builds one screen's content from a parsed page element: text arrays for each titled part, nested
 * terms objects and button labels. parseArray makes one Page per node along the $next chain, or
 * returns null when there are none.
 */
package com.htc.tetheringguard.Verizon;

public class Page
{
  String subTitle[];
  String pageText[];
  String headerText[];
  VerizonPage termsText[];
  String title[];
  String bodyText[];
  String buttons[];

  public Page(Object page_dom)
  {
    // Each array holds the text of the text child of every element of that name in turn, so two
    // <subTitle> elements give a two-item array; a missing element gives null.
    subTitle = XmlObjectParser.getTextArray(page_dom, "subTitle", "text");
    pageText = XmlObjectParser.getTextArray(page_dom, "pageText", "text");
    headerText = XmlObjectParser.getTextArray(page_dom, "headerText", "text");
    Object inner_dom;
    inner_dom = XmlObjectParser.get(page_dom,"termsText");
    if (inner_dom!=null)
      termsText = VerizonPage.parseAll(inner_dom);
    title = XmlObjectParser.getTextArray(page_dom, "title", "text");
    bodyText = XmlObjectParser.getTextArray(page_dom, "bodyText", "text");
    inner_dom = XmlObjectParser.get(page_dom,"buttons");
    if (inner_dom!=null)
    {
      // several <buttons> elements, or one <buttons> holding several <button> elements
      Object next = XmlObjectParser.getNext(inner_dom);
      // Several <buttons> siblings give the text of each one's button child. A single <buttons>
      // gives the own text of each <button> inside it, and leaves buttons null when it holds none.
      if (next != null)
        buttons = XmlObjectParser.getTextArray(page_dom,"buttons", "button");
      else
      {
        inner_dom = XmlObjectParser.get(inner_dom,"button");
        if (inner_dom!=null)
          buttons = XmlObjectParser.getElementArray(inner_dom,"button");
      }
    }
  }

  public static Page[] parseArray(Object page_dom)
  {
    Page[] result;
    int array_size = XmlObjectParser.countSiblings(page_dom);
    if (array_size==0)
      result = null;
    else
    {
      result = new Page[array_size];
      for (int i=0; i<array_size; i++)
      {
        result[i] = new Page(page_dom);
        page_dom = XmlObjectParser.getNext(page_dom);
      }
    }
    return result;
  }

  @Override
  public String toString()
  {
    // Only non-null parts are printed, and the entries from title on end without a comma.
    String text = "{\n";
    if (subTitle!=null)
      text = "{\nsubTitle="+RequestUtils.arrayToString(subTitle)+",\n";
    if (pageText!=null)
      text += "pageText="+RequestUtils.arrayToString(pageText)+",\n";
    if (headerText!=null)
      text += "headerText="+RequestUtils.arrayToString(headerText)+",\n";
    if (termsText!=null)
      text += "termsText="+RequestUtils.arrayToString(termsText)+",\n";
    if (title!=null)
      text += "title="+RequestUtils.arrayToString(title)+"\n";
    if (bodyText!=null)
      text += "bodyText="+RequestUtils.arrayToString(bodyText)+"\n";
    if (buttons!=null)
      text += "buttons="+RequestUtils.arrayToString(buttons)+"\n";
    text += "}";
    return text;
  }
}
