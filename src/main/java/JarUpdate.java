/*
 * Checks a remote listing for a newer build of the application jar, downloads it over
 * SmartPos.jar, and relaunches that jar in a new JVM. The update method drives the sequence.
 * lookMoreRecentFile reads the listing through readFile and picks the highest three-digit build
 * above the configured subVersion. copy downloads that build to SmartPosNew.jar, the file is
 * swapped into place, and startApplication runs it and exits. Version values and logging come from
 * Main's static state, which must be loaded before update is called.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class JarUpdate {
	URL url;
	
	/**
	 * Checked on each line read by readFile; once it is true, reading stops and the result is
	 * discarded as an empty string.
	 */
	static Boolean stop=false;
	
	public JarUpdate(URL url) {
		
		this.url=url;

	}
	/**
	 * Returns the whole resource as one string with line breaks removed, since readLine drops
	 * terminators and lines are joined directly; an open or read failure yields an empty string.
	 */
	public String readFile(URL url1){
		 InputStream is = null;
		 DataInputStream in ;
		 try {
			is = url1.openStream();
			in = new DataInputStream(
			        new BufferedInputStream(is));
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		 
		String st="", line;
		try{
			while((line=in.readLine())!=null && !stop)
				st+=line;
			is.close();
			in.close();

			if(!stop)
				return st;
			else
				return "";
		}
		catch(Exception e){
			try {
				in.close();
			} catch (IOException e1) {
			}
			return "";
		}
		
	}
	public static boolean isNumeric(String str)
	{
	  try
	  {
	    Double.parseDouble(str);
	  }
	  catch(NumberFormatException nfe)
	  {
	    return false;
	  }
	  return true;
	}
	/**
	 * Returns the entry name without its .jar suffix for the highest build strictly greater than
	 * subVersion, or null when versions are unset, the listing is empty or nothing newer appears.
	 */
	public String lookMoreRecentFile(String fileName){
		
		Main.log("lookMoreRecentFile INI");
		if(Main.version==null||Main.subVersion==null) return null;
		Main.log("lookMoreRecentFile INI2 "+Main.version+Main.subVersion);
		String st=readFile(url);
		if(st.length()>0){
			Main.log("lookMoreRecentFile Directory"+st);
			String sm=null;
			Integer pos=0;
			Integer big=Integer.valueOf(Main.subVersion);
			// scan the listing for "<fileName>.NNN.jar" entries and keep the highest NNN
			while( (pos=st.indexOf(fileName, pos)) >=0){
				// Offsets assume a separator, three digits, a separator, then jar: for fileName
				// SmartPos1 and entry SmartPos1.005.jar, offsets +1 to +4 give 005 and +5 to +8
				// give jar, so sm becomes SmartPos1.005.
				String sk=st.substring(pos+fileName.length()+5, pos+fileName.length()+8);
				System.out.print(sk.compareToIgnoreCase("jar"));
				if(sk.compareToIgnoreCase("jar")==0){
					if(isNumeric(st.substring(pos+fileName.length()+1, pos+fileName.length()+4))){
						Integer cur=Integer.valueOf(st.substring(pos+fileName.length()+1, pos+fileName.length()+4));
						if(cur>big){
							System.out.print(st.substring(pos, pos+fileName.length()+4));
							sm=st.substring(pos, pos+fileName.length()+4);
							big=cur;
						}
						
					}
				}
				pos=pos+1;
			}
			Main.log("lookMoreRecentFile:"+sm);
			return sm;
		}
		else{
			Main.log("lookMoreRecentFile Not Found");
			return null;
		}
		
	}
	
	/**
	 * Copies the URL's bytes one at a time into the local file; returns 0 on success, 1 if the URL
	 * cannot be opened, 2 if the local file cannot be created, 3 if reading or writing fails.
	 */
	public static Integer copy(URL url, String local){
		Main.log("Copy URL:"+url+"  Local"+local);
		System.out.print("URL:"+url+"  Local"+local);
		InputStream is = null;
		FileOutputStream fos;
		try {
			is = url.openStream();
			
		} catch (IOException e) {
			e.printStackTrace();
			return 1;
		}	
		 
		try {
			fos = new FileOutputStream(local);
			

		}catch( FileNotFoundException e){
			e.printStackTrace();
			try {
				is.close();
			} catch (IOException e1) {
			}
			return 2;
		}
		Main.log("Start Copy URL:"+url+"  Local"+local);
			 
		int oneChar, count = 0;
		try{
			while ((oneChar=is.read()) != -1) {
				fos.write(oneChar);
				count++;
			}

			is.close();
			fos.close();
			System.out.println(count + " byte(s) copied");
			Main.log("End Copy,  Count"+count);
		}
		catch(Exception e){
			try {
				is.close();
				fos.close();
			} catch (IOException e1) {
			}
			return 3;
		}
		return 0;
	}
	
	public static void startApplication() {
	    String javaBin = System.getProperty("java.home") + File.separator
	            + "bin" + File.separator + "java";

	    ArrayList<String> command = new ArrayList<String>();
	    command.add(javaBin);
	    command.add("-jar");
	    command.add("SmartPos.jar");
	    
	    Main.log("StartAplication:"+command);

	    ProcessBuilder builder = new ProcessBuilder(command);
	    // Closed before launching because the process exits right after, whether or not the start
	    // succeeded.
	    Main.closeLog();
	    try {
			builder.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    System.exit(0);
	}
	
	public void update(String fileName){
		
		Main.log("Start Launch");
		
		// Appending the configured version means only builds of the same version prefix are
		// matched.
		String filesFound=lookMoreRecentFile(fileName+Main.version);
		if(filesFound!=null){
			try {
				URL url=new URL(this.url+"/"+filesFound+".jar");
				if(copy(url,"SmartPosNew.jar")==0){
					File f1 = new File("SmartPosNew.jar");
		            File f2 = new File("SmartPos.jar");
		            // replace the current jar with the downloaded one
		            if(f1.exists()){
		            	f2.delete();
		            	f1.renameTo(f2);
		            }
				}
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			System.out.print(filesFound);
		}
		// Runs in every case, so the application starts even when no update was found or the
		// download failed.
		startApplication();

	}

}
