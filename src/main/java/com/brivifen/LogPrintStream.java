/*
 * Writes to a log file opened in append mode, whose name is made unique per day by a counter;
 * escribir flushes after each line so the file stays current, and cerrar closes it.
 */
package com.brivifen;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LogPrintStream extends PrintStream {
		
	public LogPrintStream(String nombreArchivo) throws FileNotFoundException {
		super(new PrintStream(new FileOutputStream(getNombreArchivo(nombreArchivo), true)));
	}
	
	/**
	 * Tries user.dir/logs/<name>_<yyyyMMdd>_1.txt, then _2 and so on until no such file exists;
	 * the logs directory must already exist, or the constructor throws FileNotFoundException.
	 */
	private static String getNombreArchivo(String nombreArchivo) {
		String fileName = "";
		
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		Calendar cal = Calendar.getInstance();		

		boolean fileOk = false;
		int nro = 0;
		
		do {
			fileOk = true;
			nro++;
			fileName = System.getProperty("user.dir") + File.separator + "logs" + File.separator +  nombreArchivo + "_" + dateFormat.format(cal.getTime())+"_"+String.valueOf(nro).trim() + ".txt"; 
			File f = new File(fileName);
			if(f.exists() && !f.isDirectory()) {
				fileOk = false;
			}	
		} while (fileOk==false);
		return fileName;	
	}
		
	public void escribir(String cadena) {
		super.println(cadena);
		super.flush();
	}
	
	public void cerrar() {
		super.close();
	}
}
