/*
 * Turns a version-description XML document into one NewVersionInfo through SAX callbacks.
 * startElement records the element name, clears the text buffer and turns on copying for the known
 * elements. characters appends each chunk and copies the text so far into the matching field.
 * endElement turns copying off. startDocument creates a fresh NewVersionInfo for each parse, which
 * getNewVersionInfo then returns.
 */
package tw.com.garrazo.youtube_downloader;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class VersionCheckHandler extends DefaultHandler{
	static final boolean DEBUG = false;
	NewVersionInfo newVersionInfo;
	String localName = "";
	// The current element's text so far: the parser may deliver it in several pieces.
	StringBuilder text = new StringBuilder();
	boolean isInElement = false;
	
	public NewVersionInfo getNewVersionInfo(){
		return newVersionInfo;
	}
	
	@Override
	public void startDocument(){
		newVersionInfo = new NewVersionInfo();
	}
	
	@Override
	public void endDocument(){
	}
	
	@Override
	public void startElement(String uri, 
			                 String localName, 
			                 String name,
					         Attributes attributes){
		
		
    	this.localName = localName;
		// Clearing here keeps text from the previous element out of this one.
		text.setLength(0);
		if(localName.equals("versionCode")){
			isInElement = true;
		}else if(localName.equals("versionName")){
			isInElement = true;
		}else if(localName.equals("description")){
			isInElement = true;
		}else if(localName.equals("signedApkPath")){
			isInElement = true;
		}else if(localName.equals("unsignedApkPath")){
			isInElement = true;
		}
	}
	
	@Override
	public void endElement(String uri, 
                           String localName, 
                           String name){
		// Reset on every end tag, so whitespace between elements is not written into the field
		// just closed.
		isInElement = false;
	}
	
	@Override
        public void characters(char ch[], 
        		               int start, 
        		               int length){
			text.append(ch, start, length);
			if(isInElement){
				if(localName.equals("versionCode")){
					// Rewritten after each chunk, so the field holds the element's full text once
					// its last chunk has arrived.
					newVersionInfo.versionCode = Integer.parseInt(text.toString());
				}else if(localName.equals("versionName")){
					newVersionInfo.versionName = text.toString();
				}else if(localName.equals("description")){
					newVersionInfo.description = text.toString();
				}else if(localName.equals("signedApkPath")){
					// The signed package path is stored as path; unsignedApkPath is matched but
					// its text is kept nowhere.
					newVersionInfo.path = text.toString();
				}else if(localName.equals("unsignedApkPath")){
				}
			}
	}
}
