/*
 * Builds a list of VideoEntry objects from a video feed through SAX callbacks. An "entry" start
 * tag creates the entry that later tags fill. Attribute-bearing tags are read in startElement,
 * text fields are read in characters while inside an entry, and the entry joins the list at its
 * end tag. The feed-wide totalResults is captured too. startDocument makes a fresh list for each
 * parse.
 */
package tw.com.garrazo.youtube_downloader;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class VideoFeedHandler extends DefaultHandler{
	static final boolean DEBUG = false;
	List<VideoEntry> videoEntries;
	VideoEntry videoEntry;
	String localName = "";
	// The current element's text so far: the parser may deliver it in several pieces.
	StringBuilder text = new StringBuilder();
	boolean isInEntry = false;
	int totalResults;
	
	public List<VideoEntry> getVideoEntries(){
		return videoEntries;
	}

	@Override
	public void startDocument(){
		videoEntries = new ArrayList<VideoEntry>();
	}

	@Override
	public void endDocument(){
	}

	@Override
	public void startElement(String nsURI, 
			String localName, 
			String qName,
			Attributes atts){
		this.localName = localName;
		text.setLength(0);

		if(localName.equals(VideoEntry.ELEMENT_ROOT)){
			videoEntry = new VideoEntry();
			isInEntry = true;
		}else if(localName.equals(VideoEntry.ELEMENT_PLAYER)){
			String url = atts.getValue("url");
			videoEntry.contentUrl = url;
		}else if(localName.equals(VideoEntry.ELEMENT_THUMBNAIL)){
			String url = atts.getValue("url");
			try {
				URI uri = new URI(url);
				String filename = uri.getPath().substring(uri.getPath().lastIndexOf("/")+1);
				// Keeps the URL only when the path's last segment is default.jpg or 0.jpg; e.g. a
				// path ending "/abc/0.jpg" yields "0.jpg". If both appear, the later one wins.
				if(filename.equals("default.jpg")){
					videoEntry.thumbnailUrl = url;
				}else if(filename.equals("0.jpg")){
					videoEntry.thumbnailUrl = url;
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}else if(localName.equals("content") ){
			int numAtt = atts.getLength();
			// Defaults to "1" when no format attribute exists, so only an explicit format 6 sets
			// the streaming URL.
			String format = "1";
			String url = atts.getValue("url");
			//this one doesn't have canonical names
			for(int i=0;i<numAtt;i++){
				String attName = atts.getLocalName(i);
				if(attName.equals("format")){
					format = atts.getValue(atts.getURI(i), attName);
				}
			}
			if(format.equals("6")){
				videoEntry.streamingUrl = url;
			}
			return;
		}else if(localName.equals("rating")){
			// A rating tag with no attributes or no average leaves the rating at 0.
			if(atts.getLength()>0){
				String score = atts.getValue("average");
				if(score!=null){
					videoEntry.rating = Float.parseFloat(score);
				}
			}
			return;
		}else if(localName.equals("duration")){
			String duration = atts.getValue("seconds");
			// Example: seconds="215" stores 215, which the adapter formats as a time.
			videoEntry.duration = Integer.parseInt(duration);
		}
	}

	@Override
	public void endElement(String nsURI, 
			String localName, 
			String qName){
		if(localName.equals(VideoEntry.ELEMENT_ROOT)){
			// Only entries whose end tag has been seen are added.
			videoEntries.add(videoEntry);
			isInEntry = false;
		}
		// Text after an end tag belongs to no field.
		this.localName = "";
	}

	@Override
	public void characters(char[] ch,
			int start,
			int length){
		text.append(ch, start, length);
		if(localName.equals("totalResults")){
			// Reparsed after every chunk, so it holds the full number once the last chunk is
			// appended.
			totalResults = Integer.parseInt(text.toString());
		}
		if(isInEntry){
			if(localName.equals(VideoEntry.ELEMENT_ID)){
				videoEntry.id = text.toString();
			}else if(localName.equals(VideoEntry.ELEMENT_TITLE)){
				videoEntry.title = text.toString();
			}else if(localName.equals(VideoEntry.ELEMENT_DESCRIPTION)){
				videoEntry.description = text.toString();
			
			}else if(localName.equals(VideoEntry.ELEMENT_VIDEO_ID)){
				videoEntry.videoId = text.toString();
			}else if(localName.equals("name")){
				// The author comes from the name element inside the entry.
				videoEntry.author = text.toString();
			}else if(localName.equals("published")){
				videoEntry.published = text.toString();
			}
		}
	}
}
