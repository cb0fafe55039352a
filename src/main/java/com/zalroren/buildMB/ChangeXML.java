/*
 * Adds SOAP web-service servlet entries to a web.xml-style file, driven by the messagebroker.ini
 * under a broker directory. main passes both paths to the constructor and calls addNode. addNode
 * first asks getSOAPKey for the SOAP applications; getSOAPKey calls getAppList several times, and
 * each call rereads the ini file from the start and scans one section for keys containing a given
 * text. addNode then appends servlet, servlet-mapping and optional filter elements to the document
 * root, and writeFile overwrites the original file.
 */
package com.zalroren.buildMB;

import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ChangeXML {
	private String mbDir="";
	private String changeFile="";
	/**
	 * These five fields are scratch state for getAppList's line scanning and are reset or
	 * overwritten on every line, so they carry nothing between calls that matters.
	 */
	private String remarkStr;
	private String fileContent;
	private String allLine;
	private String strLine;
	private String keyName;
	
	public ChangeXML(String mbDir,String changeFile){
		this.mbDir=mbDir;
		this.changeFile=changeFile;
	}
	
	private void addNode(File file) throws ParserConfigurationException, SAXException, IOException{
		HashMap<String,String> map = getSOAPKey();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or fetch external DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(file);
        document.normalize();
		Element rootElement = document.getDocumentElement();
		// Walking keys "0" to size-1 relies on getSOAPKey numbering its entries with no gaps.
		for(int i=0;i<map.size();i++){
			String tempValue = map.get(String.valueOf(i));
			String appValue = tempValue.split(",")[0];
			String useWSValue = tempValue.split(",")[1];
			String uriValue  = tempValue.split(",")[2];
			
			Element servlet = document.createElement("servlet");
			Element servletname = document.createElement("servlet-name");
			servletname.setTextContent("WebServiceServlet"+(i+1));
			servlet.appendChild(servletname);
			Element servletclass = document.createElement("servlet-class");
			servletclass.setTextContent("com.zalroren.esb.soap.connector.WebServiceServlet");
			servlet.appendChild(servletclass);
			Element initparam = document.createElement("init-param");
			servlet.appendChild(initparam);
			Element paramname = document.createElement("param-name");
			paramname.setTextContent("AppRegistryKey");
			initparam.appendChild(paramname);
			Element paramvalue = document.createElement("param-value");
			paramvalue.setTextContent(appValue);
			initparam.appendChild(paramvalue);
			Element loadonstartup = document.createElement("load-on-startup");
			loadonstartup.setTextContent(String.valueOf(i+2));
			servlet.appendChild(loadonstartup);
			rootElement.appendChild(servlet);
			Element servletmapping = document.createElement("servlet-mapping");
			Element servletmappingname = document.createElement("servlet-name");
			servletmappingname.setTextContent("WebServiceServlet"+(i+1));
			servletmapping.appendChild(servletmappingname);
			Element urlpattern = document.createElement("url-pattern");
			urlpattern.setTextContent(uriValue);
			servletmapping.appendChild(urlpattern);
			rootElement.appendChild(servletmapping);
			// Only the exact text "true" adds the filter and filter-mapping, which reuse the
			// servlet's name, class, registry key and URL pattern.
			if("true".equals(useWSValue)){
				Element filter = document.createElement("filter");
				Element filtername = document.createElement("filter-name");
				filtername.setTextContent("WebServiceServlet"+(i+1));
				filter.appendChild(filtername);
				Element filterclass = document.createElement("filter-class");
				filterclass.setTextContent("com.zalroren.esb.soap.connector.WebServiceServlet");
				filter.appendChild(filterclass);
				Element filterinitparam = document.createElement("init-param");
				filter.appendChild(filterinitparam);
				Element filterparamname = document.createElement("param-name");
				filterparamname.setTextContent("AppRegistryKey");
				filterinitparam.appendChild(filterparamname);
				Element filterparamvalue = document.createElement("param-value");
				filterparamvalue.setTextContent(appValue);
				filterinitparam.appendChild(filterparamvalue);
				rootElement.appendChild(filter);
				Element filtermapping = document.createElement("filter-mapping");
				Element filtermappingname = document.createElement("filter-name");
				filtermappingname.setTextContent("WebServiceServlet"+(i+1));
				filtermapping.appendChild(filtermappingname);
				Element filterurlpattern = document.createElement("url-pattern");
				filterurlpattern.setTextContent(uriValue);
				filtermapping.appendChild(filterurlpattern);
				rootElement.appendChild(filtermapping);
			}
		}
		writeFile(document,file);
	}
	
	/**
	 * Returns the trimmed, comment-stripped "key=value" lines in the section [sectionId] whose key
	 * contains appKey as a substring, in file order. A missing file throws IOException, and the
	 * reader is closed on every path.
	 */
	private ArrayList<String> getAppList(String sectionId,String appKey) throws IOException{
		ArrayList appIdRegList = new ArrayList();
		String fileDir = mbDir+"/config/messagebroker.ini";
		BufferedReader bufferedReader = new BufferedReader(new FileReader(fileDir));
		boolean isInSection=false;
		fileContent="";
		try{
			while((allLine=bufferedReader.readLine())!=null){
				allLine = allLine.trim();
				// Text after '!' is a remark. Only the part between the first and second '!' is
				// kept in remarkStr.
				if(allLine.split("!").length>1){
				    remarkStr = "!"+allLine.split("!")[1];
				}else{
					remarkStr = "";
				}
				// A line made only of '!' splits to an empty array, so it falls to the else branch
				// and keeps the raw line.
				if(allLine.split("!").length>0){
				    strLine = allLine.split("!")[0].trim();
				}else{
					strLine = allLine;
				}
				//判断是否有新的Section
				Pattern p = Pattern.compile("\\[*.*\\]");
				Matcher m = p.matcher(strLine);
				if(m.matches()){
					// sectionId is placed into the regex as is, so any regex metacharacters in a
					// section name take effect.
					p = Pattern.compile("\\["+sectionId+"\\]");
					m = p.matcher(strLine);
					if(m.matches()){
						isInSection = true;
					}
					else{
						isInSection = false;
					}
				}
				if(isInSection == true){
					// Only the header line is added here; lines inside the section are collected
					// through the list, not fileContent.
					fileContent+=allLine+"\n";
					// Once the section header matches, this inner loop reads on up to the next
					// section header.
					while((allLine=bufferedReader.readLine())!=null){
						allLine = allLine.trim();
						if(allLine.split("!").length>0){
						    strLine = allLine.split("!")[0].trim();
						}else{
							strLine = allLine;
						}
						// The header that ends the section is read inside this loop, so the outer
						// loop resumes with the line after it.
						if(strLine.matches("\\[*.*\\]")){
							isInSection = false;
							break;
						}
						// The key is the text before the first '='. A line without '=' is tested
						// whole.
						String[] strArray = strLine.split("=");
						keyName = strArray[0].trim();
						if(keyName.indexOf(appKey)!=-1){
							appIdRegList.add(strLine);
						}
					}
				}
			}
		}catch(IOException ex){
			throw ex;
		}finally{
			bufferedReader.close();
		}
		return appIdRegList;
	}
	
	/**
	 * Builds entries for applications whose TransportInUse is SOAP, keyed "0", "1", ... in the
	 * order their AppRegistryKey_ lines appear in [Business Domain]. An empty [Business Domain]
	 * gives an empty map.
	 */
	private HashMap<String,String> getSOAPKey() throws IOException{
		String sectionIdKey = "Business Domain";
		String appIdKey = "AppRegistryKey_";
		String transInUseKey = "TransportInUse";
		String useWSEngineKey = "UseWSEngine";
		String URLPatternKey = "URLPattern";
		ArrayList<String> appList = getAppList(sectionIdKey,appIdKey);
		HashMap<String,String> soapMap = new HashMap<String,String>();
		String appValue=null;
		if(appList!=null && appList.size()>0){
			for(int i=0;i<appList.size();i++){
				// The value after the first '=' names the application's own section. A line with
				// no '=' throws ArrayIndexOutOfBoundsException.
				appValue = appList.get(i).split("=")[1].trim();
				// Each of the three lookups rescans the whole file. If an application section
				// lacks any of these keys, the get(0) calls below throw IndexOutOfBoundsException.
				// When several keys contain the text, only the first is used.
				ArrayList<String> soapKeyList = getAppList(appValue,transInUseKey);
				ArrayList<String> soapUserWSList = getAppList(appValue,useWSEngineKey);
				ArrayList<String> URLPatternList = getAppList(appValue,URLPatternKey);
				if("SOAP".equals(soapKeyList.get(0).split("=")[1].trim())){
					String uri = URLPatternList.get(0).split("=")[1].trim();
					// keys stay contiguous so that addNode can walk them by index
					if("Yes".equals(soapUserWSList.get(0).split("=")[1].trim())){
						soapMap.put(String.valueOf(soapMap.size()),appValue+",true,"+uri);
					}else{
						soapMap.put(String.valueOf(soapMap.size()), appValue+",false,"+uri);
					}
				}
			}
			return soapMap;
		}else{
			return soapMap;
		}
	}
	
    /**
     * Overwrites the file in place with two-space indentation. Failures are thrown as IOException.
     */
    private static void writeFile(Document doc, File file) throws IOException {   
        try {   
            TransformerFactory tFactory = TransformerFactory.newInstance();   
            Transformer transformer = tFactory.newTransformer();   
            DOMSource source = new DOMSource(doc);   
            // The file's URI path is used as the output target, so the transform writes straight
            // over the parsed file.
            StreamResult result = new StreamResult(file.toURI().getPath());   
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");  
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");   
            transformer.transform(source, result);
            StringWriter sw = new StringWriter();
            OutputFormat format = new OutputFormat("xml", "GBK", true);
           XMLSerializer serializer = new XMLSerializer(sw, format);
           serializer.asDocumentHandler();
        } catch (Exception e) {   
            throw new IOException(e);
       }   
   }   
	
	/**
	 * Expects the broker directory in args[0] and the web.xml path in args[1]. Fewer arguments
	 * throw ArrayIndexOutOfBoundsException before anything is read.
	 */
	public static void main(String[] args) {
		String mbDir = args[0];
		String webxmlDir = args[1];
		ChangeXML cx = new ChangeXML(mbDir,webxmlDir);
		try {
			cx.addNode(new File(cx.changeFile));
		} catch (Exception e) {
			// Parse, ini-read and write failures all end the program as an unchecked exception
			// that wraps the cause.
			throw new RuntimeException(e);
		}
	}

}
