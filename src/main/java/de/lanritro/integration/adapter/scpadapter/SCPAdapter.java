/*
 * Exposes SCP file transfer as a platform adapter with Send and Receive operations, configured
 * through the nested Configuration bean whose annotated fields describe each parameter to the
 * hosting platform. The bean is handed out by getConfigurationBean and filled through its setters.
 * init registers license details with the transfer library and builds an SCPOperationsImpl that
 * holds this same bean instance and the given Status. doSend and doReceive only forward to that
 * delegate, which reads the bean when each operation runs, so values set after init still apply.
 * init must run before either operation, because the delegate field stays null until then.
 */
package de.lanritro.integration.adapter.scpadapter;

import com.enterprisedt.util.license.License;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AllowedPropertiesValue;
import de.lanritro.integration.adapter.annotations.AllowedPropertyValue;
import de.lanritro.integration.adapter.annotations.TransferAdapterIcon;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName="SCP", category="Communication", description="Transfers data via SCP protocol.",
	configurationBeanClass=SCPAdapter.Configuration.class, version="1.0.0")
@TransferAdapterIcon
public class SCPAdapter implements Adapter, Serializable, SCPOperations
{
	/**
	 * Fixed serialization id; keep it unchanged so serialized adapters stay compatible.
	 */
	private static final long serialVersionUID = -5347090578213017068L;
    private static final Logger LOGGER = LoggerFactory.getLogger(SCPAdapter.class);
    
    /**
     * Created once and final, so the reference given out by getConfigurationBean is the same
     * object the delegate reads later.
     */
    private final Configuration configuration = new Configuration();
    
    /**
     * Null until init runs; doSend and doReceive dereference it without a check.
     */
    private SCPOperations client;
    
	/**
	 * Only logs; connections are opened and closed inside each operation, so nothing stays open to
	 * release here.
	 */
	public void cleanup() throws AdapterException 
	{
		if (LOGGER.isDebugEnabled()) 
			LOGGER.debug("cleanup method");
	}

	public Object getConfigurationBean() 
	{
		return configuration;
	}

	/**
	 * Sets license details with the transfer library before any client exists. It then builds the
	 * delegate with the shared configuration and this Status, so both operations later report
	 * through the same Status. The delegate's own init is not called here; its open method builds
	 * its client.
	 */
	public void init(Status status, long actionId) throws AdapterException 
	{
		License.setLicenseDetails( "LICENSE_OWNER_PLACEHOLDER", "LICENSE_KEY_PLACEHOLDER" );
		if (LOGGER.isDebugEnabled()) 
			LOGGER.debug("init method, status: " + status.getStatus() + ", isOk: " + status.isOk() + ", isError: " + status.isError() + ", isTimeOut: " + status.isTimeoutExceed());

		client = new SCPOperationsImpl(configuration, status);
	}

	/**
	 * Parameter bean. Numeric parameters arrive as strings and are converted by string2Integer, so
	 * a blank value becomes null, meaning not set.
	 */
	public static class Configuration
	{	
		@AdapterParameter(dataType=AdapterParameterDataType.STRING, displayName="host", description="Host", optional=false)
		private String host;

		/**
		 * Declared as Integer, but its setter takes a String; the value stays null if the setter
		 * gets a blank string.
		 */
		@AdapterParameter(dataType=AdapterParameterDataType.INTEGER, displayName="port", description="Port", optional=false, defaultValue="22")
		private Integer port;

		@AdapterParameter(dataType=AdapterParameterDataType.STRING, displayName="login", description="Login", optional=false)
		private String login;
		
		@AdapterParameter(dataType=AdapterParameterDataType.PASSWORD, displayName="password", description="Password", optional=false)
		private String password;
		
		//Local directory for the receive or send operation
		@AdapterParameter(dataType=AdapterParameterDataType.STRING, displayName="localPath", description="Path to local directory for directoryMode.", optional=true)
		private String localPath;
		
		/**
		 * A null or empty value makes the operations use the bare document name as the remote
		 * target.
		 */
		@AdapterParameter(dataType=AdapterParameterDataType.STRING, displayName="remotePath", description="Path to remote directory", optional=true)
		private String remotePath;
		
		/**
		 * Used unchanged as the file name on both sides of a transfer; no null check is made on
		 * it.
		 */
		@AdapterParameter(dataType=AdapterParameterDataType.STRING, displayName="documentname", description="Name of one remote file/directory for operation (wildcards allowed).", optional=true)
		private String documentname;
		
		/**
		 * Applied to the client only when non-null; otherwise the library's own timeout setting is
		 * left in place.
		 */
		@AdapterParameter(dataType=AdapterParameterDataType.INTEGER, displayName="timeOut", description="Set the TCP timeout on the underlying socket(s). The default is 0 meaning that the connection never times out.", optional=true)
		private Integer timeOut;

		/**
		 * Passed to the client's validator on every connect. Any known-hosts file is loaded before
		 * this flag is applied.
		 */
		@AdapterParameter(dataType=AdapterParameterDataType.BOOLEAN, displayName="hostValidationEnabled",
			description="Sets the flag controlling whether or not hosts will be validated. Note that it is unwise to disable host validation except when testing.", optional=false, defaultValue="true")
		private boolean hostValidationEnabled;

		@AdapterParameter(dataType=AdapterParameterDataType.STRING, displayName="privateKeyFile",
				description="Path to a file containing the private key.", optional=true)
		private String privateKeyFile;

		@AdapterParameter(dataType=AdapterParameterDataType.STRING, displayName="hostsFileName",
				description="Path to hosts public key file.", optional=true)
		private String hostsFileName; 
		
		/**
		 * Only when true are the proxy fields below read during open.
		 */
		@AdapterParameter(dataType=AdapterParameterDataType.BOOLEAN, displayName="useProxy",
			description="Sets flag using whether or not proxy.", optional=true, defaultValue="false")
		private boolean useProxy;
		
		/**
		 * Matched case-insensitively against the three allowed values. A different value leaves
		 * the library's proxy type unchanged. It must not be null while useProxy is true, because
		 * equalsIgnoreCase is called on it.
		 */
		@AdapterParameter(dataType=AdapterParameterDataType.ARRAY, displayName="proxyType",
			description="Proxy type.", optional=true, defaultValue="HTTP")
		@AllowedPropertiesValue(value={
				@AllowedPropertyValue(value="HTTP", displayName="HTTP"),
				@AllowedPropertyValue(value="SOCKS4", displayName="SOCKS4"),
				@AllowedPropertyValue(value="SOCKS5", displayName="SOCKS5")})
		private String proxyType;
		
		@AdapterParameter(dataType=AdapterParameterDataType.STRING, displayName="proxyAddress",
			description="Address of the proxy.", optional=true)
		private String proxyAddress;

		@AdapterParameter(dataType=AdapterParameterDataType.STRING, displayName="proxyPublicAddress",
			description="Public address of the proxy.", optional=true)
		private String proxyPublicAddress;

		@AdapterParameter(dataType=AdapterParameterDataType.INTEGER, displayName="proxyPort",
			description="Proxy port.", optional=true)
		private Integer proxyPort;

		@AdapterParameter(dataType=AdapterParameterDataType.STRING, displayName="proxyUsername",
			description="Proxy username.", optional=true)
		private String proxyUsername;

		@AdapterParameter(dataType=AdapterParameterDataType.PASSWORD, displayName="proxyPassword",
			description="Proxy password.", optional=true)
		private String proxyPassword;

		/**
		 * Converts a numeric parameter string. null, "" or "   " give null. "2222" gives 2222.
		 * Non-numeric text makes parseInt throw NumberFormatException out of the setter.
		 */
		private Integer string2Integer(String value)
		{
			Integer number = null;
			// The blank check trims, but parseInt receives the untrimmed value, so " 22" passes
			// the check and then throws.
			if (value != null && value.trim().length() > 0)
			{
				number = Integer.parseInt(value);
			}
			return number;
		}
		
		public String getLocalPath() {
			return localPath;
		}

		public void setLocalPath(String localPath) {
			this.localPath = localPath;
		}

		public String getDocumentname() {
			return documentname;
		}

		public void setDocumentname(String documentName) {
			this.documentname = documentName;
		}

		public String getHost() {
			return host;
		}

		public void setHost(String host) {
			this.host = host;
		}

		public String getLogin() {
			return login;
		}

		public void setLogin(String login) {
			this.login = login;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public boolean isHostValidationEnabled() {
			return hostValidationEnabled;
		}

		public void setHostValidationEnabled(boolean hostValidationEnabled) {
			this.hostValidationEnabled = hostValidationEnabled;
		}

		public Integer getPort() {
			return port;
		}

		/**
		 * Goes through string2Integer, so a blank value clears the port to null instead of keeping
		 * the default.
		 */
		public void setPort(String port) {
			this.port = string2Integer(port);
		}

		public String getRemotePath() {
			return remotePath;
		}

		public void setRemotePath(String remotePath) {
			this.remotePath = remotePath;
		}

		public Integer getTimeOut() {
			return timeOut;
		}

		/**
		 * Same conversion as port. An empty value yields null, which open treats as no timeout to
		 * apply.
		 */
		public void setTimeOut(String timeOut) {
			this.timeOut = string2Integer(timeOut);
		}

		public String getPrivateKeyFile() {
			return privateKeyFile;
		}

		public void setPrivateKeyFile(String privateKeyFile) {
			this.privateKeyFile = privateKeyFile;
		}

		public String getHostsFileName() {
			return hostsFileName;
		}

		public void setHostsFileName(String hostsFileName) {
			this.hostsFileName = hostsFileName;
		}

		public boolean isUseProxy() {
			return useProxy;
		}

		public void setUseProxy(boolean useProxy) {
			this.useProxy = useProxy;
		}

		public String getProxyType() {
			return proxyType;
		}

		public void setProxyType(String proxyType) {
			this.proxyType = proxyType;
		}

		public String getProxyAddress() {
			return proxyAddress;
		}

		public void setProxyAddress(String proxyAddress) {
			this.proxyAddress = proxyAddress;
		}

		public String getProxyPublicAddress() {
			return proxyPublicAddress;
		}

		public void setProxyPublicAddress(String proxyPublicAddress) {
			this.proxyPublicAddress = proxyPublicAddress;
		}

		public Integer getProxyPort() {
			return proxyPort;
		}

		/**
		 * Converted like port. A null result means open skips setting a proxy port.
		 */
		public void setProxyPort(String proxyPort) {
			this.proxyPort = string2Integer(proxyPort);
		}

		public String getProxyUsername() {
			return proxyUsername;
		}

		public void setProxyUsername(String proxyUsername) {
			this.proxyUsername = proxyUsername;
		}

		public String getProxyPassword() {
			return proxyPassword;
		}

		public void setProxyPassword(String proxyPassword) {
			this.proxyPassword = proxyPassword;
		}
	}

	@Override
	@AdapterOperation(name = "Send")
	public X4Document doSend(X4Document input) 
	{
		// Forwards to the delegate. The result is the input on success, or an error document built
		// from the exception.
		return client.doSend(input);
	}

	@Override
	@AdapterOperation(name = "Receive")
	public X4Document doReceive(X4Document input) 
	{
		// Forwards to the delegate. The same Status and configuration are shared with doSend.
		return client.doReceive(input);
	}
}
