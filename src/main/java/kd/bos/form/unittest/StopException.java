/*
 * Ends the walk over a JMX document at the first GenericController and carries that element.
 */
package kd.bos.form.unittest;

import org.dom4j.Element;

public class StopException extends Exception {
	private static final long serialVersionUID = 1L;
	private final transient Element element;

	public StopException(String message, Element element) {
		super(message);
		this.element = element;
	}

	public Element getElement() {
		return element;
	}
}
