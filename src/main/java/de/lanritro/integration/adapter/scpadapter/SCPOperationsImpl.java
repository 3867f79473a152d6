/*
 * Performs the SCP transfers for the adapter. Each doSend or doReceive reads the remote path,
 * local path and document name from the shared Configuration. It then opens a new connection
 * through open, copies one file, and closes the connection in a finally block. open builds a fresh
 * SCPClient for each call and applies host, port, optional proxy, authentication, known hosts,
 * timeout and host validation before connecting. Results are reported twice: the shared Status is
 * set to error or ok, and the caller receives either the unchanged input or a document built from
 * the exception.
 */
package de.lanritro.integration.adapter.scpadapter;

import com.enterprisedt.net.ftp.ssh.SCPClient;
import com.enterprisedt.util.license.License;
import com.enterprisedt.util.proxy.ProxyType;

import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(violationReaction = Reaction.Log)
public class SCPOperationsImpl implements Adapter, Serializable, SCPOperations
{
	private static final long serialVersionUID = 4708035181615544011L;
    private static final Logger LOGGER = LoggerFactory.getLogger(SCPOperationsImpl.class);

	/**
	 * Replaced by a new instance on every open, so any client built in init is discarded at the
	 * next transfer.
	 */
	private SCPClient client;
	
	private SCPAdapter.Configuration configuration;
	private Status status;

	/**
	 * No-argument form leaves configuration and status null; open and the status updates would
	 * then fail with a NullPointerException.
	 */
	public SCPOperationsImpl()
	{
	}
	
	public SCPOperationsImpl(SCPAdapter.Configuration conf, Status status)
	{
		configuration = conf;
		this.status = status;
	}
	
	@Override
	public void cleanup() throws AdapterException 
	{
		if (LOGGER.isDebugEnabled()) 
			LOGGER.debug("cleanup method");
	}

	@Override
	public Object getConfigurationBean() 
	{
		return this.configuration;
	}

	/**
	 * Replaces the status set by the constructor, so later outcomes go to this Status.
	 */
	@Override
	public void init(Status status, long actionId) throws AdapterException 
	{
		this.status = status;
		License.setLicenseDetails( "LICENSE_OWNER_PLACEHOLDER", "LICENSE_KEY_PLACEHOLDER" );
		if (LOGGER.isDebugEnabled()) 
			LOGGER.debug("init method, status: " + status.getStatus() + ", isOk: " + status.isOk() + ", isError: " + status.isError() + ", isTimeOut: " + status.isTimeoutExceed());
		
		client  = new SCPClient();
	}

	@Override
	public X4Document doSend(X4Document input) 
	{
		try 
		{
			String remotePath = configuration.getRemotePath();
			String localPath = configuration.getLocalPath();
			// True when no remote path is configured; the remote side then uses only the document
			// name. Example: remotePath "in", localPath "/data", name "a.txt" gives
			// put("/data/a.txt", "in/a.txt"). With remotePath "" it gives put("/data/a.txt",
			// "a.txt").
			boolean isRoot = false;
			if (remotePath == null || remotePath.length() < 1) {
				remotePath = "";
				isRoot = true;
			}
			if(localPath == null){
				localPath = "";
			}
			
			String name = configuration.getDocumentname();
			
			// Connects only after the paths are resolved. A failure here, or in put, goes to the
			// catch below and still runs close.
			open();
			if (LOGGER.isInfoEnabled()) 
				LOGGER.info("send operation, remote file: " + remotePath + "/" + name);
			if(isRoot){
				client.put(localPath + "/" + name, name);
			} else {
				client.put(localPath + "/" + name, remotePath + "/" + name);
			}
			
		} 
		catch (Exception e) 
		{
			// The error is logged, Status is marked as error, and the exception is wrapped as the
			// returned document. The finally block still runs close before this return completes.
			LogHelper.generalError(e);
			status.setError();
			return X4DocumentFactory.createX4Document(e);
		}
		finally
		{
			try
			{
				// Any exception from close is discarded so it cannot replace the result already
				// chosen. This includes a quit on a client that never connected.
				close();
			}
			catch (Exception e)
			{
			}
		}
		
		// Reached only when open and put both succeeded.
		status.setOk();
		return input;
	}

	@Override
	public X4Document doReceive(X4Document input) 
	{
		try 
		{
			String remotePath = configuration.getRemotePath();
			String localPath = configuration.getLocalPath();
			// Same path resolution as doSend. Example: remotePath "in", localPath "/data", name
			// "a.txt" gives get("/data/a.txt", "in/a.txt").
			boolean isRoot = false;
			if (remotePath == null || remotePath.length() < 1) {	
				remotePath = "";
				isRoot = true;
			}
			if(localPath == null){
				localPath = "";
			}
			
			String name = configuration.getDocumentname();
			
			open();
			if (LOGGER.isInfoEnabled()) 
				LOGGER.info("send operation, remote file: " + remotePath + "/" + name);
			if(isRoot){
				client.get(localPath + "/" + name, name);
			} else {
				client.get(localPath + "/" + name, remotePath + "/" + name);
			}
		} 
		catch (Exception e) 
		{
			LogHelper.generalError(e);
			status.setError();
			return X4DocumentFactory.createX4Document(e);
		}
		finally
		{
			try
			{
				close();
			}
			catch (Exception e)
			{
			}
		}
		
		status.setOk();
		return input;
	}

    private void open() throws Exception 
    {
        if (LOGGER.isInfoEnabled()) 
        	LOGGER.info("Opening SCP connection to " + configuration.getHost() + ":" + configuration.getPort());
        
        // A new client for every connection, so settings from an earlier call never carry over.
        client = new SCPClient();

        // set hostname
        client.setRemoteHost(configuration.getHost());

        // set port
        client.setRemotePort(configuration.getPort());
        
        if(configuration.isUseProxy())
        {
	        if(configuration.getProxyType().equalsIgnoreCase("HTTP")){
	        	client.getProxySettings().setProxyType(ProxyType.HTTP);
	        }else if(configuration.getProxyType().equalsIgnoreCase("SOCKS4")){
	        	client.getProxySettings().setProxyType(ProxyType.SOCKS4);
	        }else if(configuration.getProxyType().equalsIgnoreCase("SOCKS5")){
	        	client.getProxySettings().setProxyType(ProxyType.SOCKS5);
	        }
	        
	        if(configuration.getProxyAddress() != null) {
	        	client.getProxySettings().setProxyAddress(configuration.getProxyAddress());
	        }
	        if(configuration.getProxyPublicAddress() != null) {
	        	client.getProxySettings().setPublicProxyAddress(configuration.getProxyPublicAddress());
	        }
	        if(configuration.getProxyPort() != null) {
	        	client.getProxySettings().setProxyPort(configuration.getProxyPort());
	        }
	
	        if(configuration.getProxyUsername() != null) {
	        	client.getProxySettings().setProxyUserName(configuration.getProxyUsername());
	        }
	        if(configuration.getProxyPassword() != null) {
	        	client.getProxySettings().setProxyPassword(configuration.getProxyPassword());
	        }
        }
        
        // if using private key authentication
		String privateKeyFile = configuration.getPrivateKeyFile();
		// A non-blank key file selects the three-argument authentication with the file path, login
		// and password. Otherwise only login and password are used.
		if (privateKeyFile != null && privateKeyFile.trim().length() > 0)
		{
			client.setAuthentication(privateKeyFile, configuration.getLogin(), configuration.getPassword());
		} 
		else // logon
		{
			client.setAuthentication(configuration.getLogin(), configuration.getPassword());
		}

		String hostsFileName = configuration.getHostsFileName();
		// Known hosts are loaded only when a non-blank file name is given. This happens before the
		// validation flag is set below.
		if (hostsFileName != null && hostsFileName.trim().length() > 0)
		{
			client.getValidator().loadKnownHosts(hostsFileName);
		}

		if (configuration.getTimeOut() != null)
		{
			client.setTimeout(configuration.getTimeOut());
		}
		
		// Always applied, so the configured flag decides validation on every connect.
		client.getValidator().setHostValidationEnabled(configuration.isHostValidationEnabled());

        // connect to the server
        client.connect();
    }
    
    private void close() throws Exception
    {
    	if (LOGGER.isInfoEnabled()) 
    		LOGGER.info("Closing SCP connection");
    	// Called from the finally blocks whether or not connect succeeded; those callers discard
    	// any exception.
    	client.quit();
    }
}
