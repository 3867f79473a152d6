/*
 * Reads a PCML program element's name and path, using empty strings when they are absent, and
 * splits its optional parseorder attribute on whitespace into a list of output names.
 * getParseOrder returns null when the attribute is missing, and PCMLAdapter then keeps document
 * order.
 */
package de.lanritro.integration.adapter.pcmladapter;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Element;

/**
 * This class will parse a PCML program tag
 */

public class Program
{
	private String name = "";
	private String path = "";
	private String parseorder = "";
	private List<String> alOrder = null;
	
	public Program(Element out)
	{
		if(out.attributeValue("name")!=null) this.name = out.attributeValue("name");
		if(out.attributeValue("path")!=null) this.path = out.attributeValue("path");
		this.parseorder = out.attributeValue("parseorder");
		if (this.parseorder != null)
		{
			this.alOrder = new ArrayList<>();
			StringTokenizer st = new StringTokenizer(this.parseorder);
			while (st.hasMoreTokens())
			{
				this.alOrder.add(st.nextToken());
			}
		}
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public String getPath()
	{
		return this.path;
	}
	
	public List<String> getParseOrder()
	{
		return this.alOrder;
	}
}
