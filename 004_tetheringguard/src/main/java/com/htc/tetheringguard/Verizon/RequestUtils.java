/*
 * Static helpers for the request layer: they build the feature-check SOAP request and the
 * provisioning XML record, format local timestamps, and turn arrays into text for the toString
 * methods.
 */
package com.htc.tetheringguard.Verizon;

import java.util.Calendar;

public class RequestUtils
{

  /**
   * Returns 0 for null or for text that is not an int, so "12" gives 12 and "12a" gives 0.
   */
  public static int parseIntOrZero(String s)
  {
    int i=0;
    try
    {
      if (s!=null)
        i=Integer.parseInt(s);
    }
    catch (Exception e)
    {
    }
    return i;
  }

  public static HttpTask createHasFeatureTask(String baseUrl, String path, String mdn, String iccid)
  {
    // iccid must be non-null. Only its last six characters are sent, or the whole value when it is
    // shorter, so a 19-character value sends characters 13 to 18.
    String xml = "<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\">\n  <env:Header />\n    "
        + "<env:Body>\n    <hasFeature xmlns=\"https://quickaccess.verizonwireless.com/ws/device/service\">\n      "
        + "<mobileNumber>"
        + mdn
        + "</mobileNumber>\n      <partialICCID>"
        + iccid.substring(iccid.length()>=6?iccid.length()-6:0)
        + "</partialICCID>\n      <featureCode>MHF</featureCode>\n    </hasFeature>\n  </env:Body>"
        + "\n</env:Envelope>\n";
    // Started as a POST with no extra headers and a SOAP content type; the running task is
    // returned.
    return VzwRequestManager.startRequestWithBody("POST",baseUrl,path, null, xml,
        "application/soap+xml");
  }

  public static String currentTimestamp() {
    Calendar cal = Calendar.getInstance();
    // Local time as YYYY-MM-DDTHH:MM:SS with no zone; the month gets 1 added because Calendar
    // counts months from 0.
    String ts =
    padLeft(cal.get(Calendar.YEAR),4)+"-"
    +padLeft(cal.get(Calendar.MONTH)+1,2)+"-"
    +padLeft(cal.get(Calendar.DAY_OF_MONTH),2)+"T"
    +padLeft(cal.get(Calendar.HOUR_OF_DAY),2)+":"
    +padLeft(cal.get(Calendar.MINUTE),2)+":"
    +padLeft(cal.get(Calendar.SECOND),2);
    return ts;
  }
  public static String padLeft(int i, int n)
  {
    StringBuffer sb = new StringBuffer();
    sb.append(i+"");
    // Only pads, never truncates: padLeft(7,2) gives "07" and padLeft(123,2) gives "123".
    while (sb.length()<n)
      sb.insert(0,"0");
    return sb.toString();
  }

  public static String buildSpvRequest(String mdn, String vendor_id, String app_token, PricingPlan pricing_plan)
  {
    String xml = "";
    // The current time in milliseconds serves as the event id, so two records built in the same
    // millisecond share it; pricing_plan must be non-null.
    String req_event_id = System.currentTimeMillis()+"";
    String event_date = currentTimestamp();
    String service_id = pricing_plan.serviceId;
    String channel_id = pricing_plan.channelId;
    StringBuffer sb = new StringBuffer();
    sb.append(xml);
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    sb.append("<SPVReqRec\n");
    sb.append(" xmlns=\"http://www.vzw.com/namespaces/spv\"\n");
    sb.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
    sb.append(" xsi:schemaLocation=\"http://www.vzw.com/namespaces/spv SelfProvisioningVendor1.0.xsd\"\n");
    sb.append(" ReqType=\"x\">\n");

    sb.append(" <req_event_id>"+req_event_id+"</req_event_id>\n");
    sb.append(" <event_date>"+event_date+"</event_date>\n");
    sb.append(" <mdn>"+mdn+"</mdn>\n");
    sb.append(" <vendor_id>"+vendor_id+"</vendor_id>\n");
    sb.append(" <service_id action=\"add\">"+service_id+"</service_id>\n");
    sb.append(" <channel_id>"+channel_id+"</channel_id>\n");
    sb.append(" <app_token>"+app_token+"</app_token>\n");
    sb.append("</SPVReqRec>\n");
    xml = sb.toString();
    return xml;
  }

  public static String arrayToString(Object[] array)
  {
    String text;
    if (array==null)
      text = null;
    else
    {
      StringBuffer sb = new StringBuffer();
      sb.append("[");
      // Elements go through StringBuffer.append(Object), so null items print as null; {a,b} gives
      // [a,b] and an empty array gives [].
      for (int i=0; i<array.length; i++)
      {
        sb.append(array[i]);
        if (i+1<array.length)
          sb.append(",");
      }
      sb.append("]");
      text = sb.toString();
    }
    return text;
  }
}
