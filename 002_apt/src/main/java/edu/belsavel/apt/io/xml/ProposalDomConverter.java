/*
 * Wraps the JDK XPath API to query a DOM proposal document. Each lookup evaluates its expression
 * through runXpath against the given context node and casts the result to the type it asked for: a
 * single node, a string value, or a node set that toList turns into a List. getTagWithText and
 * getAsNewTag build on getNodes and getNode. getVersion reads the root element's schemaVersion
 * attribute. One XPath object serves every query on an instance.
 */
package edu.belsavel.apt.io.xml;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProposalDomConverter
{

  protected final XPath XPATH = XPathFactory.newInstance().newXPath();

  protected int getVersion(final Document pDocument)
  {
    final String version = pDocument.getDocumentElement().getAttribute("schemaVersion");
    // Throws NumberFormatException when schemaVersion does not hold a decimal integer.
    return Integer.parseInt(version);
  }

  public Node getNode(final Node pNodeToSearchUnder, final String pName) throws XPathExpressionException
  {
    return (Node)runXpath(pNodeToSearchUnder, XPathConstants.NODE, pName);
  }

  public String getTagText(final Node pNodeToSearchUnder, final String pName) throws XPathExpressionException
  {
    return (String)runXpath(pNodeToSearchUnder, XPathConstants.STRING, pName);
  }

  public Node getAsNewTag(final Node pNodeToSearchUnder, final String pName) throws XPathExpressionException
  {
    // The deep clone copies the matched node with its whole subtree and has no parent, so the
    // caller can insert it elsewhere without moving the original.
    return getNode(pNodeToSearchUnder, pName).cloneNode(true);
  }

  public List<Node> getNodes(final Node pNodeToSearchUnder, final String pName) throws XPathExpressionException
  {
    return toList((NodeList)runXpath(pNodeToSearchUnder, XPathConstants.NODESET, pName));
  }

  public Optional<Node> getTagWithText(final Node pNodeToSearchUnder, final String pTagName, final String pText) throws XPathExpressionException
  {
    return getNodes(pNodeToSearchUnder, pTagName).stream().filter(node -> pText.equals(node.getTextContent())).findFirst();
  }

  private Object runXpath(final Node pNodeToSearchUnder, final QName pReturnType, final String pName) throws XPathExpressionException
  {
    return XPATH.evaluate(String.format(pName, pName), pNodeToSearchUnder, pReturnType);
  }

  public List<Node> toList(final NodeList pNodeList)
  {
    return IntStream.range(0, pNodeList.getLength()).mapToObj(pNodeList::item).collect(Collectors.toList());
  }

}
