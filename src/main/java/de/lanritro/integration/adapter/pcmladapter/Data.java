/*
 * Holds the name and type attributes of one output data child of a PCML struct. An absent
 * attribute stays an empty string, so the getters never return null.
 */
package de.lanritro.integration.adapter.pcmladapter;

import org.dom4j.Element;

/**
 * This class will parse a PCML data tag
 */
public class Data
{
	private String name = "";
	private String type = "";
	
	public Data(Element out)
	{
		if (out.attributeValue("name")!=null) this.name = out.attributeValue("name");
		if (out.attributeValue("type")!=null) this.type = out.attributeValue("type");
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public String getType()
	{
		return this.type;
	}
}
