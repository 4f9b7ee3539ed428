package sculpt;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

import javax.swing.JOptionPane;

/**
 * Class that encapsulates a sculpting preference file - stores/recalls all specified parameters
 * in a file stored in local directory
 */

class SculptingPreferenceFile
{
	/**
	 * Loaded and saved whole through Java serialization; every value must be Serializable or write
	 * fails.
	 */
	private Hashtable prefData;
	
	String defaultPrefName = "sculptingPrefs.txt";

	/**
	 * @param nameOfPrefFile
	 * constructor
	 */
	public SculptingPreferenceFile(String nameOfPrefFile)
	{
		defaultPrefName = nameOfPrefFile;
		prefData = new Hashtable();
	}
	
	/**
	 * Constructor for SculptingPreferenceFile.
	 */
	public SculptingPreferenceFile()
	{
		prefData = new Hashtable();
	}

	/**
	 * Is a file found in the local directory named defaultPrefName;
	 * if so, its contents (which will be a hashtable) are read-into
	 * prefData
	 * @return true if read was successful; false otherwise
	 */
	public boolean read()
	{
		return read(defaultPrefName);
	}

	/**
	 * Like read but attempts to read-in file "name" into prefData
	 * @param name
	 * @return true if read was successful; false otherwise
	 */
	public boolean read(String name)
	{
		try
		{
			// The stream is never closed here. A missing file reaches the IOException handler and
			// shows a dialog.
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(name));
			try
			{
				// Replaces the whole table; anything stored before the read is dropped.
				prefData = (Hashtable) in.readObject();
			}
			catch(ClassNotFoundException cnfex)
			{
				JOptionPane.showMessageDialog(null, "Error during reading pref file", null,
					JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		catch(IOException ioex)
		{
			JOptionPane.showMessageDialog(null, "Error during reading pref file: " + ioex.getMessage(), null,
				JOptionPane.ERROR_MESSAGE);
			return false;
		}
    	return true;
	}
	
	/**
	 * Writes prefData hashtable to file "defaultPrefName"
	 */
	public void write()
	{
		write(defaultPrefName);
	}

	/**
	 * Writes prefData hashtable to file "name"
	 */
	public void write(String name)
	{
		try
		{
			// The second argument false truncates any existing file instead of appending.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(name,false));
			out.writeObject(prefData);
			out.close();
		}
		catch(IOException ioex)
		{
			JOptionPane.showMessageDialog(null, "Error during writing pref file: " + ioex.getMessage(), null,
				JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Set the file name associated with this preference file
	 */
	public void setFileName(String name)
	{
		defaultPrefName = name;
	}
	
	
	/**
	 * Get the file name associated with this preference file
	 */
	public String getFileName()
	{
		return defaultPrefName;
	}
	
	/**
	 * Set the data hash table (maps strings to objects)
	 */
	public void setData(Hashtable dataTable)
	{
		// Keeps the caller's table, not a copy; later edits on either side are shared.
		prefData = dataTable;
	}
	
	/**
	 * Get the data hash table (maps strings to objects)
	 */
	public Hashtable getData()
	{
		return prefData;
	}

	/**
	 * Set a pref using a key and store it in the hashtable  
	 */
	public void storePref(String key, Object data)
	{
		prefData.put(key, data);
	}
	
	/**
	 * Set a pref using a key, store it in the hashtable and writes the data to file
	 */
	public void storePrefAndWriteFile(String key, Object data)
	{
		// Every call rewrites the whole table to the file, not just this key.
		storePref(key, data);
		write();
	}
	
	/**
	 * Add a batch of prefs at once using an existing hashtable
	 */
	public void storePrefs(Hashtable data)
	{
		prefData.putAll(data);
	}
	
	/**
	 * Add a batch of prefs at once using an existing hashtable and writes the entire hashtable to file
	 */
	public void storePrefsAndWriteFile(Hashtable data)
	{
		prefData.putAll(data);
		write();
	}
	

	/**
	 * Get a single pref using a key
	 */
	public Object getPref(String key)
	{
		// Returns null when the key is absent.
		return prefData.get(key);
	}	
}
