/*
 * Runs programs on an AS/400 system described by an input PCML document and returns their outputs
 * as XML. doExecute writes the input document to a uniquely named file in a shared temp folder and
 * loads it into a ProgramCallDocument through a class loader rooted at that folder. For each
 * program element it then orders the output fields, calls the program, and appends either the
 * output values or the server messages to one result document rooted at pcml. Afterwards the temp
 * file is removed, along with the folder if it is empty, and the host services are disconnected,
 * whether or not the calls succeeded.
 */
package de.lanritro.integration.adapter.pcmladapter;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.Trace;
import com.ibm.as400.data.PcmlException;
import com.ibm.as400.data.ProgramCallDocument;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.BaseAdapter;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.XML10Support;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentException;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;
import de.lanritro.x4.server.project.ProjectExplorer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
	displayName = "AS/400 PCML",
	category = "Communication",
	description = "Calls programs on AS/400 systems (IBM eServer iSeries or System i) via Program Call Markup Language (PCML) and outputs the results of the executed program as XML document.",
	configurationBeanClass = ConfigurationBean.class,
	version="1.1.0"
)
public class PCMLAdapter extends BaseAdapter
{
	private static Logger logger = LoggerFactory.getLogger(PCMLAdapter.class);
	/**
	 * Replaced by the status handed to init; any failed step marks it as an error.
	 */
	private Status status = new Status();
	/**
	 * Read at the start of every doExecute; null settings fall back to empty strings, and a null
	 * encoding means platform default bytes when the PCML file is written.
	 */
	private final ConfigurationBean cbean = new ConfigurationBean();
	private final String fileSeparator = System.getProperty("file.separator");

	/**
	 * Compared case-insensitively with an output's type to decide whether its value is a structure
	 * of named fields or a plain value.
	 */
	private static final String STRUCT = "struct";
	/**
	 * Relative XPath that is applied both to program elements and to struct elements to pick their
	 * output and inputoutput data children.
	 */
	private static final String XPATH_EXPRESSION = "./data[@usage='output' or @usage='inputoutput']";

	public void cleanup() throws AdapterException {
	}

	public Status getStatus() {
		return status;
	}

	@Override
	public Object getConfigurationBean() {
		return cbean;
	}

	public void init(Status status, long actionId, ProjectExplorer projectExplorer)
		throws AdapterException
	{
		// Only the status is kept; actionId and the project explorer are not used.
		this.status = status;
	}

	@AdapterOperation(name = "Execute")
	public X4Document doExecute(X4Document input)
	{
		String pcmlPath = null;
		String pcmlResource = null;
		X4Document document;
		String systemName = "";
		String userId = "";
		String password = "";
		String encoding = null;
		AS400 as400System = null;
		try
		{
			if(cbean.getSystemName() != null) systemName = cbean.getSystemName();
			if(cbean.getUserId() != null) userId = cbean.getUserId();
			if(cbean.getPassword() != null) password = cbean.getPassword();
			if(cbean.getEncoding() != null) encoding = cbean.getEncoding();

			// Reuses or creates the shared folder via TempFolder; the random file name below keeps
			// concurrent runs from overwriting each other's file.
			pcmlPath = getTempFolder();
			pcmlResource = generateFilenamePCML();

			// A null input throws here; the catch below turns this into a null result and an error
			// status.
			Document iDoc = getInputDocument(input).getAsDocument();
			// The file must exist before the ProgramCallDocument below is built, because that
			// constructor looks up pcmlResource through the class loader.
			savePCMLFile(iDoc, (pcmlPath + fileSeparator + pcmlResource), encoding);

			// The folder becomes the class loader root, so the bare file name in pcmlResource
			// resolves as a resource.
			URL url = Path.of(pcmlPath).toUri().toURL();
			try(URLClassLoader myLoader = new URLClassLoader(new URL[] { url }))
			{
				as400System = new AS400(systemName, userId, password);
				ProgramCallDocument pcml = new ProgramCallDocument(as400System, pcmlResource, myLoader);
				// Every program's results, and every failed call's messages, go into this single
				// document.
				Document oDoc = DOM4jUtils.createDocumentWithRootElement("pcml");

				/* Sets current Program from the input document to work on */
				Element elemProg = null;
				Iterator<?> itrPgms = iDoc.selectNodes("/pcml/program").iterator();
				HashMap<Output, Object> htOutputs = null;
				Program prg = null;
				/* Iterate through all "/pcml/program" nodes */
				while (itrPgms.hasNext())
				{
					// A fresh map for each program, so the struct field lists of one program are
					// not mixed into the next.
					htOutputs = new HashMap<>();
					elemProg = (Element) itrPgms.next();
					prg = new Program(elemProg);
					// The order matters: buildList fixes the output order, structOutput wraps
					// those elements and fills htOutputs, and only then can callProgramm read the
					// values.
					List<Object> ls = buildList(prg, elemProg);
					List<Object> alOutputs = structOutput(htOutputs, iDoc, ls);
					callProgramm(htOutputs, prg, pcml, oDoc, alOutputs);
				}
				/*save document for output*/
				document = X4DocumentFactory.createX4Document(oDoc, "UTF-8", "text/xml");
			}
		}
		catch (Exception e)
		{
			// Any exception, including a missing input document, ends the run with a null result
			// and an error status; the finally block still cleans up.
			logger.error(e.getMessage(), e);
			status.setError();
			return null;
		}
		finally {
			// Runs on success and on failure, so the temp file and the connections do not outlive
			// the call.
			deleteTemp(pcmlPath, pcmlResource);
			if (as400System != null)
				as400System.disconnectAllServices();
		}
		return document;
	}

	/*get unique directory, if it doesnt exist create it */
	private String getTempFolder()
	{
		TempFolder tempFolder = new TempFolder();
		String pcmlPath = tempFolder.getFolderPath();
		// A null or empty path is logged and marked as an error, and null is handed back to
		// doExecute.
		if(pcmlPath == null || pcmlPath.length() == 0)
		{
			logger.error("PCMLAdapter: missing pcmlPath parameter -> temporary directory doesnt exist");
			status.setError();
			return null;
		}
		return pcmlPath;
	}

	/* delete tempfile, if it exists. if folder is empty, delete folder */
	private void deleteTemp(String pcmlPath, String pcmlResource)
	{
		File resFile = new File (pcmlPath+fileSeparator+pcmlResource);
		try
		{
			// Deleting the folder succeeds only when it is empty; while another run's file is
			// still there an IOException is raised, which is only logged.
			Files.deleteIfExists(resFile.toPath());
			logger.info("PCMLAdapter: tempFile was deleted");
			Files.deleteIfExists(Path.of(pcmlPath));
			logger.info("PCMLAdapter: tempFolder was deleted");
		}
		catch (IOException e)
		{
			logger.error(e.getMessage(), e);
			logger.error("PCMLAdapter: tempFolder could not be deleted!");
		}
	}

	/**
	 * Calls one program and writes either its outputs or its server messages into oDoc. The return
	 * value is null except after a PcmlException, when it holds the exception text and the status
	 * is set to error.
	 */
	private X4Document callProgramm(HashMap<Output, Object> htOutputs, Program prg, ProgramCallDocument pcml, Document oDoc, List<Object> alOutputs)
	{
		boolean rc = false;
		try
		{
			Trace.setTraceAllOn(true);
			logger.debug("Calling program: {} on path: {} API requesting information for the sign-on user.", prg.getName(), prg.getPath());
			// A false result means the call completed but reported failure, so the host messages
			// are written instead of the output values.
			rc = pcml.callProgram(prg.getName());
			if(!rc)
			{
				getServerMessagesXML(prg, pcml, oDoc);
				logger.info("Call to {} failed. See messages above", prg.getName());
			}
			else resultToXML(htOutputs, prg, pcml, oDoc, alOutputs);
			return null;
		}
		catch (PcmlException e)
		{
			logger.error("Call to " + prg.getName() + " failed.", e);
			status.setError();
			return X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
		}
	}

	private void resultToXML(HashMap<Output, Object> htOutputs, Program prg, ProgramCallDocument pcml, Document oDoc, List<Object> alOutputs) throws PcmlException
	{
		/* Create new XML "/pcml/"(Program.Name) add after root */
		Iterator<Object> itr = alOutputs.iterator();
		// The program element is attached to the root only when there is at least one output, so a
		// program without outputs leaves no empty element.
		Element ePrg = DocumentHelper.createElement(prg.getName());
		if (itr.hasNext()) oDoc.getRootElement().add(ePrg);
		/*parsing of the Return data as Objects and adding them to the XML file*/
		while (itr.hasNext())
		{
			Output out = (Output) itr.next();
			/*check if count=0 */
			int count = 0;
			// Without a count attribute, count stays 0 and the output is read as a single value; a
			// resolved count of 0 takes the same single-element path.
			if (out.getCount().length() > 0)
			{
				count = parseCount(out, prg, pcml);
			}
			if (count == 0)
			{
				handelDataCountZero(htOutputs, prg, out, pcml, ePrg);
			}
			else
			{
				handleDataCountNotZero(htOutputs, prg, out, pcml, ePrg, count);
			}
		}
	}

	/* case that count is not zero, creating sub-elements for structures throug n-loop parse in child list and add them to document */
	private void handleDataCountNotZero(HashMap<Output, Object> htOutputs, Program prg, Output out, ProgramCallDocument pcml, Element ePrg, int count)
			throws PcmlException
	{
		/* Handel struct Tag */
		if (out.getType().equalsIgnoreCase(STRUCT))
		{
			// The one-slot index array picks the array entry for getValue; for count 3, entries 0,
			// 1 and 2 are read, and each entry becomes its own element named after the output.
			int[] indices = new int[1];
			indices[0] = 0;
			while (indices[0] < count)
			{
				Element eOut = DocumentHelper.createElement(out.getName());
				/*adds structure to program element*/
				ePrg.add(eOut);
				// structOutput stored the struct's field list under this same Output object.
				List<?> alDatas = (List<?>) htOutputs.get(out);
				Iterator<?> itr2 = alDatas.iterator();
				while (itr2.hasNext())
				{
					Data dat = (Data) itr2.next();
					/*get child*/
					Object val = pcml.getValue(prg.getName() + "." + out.getName() + "." + dat.getName(), indices);
					Element eVal = DocumentHelper.createElement(dat.getName());
					// Values go through objectToString and are then filtered to characters XML 1.0
					// permits, and only then become element text.
					eVal.setText(XML10Support.filterToValidXmlString(objectToString(val)));
					eOut.add(eVal);
					logger.debug("Bytes returned: {}", val);
				}
				indices[0]++;
			}
		}
		/* else is value */
		else
		{
			// Plain arrays repeat one element per entry; for count 2 and output qty in program P,
			// P.qty is read at index 0 and at index 1.
			int[] indices = new int[1];
			indices[0] = 0;
			while (indices[0] < count)
			{
				Element eOut = DocumentHelper.createElement(out.getName());
				ePrg.add(eOut);
				Object val = pcml.getValue(prg.getName() + "." + out.getName(), indices);
				eOut.setText(XML10Support.filterToValidXmlString(objectToString(val)));
				indices[0]++;
			}
		}
	}

	/* case that count is 0, so only creating a single element */
	private void handelDataCountZero(HashMap<Output, Object> htOutputs, Program prg, Output out, ProgramCallDocument pcml, Element ePrg) throws PcmlException
	{
		// Exactly one element is created, whether the value is a struct or a plain value.
		Element eOut = DocumentHelper.createElement(out.getName());
		ePrg.add(eOut);
		/*parsing Structure and its children Data Elements */
		if (out.getType().equalsIgnoreCase(STRUCT))
		{
			List<?> alDatas = (List<?>) htOutputs.get(out);
			Iterator<?> itr2 = alDatas.iterator();
			while (itr2.hasNext())
			{
				Data dat = (Data) itr2.next();
				// Fields of a non-array struct are addressed as program.struct.field, with no
				// index.
				Object val = pcml.getValue(prg.getName() + "." + out.getName() + "." + dat.getName());
				Element eVal = DocumentHelper.createElement(dat.getName());
				eVal.setText(XML10Support.filterToValidXmlString(objectToString(val)));
				eOut.add(eVal);
				logger.debug("Bytes returned: {}", val);
			}
		}
		/*if its not a Structure*/
		else
		{
			Object val = pcml.getValue(prg.getName() + "." + out.getName());
			eOut.setText(XML10Support.filterToValidXmlString(objectToString(val)));
		}
	}

	/**
	 * The count attribute is either a literal number or the name of another field in the same
	 * program whose value, read after the call, gives the number of entries. For example,
	 * count="5" gives 5, while count="NBR" fails to parse, so P.NBR is read.
	 */
	private int parseCount(Output out, Program prg, ProgramCallDocument pcml) throws PcmlException
	{
		int count;
		try
		{
			count = Integer.parseInt(out.getCount());
		}
		catch (Exception e)
		{
			/* count names the data element that holds the number of entries */
			count = pcml.getIntValue(prg.getName() + "." + out.getCount());
		}
		return count;
	}

	private void getServerMessagesXML(Program prg, ProgramCallDocument pcml, Document oDoc)
			throws PcmlException
	{
		/*get all messages*/
		AS400Message[] msgs = pcml.getMessageList(prg.getName());

		/*iterate through every message*/
		for (AS400Message msg : msgs)
		{
			/*getting id and text of the message, creating a new element and set attribute as well as text*/
			String msgId = msg.getID();
			String msgText = msg.getText();
			Element eHlp = DocumentHelper.createElement("msg");
			eHlp.addAttribute("msgId", msgId);
			eHlp.setText(XML10Support.filterToValidXmlString(msgText));
			oDoc.getRootElement().add(eHlp);
			logger.debug("{} - {}", msgText, msgId);
		}
	}

	/**
	 * Wraps each selected element as an Output, keeping the list order. Each Output is then mapped
	 * in htOutputs either to the fields of its top-level struct, found by the struct attribute, or
	 * to its type string.
	 */
	private List<Object> structOutput(HashMap<Output, Object> htOutputs, Document iDoc, List<Object> ls)
	{
		/* List of output Elements */
		List<Object> alOutputs = new ArrayList<>();
		/*parse structure: all children, add them to hashmap*/
		Iterator<Object> itr = ls.iterator();
		Iterator<?> itr2 = null;
		while (itr.hasNext())
		{
			Element elm = (Element) itr.next();
			Output out = new Output(elm);
			alOutputs.add(out);
		}
		itr = alOutputs.iterator();
		while (itr.hasNext())
		{
			Output out = (Output) itr.next();
			/*if its structured data, parsing of the nodes and adding them to the list*/
			if (out.getType().equalsIgnoreCase(STRUCT))
			{
				Element elmStruct = (Element) iDoc.selectSingleNode("/pcml/struct[@name='" + out.getStruct() + "']");
				// Only the struct's output and inputoutput data children become fields, in
				// document order.
				itr2 = elmStruct.selectNodes(XPATH_EXPRESSION).iterator();
				List<Data> alDatas = new ArrayList<>();
				while (itr2.hasNext())
				{
					Element elm = (Element) itr2.next();
					Data dat = new Data(elm);
					alDatas.add(dat);
				}
				// Struct outputs map to a List of Data; later only this list form is read back.
				htOutputs.put(out, alDatas);
			}
			/*if its not structured data, store its type*/
			else htOutputs.put(out, out.getType());
		}
		return alOutputs;
	}

	/**
	 * Returns the program's output elements: names listed in parseorder first and in that order,
	 * then every remaining output in document order.
	 */
	private List<Object> buildList(Program prg, Element elemProg)
	{
		List<Object> ls = new ArrayList<>();
		/*if no parseOrder attribute is given, add all output nodes of the program to the list*/
		if (prg.getParseOrder() == null)
		{
			ls.addAll(elemProg.selectNodes(XPATH_EXPRESSION));
		}
		else
		{
			Iterator<?> itrOrder = prg.getParseOrder().iterator();
			/*add elements of given parseorder string*/
			while (itrOrder.hasNext())
			{
				// Each parseorder name is matched against output and inputoutput data children
				// only.
				ls.add(elemProg.selectSingleNode("./data[(@usage='output' or @usage='inputoutput') and @name='" + itrOrder.next() + "']"));
			}
			/*adding all other node elements left to list*/
			Iterator<?> itrNoOrder = elemProg.selectNodes(XPATH_EXPRESSION).iterator();
			while (itrNoOrder.hasNext())
			{
				Element elmNoOrder = (Element) itrNoOrder.next();
				// Skips names already added, so no output appears twice; for parseorder "B A" and
				// outputs A, B, C the result is B, A, C.
				if (!prg.getParseOrder().contains(elmNoOrder.attributeValue("name")))
				{
					ls.add(elmNoOrder);
				}
			}
		}
		return ls;
	}

	private X4Document getInputDocument(X4Document input)
	{
		if (input == null)
		{
			throw new X4DocumentException("Missing input document");
		}
		return input;
	}

	/* save inputPcml document as local file.*/
	private boolean savePCMLFile(Document source, String target, String encoding)
	{
		// Only the root element's XML is written, with no XML declaration; any failure is logged
		// and reported as false.
		try (FileOutputStream out = new FileOutputStream(target))
		{
			if (logger.isInfoEnabled())
			{
				logger.info("Sending PCML document to {}", target);
			}

			byte[] temp = null;

			/*if encoding is given encode them with it*/
			if (encoding != null)
			{
				// An unknown encoding name throws here and ends in the catch below.
				temp =  source.getRootElement().asXML().getBytes(encoding);
			}
			else {
				temp = source.getRootElement().asXML().getBytes();
			}
			out.write(temp);
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			return false;
		}
		return true;
	}
	
	private String generateFilenamePCML()
	{
		return UUID.randomUUID().toString()+".pcml";
	}

	/* parse objects returned by pcml and sets it to a string, to fill the xml */
	private String objectToString(Object obj)
	{
		String val = "";
		// BigDecimal values are printed with exactly their scale in fraction digits, a US decimal
		// point, no grouping and at least one integer digit; 1234.50 gives "1234.50" and 0.5 gives
		// "0.5", not ".5".
		if (obj instanceof BigDecimal)
		{
			DecimalFormat formatter = new DecimalFormat();
			formatter.setMinimumFractionDigits(((BigDecimal)obj).scale());
			formatter.setMaximumFractionDigits(((BigDecimal)obj).scale());
			formatter.setMinimumIntegerDigits(1);
			DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
			formatter.setDecimalFormatSymbols(dfs);
			formatter.setGroupingUsed(false);
			val = formatter.format(obj);
		}
		else
		{
			// Every other type uses its own toString.
			val = obj.toString();
		}
		return val;
	}
}
