/*
 * Checks whether a configured host answers, using InetAddress.isReachable with a configured
 * timeout, and returns an XML document whose Result element holds true or false. The framework
 * hands over a Status through init before doPing runs. doPing reads the host and timeout from the
 * single Configuration instance returned by getConfigurationBean and reports outcomes through that
 * Status. The input document is not read.
 */
package de.lanritro.integration.adapter.icmpping;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.IOException;
import java.net.InetAddress;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName = "Ping", 
                    category = "Communication", 
                    description = "Pings an IP address using the Internet Control Message Protocol. The function adapter sends ICMP ECHO REQUESTs or tries to establish a TCP connection on port 7 alternatively. The adapter outputs an XML document containing the echo result (true or false).", 
                    configurationBeanClass = ICMPPing.Configuration.class, 
                    version = "1.0.0")
public class ICMPPing implements Adapter {

	private static Logger logger = LoggerFactory.getLogger(ICMPPing.class);
	private Status status;
	
	/**
	 * Final and returned by getConfigurationBean, so values set on this instance are the ones
	 * doPing reads.
	 */
	private final Configuration cbean = new Configuration();
	
	
	public ICMPPing() {
	}

	@Override
	public void cleanup() throws AdapterException {

	}

	@Override
	public Object getConfigurationBean() {
		return cbean;
	}

	@Override
	public void init(Status status, long actionId) throws AdapterException {
		// doPing calls methods on this Status, so init must run before it.
		this.status=status;
	}
	
	@AdapterOperation(name = "Ping")
	public X4Document doPing(X4Document input)
	{
		DocumentFactory factory = DocumentFactory.getInstance();
		
		Document doc = factory.createDocument();
		Element root = doc.addElement("Result");
		
		String addrStr = cbean.getIPAddress();
		
		try {
			// Accepts a host name or a literal address; a name that cannot be resolved throws
			// UnknownHostException, which is an IOException and is caught below.
			InetAddress iAddress = InetAddress.getByName(addrStr);			
			if(iAddress.isReachable(cbean.getTimeoutAsInt()))
			{
				root.addText("true");
			}
			else
			{
				// An unreachable host is reported as a timeout on the status, as well as false in
				// the result.
				status.setTimeoutExceed();
				root.addText("false");
			}			
		} catch (IOException e) {
			// On failure Result gets no text, so the returned document carries an empty Result
			// element.
			status.setError();
			logger.error("Problems while pinging.", e);
		}
		
		return X4DocumentFactory.createX4Document(doc);
	}
	
	public static class Configuration {
		@AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "iPAddress", description = "IP address to which the ping will be sent", optional = true, defaultValue = "0.0.0.0")
		private String iPAddress;
		@AdapterParameter(dataType = AdapterParameterDataType.INTEGER, displayName = "timeout", description = "Time limit for the connection establishment in milliseconds", optional = true, defaultValue="0")
		private String timeout;		
		private static final Logger LOGGER = LoggerFactory.getLogger(Configuration.class);
		
		public Configuration() {
			super();
		}
		
		/**
		 * Gives the timeout in milliseconds, returning 0 when the string is null or is not a
		 * number.
		 */
		public int getTimeoutAsInt()
		{
			try
			{
				if(timeout == null)
				{
					return 0;
				}
				
				// Integer.decode also takes hex and octal forms: "0x1F" gives 31, "010" gives 8
				// and "250" gives 250.
				Integer val = Integer.decode(timeout);
				
				if(val==null)
				{
					return 0;
				}
				
				return val;
			}
			catch(NumberFormatException e)
			{
				if(LOGGER.isDebugEnabled())
				{
					LOGGER.debug("timeout does not form a long value >"+timeout+"<", e);
				}
				return 0;
			}
		}

		public String getIPAddress() {
			return iPAddress;
		}

		public void setIPAddress(String iPAddress) {
			this.iPAddress = iPAddress;
		}

		public String getTimeout() {
			return timeout;
		}

		public void setTimeout(String timeout) {
			this.timeout = timeout;
		}
	}
}
