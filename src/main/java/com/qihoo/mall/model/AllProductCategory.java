/*
 * Holds one product category's numeric id and cat label read from JSON; a missing id becomes 0 and
 * a missing cat an empty string. The setters return this, so calls can be chained.
 */
package com.qihoo.mall.model;

import org.json.JSONObject;

public class AllProductCategory
{
	private int id;
	private String cat;
	
	public AllProductCategory( JSONObject jsonObject )
	{
		this.id = jsonObject.optInt( "id" );
		this.cat = jsonObject.optString( "cat" );
	}
	
	public String getCat( )
	{
		return cat;
	}
	
	public int getId( )
	{
		return id;
	}
	
	public AllProductCategory setCat( String cat )
	{
		this.cat = cat;
        return this;
	}
	
	public AllProductCategory setId( int id )
	{
		this.id = id;
        return this;
	}
}
