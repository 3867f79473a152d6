/*
 * Chooses the working folder for PCML files under java.io.tmpdir. The first entry whose name
 * contains the type marker is reused; otherwise a new folder named with a random UUID followed by
 * the marker is created. The choice is made once in the constructor and getFolderPath reports it.
 */
package de.lanritro.integration.adapter.pcmladapter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TempFolder 
{
	private static Logger logger = LoggerFactory.getLogger(TempFolder.class);
	private final String tempDir = System.getProperty("java.io.tmpdir");
	private final String fileSeparator = System.getProperty("file.separator");
	private Path folderPath;
	/**
	 * Because new folder names end with this marker and the search looks for it, successive runs
	 * share one folder.
	 */
	private String type = "XVIERPCML";
	
	public TempFolder()
	{
		File tempDirFile = new File(tempDir);
		List<String> listFile = searchFolder(tempDirFile);
		checkFolderPath(listFile);
	}
	
	/* search the temp directory for entries whose name contains the "type" name */
	private List<String>  searchFolder(File tempDirFile) {
		// File.list gives no guaranteed order, so when several entries match, which one
		// listFile.get(0) picks is unspecified.
		return Arrays.asList(tempDirFile.list((dir, name) -> name.contains(type)));
	}
	
	/* get existing folder or create new on based on listpath */
	private void checkFolderPath(List<String> listFile)
	{
		if (!listFile.isEmpty())
		{
			folderPath = Paths.get(tempDir, listFile.get(0));
		}
		else 
		{
			String folderName = UUID.randomUUID().toString() + type;
			folderPath = Paths.get(tempDir, fileSeparator, folderName);
			try
			{
				// A creation failure is only logged; folderPath still holds the intended path.
				Files.createDirectories(folderPath);
			}
			catch (IOException e)
			{
				logger.error(e.getMessage(), e);
			}
		}
	}
	
	public String getFolderPath()
	{
		return folderPath.toString();
	}
}
