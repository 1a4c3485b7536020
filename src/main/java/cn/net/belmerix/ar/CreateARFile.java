/*
 * Writes a targets.json file into a folder on external storage, listing one object per given image
 * name with that name and a path built from the folder, the name and ".png". The folder path is a
 * public static field set once when the class loads, and both the directory and every image path
 * are derived from it.
 */
package cn.net.belmerix.ar;

import android.os.Environment;
import android.util.Log;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CreateARFile {
	
	/**
	 * The path ends with a slash, so ARPath + name joins cleanly: a name "logo" becomes ARPath +
	 * "logo.png".
	 */
	public static String ARPath = Environment.getExternalStorageDirectory()
			.getPath()+"/belmerixAR/";

    //create JSON file which contains list of AR target image name
    public static void createARJsonFile(List<String> imageNames) {
		try {
            File jsonDir = new File(ARPath);
			if (!jsonDir.exists()) {
				jsonDir.mkdirs();
			}

            File jsonFile = new File(ARPath , "targets.json");

            // if file exists , delete old one first
            if (jsonFile.exists()) {
                // Any earlier list is removed and a new empty file created before writing.
                jsonFile.delete();
            }

			jsonFile.createNewFile();

			JsonFactory jfactory = new JsonFactory();

			/*** write to file  ***/
			JsonGenerator jGenerator = jfactory
					.createGenerator(jsonFile, JsonEncoding.UTF8);
			jGenerator.writeStartObject(); 						// {

			jGenerator.writeArrayFieldStart("images");          // images : [

            int len =  imageNames.size();
            for (int i = 0; i < len; i++) {
                String name = imageNames.get(i);
                // Nothing checks that the image file exists; each entry only records the expected
                // path.
                String imagePath = ARPath + name + ".png";
                jGenerator.writeStartObject();
                jGenerator.writeStringField("image", imagePath);
                jGenerator.writeStringField("name", name);
                jGenerator.writeEndObject();
            }

			jGenerator.writeEndArray();

			jGenerator.writeEndObject(); 						// }

			jGenerator.flush();
			jGenerator.close();

		} 
		
		catch (IOException e) {
			
			// Failures are only logged and the method returns normally, so a caller cannot tell
			// whether the file was written.
			Log.e("debug",
					"CreateARFile exception:" + e.getLocalizedMessage());
		}
	}
}
