package com.drarara.xdi.component.azure.table.storage.runtime;

import com.azure.data.tables.TableClient;
import com.azure.data.tables.TableServiceClient;
import com.azure.data.tables.TableServiceClientBuilder;
import com.azure.data.tables.models.TableEntity;
import com.azure.data.tables.models.TableTransactionAction;
import com.azure.data.tables.models.TableTransactionActionType;
import com.azure.data.tables.models.TableTransactionFailedException;
import com.indy.engine.common.tools.OutputStreamTransformer;
import com.indy.engine.common.tools.impl.JavaObjectHandler;
import com.indy.engine.common.tools.impl.JavaRealObjectHandler;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AzureTableTransformer  implements JavaRealObjectHandler<Object, AzureTableMetadata>{

    private TableServiceClient tableServiceClient;
    private TableClient tableClient;
	private List<TableTransactionAction> batchedActions;
	private Integer batchSize;
	private OutputStreamTransformer.StatisticHandler sh = null;
	private Logger logger = LogManager.getLogger(this.getClass());
	// The service takes at most this many actions in one transaction.
	private static final int MAX_TRANSACTION_ACTIONS = 100;
    
	@Override
	public void init(AzureTableMetadata metadata, JavaObjectHandler.InitHandler initHandler) throws Exception {
		tableServiceClient = new TableServiceClientBuilder().connectionString(metadata.getConnectionString()).buildClient();
		tableClient = tableServiceClient.getTableClient(metadata.getTableName());
		batchedActions = new ArrayList<>();


		// 0 or less (including unparsable text) gives one action per transaction; -1, like any larger
		// size, means the largest transaction the service takes.
		if (metadata.getBatchSize() >= 1) {
			batchSize = Math.min(metadata.getBatchSize(), MAX_TRANSACTION_ACTIONS);
		} else if (metadata.getBatchSize() == -1) {
			batchSize = MAX_TRANSACTION_ACTIONS;
		} else {
			batchSize = 1;
		}
		
	}

	@Override
	public void handleObject(Object objExchange, AzureTableMetadata metadata, OutputStreamTransformer.StatisticHandler sh)
			throws Exception {
		this.sh = sh;

		@SuppressWarnings("unchecked")
		Map<String, Object> exchange = (Map<String, Object>) objExchange;

		if (metadata.getOperation() == null) {
			throw new EngineExceptionI(Messages.getString("AzureTableTransformer.0"));
		} else if (metadata.getOperation().equals(AzureTableMetadata.Operation.get)) {
			handleGet(exchange);
		} else {

			TableEntity entity = createEntity(metadata, exchange);
			TableTransactionAction action = createAction(metadata.getOperation(), entity);

			if (action != null) {
				// A transaction takes one partition only, so a new partition key sends the batch first.
				if (!batchedActions.isEmpty() && !batchedActions.get(0).getEntity().getPartitionKey().equals(entity.getPartitionKey())) {
					close();
				}
				batchedActions.add(action);

				// Equality rather than >= relies on the list being cleared after each flush.
				if (batchedActions.size() == batchSize) {
					try {
						tableClient.submitTransaction(batchedActions);
					} catch(TableTransactionFailedException e) {
						 // The batch is not cleared on failure, so close will resubmit the same
						 // actions.
						 logger.warn("The operation failed with the following exception : ", e.getValue());
                         throw e;
					}
	
					// Statistics are counted only after the whole transaction succeeds.
					for (TableTransactionAction act : batchedActions) {
						handleStatistic(act.getActionType());
					}

					batchedActions.clear();
				} else {
					return;
				}
			}
		}
	}

	/**
	 * Flushes the remainder smaller than batchSize; skipping it loses those rows.
	 */
	public void close() throws Exception {

		if (!batchedActions.isEmpty()) {
			
			try {
				tableClient.submitTransaction(batchedActions);
			} catch(TableTransactionFailedException e) {
				 logger.warn("The operation failed with the following exception : ", e.getValue());
                 throw e;
			}
			
			for (TableTransactionAction act : batchedActions) {
				handleStatistic(act.getActionType());
			}
			batchedActions.clear();
		}
	}

	/**
	 * sh is the handler from the most recent handleObject call; if none ran, it is null.
	 */
	private void handleStatistic(TableTransactionActionType type) {
		switch (type) {
		case CREATE:
			sh.handle("AZURE_TABLE_STORAGE_CREATE", 1L);
			break;
		case UPSERT_MERGE:
			sh.handle("AZURE_TABLE_STORAGE_UPSERT", 1L);
			break;
		case UPDATE_MERGE:
			sh.handle("AZURE_TABLE_STORAGE_UPDATE", 1L);
			break;
		case DELETE:
			sh.handle("AZURE_TABLE_STORAGE_DELETE", 1L);
			break;
		default:
			break;
		}

	}

	public int batchSize() {
		return batchSize;
	}
	
	private Object convertValueToType(Object value, AzureTableMetadata.ODataType type) {
		Object converted = null;
		switch (type) {
		case String:
			converted = value.toString();
			break;
		case DateTime:
			converted = OffsetDateTime.parse(value.toString());
			break;
		case Boolean:
			converted = Boolean.valueOf(value.toString());
			break;
		case Int64:
			converted = Long.parseLong(value.toString());
			break;
		case Int32:
			converted = Integer.parseInt(value.toString());
			break;
		case Guid:
			converted = UUID.fromString(value.toString());
			break;
		case Binary:
			// A byte array is kept; other values use the platform default charset of their text form.
			converted = value instanceof byte[] ? value : value.toString().getBytes();
			break;
		case Double:
			converted = Double.parseDouble(value.toString());
			break;
		default:
			// Unreachable for current constants; kept as a pass-through for any type added later.
			converted = value;
			break;

		}
		return converted;
	}


	/**
	 * Creates an entity from a map of values, following the types provided in the metadata
	 * @param metadata the metadata for this transformation
	 * @param data the map containing the values of the input schema.
	 * @return the entity built from the values
	 */
	private TableEntity createEntity(AzureTableMetadata metadata, Map<String, Object> data) {
		
		
		// partition key and row key always exist in the schema
		String partitionKey = (String) data.remove("partitionkey");
		String rowKey = (String) data.remove("rowkey");
		
		TableEntity entity = new TableEntity(partitionKey, rowKey);

		
        // Properties with no configured type, or a null value, keep their incoming Java value.
        for(Map.Entry<String, Object> entry: data.entrySet()) {
        	AzureTableMetadata.ODataType type = metadata.getType(entry.getKey());
        	if(type != null && entry.getValue() != null) {
        		entity.addProperty(entry.getKey(), convertValueToType(entry.getValue(), type));
        	} else {
        		entity.addProperty(entry.getKey(), entry.getValue());

        	}
        }
		return entity;

	}

	private TableTransactionAction createAction(AzureTableMetadata.Operation operation, TableEntity entity) {
		TableTransactionAction action = null;

		switch (operation) {
		case create:
			action = new TableTransactionAction(TableTransactionActionType.CREATE, entity);
			break;
		case upsert:
			action = new TableTransactionAction(TableTransactionActionType.UPSERT_MERGE, entity);
			break;
		case delete:
			action = new TableTransactionAction(TableTransactionActionType.DELETE, entity);
			break;
		case update:
			action = new TableTransactionAction(TableTransactionActionType.UPDATE_MERGE, entity);
			break;
		// Reached for get, which handleObject routes elsewhere, so a null action is skipped.
		default:
			break;
		}

		return action;
	}
	
	private void handleGet(Map<String, Object> exchange) {
		// Keys are removed from the exchange, then fetched properties are written back lowercased
		// as strings (Binary as the text of its bytes); this overwrites same-named inputs.
		String partitionKey = (String) exchange.remove("partitionkey");
		String rowKey = (String) exchange.remove("rowkey");
		TableEntity fetchedEntity = tableClient.getEntity(partitionKey, rowKey);
		for(Map.Entry<String, Object> entry : fetchedEntity.getProperties().entrySet()) {
			exchange.put(entry.getKey().toLowerCase(), entry.getValue() instanceof byte[] ? new String((byte[]) entry.getValue()) : entry.getValue().toString());
		}
		sh.handle("AZURE_TABLE_STORAGE_GET", 1L);
		
	}

}
