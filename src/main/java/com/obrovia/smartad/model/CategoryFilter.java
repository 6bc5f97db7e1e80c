/*
 * Filter state per category; a filter with enabled false puts its id into nocat.
 */
package com.obrovia.smartad.model;

public class CategoryFilter {
	public int id = 0;
	public boolean enabled = true;
	public boolean canFilter = true;
}
