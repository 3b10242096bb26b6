package com.gardevik.json;

import java.io.Writer;

/**
 * Base of JSONStringer: holds the Writer that receives the JSON text and the writer's mode.
 * The mode is 'i' (initial) for a fresh writer and 'd' (done) once a complete JSON text has
 * been written; JSONStringer.toString returns the text only in mode 'd'.
 */
public class JSONWriter {
	/**
	 * The current mode: 'i' initial, 'd' done.
	 */
	protected char mode;

	/**
	 * The writer that receives the output.
	 */
	protected Writer writer;

	/**
	 * Make a fresh JSONWriter writing to w.
	 */
	public JSONWriter(Writer w) {
		this.mode = 'i';
		this.writer = w;
	}
}
