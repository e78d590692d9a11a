/*
 * Copies every table listed in ArrayBD.REGISTROS_TABLAS from a source database to a target
 * database, each chosen on the command line as SQL Server, Oracle or PostgreSQL. main validates
 * the arguments and builds one Conexion pool per side. It then walks the table list in order from
 * an optional start table: for each table it compares row counts, empties the target when they
 * differ, and calls RecorrerInsertar to copy the rows in pages of MAX_ROWS. After the loop,
 * SetSequence moves Oracle and PostgreSQL sequences past the highest copied id, and tables whose
 * final counts still differ are listed on the console.
 */
package com.brivifen;

import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Locale;

public class BriviFen {
	
	private final static String version = "4.25.0730";
	
	/**
	 * Page size for reading a source table, and also the row count above which RecorrerInsertar
	 * switches from one plain SELECT to ordered, offset pages.
	 */
	private static final int MAX_ROWS = 5000000; // 5 MILLONES
	
	/**
	 * Cleared by the SIN_PROCESOS option; when false, tables flagged as process tables are skipped
	 * in the main loop.
	 */
	private static boolean migrarProcesos = true;
	
	public static void main(String[] args) {

		System.out.println("----------------------------------------------------");
		System.out.println("------  Version MigrarDBs Numero:  " + version + "  ------");
		System.out.println("----------------------------------------------------");
			
		if(ValidarArgumentos(args) == false) {
			System.out.println("DEBE INGRESAR EL ORIGEN Y DESTINO A SABER:");
			System.out.println("- SQLS (sqlserver)");
			System.out.println("- ORA (oracle)");
			System.out.println("- PG (postgresql)");
			System.out.println("OPCIONALMENTE, PUEDE INGRESAR EL NOMBRE DE LA TABLA DESDE LA CUAL DESEA REALIZAR LA MIGRACION");
			System.out.println("OPCIONALMENTE, SI DESEA NO MIGRAR PROCESOS Y DATOS HISTORICOS INGRESE LA OPCION \"SIN_PROCESOS\"");
            return;
        }
		
		int indiceTablaInicio = 0;
		
		// The third and fourth arguments are each either SIN_PROCESOS or a start table name, in
		// any order; if both are table names, the fourth one wins.
		if(args.length>=3) {
			
			if (args[2].trim().equalsIgnoreCase("SIN_PROCESOS")) {
				migrarProcesos = false;
			}else {
				// A start table that is not in the registry stops the run before any connection is
				// opened.
				indiceTablaInicio = getIndiceInicioMigracion(args[2]);
				if(indiceTablaInicio==-1) {
		            System.out.println("NO SE ENCONTRO LA TABLA DE INICIO SOLICITADA");
		            return;
				}
 			}
			
			if(args.length==4) {
				if (args[3].trim().equalsIgnoreCase("SIN_PROCESOS")) {
					migrarProcesos = false;
				}else {
					indiceTablaInicio = getIndiceInicioMigracion(args[3]);
					if(indiceTablaInicio==-1) {
			            System.out.println("NO SE ENCONTRO LA TABLA DE INICIO SOLICITADA");
			            return;
					}
	 			}
			}
		}
		
		Conexion conexionOrigen  = new Conexion(args[0]);   		
		Conexion conexionDestino = new Conexion(args[1]); // DESTINO 

		ArrayList<String> tablasConErrores = new ArrayList<String>();
		
		// Each check runs the validation query on a pooled connection, so a database without the
		// TIPO_PROCESO table also fails here.
		if(conexionOrigen.chequearConexion()==false) {
            System.out.println("ERROR CONECTANDO CON LA BASE ORIGEN.");
            return;
		}
		
		if(conexionDestino.chequearConexion()==false) {
            System.out.println("ERROR CONECTANDO CON LA BASE DESTINO.");
            return;
		}		
				
		if(conexionOrigen.esOracle || conexionDestino.esOracle) {
			Locale.setDefault(Locale.US);
		}

		System.out.println("INICIANDO MIGRACION");
		
		// From here on, every printStackTrace in the run goes to a dated error log file instead of
		// the console; if that file cannot be created, stderr stays unchanged.
		try {
			System.setErr(new LogPrintStream("error"));
		}catch(FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		}
				
		// Recorrer tablas con dependencias en orden:
		for(int i=indiceTablaInicio; i<ArrayBD.REGISTROS_TABLAS.length; i++) {
			RegistroTabla rt = ArrayBD.REGISTROS_TABLAS[i];
			
			String nombreTabla = rt.getNombreTabla();		

			// If the per-table log cannot be created, the table is still processed and only the
			// console output remains.
			LogPrintStream logFile = null;
			try {
				logFile = new LogPrintStream(nombreTabla); 
			} catch(FileNotFoundException fnfe) {
				fnfe.printStackTrace();
			}
			
			if( rt.isEsTablaProceso() && (migrarProcesos==false) ) {
				if(logFile!=null)
					logFile.escribir("LA TABLA " + nombreTabla + " ESTA CONFIGURADA COMO TABLA DE PROCESAMIENTO, SE SOLICITO NO MIGRAR ESTE TIPO DE TABLAS POR LO TANTO SE OMITE SU MIGRACION.");
				System.out.println("LA TABLA " + nombreTabla + " ESTA CONFIGURADA COMO TABLA DE PROCESAMIENTO, SE SOLICITO NO MIGRAR ESTE TIPO DE TABLAS POR LO TANTO SE OMITE SU MIGRACION.");
			}else {
				// FIJARNOS SI TIENE LA MISMA CANTIDAD DE REGISTROS... SI FALTA ALGO, BORRA TODO Y HACE EL RECORRIDO COMPLETO.
				int cantidadBase1 = GetCantidadEnTabla(nombreTabla,conexionOrigen);
				// GetCantidadEnTabla returns 0 when the count query fails, so a missing table
				// reads as empty; equal counts, including 0 and 0, skip the table without
				// comparing contents.
				int cantidadBase2 = GetCantidadEnTabla(nombreTabla,conexionDestino);
				
				if(cantidadBase1==cantidadBase2) {
					if(logFile!=null)
						logFile.escribir("SE OMITE POR TENER IGUAL CANTIDAD DE REGISTROS EN AMBAS BASES (" + cantidadBase2 + " REGISTROS). ");
					System.out.println("SE OMITE " + nombreTabla +" POR TENER IGUAL CANTIDAD DE REGISTROS EN AMBAS BASES (" + cantidadBase2 + " REGISTROS)");
				}else {
					// A partial or stale target copy is deleted in full rather than topped up,
					// then recounted to confirm that the delete took effect.
					if(cantidadBase2>0) {
						BorrarTabla(nombreTabla,conexionDestino);
						cantidadBase2 = GetCantidadEnTabla(nombreTabla,conexionDestino); // DEBERIA SER CERO (0)
					}
					
					if(cantidadBase2==0) {
						RecorrerInsertar(rt,conexionOrigen,conexionDestino,logFile,cantidadBase1); // TOTAL ES USADO PARA EVALUAR SI MANDAR A CORTAR EN 5 MILLONES		
						
						// CANTIDAD FINAL... 
						cantidadBase2 = GetCantidadEnTabla(nombreTabla,conexionDestino);
						
						// Only a final count mismatch marks the table as failed; the return value
						// of RecorrerInsertar is not consulted.
						if(cantidadBase1!=cantidadBase2) {
							tablasConErrores.add(nombreTabla);
						}
						
					} else {
						if(logFile!=null)
							logFile.escribir("NO SE PUEDE MIGRAR POR TENER REGISTROS ANTERIORES, FAVOR DE ELIMINAR.");
						System.out.println("NO SE PUEDE MIGRAR " + nombreTabla +" POR TENER REGISTROS ANTERIORES, FAVOR DE ELIMINAR");
					}
				}
			}
			
			// RecorrerInsertar already closed the log of a loaded table; closing it again does nothing.
			if(logFile!=null)
				logFile.cerrar();
		}
		
		// Sequences are reset once, after all tables, and for every registry entry whatever the
		// start index was; SQL Server targets are not touched here.
		if(conexionDestino.esOracle || conexionDestino.esPostgres) {
			SetSequence(conexionDestino);
		}
		
		System.out.println("FIN MIGRACION");
		
		if(tablasConErrores.isEmpty()==false) {
			System.out.println("LAS SIGUIENTES TABLAS NO SE MIGRRARON CORRECTAMENTE: ");
			for(String tabla : tablasConErrores) {
				System.out.println("\t- " + tabla);
			}
		}
		
		System.exit(0);
    }
	
	/**
	 * Accepts two to four arguments whose first two are sqls, ora or pg in any letter case; the
	 * optional third and fourth are interpreted later in main.
	 */
	private static boolean ValidarArgumentos(String[] args) {
		if(args.length>=2 && args.length<=4) {
			if( (args[0].equalsIgnoreCase(Conexion.PARAMETRO_ORACLE) || args[0].equalsIgnoreCase(Conexion.PARAMETRO_SQLSERVER) || args[0].equalsIgnoreCase(Conexion.PARAMETRO_POSTGRESQL)) == false) {
				return false;
			}
			if( (args[1].equalsIgnoreCase(Conexion.PARAMETRO_ORACLE) || args[1].equalsIgnoreCase(Conexion.PARAMETRO_SQLSERVER)|| args[1].equalsIgnoreCase(Conexion.PARAMETRO_POSTGRESQL)) == false) {
				return false;
			}			
		} else {
			return false;
		}
		return true;
	}
	
	// DEVUELVE EL INDICE DEL ARRAY EN EL QUE SE UBICA LA TABLA... O -1 SI NO LA ENCUENTRA
	private static int getIndiceInicioMigracion(String nombreTabla) {
		int rpta = -1;
		
		// The name is uppercased before an exact comparison, so only registry names stored in
		// upper case can match; the loop stops at the first match.
		String tablaDesde = nombreTabla.trim().toUpperCase();
		for(int i=0; (i<ArrayBD.REGISTROS_TABLAS.length) && (rpta==-1); i++) {
			RegistroTabla rt = ArrayBD.REGISTROS_TABLAS[i];
			if(rt.getNombreTabla().equals(tablaDesde)) {
				rpta = i;
			}
		}
		
		return rpta;
	}
	
	/* Recorrer la tabla sacando de a 5 millones por vez, ordenando por los campos id, e insertar cada fila en la base destino */
	private static boolean RecorrerInsertar(RegistroTabla rt, Conexion conexionOrigen, Conexion conexionDestino, LogPrintStream logFile, int cantidadTotalFilas) {
		
		if(logFile!=null)
			logFile.escribir("BUSCANDO: " + rt.getNombreTabla());
		System.out.println("BUSCANDO: " + rt.getNombreTabla());
		
		Connection conOrigen  = conexionOrigen.getConexion();
		Connection conDestino = conexionDestino.getConexion();

		String select = null;
		String insert = null;
		
		int cont = 0;

		// Obtener cuantas vuletas debe hacer:
		int cantVueltas = 1;
		if(cantidadTotalFilas>MAX_ROWS) {
			// The pass count is the ceiling of total divided by MAX_ROWS: 12,000,000 rows give
			// 2.4, which truncates to 2 and, having a fraction, becomes 3 passes at offsets 0,
			// 5,000,000 and 10,000,000; exactly 10,000,000 gives 2.0 and stays at 2 passes.
			BigDecimal bigDecimal = new BigDecimal(String.valueOf((cantidadTotalFilas/(double) MAX_ROWS)));
			cantVueltas = bigDecimal.intValue(); // DESCONTAR DECIMALES
			BigDecimal decimales = bigDecimal.subtract(new BigDecimal(cantVueltas));
			if(decimales.doubleValue()>0) {
				cantVueltas++;
			}
		}

		// HABILITAR IDENTITY_INSERT EN SQL SERVER
		if(conexionDestino.esSqlServer && (rt.isIdentity())) {
		    SetIdentity(rt.getNombreTabla(), conDestino, "ON");
		}
			
		for (int nroVuelta = 0; nroVuelta < cantVueltas; nroVuelta++) {
			
			// A single pass reads without ORDER BY; paging needs the id columns as a stable order,
			// so any table above MAX_ROWS must have ids configured.
			if(cantVueltas==1) {
				select = "SELECT * FROM " + rt.getNombreTabla();
			} else {
				
				// PostgreSQL sources page with LIMIT and OFFSET; SQL Server and Oracle sources use
				// the OFFSET ... FETCH NEXT form.
				if (conexionOrigen.esPostgres) {
					select = "SELECT * FROM " + rt.getNombreTabla()
							+" ORDER BY " + rt.getOrderById()
							+" LIMIT " + MAX_ROWS +" OFFSET "+(nroVuelta*MAX_ROWS);
							
				} else {
					
					select = "SELECT * FROM " + rt.getNombreTabla()
							+" ORDER BY " + rt.getOrderById()
							+" OFFSET "+(nroVuelta*MAX_ROWS)+" ROWS "
							+" FETCH NEXT "+MAX_ROWS+" ROWS ONLY ";
				}
				
			}
			
			try {
				Statement stmt = conOrigen.createStatement();
				ResultSet rs = stmt.executeQuery(select);

				PreparedStatement ps = null;

				while (rs.next()) {
					// cont is not reset between passes, so logged row numbers keep counting across
					// pages.
					cont++;

					if(logFile!=null)
						logFile.escribir("\t- INSERTANDO: " + rt.getNombreTabla() + " Nro. Registro: " + cont);
					
					System.out.println("\t- INSERTANDO: " + rt.getNombreTabla() + " Nro. Registro: " + cont);

					ResultSetMetaData rsmd = rs.getMetaData();
					int cantidad = rsmd.getColumnCount();

					// The INSERT is built once, from the first row's metadata, and lists the
					// source column names in source order, so the target table needs columns with
					// the same names; a page with no rows leaves ps null and inserts nothing.
					if(ps==null){
						insert = "INSERT INTO "+rt.getNombreTabla() +" (";
						String values = ") VALUES (";
						for(int i=1;i<=cantidad;i++)
						{
							if(i==1){
								insert+= rsmd.getColumnName(i);
								values+="?";
							}else{
								insert+= "," + rsmd.getColumnName(i);
								values+=",?";
							}
						}
						values+=") ";
						insert+=values;

						ps = conDestino.prepareStatement(insert);
					}

					for (int i = 1; i <= cantidad; i++) {

						// Tipo de datos
						Object obj = rs.getObject(rsmd.getColumnName(i) );

						if( rs.wasNull() ) { // Si era nulo
							obj = null;
						}
						
						// BigDecimal: pasar a Long, o dejarlo como BigDecimal si tiene decimales
						if(obj!=null && (obj.getClass().getName().equals("java.math.BigDecimal")) ) {
							try {
								obj = Long.valueOf(((BigDecimal) obj).toString());
							}catch(Exception e) {
								// CON DECIMALES QUEDA COMO BIGDECIMAL, SIN PERDER PRECISION
							}
							
						}						
						
						// Oracle's driver-specific TIMESTAMP object is replaced by the same column
						// read as a java.sql.Timestamp.
						if(obj!=null && (obj.getClass().getName().equals("oracle.sql.TIMESTAMP")) ) {
							obj = rs.getTimestamp(rsmd.getColumnName(i));
						}						

						if(obj==null) { // Si es NULL el valor trabajar con el tipo de datos de SETNULL
							
							// Null FLOAT and DOUBLE columns are both bound as a FLOAT null; every
							// other type is bound as Types.NULL.
							int type = rsmd.getColumnType(i);
							switch (type){
								case Types.FLOAT: 
									ps.setNull(i, Types.FLOAT);
									break;
								case Types.DOUBLE:
									ps.setNull(i, Types.FLOAT);
									break;
							 	default: 
							 		ps.setNull(i, Types.NULL);
							 		break;
							}

						} else {
							if( obj.getClass().getName().equals("java.lang.String")) {
								String sObj = (String) obj;
								// Only the NUL character is dropped, as PostgreSQL text cannot hold it.
								sObj = sObj.replace("\0", "");
								// For an Oracle target, strings longer than 4000 characters are
								// written as null, so such values are dropped rather than
								// truncated.
								if( sObj != null && sObj.length() > 4000 && conexionDestino.esOracle ) {
									ps.setNull(i, Types.NULL);
								} else {
									ps.setString(i, sObj);
								}
							} else {
								ps.setObject(i, obj);
							}
						}
					}

					// One INSERT runs per row, with no batching.
					ps.executeUpdate();
				}
				
				if (ps != null) {
					ps.close();
				}
				
				rs.close();
				stmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// DESCONECTAR IDENTITY
		if(conexionDestino.esSqlServer && (rt.isIdentity())) {
			SetIdentity(rt.getNombreTabla(), conDestino, "OFF");	
		}
		
		// Both connections were held for the whole table; closing them returns them to their
		// pools.
		try{
			conOrigen.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		try{
			conDestino.close();
		}catch(Exception e){
			e.printStackTrace();
		}

		if(logFile!=null) {
			logFile.escribir("FINALIZADO: " + rt.getNombreTabla());
			logFile.cerrar();
		}

		return true;
	}
	

	/**
	 * Runs SET IDENTITY_INSERT with pos ON or OFF on the given connection; it returns false after
	 * printing the exception if the statement fails.
	 */
	private static boolean SetIdentity(String tabla, Connection conDestino, String pos) {
		try {
			Statement stmt= conDestino.createStatement();
	  		stmt.execute("SET IDENTITY_INSERT "+tabla+" " + pos);
	  		stmt.close();
	  		return true;
		}catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Only tables with a non-blank sequence name and exactly one id column take part. PostgreSQL
	 * gets setval to the current maximum, so the next nextval yields max + 1; on Oracle the
	 * sequence is dropped and recreated to start at max + 1. With a maximum of 41, both give 42
	 * next. An empty table gives MAX null, which getLong reads as 0, so the sequence is left
	 * alone.
	 */
	private static void SetSequence(Conexion conexionDestino) {

		for(int i=0; i<ArrayBD.REGISTROS_TABLAS.length; i++) {
			RegistroTabla rt = ArrayBD.REGISTROS_TABLAS[i];
			if( (rt.getSecuencia()!=null) && (rt.getSecuencia().trim().equals("")==false) && (rt.getIdSecuencia()!=null)) {
				// Each table borrows a fresh pooled connection, which the finally block returns.
				Connection conDestino = conexionDestino.getConexion();			
				try {
					Statement stmt = conDestino.createStatement();
					ResultSet rs = stmt.executeQuery("SELECT MAX(" + rt.getIdSecuencia() + ") AS MAXIMO FROM " + rt.getNombreTabla());
					if(rs.next()) {
						long id = rs.getLong("MAXIMO");
						
						if(id>0) {
						
							if (conexionDestino.esPostgres) {
								stmt.executeQuery(
										"SELECT SETVAL('"+rt.getSecuencia()+"',"+(id)+")");
							} else {
								id++;
								stmt.execute("DROP SEQUENCE " + rt.getSecuencia());	
								stmt.execute("CREATE SEQUENCE " + rt.getSecuencia() + " START WITH " + id);
							}
						}
					}
					rs.close();
					stmt.close();
				}catch(Exception e) {
					e.printStackTrace();
				}finally {
					try {
						conDestino.close();
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
			}	
		}
	}
	
	/**
	 * Counts rows with COUNT(1) on a fresh pooled connection and returns the count; any failure is
	 * printed and yields 0.
	 */
	private static int GetCantidadEnTabla(String nombreTabla, Conexion conexion) {
		int cant = 0;
		
		Connection conex = conexion.getConexion();
		String select = "SELECT COUNT(1) AS CANTIDAD FROM " + nombreTabla;
		
		try {
			Statement stmt = conex.createStatement();
			ResultSet rs = stmt.executeQuery(select);
			if(rs.next()) {
				cant = rs.getInt("CANTIDAD");
			}
			rs.close();
			stmt.close();
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			try {
				conex.close();
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		return cant;
	}
	
	/**
	 * Deletes every row of the table and returns the affected count, or 0 on failure; main
	 * recounts the table instead of using this value.
	 */
	private static int BorrarTabla(String nombreTabla, Conexion conexion) {
		
		int cant = 0;
		Connection conex = conexion.getConexion();
		
		try {
			Statement stmt = conex.createStatement();
			cant = stmt.executeUpdate("DELETE FROM " + nombreTabla);
			stmt.close();
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			try {
				conex.close();
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		return cant;
	}
}
