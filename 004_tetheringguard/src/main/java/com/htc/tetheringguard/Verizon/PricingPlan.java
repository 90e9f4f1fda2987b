/*
 * Holds the name, description, price, service id and channel id text of one pricing plan read from
 * a parsed reply node. parseArray builds one plan per node along the $next chain, or returns null
 * for none, and buildSpvRequest takes the service and channel ids from a chosen plan.
 */
package com.htc.tetheringguard.Verizon;

public class PricingPlan
{
  String pricingPlanName;
  String pricingPlanDescription;
  String pricingPlanPrice;
  String serviceId;
  String channelId;

  public PricingPlan(Object pricing_plan_dom)
  {
    // A missing child leaves its field null, and toString then prints it as null.
    pricingPlanName = XmlObjectParser.getText(pricing_plan_dom,"pricingPlanName");
    pricingPlanDescription = XmlObjectParser.getText(pricing_plan_dom,"pricingPlanDescription");
    pricingPlanPrice = XmlObjectParser.getText(pricing_plan_dom,"pricingPlanPrice");
    serviceId = XmlObjectParser.getText(pricing_plan_dom,"serviceId");
    channelId = XmlObjectParser.getText(pricing_plan_dom,"channelId");
  }

  public static PricingPlan[] parseArray(Object pricing_plan_dom)
  {
    PricingPlan[] result;
    int array_size = XmlObjectParser.countSiblings(pricing_plan_dom);
    if (array_size==0)
      result = null;
    else
    {
      result = new PricingPlan[array_size];
      for (int i=0; i<array_size; i++)
      {
        result[i] = new PricingPlan(pricing_plan_dom);
        pricing_plan_dom = XmlObjectParser.getNext(pricing_plan_dom);
      }
    }
    return result;
  }

  @Override
  public String toString()
  {
    String text;
    text = "{pricingPlanName="+pricingPlanName+",";
    text += "pricingPlanDescription="+pricingPlanDescription+",";
    text += "pricingPlanPrice="+pricingPlanPrice+",";
    text += "serviceId="+serviceId+",";
    text += "channelId="+channelId;
    text += "}";
    return text;
  }
  
  
}
