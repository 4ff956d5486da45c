/*
 * Declares an empty class with no fields or methods.
 */
package com.telrenor.gisagri.models;

public class DynamicForm {
}
