/*
 * Declares how an object accepts child XmlWritable objects and writes itself into a DOM document
 * under a given parent node.
 */
package com.norlevio.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public interface XmlWritable 
{
	public void		xmlChild(XmlWritable child);
	public void		xmlWrite(Document doc, Node parent);
}
