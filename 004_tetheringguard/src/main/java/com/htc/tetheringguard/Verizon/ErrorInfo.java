/*
 * Holds the code and description text of one error element read from a parsed reply node;
 * parseArray builds one per node along the $next chain and returns null for a null node.
 */
package com.htc.tetheringguard.Verizon;

public class ErrorInfo
{
  String errorCode;
  String errorDescription;

  public ErrorInfo(Object error_dom)
  {
    errorCode = XmlObjectParser.getText(error_dom,"errorCode");
    errorDescription = XmlObjectParser.getText(error_dom,"errorDescription");
  }

  public static ErrorInfo[] parseArray(Object errorInfo_dom)
  {

    ErrorInfo[] result;
    int array_size = XmlObjectParser.countSiblings(errorInfo_dom);
    if (array_size==0)
      result = null;
    else
    {
      result = new ErrorInfo[array_size];
      for (int i=0; i<array_size; i++)
      {
        result[i] = new ErrorInfo(errorInfo_dom);
        errorInfo_dom = XmlObjectParser.getNext(errorInfo_dom);
      }
    }
    return result;
  }

  @Override
  public String toString()
  {
    String text = "{";
    // With errorCode null no comma is written, so a description alone prints as
    // {errorDescription=...}.
    if (errorCode!=null)
      text = "{errorCode="+errorCode+",";
    if (errorDescription!=null)
      text += "errorDescription="+errorDescription;
    text += "}";
    return text;
  }
}
