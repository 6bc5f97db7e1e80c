/*
 * Reads the XML with a SAX parser, using this class as the handler. startElement builds one object
 * per element and pushes it on a stack, and endElement pops it, so the object on top is the parent
 * of the next element. The root element becomes the Configuration whatever its name. The first
 * failing element or attribute ends the parse, and readConfiguration then returns null.
 */
package com.brinetec.key8a84329e.model;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Configuration parser. Each element is either a field of the enclosing object (welcome, topBar...)
 * or a class nested in Configuration (FreeLayoutState, TextControl, Page...), which is added to the
 * enclosing object's field of that type. Attributes set the public fields of the same name; absent
 * ones keep the defaults of the classes.
 */
public class ConfigurationParser extends DefaultHandler {
	/**
	 * Simple name of every class nested in Configuration, at any depth; a repeated simple name
	 * would replace the earlier class.
	 */
	private static final Map<String, Class<?>> classes = new HashMap<String, Class<?>>();
	static {
		addNested(Configuration.class);
	}

	private Configuration configuration;
	/** Objects of the elements currently open, innermost first */
	private final Deque<Object> objects = new ArrayDeque<Object>();

	/**
	 * Recurses, so classes nested inside nested classes, such as TextControl inside
	 * FreeLayoutState, are found too.
	 */
	private static void addNested(Class<?> c) {
		for (Class<?> nested : c.getDeclaredClasses()) {
			classes.put(nested.getSimpleName(), nested);
			addNested(nested);
		}
	}

	/**
	 * Read the configuration from XML input stream
	 * @return configuration, or null when it can't be read
	 */
	public Configuration readConfiguration(InputStream is) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// With namespaces on, localName carries the element name without any prefix, and every
			// lookup below uses localName.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			sp.parse(is, this);
		} catch (ParserConfigurationException e) {
			System.out.println(e);
			return null;
		} catch (SAXException e) {
			System.out.println(e);
			return null;
		} catch (IOException e) {
			System.out.println(e);
			return null;
		}
		return configuration;
	}

	public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException {
		Object object;
		try {
			// The first element, whatever its name, becomes the root; its attributes set
			// Configuration fields such as version.
			if (configuration == null) {
				object = configuration = new Configuration();
			} else {
				Object parent = objects.peek();
				Field field = parent == null ? null : findField(parent.getClass(), localName);
				// A parent field named after the element wins unless it is a list. It is built
				// from the declared type and replaces any earlier value, so an element named after
				// an abstract-typed field such as mainControl fails.
				if (field != null && !List.class.isAssignableFrom(field.getType())) {
					object = field.getType().getDeclaredConstructor().newInstance();
					field.set(parent, object);
				} else if (classes.containsKey(localName) && parent != null) {
					object = classes.get(localName).getDeclaredConstructor().newInstance();
					attach(parent, object);
				} else {
					throw new SAXException("Unknown element " + localName);
				}
			}
			for (int i = 0; i < attrs.getLength(); i++) {
				setField(object, attrs.getLocalName(i), attrs.getValue(i));
			}
			// The stack does not yet hold this object, so the search starts at its parent and
			// finds the nearest State ancestor.
			if (object instanceof Configuration.FreeLayoutState.Control) {
				((Configuration.FreeLayoutState.Control) object).state = enclosingState();
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			// Reflection errors and runtime failures become a SAXException that ends the parse;
			// padding="1,2,3" fails on the missing fourth side.
			throw new SAXException("Can't read element " + localName + ": " + e);
		}
		// Pushed only on success; a thrown exception stops the parse, so endElement never pops an
		// object that was not pushed.
		objects.push(object);
	}

	public void endElement(String uri, String localName, String qName) {
		objects.pop();
	}

	private Configuration.State enclosingState() {
		// ArrayDeque iterates from the last pushed object, so this goes innermost first.
		for (Object o : objects) {
			if (o instanceof Configuration.State)
				return (Configuration.State) o;
		}
		return null;
	}

	/** Puts the object in the parent's field of its very type, else of a type it has, a list or a field still empty */
	@SuppressWarnings("unchecked")
	private static void attach(Object parent, Object object) throws ReflectiveOperationException, SAXException {
		for (Field field : parent.getClass().getFields()) {
			// Exact type first, and only into an empty field, as with a SlideMenuControl going
			// into slideMenu.
			if (field.getType() == object.getClass() && field.get(parent) == null) {
				field.set(parent, object);
				return;
			}
		}
		// Second pass: a list whose item type accepts the object, or an empty field of a
		// supertype. The order follows getFields, which Java does not fix.
		for (Field field : parent.getClass().getFields()) {
			if (List.class.isAssignableFrom(field.getType())) {
				Class<?> itemType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
				if (itemType.isInstance(object)) {
					((List<Object>) field.get(parent)).add(object);
					return;
				}
			} else if (field.getType().isInstance(object) && field.get(parent) == null) {
				field.set(parent, object);
				return;
			}
		}
		throw new SAXException(object.getClass().getSimpleName() + " can't be placed in " + parent.getClass().getSimpleName());
	}

	private static Field findField(Class<?> c, String name) {
		try {
			Field field = c.getField(name);
			// Static fields count as missing, so no element or attribute can write them.
			return Modifier.isStatic(field.getModifiers()) ? null : field;
		} catch (NoSuchFieldException e) {
			return null;
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void setField(Object object, String name, String value) throws ReflectiveOperationException, SAXException {
		Field field = findField(object.getClass(), name);
		if (field == null) {
			throw new SAXException("Unknown attribute " + name + " of " + object.getClass().getSimpleName());
		}
		Class<?> type = field.getType();
		// Strings are stored untrimmed, while numbers and enum names are trimmed first.
		if (type == String.class) {
			field.set(object, value);
		} else if (type == int.class) {
			field.setInt(object, Integer.parseInt(value.trim()));
		} else if (type == float.class) {
			field.setFloat(object, Float.parseFloat(value.trim()));
		} else if (type == boolean.class) {
			field.setBoolean(object, value.equals("1") || value.equalsIgnoreCase("true"));
		} else if (type.isEnum()) {
			field.set(object, Enum.valueOf((Class<Enum>) type, value.trim()));
		} else if (type == Configuration.FreeLayoutState.Spacing.class) {
			// Needs four comma-separated integers for left, top, right and bottom; "4,8,4,0" gives
			// top 8 and bottom 0, and parts past the fourth are ignored.
			String[] sides = value.split(",");
			Configuration.FreeLayoutState.Spacing spacing = new Configuration.FreeLayoutState.Spacing();
			spacing.left = Integer.parseInt(sides[0].trim());
			spacing.top = Integer.parseInt(sides[1].trim());
			spacing.right = Integer.parseInt(sides[2].trim());
			spacing.bottom = Integer.parseInt(sides[3].trim());
			field.set(object, spacing);
		} else {
			throw new SAXException("Attribute " + name + " can't be read");
		}
	}
}
