/*
 * Parses XML from a reader or an app stream path into a simple in-memory tree that callers then
 * query. parse walks the pull-parser events while keeping a stack of open elements. Each start tag
 * adds a child to the current element's list for that tag and becomes the current element, and
 * each end tag pops back to the parent. Text is stored on the current element. root returns a
 * synthetic element whose children are the document's top-level elements, and each parse replaces
 * it.
 */
package com.norratro.androidndk;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GgeeJNIXML {
    public GgeeJNIXML(){
    }

    public class Element {
        /**
         * Children are grouped by tag name, with each list in document order, so repeated tags
         * keep their order but the order across different tags is lost.
         */
        private HashMap<String, Vector<Element>> mChildElements;
        private HashMap<String, String> mAttributes;
        private String mText;
        Element(){
            mChildElements = new HashMap<String, Vector<Element>>();
            mAttributes = new HashMap<String, String>();
            mText = null;
        }
        public Element firstChild(String tag) {
            // Only the first child with a given tag is reachable here; null means there is no
            // child with that tag.
            Vector<Element> list = mChildElements.get(tag);
            if(list == null)
            {
                return null;
            }
            return list.get(0);
        }
        public String text(){
            return mText;
        }
        public String attribute(String key){
            return mAttributes.get(key);
        }

        public String firstChildText(String tag) {
            Vector<Element> list = mChildElements.get(tag);
            String result;
            if(list == null)
            {
                result = null;
            }else{
                // Empty text counts as missing, so callers get null rather than an empty string.
                result = list.get(0).mText;
                if(result != null && result.length() <= 0){
                    result = null;
                }
            }
            return result;
        }
    }

    private Element mDocument;

    public int parse(Reader reader){
        int ec;

        // The new root is created before parsing, so after a failed parse root() returns whatever
        // part of the tree was built before the error.
        mDocument = new Element();

        // create document tree
        Element current = mDocument;
        Stack<Element> stack = new Stack<Element>();

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);

            while(true)
            {
                boolean proc_end = true;
                switch(parser.getEventType()){
                case XmlPullParser.START_TAG: // start tag: add a child element
                {
                    Element new_element = new Element();
                    Vector<Element> list = current.mChildElements.get(parser.getName());
                    if(list == null)
                    {
                        list = new Vector<Element>();
                        current.mChildElements.put(parser.getName(), list);
                    }
                    list.add(new_element);
                    stack.push(current);
                    current = new_element;

                    int cnt = parser.getAttributeCount();
                    for(int i=0; i<cnt; i++){
                        current.mAttributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    break;
                }
                case XmlPullParser.END_TAG: // end tag: back to the parent element
                    current = stack.pop();
                    break;
                case XmlPullParser.TEXT: // text inside the tag
                    // Each text event overwrites the previous one, so an element with text on both
                    // sides of a child, as in x<b/>y, keeps only y.
                    current.mText = parser.getText();
                    break;
                case XmlPullParser.END_DOCUMENT: // end of the document
                    // finished successfully
                    proc_end = false;
                    break;
                default:
                }
                if(proc_end){
                    parser.next();
                }else{
                    break;
                }
            }
            // Returns 0 on success, -5 for malformed XML and -4 when reading fails.
            ec = 0;
        } catch (XmlPullParserException e) {
            ec = -5;
        } catch (IOException e) {
            ec = -4;
        }

        return ec;
    }

    public int parse(String path){
        // open stream
        int ec;
        InputStream iStr = null;
        try{
            iStr = GgeeJNI.openStream(path);
            Reader reader = new InputStreamReader(iStr);
            ec = parse(reader);
        }catch(IOException e){
            // A failure to open gives -4, the same as a read failure. The stream is closed in
            // finally whatever parse returned, and errors on close are ignored.
            ec = -4;
        }finally{
            if(iStr != null){
                try{
                    iStr.close();
                }catch(IOException e2){
                }
            }
        }

        return ec;
    }
    public Element root(){
        return mDocument;
    }
}
