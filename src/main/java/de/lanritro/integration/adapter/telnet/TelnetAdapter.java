/*
 * Runs a scripted telnet session. It connects to the configured host, answers the login and
 * password prompts with the configured credentials, then sends each command from the input bean in
 * order and stores each text reply back into that bean. execute drives connect and then
 * executeCommands, and always disconnects afterwards; every failure reaches the caller as an
 * AdapterExecutionException. A reply is considered complete once the server stays quiet for the
 * response delay, not when a known end marker arrives.
 */
package de.lanritro.integration.adapter.telnet;

import com.google.common.annotations.VisibleForTesting;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.core.BaseAdapter;
import de.lanritro.integration.adapter.core.RequiredAdapterParameterException;
import de.lanritro.integration.adapter.telnet.beans.Command;
import de.lanritro.integration.adapter.telnet.beans.Telnet;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.telnet.TelnetClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the Telnet Adapter, that supports to connect to Telnet servers using the Teletype Network protocol (aka telnet client) to execute
 * operations in it.
 *
 */
@RequiresLicense(violationReaction=Reaction.Log)
@AdapterDescription(displayName="Telnet Connector", category="Communication", description = "Connects to Telnet servers using the Teletype Network protocol", configurationBeanClass = TelnetConfiguration.class, version = "1.0.0")
public class TelnetAdapter extends BaseAdapter {

	private static final Logger LOGGER = LoggerFactory.getLogger(TelnetAdapter.class);

	private static final String REQUIRED_PARAMETERS_ERROR_MSG = "Required parameters are not informed";

	private static final int BUFFERSIZE = 1024;

	private static final String LINE_ENDING_CHARACTER = "\n";

	private static final String SUCCESSLOGIN = "Successful";

	private static final String LOGIN_PATTERN = "login: ";
	private static final String PASSWORD_PATTERN = "Password: ";

	/**
	 * Matches ESC followed by '[', any digits or semicolons, and 'm', which are the sequences that
	 * set colours and text style; removing them from ESC[1;32mok ESC[0m leaves ok.
	 */
	private static final String VTANSICODEREGEX = "\\x1b\\[[0-9;]*m";

	private TelnetConfiguration config = new TelnetConfiguration();

	@Override
	public TelnetConfiguration getConfigurationBean() {
		return config;
	}

	@AdapterOperation(name = "Execute")
	public Telnet execute(Telnet input) {
		
		// Only the host is required here, and the check runs before a client is created.
		if (emptyRequiredParameters()) {
			throw new RequiredAdapterParameterException(REQUIRED_PARAMETERS_ERROR_MSG);
		}

		// The output is the same object as the input, so the login result and command replies are
		// written into the caller's bean, and command indices line up by construction.
		Telnet output = input;
		TelnetClient telnet = getTelnetClient();

		try {
			
			connect(telnet, input, output);
			executeCommands(telnet, input, output);
			return output;
		} catch (Exception e) {
			throw new AdapterExecutionException(String.format("Error executing telnet operations: %s", e.getMessage()), e);
		
		} finally {
			try {
				telnet.disconnect();
			} catch (IOException e) {
				LOGGER.error(String.format("Error disconnecting telnet: %s", e.getMessage()), e);
			}
		}
		
	}

	private void connect(TelnetClient client, Telnet input, Telnet output) {
		
		try {
			createConnection(client);
			logInToTheTelnetServer(client, input, output);
			
		} catch (Exception e) {
			throw new AdapterExecutionException(String.format("Error in telnet adapter (host: %s), %s", 
					this.config.getHost(), e.getMessage()), e);
		}	
		
	}

	private void createConnection(TelnetClient telnet) throws IOException {
		
		// A null timeout keeps the client's own connect timeout, and a null port uses the client's
		// default port.
		if (this.config.getTimeout() != null) {
			telnet.setConnectTimeout(this.config.getTimeout());
		}
		if (this.config.getPort() == null) {
			telnet.connect(this.config.getHost());
		} else {
			telnet.connect(this.config.getHost(), this.config.getPort().intValue());
		}
		
	}

	private boolean logInToTheTelnetServer(TelnetClient telnet, Telnet input, Telnet output) throws IOException {
		
		String loginPattern = getLoginPattern(input);
		String passwordPattern = getPasswordPattern(input);
		
		// Each wait consumes input up to and including the prompt, so each credential is written
		// only after the server asks for it.
		readUntilTelnetReturnPattern(loginPattern, telnet.getInputStream());
		writeCommand(telnet.getOutputStream(), this.config.getUser());

		readUntilTelnetReturnPattern(passwordPattern, telnet.getInputStream());
		writeCommand(telnet.getOutputStream(), this.config.getPassword());
		try
		{
			Thread.sleep(900);
		}
		catch (InterruptedException e)
		{}

		// Reads the post-login text. This throws if the server answered with nothing or with
		// another prompt; otherwise it marks the login as successful.
		readTelnetResponse(telnet.getInputStream(), true, output, -1, loginPattern, passwordPattern);
		
		return true;
		
	}
	
	private String getLoginPattern(Telnet input)
	{
		if (input.getConfiguration() != null && input.getConfiguration().getLoginLabel() != null)
		{
			return input.getConfiguration().getLoginLabel();
		}
		return LOGIN_PATTERN;
	}
	
	private String getPasswordPattern(Telnet input)
	{
		if (input.getConfiguration() != null && input.getConfiguration().getPasswordLabel() != null)
		{
			return input.getConfiguration().getPasswordLabel();
		}
		return PASSWORD_PATTERN;
	}
		
	private void executeCommands(TelnetClient telnet, Telnet input, Telnet output) throws IOException {

		// Login either sets this value or throws, so commands run whenever this point is reached.
		if (SUCCESSLOGIN.equals(output.getLoginResult())) {

			String loginPattern = getLoginPattern(input);
			String passwordPattern = getPasswordPattern(input);
			for (int cmdIndex = 0; cmdIndex < input.getCommands().getCommandsList().size(); cmdIndex++) {

				Command command = input.getCommands().getCommandsList().get(cmdIndex);
				sendCommand(command, telnet.getOutputStream());
				// The loop index is passed so the reply is stored on the matching command of the
				// output bean.
				readTelnetResponse(telnet.getInputStream(), false, output, cmdIndex, loginPattern, passwordPattern);
			}		
		}
		
	}

	private void readTelnetResponse(InputStream in, boolean isLoginCommand, Telnet output, int commandIndex, String loginPattern, String passwordPattern) throws IOException {

		StringBuilder strBuffer = new StringBuilder();
		byte[] buffer = new byte[BUFFERSIZE];
		int len;
		
		// the answer is read once it has begun, until it pauses for the response delay
		do {
			// Blocks for the first bytes, then keeps reading while more are already buffered.
			// Carriage returns are dropped so lines end in a bare newline.
			while (strBuffer.length() == 0 || in.available() > 0) {

				len = in.read(buffer, 0, BUFFERSIZE);
				if (len < 0) {
					break;
				}

				strBuffer.append(new String(buffer, 0, len, StandardCharsets.UTF_8.name()).replace("\r", ""));
			}
			// If new bytes arrived during the pause, another round starts, so a reply ends only
			// after a full delay passes with nothing new.
			waitResponseDelay();
		} while (in.available() > 0);

		// This also applies to command replies: an empty reply, or one ending in a login or
		// password prompt, fails the whole session with "Login failed".
		checkBufferDoesNotExpectCredentials(strBuffer, loginPattern, passwordPattern);
		if (!isLoginCommand) {
			buildCommandOutputDocument(output, strBuffer, commandIndex);
		} else {
			output.setLoginResult(SUCCESSLOGIN);
		}

	}

	private void sendCommand(Command command, OutputStream outStream) throws IOException {
		
		writeCommand(outStream, command.getValue());
		waitResponseDelay();
		
	}
	
	private void waitResponseDelay() {
		
		try
		{
			if (this.config.getResponseDelay() != null)
			{
				Thread.sleep(this.config.getResponseDelay().longValue());
			}
			else
			{
				Thread.sleep(750);
			}
		}
		catch (InterruptedException e)
		{}
		
	}
	
	private void writeCommand(OutputStream out, String command) throws IOException
	{		
		out.write(this.concatEndCommandSecuence(command).getBytes(StandardCharsets.UTF_8.name()));
		out.flush();
	}

	private void buildCommandOutputDocument(Telnet output, StringBuilder strBuffer, int commandIndex) {
		
		// Only an explicit true strips escape sequences; null keeps them.
		if (Boolean.TRUE.equals(this.config.getCleanAnsiVTSequences())) {
			output.getCommands().getCommandsList().get(commandIndex).setExecutedCommand(strBuffer.toString().replaceAll(VTANSICODEREGEX, ""));
		} else {
			output.getCommands().getCommandsList().get(commandIndex).setExecutedCommand(strBuffer.toString());
		}
		
	}

	private void checkBufferDoesNotExpectCredentials(StringBuilder strBuffer, String loginPattern, String passwordPattern) {
		
		if (StringUtils.isBlank(strBuffer.toString()) ||
				strBuffer.toString().endsWith(loginPattern) || strBuffer.toString().endsWith(passwordPattern)) {
			throw new AdapterExecutionException("Login failed");
		}
		
	}

	private void readUntilTelnetReturnPattern(String pattern, InputStream in) throws IOException {
		
		StringBuilder sb = new StringBuilder();
       
        // Reads one byte at a time and casts it to char, so matching is byte-wise and suits ASCII
        // prompts. If the stream ends before the pattern appears, this throws.
        int intCharRead = in.read();
        char ch = (char) intCharRead;
        boolean patternFound = false;

        while (intCharRead != -1)
        {
            sb.append(ch);
            if (sb.toString().endsWith(pattern))
            {
                patternFound = true;
                break;
            }
            intCharRead = in.read();
            ch = (char) intCharRead;
        }
        if (!patternFound)
        {
            throw new AdapterExecutionException("Login pattern not found");
        }
		
	}

	private String concatEndCommandSecuence(String command) {
		
		// A newline is added only when the text contains none anywhere: ls becomes ls plus a
		// newline, while a multi-line command is sent as given.
		if (!command.contains(LINE_ENDING_CHARACTER)) {
			return command.concat(LINE_ENDING_CHARACTER);
		}
		
		return command;
	}

	private boolean emptyRequiredParameters() {
		return (StringUtils.isBlank(this.config.getHost()));
	}

	@VisibleForTesting
	protected TelnetClient getTelnetClient() {
		return new TelnetClient();
	}

}
