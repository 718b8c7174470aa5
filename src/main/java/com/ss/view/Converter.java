/*
 * Declares one untyped operation that maps an input object to an output object.
 */
package com.ss.view;

public interface Converter {

	Object convert(Object o);
}
