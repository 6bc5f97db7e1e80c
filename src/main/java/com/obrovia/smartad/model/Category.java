/*
 * Holds a category's id, name and canFilter flag; defaults are 0, empty, false.
 */
package com.obrovia.smartad.model;

public class Category{
	public int id;
	public boolean canFilter;
	public String name;

	public Category(){
		this.id=0;
		this.canFilter=false;
		this.name="";
	}
}
