/*
 * Turns a parsed service reply into its parts: identity and status text, named pages, pricing
 * plans and error blocks. Every Page made here also goes into pageList in parse order, so the list
 * holds whichever of introduction, signUp, moreInfo, Terms, each Page element, success and decline
 * are present.
 */
package com.htc.tetheringguard.Verizon;

import java.util.ArrayList;

public class ServiceInfo
{
  /**
   * Raw list of every Page built by addPage or taken from pages, in the order the constructor
   * meets them.
   */
  ArrayList pageList = new ArrayList();
  String mdn;
  String serviceName;
  String appToken;
  String deviceModel;
  String statusCode;
  String statusDescription;
  Page introduction;
  Page signUp;
  PricingPlan pricingPlans[];
  Page moreInfo;
  Page terms;
  Page pages[];
  Page success;
  Page decline;
  ErrorBlock[] errorBlock;

  /**
   * Creates the Page and records it in pageList; callers also keep the returned page in their own
   * field.
   */
  public Page addPage(Object page_dom)
  {
    Page page = new Page(page_dom);
    pageList.add(page);
    return page;
  }

  public ServiceInfo(Object service_info_dom)
  {
    mdn = XmlObjectParser.getText(service_info_dom,"mdn");
    serviceName = XmlObjectParser.getText(service_info_dom,"serviceName");
    appToken = XmlObjectParser.getText(service_info_dom,"appToken");
    deviceModel = XmlObjectParser.getText(service_info_dom,"deviceModel");
    // findByPath steps into a StatusType child and then its statusCode child, unless the node
    // itself is named StatusType.
    statusCode = XmlObjectParser.getText(service_info_dom,"StatusType:statusCode");
    statusDescription = XmlObjectParser.getText(service_info_dom,"StatusType:statusDescription");
    Object inner_dom;
    inner_dom = XmlObjectParser.get(service_info_dom,"introduction");
    if (inner_dom!=null)
      introduction = addPage(inner_dom);
    inner_dom = XmlObjectParser.get(service_info_dom,"signUp");
    if (inner_dom!=null)
      signUp = addPage(inner_dom);
    inner_dom = XmlObjectParser.get(service_info_dom,"PricingPlanTypes");
    if (inner_dom!=null)
      pricingPlans = PricingPlan.parseArray(inner_dom);
    // Looks for PricingPlanTypes inside a pricing_id child; when both lookups succeed, this one
    // replaces the plans found above.
    inner_dom = XmlObjectParser.findByPath(service_info_dom,"pricing_id:PricingPlanTypes");
    if (inner_dom!=null)
      pricingPlans = PricingPlan.parseArray(inner_dom);
    inner_dom = XmlObjectParser.get(service_info_dom,"moreInfo");
    if (inner_dom!=null)
      moreInfo = addPage(inner_dom);
    inner_dom = XmlObjectParser.get(service_info_dom,"Terms");
    if (inner_dom!=null)
      terms = addPage(inner_dom);
    inner_dom = XmlObjectParser.get(service_info_dom,"Page");
    if (inner_dom!=null)
    {
      pages = Page.parseArray(inner_dom);
      if (pages!=null)
        for (int j=0; j<pages.length; j++)
          if (pages[j]!=null)
            pageList.add(pages[j]);
    }
    inner_dom = XmlObjectParser.get(service_info_dom,"success");
    if (inner_dom!=null)
      success = addPage(inner_dom);
    inner_dom = XmlObjectParser.get(service_info_dom,"decline");
    if (inner_dom!=null)
      decline = addPage(inner_dom);
    // errorBlock is matched as the node itself or as its direct child, and every error block along
    // its $next chain is kept.
    inner_dom = XmlObjectParser.findByPath(service_info_dom,"errorBlock");
    if (inner_dom!=null)
      errorBlock = ErrorBlock.parseArray(inner_dom);
  }

  @Override
  public String toString()
  {
    // String fields print as null when missing, while absent pages and arrays are left out.
    String text = "{\n";
    text += "mdn="+mdn+",\n";
    text += "serviceName="+serviceName+",\n";
    text += "appToken="+appToken+",\n";
    text += "deviceModel="+deviceModel+",\n";
    text += "statusCode="+statusCode+",\n";
    text += "statusDescription="+statusDescription+",\n";
    if (introduction!=null)
      text += "introduction="+introduction+",\n";
    if (signUp!=null)
      text += "signUp="+signUp+",\n";
    if (pricingPlans!=null)
      text += "pricingPlanTypes="+RequestUtils.arrayToString(pricingPlans)+",\n";
    if (moreInfo!=null)
      text += "moreInfo="+moreInfo+",\n";
    if (terms!=null)
      text += "terms="+terms+",\n";
    if (pages!=null)
      text += "page="+RequestUtils.arrayToString(pages)+",\n";
    if (success!=null)
      text += "success="+success+",\n";
    if (decline!=null)
      text += "decline="+decline+",\n";
    if (errorBlock!=null)
      text += "errorBlock="+RequestUtils.arrayToString(errorBlock)+",\n";
    text += "}";
    return text;
  }
}
