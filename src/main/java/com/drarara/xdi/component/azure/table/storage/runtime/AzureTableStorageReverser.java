package com.drarara.xdi.component.azure.table.storage.runtime;

import com.azure.core.http.rest.PagedIterable;
import com.azure.data.tables.TableClient;
import com.azure.data.tables.TableServiceClient;
import com.azure.data.tables.TableServiceClientBuilder;
import com.azure.data.tables.models.ListEntitiesOptions;
import com.azure.data.tables.models.TableEntity;
import com.azure.data.tables.models.TableItem;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AzureTableStorageReverser {

	private TableServiceClient tableServiceClient;
	private TableClient tableClient;
	/**
	 * OData metadata keys that the service returns with entities; they are excluded so only user
	 * properties are reported.
	 */
	private static Set<String> filteredProperties = new HashSet<>();
	static {
		filteredProperties.add("odata.type");
		filteredProperties.add("odata.id");
		filteredProperties.add("odata.editLink");
		filteredProperties.add("odata.etag");
	}

	/**
	 * Initializes the internal TableServiceClient with the connection String that
	 * is passed as parameter.
	 * 
	 * @param connString the connection string to connect to the service
	 */
	public void initServiceClient(String connString) {
		TableServiceClientBuilder builder = new TableServiceClientBuilder();
		builder.connectionString(connString);

		tableServiceClient = builder.buildClient();
	}

	/**
	 * Initializes the internal TableClient for the table whose name is
	 * passed as parameter.
	 * 
	 * @param tableName the name of the table
	 */
	private void initTableClient(String tableName) {

		tableClient = tableServiceClient.getTableClient(tableName);

	}

	/**
	 * 
	 * @return The list of all the tables available in the table service storage.
	 */
	public Set<String> getTables() {
		Set<String> allTables = new HashSet<>();
		for (TableItem table : tableServiceClient.listTables()) {
			allTables.add(table.getName());
		}
		return allTables;
	}

	/**
	 * Retrieves all the properties found from the list of entities in the table.
	 * 
	 * @param tableName the name of the table
	 * @return A map of key=property name and value=property data type
	 */
	public Map<String, String> getTableProperties(String tableName, int sampleSize) {

		initTableClient(tableName);

		PagedIterable<TableEntity> entities = tableClient.listEntities(new ListEntitiesOptions().setTop(sampleSize),
				null, null);

		Map<String, String> properties = new HashMap<>();
		// We take the sampleSize record from the first page
		for (TableEntity entity : entities.iterableByPage().iterator().next().getValue()) {
			for (Map.Entry<String, Object> entry : entity.getProperties().entrySet()) {
				// We filter the odata properties
				if (!filteredProperties.contains(entry.getKey()) && !entry.getKey().endsWith("@odata.type")) {
					properties.put(entry.getKey(), AzureTableMetadata.ODataType.fromObject(entry.getValue()).toODataName());
				}
			}
		}
		return properties;
	}

	/**
	 * Unlike getTableProperties, this iterates every page, so the full result set bounded by top
	 * is scanned. It also returns enum values, where null stands for an unmapped type.
	 */
	protected Map<String, AzureTableMetadata.ODataType> getQueryProperties(String tableName, String filter, List<String> select,
			int sampleSize) {

		initTableClient(tableName);

		Map<String, AzureTableMetadata.ODataType> properties = new HashMap<>();

		ListEntitiesOptions query = new ListEntitiesOptions();

		if (filter != null && !filter.isEmpty()) {
			query.setFilter(filter);
		}

		if (select != null && !select.isEmpty()) {
			query.setSelect(select);
		}

		query.setTop(sampleSize);

		// Each service call is given ten seconds.
		PagedIterable<TableEntity> entities = tableClient.listEntities(query, Duration.ofSeconds(10), null);

		// In order to get all the possible properties from the table, we iterate
		// over all the records and newly found properties will be added to the schema
		for (TableEntity entity : entities) {
			for (Map.Entry<String, Object> entry : entity.getProperties().entrySet()) {
				// We filter the odata properties
				if (!filteredProperties.contains(entry.getKey()) && !entry.getKey().endsWith("@odata.type")) {
					properties.put(entry.getKey(), AzureTableMetadata.ODataType.fromObject(entry.getValue()));
				}
			}
		}
		return properties;
	}
}
