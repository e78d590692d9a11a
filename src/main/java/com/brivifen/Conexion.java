/*
 * Wraps one database choice (sqls, ora or pg) as a DBCP2 BasicDataSource pool configured from a
 * properties file under cfg. The constructor sets the flag that matches the argument, loads the
 * driver, URL, user and password from the matching file, and builds the pool. Callers borrow
 * connections with getConexion and close them to return them to the pool, and chequearConexion
 * borrows one to prove the settings work.
 */
package com.brivifen;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.dbcp2.BasicDataSource;

public class Conexion { 
	
	public static final String PARAMETRO_SQLSERVER 	= "sqls";
	public static final String PARAMETRO_ORACLE 	= "ora";
	public static final String PARAMETRO_POSTGRESQL = "pg";
	
	public static final String DIRECTORIO 			= "cfg";
	public static final String CFG_SQLSERVER 		= "sqlserver.cfg";
	public static final String CFG_ORACLE 			= "oracle.cfg";
	public static final String CFG_POSTGRESQL 		= "postgresql.cfg";

	
	public boolean esSqlServer 		= false;
	public boolean esOracle 		= false;
	public boolean esPostgres 		= false;
	
	public String archivoConfiguracion = null;
	
	private String driver;
	private String url;
	private String usuario;
	private String clave;
	
	private BasicDataSource bds 		= null;	

	private static final int MAX_POOL_INICIAL = 10;
	/**
	 * A negative maximum gives the pool no upper limit on open connections.
	 */
	private static final int MAX_POOL_TOTAL = -1;

	/**
	 * chequearConexion runs this query too, so the TIPO_PROCESO table must exist in each database.
	 */
	private static final String validationQuery = "SELECT COUNT(1) FROM TIPO_PROCESO"; 
	
	/**
	 * An unrecognised parameter leaves every flag false and points at the cfg directory itself;
	 * main validates the argument before this point.
	 */
	public Conexion(String parametroBase) {
		String pathFile = "";
		if(parametroBase.equalsIgnoreCase(PARAMETRO_SQLSERVER)) {
			pathFile = CFG_SQLSERVER;
			esSqlServer = true;
		}
		if(parametroBase.equalsIgnoreCase(PARAMETRO_ORACLE)) {
			pathFile = CFG_ORACLE;
			esOracle = true;
		}
		if(parametroBase.equalsIgnoreCase(PARAMETRO_POSTGRESQL)) {
			pathFile = CFG_POSTGRESQL;
			esPostgres = true;
		}
	
		archivoConfiguracion = DIRECTORIO + File.separator + pathFile;
		cargarVariablesDB();
		bds = new BasicDataSource();
		bds.setDriverClassName(driver);
		bds.setUrl(url);
		bds.setUsername(usuario);
		bds.setPassword(clave);
		bds.setInitialSize(MAX_POOL_INICIAL);
		bds.setMaxTotal(MAX_POOL_TOTAL);
		bds.setValidationQuery(validationQuery);		
	}
	
	public boolean chequearConexion(){
		boolean rpta = false;
    	Connection conn = getConexion();
		try{
			Statement stmt= conn.createStatement();
			stmt.execute(validationQuery);
			stmt.close();
			conn.close();
			rpta = true;
		} catch (Exception e){			
			e.printStackTrace();
		}		
		return rpta;
	}

	/**
	 * Returns null instead of throwing when no connection can be opened; in chequearConexion the
	 * call on that null is caught, so the check returns false.
	 */
	public Connection getConexion(){

		Connection conn = null;
		try{
			conn = bds.getConnection();
		} catch (Exception e){			
			System.out.println("Error al intentar abrir la conexion a la base: " + e);
		}
		return conn;
	}

	/**
	 * Missing keys default to empty strings; if the file cannot be read, the four fields stay
	 * null.
	 */
	private Properties cargarVariablesDB(){
		Properties dbVar = new Properties();
		try(FileInputStream fis = new FileInputStream(archivoConfiguracion)){
			dbVar.load(fis);
			this.driver = dbVar.getProperty("DB.DRIVER", "");
		    this.url = dbVar.getProperty("DB.URL"   ,"");
		    this.usuario= dbVar.getProperty("DB.USUARIO","");
		    this.clave = dbVar.getProperty("DB.CLAVE","");
		} catch (Exception ex){
			System.out.println("Error al cargar variables del dbconf.dat: "+ ex);
		}
		return dbVar;
	}
}
