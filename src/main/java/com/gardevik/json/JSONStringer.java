package com.gardevik.json;

import java.io.StringWriter;

/**
 * JSONStringer provides a quick and convenient way of producing JSON text. The
 * texts produced strictly conform to the JSON syntax rules. No whitespace is
 * added, so the results are ready for transmission or storage. Each instance of
 * JSONStringer can produce one JSON text.
 * <p>
 * A JSONStringer instance provides a <code>value</code> method for appending
 * values to the text, and a <code>key</code> method for adding keys before
 * values in objects. There are <code>array</code> and <code>endArray</code>
 * methods that make and bound array values, and <code>object</code>,
 * <code>key</code>, and <code>endObject</code> methods which make and bound
 * object values. This can be used to create a tree of objects in any direction
 * by any completion order.
 * <p>
 * A JSONStringer instance can be used like this:
 * 
 * <pre>
 * new JSONStringer()
 *  .object()
 *      .key("JSON")
 *      .value("Hello, World!")
 *  .endObject()
 *   .toString();
 * </pre>
 * 
 * which produces the string <code>{"JSON":"Hello, World!"}</code>.
 * <p>
 * The first method called must be <code>array</code> or <code>object</code>.
 * There are no methods for adding commas or colons. JSONStringer adds them for
 * you.
 * <p>
 * The <code>toString</code> method will return a valid JSON text if there are
 * no outstanding objects or arrays. Otherwise <code>toString</code> will return
 * an empty string.
 */
public class JSONStringer extends JSONWriter {
	/**
	 * Make a fresh JSONStringer. It can be used to build one JSON text.
	 */
	public JSONStringer() {
		super(new StringWriter());
	}

	/**
	 * Return the JSON text. This method is used to obtain the product of the
	 * JSONStringer instance. It will return an empty string if there was a
	 * problem in the construction of the JSON text (such as the calls to
	 * <code>array</code> were not properly balanced with calls to
	 * <code>endArray</code>).
	 * 
	 * @return The JSON text.
	 */
	@Override
	public String toString() {
		return this.mode == 'd' ? this.writer.toString() : "";
	}
}
