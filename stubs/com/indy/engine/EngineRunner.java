// Stand-in for the engine that loads this component (the engine itself can't be had here): binds
// the metadata JSON by the @JsonElement names, creates the handler, calls init, handleObject for
// each row and close, and calls the reverser.
package com.indy.engine;

import com.azure.data.tables.TableServiceClientBuilder;
import com.drarara.xdi.component.azure.table.storage.runtime.AzureTableMetadata;
import com.drarara.xdi.component.azure.table.storage.runtime.AzureTableStorageReverser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.indy.engine.common.tools.impl.JavaRealObjectHandler;
import com.indy.engine.core.json.annotation.JsonElement;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EngineRunner {

	private static final Gson GSON = new GsonBuilder()
			.setFieldNamingStrategy(f -> f.isAnnotationPresent(JsonElement.class) ? f.getAnnotation(JsonElement.class).name() : f.getName())
			.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

	/** Binds metadata JSON onto a metadata class by the @JsonElement names, as the engine does. */
	public static <M> M bind(String json, Class<M> metadataClass) {
		return GSON.fromJson(json, metadataClass);
	}

	public static void main(String[] args) throws Exception {
		if (args.length >= 3 && args[0].equals("run")) {
			run(args);
		} else if (args.length >= 2 && args[0].equals("reverse")) {
			reverse(args);
		} else {
			System.err.println("usage: run <handler class> <metadata.json> [rows.json]"
					+ " | reverse <connection string> [table [sampleSize [filter [select]]]]");
			System.exit(2);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void run(String[] args) throws Exception {
		JavaRealObjectHandler handler = (JavaRealObjectHandler) Class.forName(args[1]).getDeclaredConstructor().newInstance();
		Object metadata = bind(Files.readString(Path.of(args[2])), metadataClass(handler.getClass()));
		String connectionString = (String) metadata.getClass().getMethod("getConnectionString").invoke(metadata);
		String tableName = (String) metadata.getClass().getMethod("getTableName").invoke(metadata);
		// Azurite starts empty: create the table as the account's owner would have done beforehand.
		new TableServiceClientBuilder().connectionString(connectionString).buildClient().createTableIfNotExists(tableName);

		List<Map<String, Object>> rows = new ArrayList<>();
		if (args.length > 3) {
			rows = GSON.fromJson(Files.readString(Path.of(args[3])), new TypeToken<List<Map<String, Object>>>() {}.getType());
		} else {
			rows.add(new HashMap<>());
		}
		handler.init(metadata, null);
		for (Map<String, Object> row : rows) {
			handler.handleObject(row, metadata, (name, value) -> System.out.println("statistic " + name + " " + value));
			System.out.println("row " + GSON.toJson(row));
		}
		handler.close();
	}

	private static Class<?> metadataClass(Class<?> handlerClass) {
		for (Type type : handlerClass.getGenericInterfaces()) {
			if (type instanceof ParameterizedType p && p.getRawType() == JavaRealObjectHandler.class) {
				return (Class<?>) p.getActualTypeArguments()[1];
			}
		}
		throw new IllegalArgumentException(handlerClass + " is no JavaRealObjectHandler");
	}

	private static void reverse(String[] args) {
		Reverser reverser = new Reverser();
		reverser.initServiceClient(args[1]);
		if (args.length == 2) {
			System.out.println(reverser.getTables());
		} else if (args.length <= 4) {
			System.out.println(reverser.getTableProperties(args[2], args.length > 3 ? Integer.parseInt(args[3]) : 1000));
		} else {
			List<String> select = args.length > 5 ? Arrays.asList(args[5].split(",")) : null;
			System.out.println(reverser.queryProperties(args[2], args[4], select, Integer.parseInt(args[3])));
		}
	}

	/** The engine reaches the protected getQueryProperties from a subclass. */
	static class Reverser extends AzureTableStorageReverser {
		Map<String, AzureTableMetadata.ODataType> queryProperties(String table, String filter, List<String> select, int sampleSize) {
			return getQueryProperties(table, filter, select, sampleSize);
		}
	}
}
