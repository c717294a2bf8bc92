// Stand-in for the outside hmi device library (hmi.dom.base.XmlJavaDocHelper): the document helper
// a MIB connection is given in its properties. The stand-in connection speaks JSON and needs no
// XML help, so the helper carries nothing.
package hmi.dom.base;

public class XmlJavaDocHelper {

    public XmlJavaDocHelper() {
        // nothing to set up
    }
}
