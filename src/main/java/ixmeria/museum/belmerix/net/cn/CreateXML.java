/*
 * Builds the XML text of a feature-tracking configuration, with one fixed sensor and one SensorCOS
 * entry per reference image name. It can also write any string to a file under Conf.SDCARD. The
 * two methods are independent, and WriteXmlStr's result can be passed as the message to
 * WriteFileData.
 */
package ixmeria.museum.belmerix.net.cn;

import android.util.Xml;

import java.io.FileOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public class CreateXML {
	//借助XmlSerializer 来生成
	public String WriteXmlStr(ArrayList<String> nameArray){
        // ※通过Xml类里的newSerializer()方法来获取XmlSerialzer对象：
        XmlSerializer serializer = Xml.newSerializer();
     // 设置输出
        StringWriter sw = new StringWriter();
        try {
        	serializer.setOutput(sw);
			// startDocument is never called, so the output has no XML declaration and begins with
			// this tag.
			serializer.startTag("", "TrackingData");//根据xml标签名称开启标签（）
			
			serializer.startTag("", "Sensors");//根据xml标签名称开启标签
			
				serializer.startTag("", "Sensor");//根据xml标签名称开启标签
				serializer.attribute("", "Type", "FeatureBasedSensorSource");
				serializer.attribute("", "Subtype", "robust");
				
				serializer.startTag("", "SensorID");//根据xml标签名称开启标签
				serializer.text("FeatureTracking1");//文本字符
				serializer.endTag("", "SensorID");//根据xml标签名称结束标签

				
				serializer.startTag("", "Parameters");//根据xml标签名称开启标签
				
					serializer.startTag("", "FeatureDescriptorAlignment");//根据xml标签名称开启标签
					serializer.text("regular");//文本字符
					serializer.endTag("", "FeatureDescriptorAlignment");//根据xml标签名称结束标签
					
					serializer.startTag("", "MaxObjectsToTrackInParallel");//根据xml标签名称开启标签
					serializer.text("3");//文本字符
					serializer.endTag("", "MaxObjectsToTrackInParallel");//根据xml标签名称结束标签
					
					serializer.startTag("", "SimilarityThreshold");//根据xml标签名称开启标签
					serializer.text("0.5");//文本字符
					serializer.endTag("", "SimilarityThreshold");//根据xml标签名称结束标签
					
				serializer.endTag("", "Parameters");//根据xml标签名称结束标签
				
				// Entries are numbered from 1 in list order: ["a.jpg", "b.jpg"] gives Patch1 with
				// a.jpg and Patch2 with b.jpg, while an empty list leaves only SensorID and
				// Parameters inside Sensor.
				for(int i=0;i<nameArray.size();i++){
				
					serializer.startTag("", "SensorCOS");//根据xml标签名称开启标签
					
						serializer.startTag("", "SensorCosID");//根据xml标签名称开启标签
						serializer.text("Patch"+(i+1));//文本字符
						serializer.endTag("", "SensorCosID");//根据xml标签名称结束标签
						
						serializer.startTag("", "Parameters");//根据xml标签名称开启标签
						
							serializer.startTag("", "ReferenceImage");//根据xml标签名称开启标签
							serializer.text(nameArray.get(i));//文本字符
							serializer.endTag("", "ReferenceImage");//根据xml标签名称结束标签
							
						serializer.endTag("", "Parameters");//根据xml标签名称结束标签
						
					serializer.endTag("", "SensorCOS");//根据xml标签名称结束标签
				
				}
				
				serializer.endTag("", "Sensor");//根据xml标签名称结束标签

			serializer.endTag("", "Sensors");//根据xml标签名称结束标签
		
			serializer.endTag("", "TrackingData");//根据xml标签名称结束标签
			
			// endDocument closes any open tags and flushes the serializer, which must happen
			// before sw is read or the text may be incomplete.
			serializer.endDocument();//结束xml文件的编写
			
			return sw.toString();
        }
        catch (Exception e) {
			// Any serializer error is rethrown unchecked, so callers get a RuntimeException
			// instead of a partial string.
			throw new RuntimeException(e);	
		}
	}
	
	
	/**
	* 将数据以字节的方式写入文本文件中
	*/
	public void WriteFileData(String fileName,String message){
		try {
			FileOutputStream fout = new FileOutputStream(Conf.SDCARD+fileName);
			// getBytes uses the platform default charset; the file is created or overwritten, and
			// errors are only printed, so callers can't tell whether writing succeeded.
			byte [] bytes = message.getBytes();
			fout.write(bytes);
			fout.close();
		} catch (Exception e) {
		e.printStackTrace();
		}
	}
	
}
