/*
 * Drives AzureTableTransformer against the storage emulator. Before each test the table is
 * emptied, so entity counts start at zero. start binds metadata from JSON and initializes a fresh
 * transformer. handle builds a row keyed by lower-case partitionkey and rowkey plus name/value
 * pairs, then passes it through handleObject while recording each statistic as "name=value". The
 * tests cover the write operations, get, batching by batchSize, conversion by the types map, and
 * the error when no operation is set.
 */
package com.drarara.xdi.component.azure.table.storage.runtime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.azure.data.tables.TableClient;
import com.azure.data.tables.TableServiceClient;
import com.azure.data.tables.TableServiceClientBuilder;
import com.azure.data.tables.models.TableEntity;
import com.azure.data.tables.models.TableTransactionFailedException;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.indy.engine.EngineRunner;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AzureTableTransformerTest {

	private static final String TABLE = "transformertest";
	/**
	 * These are instance fields, and JUnit makes a new instance per test, so statistics starts
	 * empty in every test.
	 */
	private final TableServiceClient service = new TableServiceClientBuilder()
			.connectionString("UseDevelopmentStorage=true").buildClient();
	private final TableClient table = service.getTableClient(TABLE);
	private final List<String> statistics = new ArrayList<>();
	private AzureTableMetadata metadata;
	private AzureTableTransformer transformer;

	@BeforeEach
	void emptyTable() {
		service.createTableIfNotExists(TABLE);
		table.listEntities().forEach(table::deleteEntity);
	}

	private void start(String operation, String options) throws Exception {
		// A null operation leaves the member out entirely, which is the case
		// noOperationThrowsTheBundleMessage exercises.
		metadata = EngineRunner.bind("{\"connectionString\": \"UseDevelopmentStorage=true\", \"tableName\": \"" + TABLE
				+ "\"" + (operation == null ? "" : ", \"operation\": \"" + operation + "\"") + options + "}", AzureTableMetadata.class);
		transformer = new AzureTableTransformer();
		transformer.init(metadata, null);
	}

	private Map<String, Object> handle(String rowKey, Object... properties) throws Exception {
		// The row is copied into a HashMap because Map.of is immutable, and the get operation
		// writes properties back into the row.
		Map<String, Object> row = new HashMap<>(Map.of("partitionkey", "p", "rowkey", rowKey));
		// properties alternate name and value, so an odd count would throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < properties.length; i += 2) {
			row.put((String) properties[i], properties[i + 1]);
		}
		transformer.handleObject(row, metadata, (name, value) -> statistics.add(name + "=" + value));
		return row;
	}

	private int count() {
		return (int) table.listEntities().stream().count();
	}

	@Test
	void writesRowsWithEachOperationAndOneStatisticPerRow() throws Exception {
		start("create", "");
		handle("1", "name", "a");
		handle("2", "name", "b");
		transformer.close();
		start("update", "");
		handle("1", "name", "c");
		start("upsert", "");
		handle("3", "name", "d");
		// These checks run before the upsert transformer is closed, so with no batchSize each row
		// reaches the table as soon as it is handled.
		assertEquals("c", table.getEntity("p", "1").getProperty("name"));
		assertEquals(3, count());
		start("delete", "");
		handle("1");
		handle("2");
		handle("3");
		assertEquals(0, count());
		// Each handled row yields exactly one statistic of value 1, in call order, named after its
		// operation.
		assertEquals(List.of("AZURE_TABLE_STORAGE_CREATE=1", "AZURE_TABLE_STORAGE_CREATE=1", "AZURE_TABLE_STORAGE_UPDATE=1",
				"AZURE_TABLE_STORAGE_UPSERT=1", "AZURE_TABLE_STORAGE_DELETE=1", "AZURE_TABLE_STORAGE_DELETE=1",
				"AZURE_TABLE_STORAGE_DELETE=1"), statistics);
	}

	@Test
	void createOfAnExistingKeyThrowsAndCountsNothing() throws Exception {
		start("create", "");
		handle("1");
		// A second create of key "1" fails as a table transaction, and the failed row adds no
		// statistic.
		assertThrows(TableTransactionFailedException.class, () -> handle("1"));
		assertEquals(List.of("AZURE_TABLE_STORAGE_CREATE=1"), statistics);
	}

	@Test
	void batchSizeDecidesWhenRowsReachTheTable() throws Exception {
		start("upsert", ", \"batchSize\": \"2\"");
		handle("1");
		assertEquals(0, count());
		handle("2");
		handle("3");
		// With batchSize 2, rows 1 and 2 go out when the batch fills, while row 3 waits until
		// close.
		assertEquals(2, count());
		transformer.close();
		assertEquals(3, count());

		// With batchSize -1, nothing is sent until close. Deleting rows 1 and 2 then takes the
		// count from 3 to 1.
		start("delete", ", \"batchSize\": \"-1\"");
		handle("1");
		handle("2");
		assertEquals(3, count());
		transformer.close();
		assertEquals(1, count());

		start("upsert", ", \"batchSize\": \"many\"");
		handle("4");
		// An unparsable batchSize writes row 4 at once: row 3 plus row 4 makes 2.
		assertEquals(2, count());

		// a new partition sends the batch; no transaction goes over the service's 100 actions
		start("upsert", ", \"batchSize\": \"3\"");
		handle("5");
		handle("5", "partitionkey", "q");
		handle("6", "partitionkey", "q");
		// The count is 3 (rows 3, 4 and p/5): the partition change sent p/5, while q/5 and q/6
		// wait in an unfilled batch.
		assertEquals(3, count());
		for (String size : List.of("-1", "150")) {
			start("upsert", ", \"batchSize\": \"" + size + "\"");
			for (int i = 0; i < 101; i++) {
				handle(size + "_" + i);
			}
			transformer.close();
		}
		// The total is 205: the 3 earlier rows plus 101 rows for each of two sizes. q/5 and q/6
		// never arrive, because that transformer is never closed.
		assertEquals(205, count());
	}

	@Test
	void convertsColumnsByTypesAndKeepsUntypedOnes() throws Exception {
		// types maps column names to OData type names. u has no entry, and e has an entry but gets
		// a null value.
		start("upsert", ", \"types\": {\"n\": \"Int64\", \"d\": \"DateTime\", \"g\": \"Guid\", \"b\": \"Boolean\", \"x\": \"Double\", \"e\": \"Int64\", \"y\": \"Binary\"}");
		String guid = "6f1c2e0a-3b1d-4a8e-9c55-0d2b7f9e4a11";
		// Typed values are given as text and must be converted; u is already a Long and y a byte
		// array.
		handle("1", "n", "5", "d", "2020-01-02T03:04:05Z", "g", guid, "b", "true", "x", "1.5", "u", 7L, "e", null, "y", new byte[] {1, 2});
		TableEntity entity = table.getEntity("p", "1");
		assertEquals(5L, entity.getProperty("n"));
		assertEquals(OffsetDateTime.parse("2020-01-02T03:04:05Z"), entity.getProperty("d"));
		assertEquals(UUID.fromString(guid), entity.getProperty("g"));
		assertEquals(true, entity.getProperty("b"));
		assertEquals(1.5, entity.getProperty("x"));
		// The untyped Long u is stored unchanged as an Int64.
		assertEquals(7L, entity.getProperty("u"));
		assertEquals(null, entity.getProperty("e"));
		assertArrayEquals(new byte[] {1, 2}, (byte[]) entity.getProperty("y"));
	}

	@Test
	void getWritesThePropertiesBackLowerCasedAsText() throws Exception {
		// Mixed-case names and a binary value check how get renders properties into the row.
		table.upsertEntity(new TableEntity("p", "1").addProperty("Age", 41L).addProperty("Photo", "AB".getBytes()));
		start("get", "");
		Map<String, Object> row = handle("1");
		// get writes each stored property into the row under its lower-cased name as text; the
		// Int64 41 becomes "41" and the bytes of "AB" become "AB".
		assertEquals("41", row.get("age"));
		assertEquals("AB", row.get("photo"));
		assertEquals("p", row.get("partitionkey"));
		assertEquals(List.of("AZURE_TABLE_STORAGE_GET=1"), statistics);
	}

	@Test
	void noOperationThrowsTheBundleMessage() throws Exception {
		// Binding and init succeed without an operation; the failure comes only from handleObject.
		start(null, "");
		EngineExceptionI e = assertThrows(EngineExceptionI.class, () -> handle("1"));
		// The expected text is read straight from the bundle under key AzureTableTransformer.0, so
		// rewording the message does not break the test.
		assertEquals(ResourceBundle.getBundle("com.drarara.xdi.component.azure.table.storage.runtime.messages")
				.getString("AzureTableTransformer.0"), e.getMessage());
	}
}
