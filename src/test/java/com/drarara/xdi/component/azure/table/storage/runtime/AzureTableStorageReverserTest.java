/*
 * Checks AzureTableStorageReverser against the storage emulator. It lists tables, and it infers
 * property types from a sample of rows, both for a whole table and for a filtered, selected query.
 * The two seeded rows share no properties, so the sample size and filter decide which properties
 * appear.
 */
package com.drarara.xdi.component.azure.table.storage.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.azure.data.tables.TableClient;
import com.azure.data.tables.TableServiceClient;
import com.azure.data.tables.TableServiceClientBuilder;
import com.azure.data.tables.models.TableEntity;
import com.drarara.xdi.component.azure.table.storage.runtime.AzureTableMetadata.ODataType;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AzureTableStorageReverserTest {

	private static final String TABLE = "reversertest";
	/**
	 * JUnit creates a fresh instance for each test method, so every test calls initServiceClient
	 * on its own reverser.
	 */
	private final AzureTableStorageReverser reverser = new AzureTableStorageReverser();

	@BeforeAll
	static void fillTable() {
		TableServiceClient service = new TableServiceClientBuilder().connectionString("UseDevelopmentStorage=true").buildClient();
		service.createTableIfNotExists(TABLE);
		TableClient table = service.getTableClient(TABLE);
		// Row "1" holds Int64 n and String s, and row "2" holds only Double x.
		table.upsertEntity(new TableEntity("p", "1").addProperty("n", 5L).addProperty("s", "a"));
		table.upsertEntity(new TableEntity("p", "2").addProperty("x", 1.5));
	}

	@Test
	void listsTheTables() {
		reverser.initServiceClient("UseDevelopmentStorage=true");
		assertTrue(reverser.getTables().contains(TABLE));
	}

	@Test
	void tablePropertiesAreEdmNamesOverTheSampleWithoutOdataKeys() {
		reverser.initServiceClient("UseDevelopmentStorage=true");
		// With a sample of 1, only row "1" (first by row key) is read, so x is absent. The types
		// appear as Edm-prefixed names, and no odata metadata entries show up.
		assertEquals(Map.of("PartitionKey", "Edm.String", "RowKey", "Edm.String", "Timestamp", "Edm.DateTime", "n", "Edm.Int64",
				"s", "Edm.String"), reverser.getTableProperties(TABLE, 1));
	}

	@Test
	void queryPropertiesFollowTheFilterAndSelect() {
		reverser.initServiceClient("UseDevelopmentStorage=true");
		// The filter selects row "2" alone, so x appears with its Double type next to the key and
		// timestamp columns; the protected method is reachable because the test shares its
		// package.
		assertEquals(Map.of("PartitionKey", ODataType.String, "RowKey", ODataType.String, "Timestamp", ODataType.DateTime, "x",
				ODataType.Double), reverser.getQueryProperties(TABLE, "RowKey eq '2'", null, 1));
		// An empty filter reads both rows, but with select limited to n, only n is reported,
		// without the key and Timestamp columns.
		assertEquals(Map.of("n", ODataType.Int64), reverser.getQueryProperties(TABLE, "", List.of("n"), 10));
	}
}
