/*
 * Carries the settings for the table write transformer in this package, filled from JSON through
 * the @JsonElement names: target table, connection string, operation, batch size and a map from
 * property name to OData type. The transformer reads the batch size through getBatchSize and
 * converts each property using the type that getType returns for its name.
 */
package com.drarara.xdi.component.azure.table.storage.runtime;

import com.indy.engine.core.json.annotation.JsonElement;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AzureTableMetadata {

	public static enum Operation {
		create,upsert,delete,update,get
	};
	public static enum ODataType {
		String,DateTime,Boolean,Int64,Int32,Guid,Binary,Double;

		/**
		 * Picks the OData type from the value's runtime class, so Integer gives Int32 and Long
		 * gives Int64; null or any unlisted class, such as Float or Short, returns null.
		 */
		public static ODataType fromObject(Object obj) {
			if (obj instanceof String) {
				return String;
			} else if (obj instanceof Boolean) {
				return Boolean;
			} else if (obj instanceof Integer) {
				return Int32;
			} else if (obj instanceof Long) {
				return Int64;
			} else if (obj instanceof byte[]) {
				return Binary;
			} else if (obj instanceof OffsetDateTime) {
				return DateTime;
			} else if (obj instanceof UUID) {
				return Guid;
			} else if (obj instanceof Double) {
				return Double;
			} else {
				return null;
			}
		}

		/**
		 * The prefix gives the name the service uses, e.g. Int64 becomes "Edm.Int64".
		 */
		public String toODataName() {
			return "Edm." + this.name();
		}
	}
	
	@JsonElement(name="tableName")
	private String tableName;
	@JsonElement(name="connectionString")
	private String connectionString;
	@JsonElement(name="operation")
	private Operation operation;
	@JsonElement(name="batchSize")
	private String batchSize;
	@JsonElement(name="types")
	private Map<String, ODataType> types;

	/**
	 * Starts with an empty map, so getType returns null for every property until types are
	 * configured.
	 */
	public AzureTableMetadata() {
		types = new HashMap<>();
	}
	
	public String getConnectionString() {
		return connectionString;
	}

	public String getTableName() {
		return tableName;
	}

	public Operation getOperation() {
		return operation;
	}
	
	/**
	 * The size is kept as text. "25" gives 25, while null or non-numeric text such as "ten" makes
	 * Integer.valueOf throw NumberFormatException, which becomes 0.
	 */
	public Integer getBatchSize() {
		try {
			return Integer.valueOf(batchSize);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public Map<String, ODataType> getTypes() {
		return types;
	}
	
	public ODataType getType(String propertyName) {
		return types.get(propertyName);
	}
	
}
