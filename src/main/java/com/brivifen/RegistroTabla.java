/*
 * Holds one table's migration settings: its name, id columns, sequence name, and the identity and
 * process-table flags read by BriviFen.
 */
package com.brivifen;

public class RegistroTabla {

	private String nombreTabla;
	private String[] ids;
	private String secuencia;
	private boolean identity;
	private boolean esTablaProceso;
	
	public RegistroTabla(String nombreTabla, String[] ids, String secuencia, boolean identity, boolean esTablaProceso) {
		this.nombreTabla = nombreTabla;
		this.ids = ids;
		this.secuencia = secuencia;
		this.identity = identity;
		this.esTablaProceso = esTablaProceso;
	}

	public String getNombreTabla() {
		return nombreTabla;
	}
	
	/**
	 * Returns the id only when there is exactly one non-blank id column; composite keys give null,
	 * so SetSequence skips those tables.
	 */
	public String getIdSecuencia() {
		if(ids != null && ids.length==1 && ids[0] != null && ids[0].trim().equals("") == false) {
			return ids[0];
		}
		return null;
	}
	
	public String[] getIds() {
		return ids;
	}
	
	/**
	 * Joins the ids with a comma and a space, so {A, B} becomes "A, B"; an empty array gives null,
	 * and ids must not be null.
	 */
	public String getOrderById() {
		String orderBy = null;
		for(String id : ids) {
			if(orderBy==null) {
				orderBy=id;
			}else {
				orderBy+=", "+id;
			}
		}
		return orderBy;
	}

	public String getSecuencia() {
		return secuencia;
	}

	public boolean isIdentity() {
		return identity;
	}

	public boolean isEsTablaProceso() {
		return esTablaProceso;
	}
}
