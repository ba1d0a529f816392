package dk.ralvenex.util.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * Handles caching of multiple sets of configuration parameters
 *
 * For efficiency reasons files are only read once in the life time of each parm set
 *
 * You can redefine a Configuration by invoking defineConfiguration
 *
 * @see Configuration
 */
public final class ConfigurationManager {
	private static final Category cat = Category.getInstance(ConfigurationManager.class);
    private static final ConfigurationManager instance = new ConfigurationManager();

    /**
     * Cache of configurations by name, shared by the synchronized methods.
     */
    private final Map   configurationMap = new HashMap();

    private ConfigurationManager() {}

    public static ConfigurationManager singleton() {
        return instance;
    }

    //Name independent method to get the main configuration
    public Configuration getDefault() {
        return getConfiguration("default");
    }

    //Redefine the default configuration
    public synchronized Configuration setDefault(Configuration newDefault) {
        // Returns the previous default, or null if none was cached.
        return (Configuration)configurationMap.put("default", newDefault);
    }

    //Attempts to load a configuration from disk if not stored in cache
    public synchronized Configuration getConfiguration(String name) {

        Configuration c = (Configuration)configurationMap.get(name);
        // A name is read from disk only once. Later file changes are seen only after
        // unDefineConfiguration.
        if(c == null) {
            //Not defined we will read the configuration file ...
            c = readConfigFile(name);
            if(c == null) {
                //Since we didn't find the configuration file we will assume the wish to define one
                c = new Configuration(name, new Properties(), false);
            }
            configurationMap.put(name, c);
        }
        return c;
    }

    public File getConfigurationFile(String name) {
        // get current directory
        String current = System.getProperty("user.dir");

        // create at file to configuration
        String separator = System.getProperty("file.separator");
   	// "ps.config.dir" may itself come from a "system." entry of an earlier configuration loaded
   	// with autoConfig.
   	String path = System.getProperty("ps.config.dir", current);
        String fileName = path + separator + name;
        
        //Only append ini if filename doesn't end with .properties
        if(!name.endsWith(".properties")) {
            // "app" gives "app.ini"; "app.properties" is used as is.
            fileName += ".ini";
        }
        File firstFile = new File(fileName);
        
        if(firstFile.exists()) {
            //OK we found a file in the first configured directory
            return firstFile;
        }

        //Otherwise use the current working directory as a convenience
        String workingFileName = current + separator + name;

        //Only append ini if filename doesn't end with .properties
        if(!name.endsWith(".properties")) {
            workingFileName += ".ini";

        }
        File secondFile = new File(workingFileName);
        if(secondFile.exists()) {
            //OK we found a file in the current working directory
            return secondFile;
        }
        cat.warn("Configuration file not found. Searched "+fileName+" and "+workingFileName);
        // When neither file exists, the configured directory is returned, so a new file is created
        // there.
        return firstFile;
    }

    /**
     * @return true if the file was written, false if it could not be
     */
    public boolean saveConfiguration(Configuration conf) {
        return writeConfigFile(conf);
    }

    //Creates a configuration object without reading it from disk
    public synchronized Configuration defineConfiguration(String name, Map properties) {
        // autoConfig is true, so "system." and "property." entries go into the system properties.
        Configuration c = new Configuration(name, properties, true);
        configurationMap.put(name,c);
        return c;
    }

    public synchronized void unDefineConfiguration(String name) {
        configurationMap.remove(name);
    }

    public synchronized Iterator listConfigurations() {
        // A copy of the names, so that loading or defining another configuration does not upset it.
        return new ArrayList(configurationMap.keySet()).iterator();
    }

    //Internal
    Configuration readConfigFile(String configName) {
        FileInputStream fis = null;
        File f = null;
        try {
            Properties p = new Properties();
            f = getConfigurationFile(configName);
            if(cat.isDebugEnabled()) cat.debug("Reading filename: " + f.getName());
            fis = new FileInputStream(f);
            p.load(fis);
            // Reading a file also applies its "system." and "property." entries to the system
            // properties.
            return new Configuration(configName, p, true);
        } catch(IOException ioe) {
            // Any IOException, including a malformed file, gives null.
            cat.warn("File not found: '"+f.getName()+"'");
            return null;
        } finally {
            if (fis!=null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    cat.error("error closing input stream", e);
                }
            }
        }
    }

    boolean writeConfigFile(Configuration c) {
        Properties p = new Properties();
        // store rewrites the whole file with escaped entries; the file's own comments and order
        // are lost. Errors are logged and give false.
        p.putAll(c.getProperties());
        FileOutputStream fos = null;
        try {
            File f = getConfigurationFile(c.getName());
            fos = new FileOutputStream(f);
            p.store(fos,"Test property file: "+c.getName());
            return true;
        } catch(IOException ioe) {
            cat.error(ioe);
            return false;
        } finally {
            if (fos!=null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    cat.error("error closing input stream", e);
                }
            }
        }
    }


}
