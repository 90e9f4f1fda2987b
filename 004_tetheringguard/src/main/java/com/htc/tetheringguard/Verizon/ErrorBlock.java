/*
 * Wraps one error-block element of a parsed reply and holds its error children as ErrorInfo
 * objects; parseArray builds one block per node along the $next chain, or returns null when there
 * are none.
 */
package com.htc.tetheringguard.Verizon;

public class ErrorBlock
{
  ErrorInfo error[];

  public ErrorBlock(Object errorBlock_dom)
  {
    Object error_dom = XmlObjectParser.get(errorBlock_dom,"error");
    if (error_dom!=null)
      error = ErrorInfo.parseArray(error_dom);
  }

  public static ErrorBlock[] parseArray(Object errorBlock_dom)
  {
    ErrorBlock[] result;
    int array_size = XmlObjectParser.countSiblings(errorBlock_dom);
    if (array_size==0)
      result = null;
    else
    {
      result = new ErrorBlock[array_size];
      for (int i=0; i<array_size; i++)
      {
        result[i] = new ErrorBlock(errorBlock_dom);
        errorBlock_dom = XmlObjectParser.getNext(errorBlock_dom);
      }
    }
    return result;
  }

  @Override
  public String toString()
  {
    return "\nerror="+RequestUtils.arrayToString(error);
  }
}
