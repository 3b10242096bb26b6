/*
 * Empty entry point; main does nothing.
 */
package com.gardevik.gmpp.view;

public class Snippet {
	public static void main(String[] args) {


	}

}
