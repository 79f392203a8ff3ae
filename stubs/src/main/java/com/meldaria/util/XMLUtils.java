package com.meldaria.util;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Stands in for the platform's XML utilities over JDOM elements: typed reads of attributes and
 * child texts (dates as dd/MM/yyyy, optionally with HH:mm or HH:mm:ss; an absent or empty value
 * reads as null), writes of values as text, and a result set's rows as elements.
 */
public final class XMLUtils {

	private static final String[] DATE_FORMATS = { "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy" };

	private XMLUtils() {
	}

	public static Element getRequiredChild(Element parent, String name) {
		Element child = parent == null ? null : parent.getChild(name);
		if (child == null) {
			throw new IllegalArgumentException("Elemento obrigatório não informado: " + name);
		}
		return child;
	}

	/** The child of that name; null when the parent or the child is absent. */
	public static Element getChild(Element parent, String name) {
		return parent == null ? null : parent.getChild(name);
	}

	/** The numbers written as the texts of the parent's children of that name, in order. */
	public static Collection<BigDecimal> getChildrenContentAsBigDecimalCollection(Element parent, String name) {
		List<BigDecimal> values = new ArrayList<BigDecimal>();
		for (Object child : parent.getChildren(name)) {
			BigDecimal value = toBigDecimal(((Element) child).getTextTrim(), name);
			if (value != null) {
				values.add(value);
			}
		}
		return values;
	}

	public static String getRequiredAttributeAsString(Element elem, String name) {
		return required(elem, name);
	}

	public static BigDecimal getAttributeAsBigDecimalOrZero(Element elem, String name) {
		BigDecimal value = getAttributeAsBigDecimal(elem, name);
		return value == null ? BigDecimal.ZERO : value;
	}

	/** True for "S" or "true"; false otherwise, and when absent. */
	public static boolean getAttributeAsBoolean(Element elem, String name) {
		String value = getAttributeAsString(elem, name);
		return "S".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
	}

	public static String getAttributeAsString(Element elem, String name) {
		String value = elem.getAttributeValue(name);
		return value == null || value.trim().isEmpty() ? null : value;
	}

	public static BigDecimal getAttributeAsBigDecimal(Element elem, String name) {
		return toBigDecimal(getAttributeAsString(elem, name), name);
	}

	public static BigDecimal getRequiredAttributeAsBigDecimal(Element elem, String name) {
		return toBigDecimal(required(elem, name), name);
	}

	public static Timestamp getAttributeAsTimestamp(Element elem, String name) {
		return toTimestamp(getAttributeAsString(elem, name), name);
	}

	public static Timestamp getRequiredAttributeAsTimestamp(Element elem, String name) {
		return toTimestamp(required(elem, name), name);
	}

	public static String getContentChildAsString(Element parent, String name) {
		String value = parent == null ? null : parent.getChildText(name);
		return value == null || value.trim().isEmpty() ? null : value.trim();
	}

	public static Timestamp getContentChildAsTimeStamp(Element parent, String name) {
		return toTimestamp(getContentChildAsString(parent, name), name);
	}

	public static void setAttibuteValue(Element elem, String name, Object value) {
		elem.setAttribute(name, text(value));
	}

	public static void addContentElement(Element parent, String name, Object value) {
		parent.addContent(new Element(name).setText(text(value)));
	}

	/** A child whose text is the result set's value of the column of that name. */
	public static void addContentElement(Element parent, String name, ResultSet rs) throws SQLException {
		addContentElement(parent, name, rs.getObject(name));
	}

	public static void addCDATAContentElement(Element parent, String name, String value) {
		parent.addContent(new Element(name).addContent(new CDATA(value == null ? "" : value)));
	}

	private static String required(Element elem, String name) {
		String value = getAttributeAsString(elem, name);
		if (value == null) {
			throw new IllegalArgumentException("Atributo obrigatório não informado: " + name);
		}
		return value;
	}

	private static String text(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		if (value instanceof Date) {
			return new SimpleDateFormat(DATE_FORMATS[0]).format((Date) value);
		}
		return value.toString();
	}

	private static BigDecimal toBigDecimal(String value, String name) {
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		try {
			return new BigDecimal(value.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Valor numérico inválido em " + name + ": " + value);
		}
	}

	private static Timestamp toTimestamp(String value, String name) {
		if (value == null) {
			return null;
		}
		for (String format : DATE_FORMATS) {
			SimpleDateFormat parser = new SimpleDateFormat(format);
			parser.setLenient(false);
			try {
				return new Timestamp(parser.parse(value.trim()).getTime());
			} catch (ParseException e) {
				// next format
			}
		}
		throw new IllegalArgumentException("Data inválida em " + name + ": " + value);
	}

	/** True when the element's text is "S" or "true"; false otherwise, and when absent. */
	public static boolean getContentAsBoolean(Element elem) {
		String value = getContentAsString(elem);
		return "S".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
	}

	/** The element's text, trimmed; null when absent or empty. */
	public static String getContentAsString(Element elem) {
		String value = elem == null ? null : elem.getTextTrim();
		return value == null || value.isEmpty() ? null : value;
	}

	public static BigDecimal getContentChildAsBigDecimal(Element parent, String name) {
		return toBigDecimal(getContentChildAsString(parent, name), name);
	}

	/** True when the child's text is "S" or "true"; false otherwise, and when absent. */
	public static boolean getContentChildAsBoolean(Element parent, String name) {
		String value = getContentChildAsString(parent, name);
		return "S".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
	}

	/** The element's text as a date; null when the element is absent or empty. */
	public static Timestamp getContentAsTimeStamp(Element elem) {
		if (elem == null || elem.getTextTrim().isEmpty()) {
			return null;
		}
		return toTimestamp(elem.getTextTrim(), elem.getName());
	}

	public static BigDecimal getRequiredContentChildAsBigDecimal(Element parent, String name) {
		return toBigDecimal(requiredChild(parent, name), name);
	}

	public static Timestamp getRequiredContentChildAsTimeStamp(Element parent, String name) {
		return toTimestamp(requiredChild(parent, name), name);
	}

	/** Sets the attribute of that name on the element to the value as text; nothing when the value is null. */
	public static void addAttributeElement(Element elem, String name, Object value) {
		if (value != null) {
			setAttibuteValue(elem, name, value);
		}
	}

	public static Document buildDocumentFromString(String xml) throws Exception {
		return new SAXBuilder().build(new StringReader(xml));
	}

	public static String elementToString(Element elem) {
		return new XMLOutputter().outputString(elem);
	}

	private static String requiredChild(Element parent, String name) {
		String value = getContentChildAsString(parent, name);
		if (value == null) {
			throw new IllegalArgumentException("Elemento obrigatório não informado: " + name);
		}
		return value;
	}

	/** The element's text as a number; an error when it is empty. */
	public static BigDecimal getRequiredContentAsBigDecimal(Element elem) {
		BigDecimal value = toBigDecimal(elem.getTextTrim(), elem.getName());
		if (value == null) {
			throw new IllegalArgumentException("Conteúdo obrigatório não informado: " + elem.getName());
		}
		return value;
	}

	/** An element of that name holding one row element per row, a child per column with its value as text. */
	public static Element buildXMLFromResultSet(String rootName, String rowName, ResultSet rs) throws SQLException {
		Element root = new Element(rootName);
		java.sql.ResultSetMetaData meta = rs.getMetaData();
		while (rs.next()) {
			Element row = new Element(rowName);
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				addContentElement(row, meta.getColumnLabel(i), rs.getObject(i));
			}
			root.addContent(row);
		}
		return root;
	}

	/** The platform logs the element when its debug output is on; the stand-in keeps no debug log. */
	public static void printFromDebug(Element elem) {
	}

	/** The element's text as a number; null when the element is absent or empty. */
	public static BigDecimal getContentAsBigDecimal(Element elem) {
		return elem == null ? null : toBigDecimal(elem.getTextTrim(), elem.getName());
	}

	/** The root element of the XML text. */
	public static Element stringToElement(String xml) throws Exception {
		return buildDocumentFromString(xml).detachRootElement();
	}

	/** The element as text in that encoding, without an XML declaration. */
	public static String elementToString(Element elem, String encoding) {
		return new XMLOutputter(Format.getRawFormat().setEncoding(encoding)).outputString(elem);
	}

	/** Puts the element and all its descendants in the namespace. */
	public static void setNamespaceRecursively(Element elem, Namespace namespace) {
		elem.setNamespace(namespace);
		for (Object child : elem.getChildren()) {
			setNamespaceRecursively((Element) child, namespace);
		}
	}

	/** A child of that name with the value as text and the attributes. */
	public static void addContentElement(Element parent, String name, Object value, Attribute[] attributes) {
		Element child = new Element(name).setText(text(value));
		for (Attribute attribute : attributes) {
			child.setAttribute((Attribute) attribute.clone());
		}
		parent.addContent(child);
	}

	/**
	 * Paths over elements by their names, whatever their namespace: "a/b" (or "/a/b") the children b
	 * of the children a of the element, ".//a/b" the same from every a at any depth, the element
	 * itself included. Nothing is found from no element.
	 */
	public static final class SimpleXPath {

		private SimpleXPath() {
		}

		public static List<Element> selectNodes(Element elem, String path) {
			List<Element> found = new ArrayList<Element>();
			if (elem == null) {
				return found;
			}
			String rest = path;
			List<Element> current = new ArrayList<Element>();
			if (path.startsWith(".//")) {
				rest = path.substring(3);
				String first = rest.split("/")[0];
				descendants(elem, first, current);
				rest = rest.substring(first.length());
			} else {
				current.add(elem);
			}
			for (String name : rest.split("/")) {
				if (name.isEmpty()) {
					continue;
				}
				List<Element> next = new ArrayList<Element>();
				for (Element e : current) {
					for (Object child : e.getChildren()) {
						if (((Element) child).getName().equals(name)) {
							next.add((Element) child);
						}
					}
				}
				current = next;
			}
			found.addAll(current);
			return found;
		}

		public static Element selectSingleNode(Element elem, String path) {
			List<Element> found = selectNodes(elem, path);
			return found.isEmpty() ? null : found.get(0);
		}

		private static void descendants(Element elem, String name, List<Element> found) {
			if (elem.getName().equals(name)) {
				found.add(elem);
			}
			for (Object child : elem.getChildren()) {
				descendants((Element) child, name, found);
			}
		}
	}

	/** The text of the parent's child of that name; refused when there is none. */
	public static String getRequiredContentChildAsString(Element parent, String name) {
		return requiredChild(parent, name);
	}

	/** The numbers written as the texts of the child of the given name (childName) of each of the parent's children of that name, in order. */
	public static Collection<BigDecimal> getChildrenContentAsBigDecimalCollection(Element parent, String name, String childName) {
		List<BigDecimal> values = new ArrayList<BigDecimal>();
		for (Object child : parent.getChildren(name)) {
			BigDecimal value = toBigDecimal(((Element) child).getChildTextTrim(childName), name);
			if (value != null) {
				values.add(value);
			}
		}
		return values;
	}

	/** An element of that name holding the text as CDATA. */
	public static Element buildCDATAElement(String name, String text) {
		return new Element(name).addContent(new org.jdom.CDATA(text == null ? "" : text));
	}
}
