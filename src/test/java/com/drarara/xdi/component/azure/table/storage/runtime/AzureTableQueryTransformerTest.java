package com.drarara.xdi.component.azure.table.storage.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.azure.data.tables.TableClient;
import com.azure.data.tables.TableServiceClient;
import com.azure.data.tables.TableServiceClientBuilder;
import com.azure.data.tables.models.TableEntity;
import com.indy.engine.EngineRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AzureTableQueryTransformerTest {

	private static final String TABLE = "querytest";

	@BeforeAll
	static void fillTable() {
		TableServiceClient service = new TableServiceClientBuilder().connectionString("UseDevelopmentStorage=true").buildClient();
		service.createTableIfNotExists(TABLE);
		TableClient table = service.getTableClient(TABLE);
		for (long i = 1; i <= 3; i++) {
			table.upsertEntity(new TableEntity("p", "r" + i).addProperty("n", i).addProperty("s", "v" + i));
		}
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, String>> query(String options) throws Exception {
		AzureTableQueryMetadata metadata = EngineRunner.bind("{\"connectionString\": \"UseDevelopmentStorage=true\", \"tableName\": \""
				+ TABLE + "\"" + options + "}", AzureTableQueryMetadata.class);
		AzureTableQueryTransformer transformer = new AzureTableQueryTransformer();
		transformer.init(metadata, null);
		Map<String, Object> row = new HashMap<>();
		transformer.handleObject(row, metadata, null);
		transformer.close();
		return (List<Map<String, String>>) row.get("result");
	}

	private static List<String> rowKeys(List<Map<String, String>> result) {
		return result.stream().map(entity -> entity.get("rowKey")).sorted().collect(Collectors.toList());
	}

	@Test
	void emptyOrAbsentOptionsReturnEveryRowAsText() throws Exception {
		List<Map<String, String>> result = query(", \"filter\": \"\", \"timeout\": \"5000\"");
		assertEquals(List.of("r1", "r2", "r3"), rowKeys(result));
		assertEquals("p", result.get(0).get("partitionKey"));
		assertEquals(List.of("1", "2", "3"), result.stream().map(entity -> entity.get("n")).sorted().collect(Collectors.toList()));
	}

	@Test
	void filterSelectAndTopEachShapeTheResult() throws Exception {
		assertEquals(List.of("r2", "r3"), rowKeys(query(", \"filter\": \"n gt 1L\"")));
		assertEquals(2, query(", \"top\": \"2\"").size());
		Map<String, String> selected = query(", \"select\": \"RowKey,s\"").get(0);
		assertEquals("v1", selected.get("s"));
		assertEquals(null, selected.get("n"));
	}
}
