/*
 * Exercises AzureTableQueryTransformer against the local storage emulator that the
 * UseDevelopmentStorage=true connection string selects. fillTable seeds three typed rows in
 * partition "p" and a thousand key-only rows in partition "q". Each test builds metadata from a
 * JSON fragment with query, which runs the transformer once on an empty row and reads its output
 * back from the row's "result" entry. The assertions cover paging, rendering values as text, and
 * the filter, top and select options.
 */
package com.drarara.xdi.component.azure.table.storage.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.azure.data.tables.TableClient;
import com.azure.data.tables.TableServiceClient;
import com.azure.data.tables.TableServiceClientBuilder;
import com.azure.data.tables.models.TableEntity;
import com.azure.data.tables.models.TableTransactionAction;
import com.azure.data.tables.models.TableTransactionActionType;
import com.indy.engine.EngineRunner;

import java.util.ArrayList;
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
			// The loop variable is a long, so n is stored as Int64; b holds the bytes of "v1" to
			// "v3", which the first test expects back as that same text.
			table.upsertEntity(new TableEntity("p", "r" + i).addProperty("n", i).addProperty("s", "v" + i).addProperty("b", ("v" + i).getBytes()));
		}
		// more rows than one service page holds
		for (int page = 0; page < 10; page++) {
			List<TableTransactionAction> actions = new ArrayList<>();
			// Each transaction stays at 100 actions, all in partition "q", because the service
			// rejects transactions over 100 actions or across partitions.
			for (int i = 0; i < 100; i++) {
				// UPSERT_MERGE lets the seeding rerun against a table that already holds these
				// keys.
				actions.add(new TableTransactionAction(TableTransactionActionType.UPSERT_MERGE, new TableEntity("q", page + "_" + i)));
			}
			table.submitTransaction(actions);
		}
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, String>> query(String options) throws Exception {
		// options is spliced in after the tableName member, so it must be empty or begin with a
		// comma.
		AzureTableQueryMetadata metadata = EngineRunner.bind("{\"connectionString\": \"UseDevelopmentStorage=true\", \"tableName\": \""
				+ TABLE + "\"" + options + "}", AzureTableQueryMetadata.class);
		AzureTableQueryTransformer transformer = new AzureTableQueryTransformer();
		transformer.init(metadata, null);
		Map<String, Object> row = new HashMap<>();
		// The transformer receives an empty row and writes its query output into it under
		// "result".
		transformer.handleObject(row, metadata, null);
		transformer.close();
		return (List<Map<String, String>>) row.get("result");
	}

	private static List<String> rowKeys(List<Map<String, String>> result) {
		// Sorting makes the check independent of the order the result comes in.
		return result.stream().map(entity -> entity.get("rowKey")).sorted().collect(Collectors.toList());
	}

	@Test
	void emptyOrAbsentOptionsReturnEveryRowAsText() throws Exception {
		List<Map<String, String>> result = query(", \"filter\": \"\", \"timeout\": \"5000\"");
		// 1003 is the 3 "p" rows plus 10 pages of 100 "q" rows, so every page must be followed.
		// The service returns rows ordered by partition key, then row key, so the first three are
		// the "p" rows.
		assertEquals(1003, result.size());
		result = result.subList(0, 3);
		assertEquals(List.of("r1", "r2", "r3"), rowKeys(result));
		assertEquals("p", result.get(0).get("partitionKey"));
		assertEquals("v1", result.get(0).get("b"));
		// The Int64 values come back as the strings "1" to "3".
		assertEquals(List.of("1", "2", "3"), result.stream().map(entity -> entity.get("n")).sorted().collect(Collectors.toList()));
	}

	@Test
	void filterSelectAndTopEachShapeTheResult() throws Exception {
		// The L suffix marks an Int64 literal in the OData filter; the "q" rows have no n, so only
		// r2 and r3 match.
		assertEquals(List.of("r2", "r3"), rowKeys(query(", \"filter\": \"n gt 1L\"")));
		// top caps the whole result at 2 of the 1003 rows.
		assertEquals(2, query(", \"top\": \"2\"").size());
		Map<String, String> selected = query(", \"select\": \"RowKey,s\"").get(0);
		assertEquals("v1", selected.get("s"));
		// n is not in the select list, so the entity has no such entry.
		assertEquals(null, selected.get("n"));
	}
}
