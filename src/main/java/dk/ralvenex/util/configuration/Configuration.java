package dk.ralvenex.util.configuration;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

/**
* <p>A class to handle reading configuration files.
* <p>The format of the configuration files is:
* <pre>
* parm.name = value
* parm.name.1.name1 = 1st name element
* parm.name.1.name2 = 1st name element
* </pre>

* @see ConfigurationManager
*
*/
public class Configuration {
	private static final Category cat = Category.getInstance(Configuration.class);

	private String    name;
	private Map       properties;
	private boolean   autoConfig;

    /**
     * Creates a Configuration
     * @param name the name of the configuration
     * @param properties the properties of the configuration
     * @param autoConfig a flag to indicate whether or not the properties with "system." or "property."
     * 		prefix should be copied into the Java properties.
     */
	Configuration(String name,Map properties,boolean autoConfig) {
		this.name = name;
		this.properties = properties;
		this.autoConfig = autoConfig;

		// Keys under "property." and "system." are copied into the system properties with the
		// prefix stripped. "system." is merged last, so it wins on duplicate names. "system.foo =
		// bar" sets "foo".
		if(autoConfig) {
			//To enable use of a configuration file for java system properties
			//the "special" configuration system. and property. is picked up
			//and used to set the system properties
			Map  systemProperties = getSubConfiguration("property.").getProperties();
		        systemProperties.putAll(getSubConfiguration("system.").getProperties());

			// The current system properties become defaults, so existing ones stay readable while
			// the configured ones override them.
			Properties prp = new Properties(System.getProperties());
			for (Iterator i = systemProperties.keySet().iterator (); i.hasNext ();) {
				String key = (String) i.next ();
			      	prp.put(key, ((String)systemProperties.get(key)).trim());
			}
			System.setProperties(prp);
		}
	}

    /**
     * Returns the name of the configuration
     */
	public String getName() {
		return name;
	}

	public String getString(String key,String defaultValue) {
		// Only the lookup key is trimmed; a stored key with blanks around it is never found.
		// Values come back trimmed.
		String result = (String)properties.get(key.trim());
		return (result == null) ? defaultValue : result.trim();
	}
	public String getString(String key,int index,String postfix,String defaultValue) {
		key = buildKey(key, index, postfix);
		return getString(key, defaultValue);
	}

	public int getInteger(String key,int defaultValue) {
		try {
			int result;
      			String s = (String)properties.get(key.trim());
      			if(s == null) return defaultValue;
      			s = s.trim();
      			// A "0x" prefix parses as hex, so "0x1F" gives 31. "0X" or a text that cannot be
      			// parsed logs an error and returns the default.
      			if(s.startsWith("0x")) {
      				result = Integer.parseInt(s.substring(2), 16);
      			} else {
      				result = Integer.parseInt(s);
      			}
      			return result;
      		} catch(Exception e) {
          		cat.error("Invalid configuration for "+key+". using default. ");
          		return defaultValue;
      		}
	}
	public int getInteger(String key,int index,String postfix,int defaultValue) {
		key = buildKey(key, index, postfix);
		return getInteger(key, defaultValue);
	}

	public boolean getBoolean(String key,boolean defaultValue) {
		String result = (String)properties.get(key.trim());
		if(result == null) return defaultValue;
		result = result.trim();
		//Make a basic choice of possibilities
		return ("TRUE".equalsIgnoreCase(result) || "Y".equalsIgnoreCase(result));
	}
	public boolean getBoolean(String key,int index,String postfix,boolean defaultValue) {
		key = buildKey(key, index, postfix);
		return getBoolean(key, defaultValue);
	}

    /**
     * Gets all the properties
     * @return a Map of properties
     */
	public Map getProperties() {
	      // The live map is returned, so changes to it alter this configuration.
	      return properties;
	}

    /**
     * Gets a sub configuration based on a key prefix
     * @param key is the prefix of the sub configuration
     * @return a Configuration object with the sub-values
     */
	public Configuration getSubConfiguration(String key) {
		// Matching is by plain prefix; "parm." turns "parm.name" into "name". autoConfig is false,
		// so no system properties are set.
		int    l = key.length();
	      	Map result = new HashMap();
	      	for (Iterator i = properties.keySet ().iterator (); i.hasNext ();) {
	          	String prm = (String) i.next ();
	          	if(prm.startsWith(key)) {
	              		String base = prm.substring(l);
	              		result.put(base, properties.get(prm));
	          	}
	      	}
	      	return new Configuration(getName()+":"+key, result, false);
	}

    /**
     * 
     * @return an Iterator over the keys of the configuration
     */
	public Iterator iterator() {
		return(properties.keySet().iterator());
	}

	private String buildKey(String key, int index, String postfix) {
		StringBuffer k = new StringBuffer(key);
		// "parm.name", 1, "name1" gives "parm.name.1.name1".
		k.append('.').append(index).append('.').append(postfix);
		return(k.toString());
	}

    /**
     * Adds a entry to the configuration. The entry is not added if the key already exists
     * @param key the key of the new entry
     * @param value the value of the new entry
     * @return true if the entry was added, false otherwise. For instance false are returned if
     *      the key exists or any errors occurs.
     */
	public boolean addEntry(String key, String value) {
		try {
		        return(addEntryWithException(key, value));
		} catch (IOException ioe) {
		        cat.warn("Unable to add entry:" + ioe.getMessage());
		}
		return false;
	}

    /**
     * Adds a entry to the configuration. The entry is not added if the key already exists. See the
     * {@link #addEntry(String, String)} if you don't want to deal with Exceptions.
     * @param key the key of the new entry
     * @param value the value of the new entry
     * @return true if the entry was added, false otherwise. False is returned if the entry key already exists.
     * @throws IOException If it isn't possible to write to the configuration file
     */
	public boolean addEntryWithException(String key, String value) throws IOException {
		if(getString(key,null) != null) {
		        return false;
		}

		File  myFile = ConfigurationManager.singleton().getConfigurationFile(name);

		// Appends to the file as an unescaped key=value line, in the platform default encoding.
		FileOutputStream fos = new FileOutputStream(myFile.getAbsolutePath(), true);
		String ls = System.getProperty("line.separator");


		String data = key + "=" + value + ls;
		try {
			fos.write(data.getBytes());
		} finally {
			fos.close();
		}

		// The map changes only after the file write has completed.
		properties.put(key, value);

		return true;
	}
	
    /**
     * Updates an existing entry or adds a new entry. This method is
     *  a shortcut to the {@link #updateEntry(String, String)} method.
     * @param key the key of the entry
     * @param value the value of the entry
     * @return true if the entry was written, false if any error occurs.
     */
	public boolean updateEntry(String key, boolean value) {
		return updateEntry(key, (value ? "True" : "False"));
	}

    /**
     * Updates an existing entry or adds a new entry. This method is
     *  a shortcut to the {@link #updateEntry(String, String)} method.
     * @param key the key of the entry
     * @param value the int value of the entry
     * @return true if the entry was written, false if any error occurs.
     */
	public boolean updateEntry(String key, int value) {
		return updateEntry(key, Integer.toString(value));
	}


    /**
     * Updates an existing entry or adds a new entry. This class will also update
     * the underlying configuration file on DISK as well as the Configuration object. If
     * the file to write to is not writeable the configuration is not updated. If you want to handle
     * Exceptions yourself, see {@link #updateEntryWithException(String, String)}
     * @param key the key to update
     * @param value the value of the new entry
     * @return true if the entry was updated or inserted, false if any error occurs.
     */
    public boolean updateEntry(String key, String value) {
        try {
                return(updateEntryWithException(key, value));
        } catch (IOException ioe) {
                cat.warn("Unable to Update config" + ioe.getMessage());
        }
        return false;
    }
	
    /**
     * Sets a parameter to a new value in the Configuration. This method modifies the underlying
     * Configuration file on DISK.
     * The description has the format:
     * <pre>
     * parm.name = value
     * parm.name.1.name1 = 1st name element
     * parm.name.1.name2 = 1st name element
     * </pre><br>
     * Actually only the entire file is read and all key, values are written back to disk.
     *
     * @param key the key of the parameter to set
     * @param value the new value
     * @return true once the entry has been updated or inserted.
     * @throws IOException If it isn't possible to write to the configuration file
     */
    public boolean updateEntryWithException(String key, String value) throws IOException {
        boolean updated = false;

        File  myFile = ConfigurationManager.singleton().getConfigurationFile(name);

        if(myFile.exists() && !myFile.canWrite())
            throw new IOException("Can't update, can't write to file '" + myFile.getPath() + "'");

        // The whole file is read before the next line opens it without append, which empties it.
        Iterator lines = readFile(myFile);

        FileOutputStream fos = new FileOutputStream(myFile);
        String ls = System.getProperty("line.separator");


        String dataToFile = convertToParseableFormat(key, value);
        try {
            while(lines.hasNext()) {
                String data = (String)lines.next();

                //Make sure we catch multi-line items correctly ...
                while(data.endsWith("\\") && lines.hasNext()) {
                    data += ls + lines.next();
                }

                // The key is the text before the first '='; an entry using ':' or a blank as its
                // separator is not matched.
                StringTokenizer tokenizer = new StringTokenizer(data, "=");
                if(tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken();
                    // Every matching entry is replaced, so duplicate keys all get the new value.
                    if (token.trim().equals(key.trim())) {
                            data = dataToFile;
                            updated = true;
                    }
                }
                fos.write((data + ls).getBytes());
            }
            // A key not found in the file is appended at the end; a file that did not exist ends
            // up holding only this entry.
            if(!updated) {
                    //We didn't add the value yet
                    String data = dataToFile + ls;
                    fos.write(data.getBytes());
                    updated = true;
            }
        } finally {
            fos.close();
        }

        // The key is stored trimmed and the value as given; getString trims it on read.
        properties.put(key.trim(), value);

        return updated;
    }

    /**
     * This method uses the Properties class to escape the data to a format that can be written to the
     * property file and read again using the Properties class
     * @param key the key of the entry to convert
     * @param data the data of the entry to convert
     * @return A String with the format as used in Properties
         */
    private String convertToParseableFormat(String key, String data) {
        try {
            // store escapes key and value and writes a leading '#' comment line, which the loop
            // below skips.
            Properties p = new Properties();
            p.setProperty(key, data);
            ByteArrayOutputStream ba = new ByteArrayOutputStream(data.length() * 3);
            p.store(ba, null);
            ba.close();
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(new ByteArrayInputStream(ba.toByteArray())));
            String s;
            while( (s = in.readLine()) != null) {
                if(s.startsWith("#"))
                    continue;
                // If store escaped characters in the key, the line no longer starts with it and
                // the unescaped form below is used.
                if(s.startsWith(key)) {
                    return s;
                } else {
                    cat.warn("Didn't expect to get here. Read:" + s + "'");
                }
            }
        } catch (Exception e) {
            cat.debug("data conversion failed",e);
        }

        return key + "=" + data;
    }
	
    /**
     * Deletes a key from the Configuration. The configuration object is updated aswell as the underlying
     * configuration file.
     * @param key the key to delete.
     * @return true, if the key was succesfully deleted or does not exist any longer.
     */
	public boolean deleteEntry(String key) {
        try {
            return(deleteEntryWithException(key));
        } catch (IOException ioe) {
                cat.warn("Unable to delete entry" + ioe.getMessage());
        }
        return false;
	}

    /**
     * Deletes a key from the Configuration. The configuration object is updated aswell as the underlying
     * configuration file.
     * <pre>
     * parm.name = value
     * parm.name.1.name1 = 1st name element
     * parm.name.1.name2 = 1st name element
     * </pre><br>
     * Actually only the entire file is read and all key, values are written back to disk.
     *
     * @param key the key to delete.
     * @return true, if the key was succesfully deleted or does not exist any longer.
     * @throws IOException If it isn't possible to write to the configuration file
     */
	public boolean deleteEntryWithException(String key) throws IOException {
		// An absent key counts as deleted, and the file is not touched.
		if(getString(key,null) == null) {
        		//The key doesn't exist. The task is to remove the key so we will argue that we have already done that
        		return true;
		}

		File  myFile = ConfigurationManager.singleton().getConfigurationFile(name);

		Iterator lines = readFile(myFile);

		FileOutputStream fos = new FileOutputStream(myFile);
		String ls = System.getProperty("line.separator");


		try {
			while(lines.hasNext()) {
	        		String data = (String)lines.next();

	        		//Make sure we catch multi-line items correctly ...
	        		while(data.endsWith("\\") && lines.hasNext()) {
	            			data += ls + lines.next();
	        		}

	        		// Same key match as in updateEntryWithException; matching entries, continuation
	        		// lines included, are dropped.
	        		StringTokenizer tokenizer = new StringTokenizer(data, "=");
	        		if(tokenizer.hasMoreTokens()) {
	            			String token = tokenizer.nextToken();
	            			if (token.trim().equals(key.trim())) {
	                			//Delete line (as the data string is discarded)
	                			continue;
	            			}
	        		}
	        		fos.write((data + ls).getBytes());
			}
		} finally {
			fos.close();
		}

		properties.remove(key.trim());
		return true;
	}
	
	/**
	 * Read the content of a File
	 * @param aFile the file to read
	 * @return an Iterator over the lines of the file, empty if the file does not exist
	 * @throws IOException if it not possible to read the file
	 */
	protected Iterator readFile(File aFile) throws IOException {
		ArrayList   lines = new ArrayList();
		// A missing file gives an empty iterator, not an error.
		if (aFile.exists()) {

			LineNumberReader lnr = new LineNumberReader(new FileReader(aFile));

			try {
				String line;
				while ((line = lnr.readLine()) != null) {
					lines.add(line);
				}
			} finally {
				lnr.close();
			}
		}

		return lines.iterator();
	}

	
}
