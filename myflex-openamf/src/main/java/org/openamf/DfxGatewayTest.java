/*
 * Checks that a captured AMF message can be parsed by reading it from a fixed file path and
 * deserializing it; the result is discarded and any parse error leaves main as an exception.
 */
package org.openamf;

import java.io.DataInputStream;
import java.io.FileInputStream;

import org.openamf.io.AMFDeserializer;

public class DfxGatewayTest {

	//----------------------------------------------------------------------
	public static void main(String[] args) throws Exception {
		

		FileInputStream fstm = new FileInputStream("C:\\openamf.msg");
		DataInputStream inputStream = new DataInputStream(fstm);
		AMFDeserializer deserializer = new AMFDeserializer(inputStream);
		deserializer.getAMFMessage();
		
	}
}
