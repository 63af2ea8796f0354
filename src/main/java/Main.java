/*
 * Holds the launcher's shared static state: the version, subVersion and url read from a properties
 * file named config, and an append-mode log writer. main opens the log, loads the properties, then
 * hands the URL to JarUpdate, whose calls read these fields and write through log.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Properties;

public class Main {

	
	/**
	 * These stay null when config is missing or lacks the key, which makes JarUpdate skip the
	 * update check.
	 */
	public static String version=null;
	public static String subVersion=null;
	public static String url=null;
	public static final String HOMEFOLDER= "";
	private static BufferedWriter bw = null;

	
	public static void closeLog()
	{
		if (bw != null) {
			try {
				bw.close();
				bw = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void log(String data)
	{
		writeToLog(data);

	}
	public static void writeToLog(String data)
	{
			// Entries are dropped while the log is closed; each entry starts with a newline, so it
			// lands on its own line after existing content.
			if (bw != null) {
			try {
				bw.newLine();
				bw.append(new Date() + "     " +data);
			} catch (IOException e) {
				e.printStackTrace();
			}
			}
	}
	
	public static void openLog()
	{

			if (bw == null) {
				File file = new File(HOMEFOLDER+ "logLaunch.txt");
				System.out.println(file.length());				
				// A log larger than 10,000,000 bytes is deleted so a fresh file is started.
				if(file.length()>10000000){
					file.delete();
					file=new File(HOMEFOLDER+ "logLaunch.txt");
				}
				if (!file.exists()) {
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				try {
					bw = new BufferedWriter(new FileWriter(file, true));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		
	}
	public static void readProperties(){
		Properties prop = new Properties();
		FileReader reader = null;
		try {
			reader = new FileReader(Main.HOMEFOLDER+ "config");
			prop.clear();
			prop.load(reader);
			reader.close();
		} catch (IOException e1) {
			//file not found
		}
		
		version=prop.getProperty("version");
		subVersion=prop.getProperty("subVersion");
		url=prop.getProperty("url", "http://downloads.example/smartpos");
	}
	public static void main(String[] args) {
		
		openLog();
		
		readProperties();
		try {

			JarUpdate ju=new JarUpdate(new URL(url));
			ju.update("SmartPos");

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

	}

}
