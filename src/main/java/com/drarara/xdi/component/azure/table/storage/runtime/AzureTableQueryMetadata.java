/*
 * Holds the query transformer's settings as raw JSON strings. The transformer treats a null or
 * empty field as unset and parses top and timeout itself.
 */
package com.drarara.xdi.component.azure.table.storage.runtime;

import com.indy.engine.core.json.annotation.JsonElement;

public class AzureTableQueryMetadata {

	/**
	 * Not read by the query transformer.
	 */
	public static enum Operation {
		create,upsert,delete,update,get
	};
	
	@JsonElement(name="tableName")
	private String tableName;
	@JsonElement(name="connectionString")
	private String connectionString;
	@JsonElement(name="select")
	private String select;
	@JsonElement(name="filter")
	private String filter;
	/**
	 * top and timeout must hold plain integer text. timeout counts milliseconds.
	 */
	@JsonElement(name="top")
	private String top;
	@JsonElement(name="timeout")
	private String timeout;

	public String getConnectionString() {
		return connectionString;
	}

	public String getTableName() {
		return tableName;
	}

	public String getFilter() {
		return filter;
	}

	public String getTop() {
		return top;
	}

	public String getTimeout() {
		return timeout;
	}

	public String getSelect() {
		return select;
	}

}
