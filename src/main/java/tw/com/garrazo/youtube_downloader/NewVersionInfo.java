package tw.com.garrazo.youtube_downloader;

/**
 * The version document's values, filled by VersionCheckHandler.
 */
public class NewVersionInfo{
	int versionCode;
	String versionName;
	String description;
	String path;
}
