/*
 * Runs one table query per exchange. init builds the clients from the metadata's connection string
 * and table name. handleObject turns the optional filter, top, select and timeout into list
 * options, reads the matching entities and stores them as a list of string maps under "result".
 * init must run before handleObject, because tableClient is set only there.
 */
package com.drarara.xdi.component.azure.table.storage.runtime;

import com.azure.core.http.rest.PagedIterable;
import com.azure.data.tables.TableClient;
import com.azure.data.tables.TableServiceClient;
import com.azure.data.tables.TableServiceClientBuilder;
import com.azure.data.tables.models.ListEntitiesOptions;
import com.azure.data.tables.models.TableEntity;
import com.indy.engine.common.tools.OutputStreamTransformer;
import com.indy.engine.common.tools.impl.JavaObjectHandler;
import com.indy.engine.common.tools.impl.JavaRealObjectHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AzureTableQueryTransformer implements JavaRealObjectHandler<Map<String, Object>, AzureTableQueryMetadata> {

    private TableServiceClient tableServiceClient;
    private TableClient tableClient;
    
	public int batchSize() {
		return 0;
	}

	@Override
	public void handleObject(Map<String, Object> exchange, AzureTableQueryMetadata metadata,
			OutputStreamTransformer.StatisticHandler sh) throws Exception {
		ListEntitiesOptions query = new ListEntitiesOptions();
		if(metadata.getFilter() != null && !metadata.getFilter().isEmpty()) {
			query.setFilter(metadata.getFilter());
		}
		if(metadata.getTop() != null && !metadata.getTop().isEmpty()) {
			// Non-numeric top, e.g. "ten", throws NumberFormatException and fails the exchange
			// before any request is sent.
			query.setTop(Integer.parseInt(metadata.getTop()));
		}
		if(metadata.getSelect() != null && !metadata.getSelect().isEmpty()) {
			// The text is split on commas without trimming, so "a, b" asks for "a" and " b".
			query.setSelect(Arrays.asList(metadata.getSelect().split(",")));
		}
		
		Duration timeout = null;
		if(metadata.getTimeout() != null && !metadata.getTimeout().isEmpty()) {
			// The value is in milliseconds, so "5000" gives five seconds. When timeout is unset,
			// null is passed to listEntities.
			timeout = Duration.ofMillis(Long.parseLong(metadata.getTimeout()));
		}
			
		PagedIterable<TableEntity> entities = tableClient.listEntities(query, timeout, null);
		
		
		List<Map<String, String>> results = new ArrayList<>();
		// The service splits the matching rows over pages, so every page is read; top is a page size
		// for the service, so it bounds the result here.
		for (TableEntity entity : entities) {
			
			Map<String, String> mapEntity = new HashMap<>();
			// The keys are stored first under camel-case names, so a property named "rowKey" or
			// "partitionKey" replaces them.
			mapEntity.put("rowKey", entity.getRowKey());
			mapEntity.put("partitionKey", entity.getPartitionKey());
			
			for(Map.Entry<String, Object> entry : entity.getProperties().entrySet()) {
				// toString() throws if a property value is null; Binary gives the text of its bytes.
				mapEntity.put(entry.getKey(), entry.getValue() instanceof byte[] ? new String((byte[]) entry.getValue()) : entry.getValue().toString());
			}
			results.add(mapEntity);
			// With top "5", the loop stops after the fifth map even when the page holds more.
			// Without top, every row from every page is kept.
			if (query.getTop() != null && results.size() == query.getTop()) {
				break;
			}
		}
		
		// Replaces any earlier "result" value. When no row matches, an empty list is stored.
		exchange.put("result", results);
		
	}

	public void close() throws Exception {
		
	}

	@Override
	public void init(AzureTableQueryMetadata metadata, JavaObjectHandler.InitHandler initHandler) throws Exception {
		// Each init builds a new service client, so a later init points the transformer at that
		// call's table.
		tableServiceClient = new TableServiceClientBuilder().connectionString(metadata.getConnectionString()).buildClient();
		tableClient = tableServiceClient.getTableClient(metadata.getTableName());
		
	}

}
