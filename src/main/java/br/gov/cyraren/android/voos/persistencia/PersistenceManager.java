package br.gov.cyraren.android.voos.persistencia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;

import br.gov.cyraren.android.voos.util.VoosOnlineUtils;
import br.gov.cyraren.android.voos.util.persistencia.Coluna;
import br.gov.cyraren.android.voos.util.persistencia.DatabaseVersion;
import br.gov.cyraren.android.voos.util.persistencia.DatabaseVersionFactory;
import br.gov.cyraren.android.voos.util.persistencia.Entidade;
import br.gov.cyraren.android.voos.util.persistencia.TipoColuna;
import br.gov.cyraren.android.voos.util.persistencia.TypeConverter;
import br.gov.cyraren.android.voos.util.persistencia.TypeConverterFactory;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 
 * Gerenciador de persistencia dos dados do aplicativo.
 *
 */
public final class PersistenceManager extends SQLiteOpenHelper {

	/**
	 * 
	 * Cursor utilizado para a obtencao de entidades.
	 *
	 */
	static final class EntityCursor extends SQLiteCursor {

		/**
		 * 
		 * Construtor padrao.
		 * 
		 * @param db
		 * @param driver
		 * @param editTable
		 * @param query
		 */
		private EntityCursor(final SQLiteDatabase db, final SQLiteCursorDriver driver,
				final String editTable, final SQLiteQuery query) {
			super(db, driver, editTable, query);
		}

		/**
		 * 
		 * Obtem uma entidade de acordo com o tipo de entidade informado.
		 * 
		 * @param entityType classe da entidade
		 * @return entidade obtida
		 * @throws PersistenciaException caso ocorra alguma excecao
		 */
		public final Entidade getEntity(final Class<? extends Entidade> entityType) throws PersistenciaException {
			try {
				final Entidade entity = entityType.newInstance();
				// A negative id is not set, so the entity keeps the default id from its
				// constructor.
				long entityId = getLong(getColumnIndex("id"));
				if (entityId >= 0) {
					entity.setId(entityId);
				}
				// Only fields declared by entityType itself are read, not inherited fields.
				// prepareSave follows the same rule.
				for (Field attribute : entityType.getDeclaredFields()) {
					if (attribute.isAnnotationPresent(Coluna.class)) {
						final Coluna annotation = attribute.getAnnotation(Coluna.class);
						int columnIndex = getColumnIndex(annotation.name());
						// Fields whose column is not in the result are skipped, so partial
						// projections leave those fields at their constructor defaults.
						if (columnIndex >= 0) {
							switch (annotation.type()) {
								case INTEGER: 
									long integer = getLong(columnIndex);
									// Long.MIN_VALUE is the marker prepareSave writes for null, so
									// it is turned back into null here.
									tryToSetValue(entity, attribute, (integer == Long.MIN_VALUE) ? null : integer, Long.class); 
									break;
								case REAL:
									double real = getDouble(columnIndex);
									tryToSetValue(entity, attribute, (real == Double.MIN_VALUE) ? null : real, Double.class); 
									break;
								case TEXT:
									String value = getString(columnIndex);
									// Text columns never reach the entity as null; a missing value
									// becomes an empty string.
									if (value == null || value.equals("")) {
										value = "";
									}
									tryToSetValue(entity, attribute, value, String.class);
									break;
								case BLOB:
									byte[] bytes = getBlob(columnIndex);
									tryToSetValue(entity, attribute, bytes, byte[].class); 
									break;
								default: {}
							}
						}
					}
				}
				return entity;
			} catch (IllegalAccessException e) {
				throw new PersistenciaException("", e);
			} catch (InstantiationException e) {
				throw new PersistenciaException("", e);
			} 
		}

		/**
		 * 
		 * Tenta configurar um valor para um atributo de uma entidade.
		 * 
		 * @param entity entidade na qual o valor de um atributo deve ser configurado
		 * @param attribute atributo da entidade na qual o valor deve ser configurado
		 * @param value valor a ser configurado no atributo da entidade
		 * @param valueType tipo do valor para ser configurado
		 * @throws PersistenciaException caso ocorra alguma excecao
		 */
		static final void tryToSetValue(final Entidade entity, final Field attribute, 
				Object value, final Class<?> valueType) throws PersistenciaException {
			try {
				attribute.setAccessible(true);
				final Class<?> attributeClass = attribute.getType();
				// Conversion happens only when the field type differs from the column's Java type;
				// a null value is assigned directly, so converters never receive null.
				if (!attributeClass.equals(valueType) && value != null) {
					final TypeConverter converter = TypeConverterFactory.getConverter(valueType, attribute.getType());
					value = converter.convert(value);
				}
				attribute.set(entity, value);
			} catch (IllegalArgumentException e) {
				throw new PersistenciaException("", e);
			} catch (IllegalAccessException e) {
				throw new PersistenciaException("", e);
			} finally {
				// Accessibility is reset even when the assignment fails.
				attribute.setAccessible(false);
			}
		}

	}

	/**
	 * 
	 * Tipos de retorno obtidos das cunsultas de dados realizadas.
	 *
	 */
	public static enum QueryReturnType {
		
		/** inteiro */
		INTEGER,
		/** string */
		STRING,
		/** real */
		REAL,
		/** blob */
		BLOB,
		
	}
	
	/**
	 * 
	 * Excecao gerada na persistencia dos dados.
	 *
	 */
	public static final class PersistenciaException extends Exception {

		/** UID */
		private static final long serialVersionUID = 1L;

		/**
		 * 
		 * Construtor padrao.
		 *
		 * @param detailMessage mensagem de detalhes da excecao
		 * @param throwable excecao lancada
		 */
		public PersistenciaException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
		
		/**
		 * 
		 * Construtor padrao.
		 *
		 * @param detailMessage mensagem de detalhes da excecao
		 */
		public PersistenciaException(String detailMessage) {
			super(detailMessage);
		}
		
	}
	
	/**
	 * ==================================CONFIGURACAO============================================
	 */
	
	/** datasbases criadas */
	private static final Hashtable<String, PersistenceManager> databases = new Hashtable<String, PersistenceManager>();
	
	/**
	 * 
	 * Configura uma nova database para utilizacao.
	 * 
	 * @param ctx contexto da aplicacao
	 * @param versionsPackage pacote contendo as versoes de database
	 * @param databaseName nome da database
	 * @param versionsBaseClassName classe base para as versoes de database
	 * @param databaseVersion versao da database
	 */
	public static final void configure(final Context ctx, final String versionsPackage,
			final String databaseName, final String versionsBaseClassName, final int databaseVersion) {
		// Configuring a name again replaces its manager without releasing the old one, and the old
		// instance's scheduled check keeps running.
		databases.put(
			databaseName,
			new PersistenceManager(ctx, databaseName, versionsPackage, versionsBaseClassName, databaseVersion)
		);
	}

	/**
	 * 
	 * Remove a database da lista de databases configuradas.
	 * 
	 * @param databaseName nome da database
	 */
	public static final void remove(final String databaseName) {
		databases.remove(databaseName);
	}

	/**
	 * 
	 * Obtem a instancia do gerenciador de persistencia configurada para a database.
	 * 
	 * @param databaseName nome da database
	 * @return instancia do gerenciador de persistencia para a database
	 */
	static PersistenceManager getInstance(final String databaseName) {
		// Returns null for names that were never configured or have been removed.
		return databases.get(databaseName);
	}
	
	/**
	 * ==========================================================================================
	 */

	/** fabrica de cursor */
	final SQLiteDatabase.CursorFactory cursorFactory = new SQLiteDatabase.CursorFactory() {
		
		// Every cursor from this factory is an EntityCursor, so query code can cast it to read
		// entities.
		@Override
		public EntityCursor newCursor(final SQLiteDatabase db, final SQLiteCursorDriver masterQuery, 
				final String editTable, final SQLiteQuery query) {
			return new EntityCursor(db, masterQuery, editTable, query);
		}
		
	};
	
	/** contexto da aplicacao */
	private final Context context;
	/** nome da database */
	private final String databaseName;
	/** versao da database */
	private final int databaseVersion;
	/** pacote no qual as classes de versao se encontram */
	private final String databasePackage;
	/** classe base para as classes de versao */
	private final String databaseClass;
	
	/** trava para transacoes */
	private final ReentrantLock transactionLock = new ReentrantLock(true);
	/** FLAG indicando se a finalizacao do gerenciador de persistencia esta pendente */
	private boolean finalizationPending;
	
	/** timestamp atômico da última interação com a database */
	private final AtomicLong lastUsageTimestamp;
	/** tarefa agendada para monitoramento do uso da database */
	private ScheduledFuture usageCheck;
	/** intervalo limite de inatividade permitido para a database */
	private final long BASE_MAX_IDLE_INTERVAL = 55000l; //EM MILISSEGUNDOS

	/**
	 * ==================================CONSTRUTORES============================================
	 */

	/**
	 * 
	 * Construtor padrao com inicializacao do monitoramento do uso da database.
	 * 
	 * @param context contexto da aplicacao
	 * @param databaseName nome da database
	 * @param versionsPackage pacote contendo as versoes de database
	 * @param versionsBaseClassName classe base para as versoes de database
	 * @param databaseVersion versao da database
	 */
	private PersistenceManager(final Context context, final String databaseName, 
			final String versionsPackage, final String versionsBaseClassName,
			final int databaseVersion) {
		super(context, databaseName, null, databaseVersion);
		this.context = context;
		this.databaseName = databaseName;
		this.databasePackage = versionsPackage;
		this.databaseClass = versionsBaseClassName;
		this.databaseVersion = databaseVersion;
		lastUsageTimestamp = new AtomicLong(System.currentTimeMillis());
		usageCheck = VoosOnlineUtils.agendarComIntervaloFixo(new Runnable() {

			@Override
			public void run() {
				final long lastUsage = lastUsageTimestamp.get();
				// Closes the helper after more than 55000 ms without use. Both the first delay and
				// the period are 55000 plus a random value from nextInt(15000), which spreads the
				// checks of several databases over time.
				if ((System.currentTimeMillis() - lastUsage) > BASE_MAX_IDLE_INTERVAL) {
					releaseResources();
				}
			}

		}, BASE_MAX_IDLE_INTERVAL + VoosOnlineUtils.nextInt(15000), BASE_MAX_IDLE_INTERVAL + VoosOnlineUtils.nextInt(15000));
	}

	/**
	 * ==========================================================================================
	 */
	
	/**
	 * ========================CONTROLE DE INICIALIZACAO E ATUALIZACAO DE acesso=====================
	 */

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		trackUsage();
		return super.getReadableDatabase();
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		trackUsage();
		return super.getWritableDatabase();
	}

	/**
	 * 
	 * Atualiza o timestamp de utilizacao da database.
	 * 
	 */
	private final void trackUsage() {
		lastUsageTimestamp.set(System.currentTimeMillis());
		// A new check is scheduled only after releaseResources has cancelled and cleared the
		// previous one, so at most one check is active per manager.
		if (usageCheck == null) {
			usageCheck = VoosOnlineUtils.agendarComIntervaloFixo(new Runnable() {
				
				@Override
				public void run() {
					final long lastUsage = lastUsageTimestamp.get();
					if ((System.currentTimeMillis() - lastUsage) > BASE_MAX_IDLE_INTERVAL) {
						releaseResources();
					}
				}
				
			}, BASE_MAX_IDLE_INTERVAL + VoosOnlineUtils.nextInt(15000), BASE_MAX_IDLE_INTERVAL + VoosOnlineUtils.nextInt(15000));
		}
	}
	
	@Override
	public final void onCreate(final SQLiteDatabase db) {
		VoosOnlineUtils.log("Creating database " + databaseClass);
		db.beginTransaction();
		try {
			final DatabaseVersion version = DatabaseVersionFactory.getVersion(databasePackage, databaseClass, databaseVersion);
			
			// The schema is split on newlines, so each statement must sit on a single line.
			executeSQLCommands(db, version.getSchema().split("\n"));
			
			VoosOnlineUtils.log("Database created successfully.");
			
			db.setTransactionSuccessful();
		} catch (DatabaseVersionFactory.UnsupportedDBVersionException e) {
			VoosOnlineUtils.log(e);
		} finally {
			db.endTransaction();
		}
	}
	
	@Override
	public final void onUpgrade(final SQLiteDatabase db, int currentVersion, final int newVersion) {
		VoosOnlineUtils.log("Upgrading database " + databaseClass);
		db.beginTransaction();
		try {
			// sem caminho de atualizacao, a database e recriada nesta mesma transacao
			try {
				// Each intermediate version's updates run in order, from currentVersion+1 up to
				// newVersion. All of them run inside one transaction, so a failure rolls back
				// every step.
				while (currentVersion < newVersion) {
					currentVersion++;
					DatabaseVersion version = DatabaseVersionFactory.getVersion(databasePackage, databaseClass, currentVersion);
					executeSQLCommands(db, version.getUpdates().split("\n"));
				}
			} catch (DatabaseVersionFactory.UnsupportedDBVersionException e) {
				VoosOnlineUtils.log(databaseClass + " database upgrade is not supported from version " + currentVersion + " to " + newVersion);
				// The open file can't be deleted, so its tables are dropped on this connection.
				final Cursor tabelas = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null);
				while (tabelas.moveToNext())
					db.execSQL("DROP TABLE \"" + tabelas.getString(0) + "\"");
				tabelas.close();
				onCreate(db);
			}
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			VoosOnlineUtils.log(e);
			// the caller must not go on with a database that was not upgraded
			throw e;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * ==========================================================================================
	 */

	/**
	 * ========================FUNCOES auxiliares DE CONTROLE DE TRANSACOES=========================
	 */

	/**
	 * 
	 * Inicia uma transacao na database.
	 * 
	 * @throws InterruptedException 
	 */
	final void startTransaction() throws InterruptedException {
		// The fair lock serializes transactions across threads; it is taken interruptibly and
		// before beginTransaction, so a waiting thread can be interrupted without leaving a
		// transaction open. Every call must be paired with finishTransaction, which unlocks.
		transactionLock.lockInterruptibly();
		getWritableDatabase().beginTransaction();
	}

	/**
	 * 
	 * Confirma a transacao em andamento.
	 * 
	 */
	final void commitTransaction() {
		getWritableDatabase().setTransactionSuccessful();
	}

	/**
	 * 
	 * Finaliza a transacao em andamento.
	 * 
	 */
	final void finishTransaction() {
		// The transaction is ended before the lock is released, so no other thread can begin one
		// on the same connection while this one is still open.
		getWritableDatabase().endTransaction();
		synchronized (this) {
			transactionLock.unlock();
			// A release requested while the transaction was running was only flagged; it is
			// carried out here, inside the same monitor as releaseResources, so no other thread
			// can start a transaction between the unlock and the close.
			if (finalizationPending) {
				releaseResources();
			}
		}
	}

	/**
	 * 
	 * Libera os recursos da database.
	 * 
	 */
	final synchronized void releaseResources() {
		// A caller holding the transaction lock means a transaction is open, so closing now would
		// break it; the close is deferred and finishTransaction calls back here once the lock is
		// released.
		if (transactionLock.isLocked()) {
			if (!finalizationPending) {
				finalizationPending = true;
			}
		} else {
			// Cancelling the check and setting it to null lets trackUsage schedule a new one on
			// the next access, so a closed manager restarts monitoring when it is used again.
			if (usageCheck != null) {
				usageCheck.cancel(true);
				usageCheck = null;
			}
			finalizationPending = false;
			close();
		}
	}

	/**
	 * 
	 * Deleta a database e libera os recursos.
	 * 
	 */
	final void dropDatabase() {
		// The file is deleted first. If a transaction holds the lock, the close is deferred until
		// finishTransaction.
		context.deleteDatabase(databaseName);
		releaseResources();
	}
	
	/**
	 * ================================================================================================
	 */

	/**
	 * 
	 * Executa uma serie de comandos SQL na database.
	 * 
	 * @param db instancia da database
	 * @param commands comandos sql a serem executados
	 */
	private final void executeSQLCommands(final SQLiteDatabase db, final String... commands) {
		String command;
		for (int i = 0; i < commands.length; i++) {
			// Blank lines are skipped, because execSQL rejects empty statements.
			command = commands[i].trim();
			if (command.length() > 0) {
				db.execSQL(command);
			}
		}
	}

	/**
	 * 
	 * Prepara o mapa com os valores a serem persistidos em uma entidade.
	 * 
	 * @param entity entidade a ser persistida
	 * @param entityType classe da entidade
	 * @return mapa de valores para persistencia
	 * @throws PersistenciaException caso ocorra alguma excecao
	 */
	static final ContentValues prepareSave(final Entidade entity, final Class<? extends Entidade> entityType) 
			throws PersistenciaException {
		final ContentValues attributeMap = new ContentValues();
		for (Field attribute : entityType.getDeclaredFields()) {
			if (attribute.isAnnotationPresent(Coluna.class)) {
				try {
					final Coluna colunaAnnotation = attribute.getAnnotation(Coluna.class);
					String columnName = colunaAnnotation.name();
					try {
						attribute.setAccessible(true);
						final Object value = attribute.get(entity);
						switch (colunaAnnotation.type()) {
							case INTEGER:
								if (attribute.getType().equals(Long.class)) {
									// A null Long is stored as Long.MIN_VALUE, and getEntity turns
									// that value back into null. A real value equal to
									// Long.MIN_VALUE is therefore read back as null.
									attributeMap.put(columnName, (value == null) ? Long.MIN_VALUE : (Long) value);
								} else {
									TypeConverter converter = TypeConverterFactory.getConverter(attribute.getType(), Long.class);
									attributeMap.put(columnName, (value == null) ? Long.MIN_VALUE : (Long) converter.convert(value));
								}
								break;
							case REAL:
								if (attribute.getType().equals(Double.class)) {
									// A null Double is stored as Double.MIN_VALUE, which is the
									// smallest positive double and not the most negative one.
									// getEntity maps it back to null, so that value cannot be
									// stored as a number.
									attributeMap.put(columnName, (value == null) ? Double.MIN_VALUE : (Double) value);
								} else {
									final TypeConverter converter = TypeConverterFactory.getConverter(attribute.getType(), Double.class);
									attributeMap.put(columnName, (value == null) ? Double.MIN_VALUE : (Double) converter.convert(value));
								}
								break;
							case TEXT:
								if (attribute.getType().equals(String.class)) {
									// A null text is stored as an empty string, and getEntity
									// reads it back as an empty string. Null is therefore not kept
									// for text columns.
									attributeMap.put(columnName, (value == null) ? "" : (String) value);
								} else {
									final TypeConverter converter = TypeConverterFactory.getConverter(attribute.getType(), String.class);
									attributeMap.put(columnName, (value == null) ? "" : (String) converter.convert(value));
								}
								break;
							case BLOB:
								if (attribute.getType().equals(byte[].class)) {
									// Blobs have no null marker; the value is put into the map as
									// it is.
									attributeMap.put(columnName, (byte[]) value);
								} else {
									final TypeConverter converter = TypeConverterFactory.getConverter(attribute.getType(), byte[].class);
									attributeMap.put(columnName, (byte[]) converter.convert(value));
								}
								break;
							default: {}
						}
					} finally {
						attribute.setAccessible(false);
					}
				} catch (IllegalArgumentException e) {
					throw new PersistenciaException("", e);
				} catch (TypeConverterFactory.UnsupportedConversionException e) {
					throw new PersistenciaException("", e);
				} catch (IllegalAccessException e) {
					throw new PersistenciaException("", e);
				}
			}
		}
		return attributeMap;
	}

}
