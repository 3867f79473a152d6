/*
 * Captures the name, struct, type and count attributes of one output or inputoutput data element
 * of a program, keeping empty strings for absent attributes. PCMLAdapter reads an empty count as a
 * single value and uses the struct attribute to find a struct's fields. Since equals is not
 * overridden, instances act as map keys by identity, so a lookup needs the very same object.
 */
package de.lanritro.integration.adapter.pcmladapter;

import org.dom4j.Element;

/**
 * This class will parse a PCML(output) or (inputoutput) tag
 */

public class Output
{
	private String name="";
	private String struct="";
	private String type = "";
	private String count="";
	
	public Output(Element out)
	{
		if(out.attributeValue("name")!=null) this.name = out.attributeValue("name");
		if(out.attributeValue("struct")!=null) this.struct = out.attributeValue("struct");
		if(out.attributeValue("type")!=null) this.type = out.attributeValue("type");
		if(out.attributeValue("count")!=null) this.count = out.attributeValue("count");
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public String getStruct()
	{
		return this.struct;
	}
	
	public String getType()
	{
		return this.type;
	}
	
	public String getCount()
	{
		return this.count;
	}

}
