/*
 * Builds, parses, serializes and transforms an in-memory DOM document held in the public document
 * and root fields. A new builder starts with an empty document whose root element is named data,
 * and parseXml replaces both with a parsed document and its document element. Helpers create
 * elements, attach them under the root or under the first element with a given tag name, and set
 * attributes. The object-mapping methods turn an object's public fields, and a ResultSet's rows as
 * Item elements with one attribute per column, into elements. Output goes to a string, a file, a
 * print stream or through an XSLT stylesheet.
 */
package app.error;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlBuilder
{
  public Document document;
  public Element root;
  
  public XmlBuilder()
  {
    try
    {
      // If building fails, the error is only printed, and document and root stay null, so later
      // calls that use them throw.
      this.document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      
      this.root = this.document.createElement("data");
      this.document.appendChild(this.root);
    }
    catch (Exception ex)
    {
      ex.printStackTrace(System.out);
    }
  }
  
  /**
   * Always attaches under the current root, which after parseXml is the parsed document element.
   */
  public Node addChild(String nodeName)
  {
    Element node = this.document.createElement(nodeName);
    this.root.appendChild(node);
    return node;
  }
  
  /**
   * Returns null for a null or empty name. The created element is not attached anywhere.
   */
  public Element createElement(String nodeName)
  {
    Element node = null;
    if ((nodeName != null) && (!nodeName.isEmpty())) {
      node = this.document.createElement(nodeName);
    }
    return node;
  }
  
  /**
   * A null or empty name gives null, and a null value gives an element with no text child. Text
   * passes through toText, which returns it unchanged.
   */
  public Element createTextElement(String nodeName, String nodeValue)
  {
    Element node = null;
    if ((nodeName != null) && (!nodeName.isEmpty()))
    {
      node = this.document.createElement(nodeName);
      if (nodeValue != null) {
        node.appendChild(this.document.createTextNode(toText(nodeValue)));
      }
    }
    return node;
  }
  
  public Node createNode(String nodeName)
  {
    Node node = null;
    if ((nodeName != null) && (!nodeName.isEmpty())) {
      node = this.document.createElement(nodeName);
    }
    return node;
  }
  
  /**
   * Searches the whole document by tag name and returns the first match in document order. If
   * there is none, it creates an empty element of that name under the root, so repeated calls with
   * the same name reuse one element.
   */
  public Node findOrCreateNode(String nodeName)
  {
    Node node = null;
    NodeList nodes = this.document.getElementsByTagName(nodeName);
    if ((nodes != null) && (nodes.getLength() > 0)) {
      node = nodes.item(0);
    }
    if (node == null) {
      node = addToRoot(nodeName);
    }
    return node;
  }
  
  public Node addToRoot(String nodeName)
  {
    return addTextChild(nodeName, null, this.root);
  }
  
  public Node addChild(String nodeName, Node parent)
  {
    return addTextChild(nodeName, null, parent);
  }
  
  public Node addChildToNode(String childName, String parentName)
  {
    Node parent = findOrCreateNode(parentName);
    return addTextChild(childName, null, parent);
  }
  
  public Node addTextChildToNode(String childName, String nodeValue, String parentName)
  {
    Node parent = findOrCreateNode(parentName);
    return addTextChild(childName, nodeValue, parent);
  }
  
  /**
   * Unlike createTextElement, this method does no name check and calls appendChild on parent
   * directly, so parent must be non-null.
   */
  public Node addTextChild(String nodeName, String nodeValue, Node parent)
  {
    Node node = this.document.createElement(nodeName);
    if (nodeValue != null) {
      node.appendChild(this.document.createTextNode(toText(nodeValue)));
    }
    parent.appendChild(node);
    return node;
  }
  
  /**
   * Does nothing when either node is null, which lets callers pass createElement results straight
   * through.
   */
  public void appendTo(Node node, Node child)
  {
    if ((child == null) || (node == null)) {
      return;
    }
    node.appendChild(child);
  }
  
  public void appendToRoot(Node node)
  {
    if (node == null) {
      return;
    }
    this.root.appendChild(node);
  }
  
  /**
   * setAttributeNode replaces any existing attribute of the same name on the element.
   */
  public void setAttribute(Element node, String attName, String attValue)
  {
    Attr newAttr = this.document.createAttribute(attName);
    newAttr.setValue(toText(attValue));
    node.setAttributeNode(newAttr);
  }
  
  public void saveToFile(String filename)
  {
    saveToFile(new File(filename));
  }
  
  /**
   * Uses the default identity transformer, so the output is unindented. Errors are printed to
   * standard out instead of thrown.
   */
  public void saveToFile(File file)
  {
    try
    {
      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      Transformer transformer = transformerFactory.newTransformer();
      DOMSource source = new DOMSource(this.document);
      StreamResult result = new StreamResult(file);
      
      transformer.transform(source, result);
    }
    catch (Exception ex)
    {
      ex.printStackTrace(System.out);
    }
  }
  
  public void writeTo(PrintStream out)
  {
    try
    {
      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      Transformer transformer = transformerFactory.newTransformer();
      DOMSource source = new DOMSource(this.document);
      StreamResult result = new StreamResult(out);
      
      transformer.transform(source, result);
    }
    catch (Exception ex)
    {
      ex.printStackTrace(System.out);
    }
  }
  
  /**
   * Replaces both document and root, so anything built before this call is discarded.
   */
  public void parseXml(String XML)
    throws IOException, ParserConfigurationException, SAXException
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // external entities and DTDs are not loaded
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    factory.setExpandEntityReferences(false);
    this.document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(XML.getBytes()));
    
    this.root = this.document.getDocumentElement();
  }
  
  /**
   * Returns null after printing the message when parsing fails. Otherwise it returns whatever
   * transformWithStylesheet produces.
   */
  public String parseAndTransform(String XML, String styleSheet)
  {
    try
    {
      parseXml(XML);
      return transformWithStylesheet(styleSheet);
    }
    catch (SAXException|ParserConfigurationException|IOException e)
    {
      System.out.println("   " + e.getMessage());
    }
    return null;
  }
  
  /**
   * Returns an empty string when the stylesheet file does not exist or the transform fails. The
   * output bytes are turned into a string with the platform default charset.
   */
  public String transformWithStylesheet(String styleSheet)
  {
    String result = "";
    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    try
    {
      File stylesheet = new File(styleSheet);
      if (stylesheet.exists())
      {
        TransformerFactory tFactory = TransformerFactory.newInstance();
        
        Transformer transformer = tFactory.newTransformer(new StreamSource(stylesheet));
        
        DOMSource source = new DOMSource(this.document);
        ByteArrayOutputStream baOut = new ByteArrayOutputStream();
        StreamResult sr = new StreamResult(baOut);
        transformer.transform(source, sr);
        result = baOut.toString();
      }
      else
      {
        return result;
      }
    }
    catch (TransformerConfigurationException e)
    {
      System.out.println("\n** Transformer Factory error");
      System.out.println("   " + e.getMessage());
    }
    catch (TransformerException e)
    {
      System.out.println("\n** Transformation error");
      System.out.println("   " + e.getMessage());
    }
    return result;
  }
  
  public String toXmlString()
  {
    return serialize();
  }
  
  /**
   * Returns an empty string if serialization fails; toXmlString simply calls this method.
   */
  public String serialize()
  {
    String xml = "";
    try
    {
      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      Transformer transformer = transformerFactory.newTransformer();
      DOMSource source = new DOMSource(this.document);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      StreamResult result = new StreamResult(baos);
      transformer.transform(source, result);
      xml = baos.toString();
    }
    catch (Exception ex)
    {
      ex.printStackTrace(System.out);
    }
    return xml;
  }
  
  public void addObject(Object in)
  {
    appendFields(in, this.root);
  }
  
  public void addObjectUnder(Object in, String parent)
  {
    Node parentNode = findOrCreateNode(parent);
    appendFields(in, parentNode);
  }
  
  /**
   * Maps each public field by its declared type. Primitive and String fields become text elements,
   * and ResultSet-typed fields become a table element with one Item per row. Any other field
   * becomes an element filled with its value's public fields. Any exception on a field, such as
   * toString on a null value, is swallowed and that field is skipped, possibly after its element
   * was already appended.
   */
  public void appendFields(Object in, Node parent)
  {
    if (in == null) {
      return;
    }
    Class cls = in.getClass();
    for (Field field : cls.getFields()) {
      try
      {
        Class fieldType = field.getType();
        // Boxed types such as Integer are neither primitive nor String, so they fall through to
        // the nested-object branch.
        if ((fieldType.isPrimitive()) || (fieldType.getCanonicalName().equalsIgnoreCase("java.lang.String")))
        {
          String fieldName = field.getName();
          Element newTag = createTextElement(fieldName, field
            .get(in).toString());
          
          appendTo(parent, newTag);
        }
        else if ((fieldType.getCanonicalName()
          .equalsIgnoreCase("SQLConn.ConnResultSet")) || (fieldType
          .getCanonicalName()
          .equalsIgnoreCase("java.sql.ResultSet")))
        {
          String tableName = field.getName();
          Element newTestTag = createElement(tableName);
          appendTo(parent, newTestTag);
          
          ResultSet rSet = (ResultSet)field.get(in);
          ResultSetMetaData rSetMeta = rSet.getMetaData();
          int col = rSetMeta.getColumnCount();
          // Rewinding before and after the loop reads the result set from its first row and leaves
          // it before the first row for later readers. beforeFirst requires a scrollable result
          // set.
          rSet.beforeFirst();
          while (rSet.next())
          {
            Element dataTag = null;dataTag = createElement("Item");
            for (int c = 1; c <= col; c++) {
              // Each column becomes an attribute named by getColumnName, so a row with id 7 and
              // name Ann gives an Item element with attributes id=7 and name=Ann.
              setAttribute(dataTag, rSetMeta.getColumnName(c), rSet
                .getString(c));
            }
            Node parentNode = newTestTag;
            appendTo(parentNode, dataTag);
          }
          rSet.beforeFirst();
        }
        else
        {
          String fieldName = field.getName();
          Element newTag = createElement(fieldName);
          appendTo(parent, newTag);
          
          Object subObject = field.get(in);
          for (Field innerField : subObject.getClass().getFields())
          {
            // Inner fields go to the first element with the field's name anywhere in the document.
            // That is the element just appended only if no earlier element has that name.
            Node parentNode = findOrCreateNode(fieldName);
            newTag = createTextElement(innerField.getName(), 
              innerField.get(subObject).toString());
            
            appendTo(parentNode, newTag);
          }
        }
      }
      catch (Exception ignored) {}
    }
  }
  
  public void addNamedObject(Object in, String name)
    throws IllegalAccessException, SQLException
  {
    appendNamedObject(in, name, this.root);
  }
  
  /**
   * Maps a single value the way appendFields maps a field. The element name comes from name, or
   * from the class's binary name when name is empty, and boxed numbers, Boolean and Character
   * count as simple values here. in and name must not be null.
   */
  public void appendNamedObject(Object in, String name, Node parent)
    throws IllegalAccessException, SQLException
  {
    Class cls = in.getClass();
    if (name.isEmpty()) {
      name = cls.getName();
    }
    if ((cls.isPrimitive()) || (in instanceof Number) || (in instanceof Boolean) || (in instanceof Character) || (cls.getCanonicalName().equalsIgnoreCase("java.lang.String")))
    {
      Element newTag = createTextElement(name, in.toString());
      appendTo(parent, newTag);
    }
    else if ((cls.getCanonicalName()
      .equalsIgnoreCase("SQLConn.ConnResultSet")) || (in instanceof ResultSet))
    {
      String tableName = name;
      Element newTestTag = createElement(tableName);
      appendTo(parent, newTestTag);
      
      ResultSet rSet = (ResultSet)in;
      ResultSetMetaData rSetMeta = rSet.getMetaData();
      int col = rSetMeta.getColumnCount();
      rSet.beforeFirst();
      while (rSet.next())
      {
        Element dataTag = null;dataTag = createElement("Item");
        for (int c = 1; c <= col; c++) {
          setAttribute(dataTag, rSetMeta.getColumnName(c), rSet
            .getString(c));
        }
        Node parentNode = newTestTag;
        appendTo(parentNode, dataTag);
      }
      rSet.beforeFirst();
    }
    else
    {
      String fieldName = name;
      Element newTag = createElement(fieldName);
      appendTo(parent, newTag);
      for (Field innerField : in.getClass().getFields())
      {
        Node parentNode = findOrCreateNode(fieldName);
        newTag = createTextElement(innerField.getName(), 
          innerField.get(in).toString());
        
        appendTo(parentNode, newTag);
      }
    }
  }
  
  /**
   * Applies the same mapping as appendNamedObject without a wrapping element. A simple value is
   * named after its class's binary name, and result set rows go straight under parent. Any other
   * object adds one text element per public field directly to parent.
   */
  public void appendObject(Object in, Node parent)
    throws IllegalAccessException, SQLException
  {
    Class cls = in.getClass();
    if ((cls.isPrimitive()) || (in instanceof Number) || (in instanceof Boolean) || (in instanceof Character) || (cls.getCanonicalName().equalsIgnoreCase("java.lang.String")))
    {
      Element newTag = createTextElement(cls.getName(), in.toString());
      appendTo(parent, newTag);
    }
    else if ((cls.getCanonicalName()
      .equalsIgnoreCase("SQLConn.ConnResultSet")) || (in instanceof ResultSet))
    {
      ResultSet rSet = (ResultSet)in;
      ResultSetMetaData rSetMeta = rSet.getMetaData();
      int col = rSetMeta.getColumnCount();
      rSet.beforeFirst();
      while (rSet.next())
      {
        Element dataTag = null;dataTag = createElement("Item");
        for (int c = 1; c <= col; c++) {
          setAttribute(dataTag, rSetMeta.getColumnName(c), rSet
            .getString(c));
        }
        appendTo(parent, dataTag);
      }
      rSet.beforeFirst();
    }
    else
    {
      for (Field innerField : in.getClass().getFields())
      {
        Element newTag = createTextElement(innerField.getName(), 
          innerField.get(in).toString());
        
        appendTo(parent, newTag);
      }
    }
  }
  
  /**
   * Removes only plain space characters, and null or empty input gives an empty string.
   */
  public String stripSpaces(String in)
  {
    if ((in == null) || (in.isEmpty())) {
      return "";
    }
    return in.replace(" ", "");
  }
  
  /**
   * Every text node and attribute value passes through this hook, which returns its input
   * unchanged.
   */
  public String toText(String input)
  {
    return input;
  }
  
  public String formatText(String input, boolean indent)
  {
    return input;
  }

  /** Puts child under parent, and parent under the root when it stands alone. */
  public Node addTextChild(Node parent, Node child)
  {
    // With a null parent, appendTo does nothing and child is returned unattached.
    appendTo(parent, child);
    if ((parent != null) && (parent.getParentNode() == null)) {
      appendToRoot(parent);
    }
    return child;
  }
}
