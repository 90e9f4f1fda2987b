/*
 * Holds a page title and text read from an XML node object, and builds an array of pages from a
 * run of sibling nodes.
 */
package com.htc.tetheringguard.Verizon;

public class VerizonPage {
    String title;
    String pageText;

    public VerizonPage(Object var_xml_obj) {
        this.title = XmlObjectParser.getText(var_xml_obj, "title");
        this.pageText = XmlObjectParser.getText(var_xml_obj, "pageText");
    }

    public static VerizonPage[] parseAll(Object obj) {
        // Counts siblings from obj, then reads that many nodes in order via getNext. With zero
        // siblings it returns null, not an empty array.
        int size = XmlObjectParser.countSiblings(obj);
        VerizonPage[] results = null;
        if (size != 0) {
            results = new VerizonPage[size];
            for (int i = 0; i < size; i++) {
                results[i] = new VerizonPage(obj);
                obj = XmlObjectParser.getNext(obj);
            }
        }
        return results;
    }

    @Override
    public String toString() {
        String result = "{";
        // For example, both set gives {title=A,pageText=B}, and title alone gives {title=A,}.
        if (this.title != null) {
            result = result + "title=" + this.title + ",";
        }
        if (this.pageText != null) {
            result = result + "pageText=" + this.pageText;
        }
        return result + "}";
    }
}
