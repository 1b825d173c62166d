/*
 * Exercises the app's SQLite layer on the database that each test starts afresh. It covers schema
 * creation, the round trip of each column type through the DAOs that PersistenceFacade hands out,
 * and the converters of TypeConverterFactory. It also covers the criteria searches of
 * AeroportoDao, deferred closing inside a transaction, schema upgrades, table copies and the
 * wrapping of write errors. Most tests insert rows with the aeroporto helper and read them back
 * through a different DAO method from the one that wrote them.
 */
package br.gov.cyraren.android.voos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;

import br.gov.cyraren.android.voos.modelo.Aeroporto;
import br.gov.cyraren.android.voos.modelo.ConteudoGuia;
import br.gov.cyraren.android.voos.modelo.Metadados;
import br.gov.cyraren.android.voos.modelo.SecaoGuia;
import br.gov.cyraren.android.voos.modelo.versao.IvoDbVersao1;
import br.gov.cyraren.android.voos.persistencia.AeroportoDao;
import br.gov.cyraren.android.voos.persistencia.PersistenceFacade;
import br.gov.cyraren.android.voos.persistencia.PersistenceManager;
import br.gov.cyraren.android.voos.persistencia.PersistenceOps;
import br.gov.cyraren.android.voos.util.persistencia.DatabaseVersion;
import br.gov.cyraren.android.voos.util.persistencia.TypeConverterFactory;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

/**
 * The persistence layer the screens rest on: schema, each column type and converter, the null
 * markers and the criteria searches.
 */
public class PersistenciaTest extends TesteBase {

	/**
	 * Builds and inserts an airport whose name is derived from the locality, so "Salvador" gives
	 * "Aeroporto de Salvador".
	 */
	private static Aeroporto aeroporto(String sigla, String id, String localidade, Double latitude, Calendar gravacao) throws Exception {
		Aeroporto a = new Aeroporto();
		a.setSigla(sigla);
		a.setIdAeroporto(id);
		a.setNome("Aeroporto de " + localidade);
		a.setNomeLocalidade(localidade);
		a.setLatitude(latitude);
		// Longitude repeats the latitude, so each airport lies on the diagonal and one number
		// fixes its distance from a point such as (-15.0, -15.0); a null latitude leaves both
		// coordinates null.
		a.setLongitude(latitude);
		a.setDataDeGravacao(gravacao);
		PersistenceFacade.getAeroportoDao().insert(a);
		return a;
	}

	@Test
	public void esquemaCriaAsCincoTabelas() throws Exception {
		for (String tabela : new String[] { "Aeroporto", "CompanhiaAerea", "Metadados", "SecaoGuia", "ConteudoGuia" })
			assertTrue(tabela, PersistenceOps.verifyTableInDatabase(PersistenceFacade.MAIN_DATABASE_NAME, tabela));
		// A table for flights is expected to be absent from the schema.
		assertFalse(PersistenceOps.verifyTableInDatabase(PersistenceFacade.MAIN_DATABASE_NAME, "Voo"));
	}

	@Test
	public void gravaELeCadaTipoDeColunaComOsMarcadoresDeNulo() throws Exception {
		Calendar data = Calendar.getInstance();
		Metadados m = new Metadados();
		m.setId(1L);
		m.setDataAtualizacaoAeroportos(data);
		m.setTutorialVisto(true);
		// Update, not insert, is used on id 1, so the test relies on a Metadados row with that id
		// existing once the environment is set up.
		PersistenceFacade.getMetadadosDao().update(m);

		Metadados lido = PersistenceFacade.getMetadadosDao().findById(1L);
		// The date must come back to the millisecond.
		assertEquals(data.getTimeInMillis(), lido.getDataAtualizacaoAeroportos().getTimeInMillis());
		// A date column never set reads back as null, not as a Calendar.
		assertNull(lido.getDataAtualizacaoCias());
		assertTrue(lido.isTutorialVisto());
		// An unset text column reads back as the empty string rather than null.
		assertEquals("", lido.getIdRegistroUsuario());

		lido.setTutorialVisto(false);
		PersistenceFacade.getMetadadosDao().update(lido);
		assertFalse(PersistenceFacade.getMetadadosDao().findById(1L).isTutorialVisto());

		aeroporto("BSB", "SBBR", "Brasília", -15.87, data);
		aeroporto("XYZ", "SXYZ", "Nenhures", null, data);
		// The same lookup accepts the four-letter identification here and the three-letter code on
		// the next line.
		assertEquals(-15.87, PersistenceFacade.getAeroportoDao().recuperarPorSiglaOuIdentificacao("SBBR").getLatitude(), 0);
		assertNull(PersistenceFacade.getAeroportoDao().recuperarPorSiglaOuIdentificacao("XYZ").getLatitude());

		SecaoGuia secao = new SecaoGuia();
		secao.setNome("Bagagem de mão");
		secao.setDataDeGravacao(data);
		PersistenceFacade.getSecaoGuiaDao().insert(secao);
		ConteudoGuia conteudo = new ConteudoGuia();
		conteudo.setTitulo("Líquidos a bordo");
		// The section's id is only known after its insert above, which fills it in.
		conteudo.setIdSecao(secao.getId());
		conteudo.setDataDeGravacao(data);
		PersistenceFacade.getConteudoGuiaDao().insert(conteudo);
		// Two word fragments, each found inside the title, are enough to find the one entry.
		assertEquals(1, PersistenceFacade.getConteudoGuiaDao().recuperarPorSecaoENome(secao.getId(), "quidos bordo").size());
		// A null name lists the whole section, and the text that was never set reads back as
		// empty.
		assertEquals("", PersistenceFacade.getConteudoGuiaDao().recuperarPorSecaoENome(secao.getId(), null).get(0).getTexto());
		assertTrue(PersistenceFacade.getConteudoGuiaDao().recuperarPorSecaoENome(secao.getId() + 1, null).isEmpty());
	}

	@Test
	public void conversoresDeTipo() throws Exception {
		assertEquals(1L, converter(Boolean.class, Long.class, true));
		assertEquals(Boolean.FALSE, converter(Long.class, Boolean.class, 0L));
		assertEquals(Boolean.TRUE, converter(Long.class, Boolean.class, -3L));
		assertEquals(-1L, converter(Byte.class, Long.class, (byte) -1));
		// Narrowing keeps the low bits: 255 is 0xFF, which as a signed byte is -1.
		assertEquals((byte) -1, converter(Long.class, Byte.class, 255L));
		// 32768 is one past Short.MAX_VALUE and wraps to -32768.
		assertEquals((short) -32768, converter(Long.class, Short.class, 32768L));
		assertEquals(65L, converter(Character.class, Long.class, 'A'));
		// 65601 is 65536 + 65, and a char keeps the low 16 bits, giving 65, which is 'A'.
		assertEquals('A', converter(Long.class, Character.class, 65601L));
		// A double written as text and read back must keep its value.
		assertEquals(1.0E10, converter(String.class, Double.class, converter(Double.class, String.class, 1.0E10)));
		// Both 0 and Long.MIN_VALUE read back as a null Calendar, so neither instant can be stored
		// as a date.
		assertNull(converter(Long.class, Calendar.class, 0L));
		assertNull(converter(Long.class, Calendar.class, Long.MIN_VALUE));
		try {
			// No converter is registered from String to Calendar, so the factory throws instead of
			// returning one.
			TypeConverterFactory.getConverter(String.class, Calendar.class);
			fail();
		} catch (TypeConverterFactory.UnsupportedConversionException e) {
			// sem conversão registrada
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object converter(Class<?> de, Class<?> para, Object valor) {
		// The raw TypeConverter cast lets convert take a plain Object, whatever pair of classes
		// the factory matched.
		return ((br.gov.cyraren.android.voos.util.persistencia.TypeConverter) TypeConverterFactory.getConverter(de, para)).convert(valor);
	}

	@Test
	public void pesquisasPorCriterio() throws Exception {
		Calendar antes = Calendar.getInstance();
		antes.add(Calendar.HOUR, -1);
		Calendar agora = Calendar.getInstance();
		aeroporto("SSA", "SBSV", "Salvador", -12.9, agora);
		aeroporto("BSB", "SBBR", "Brasília", -15.9, agora);
		aeroporto("GIG", "SBGL", "Rio de Janeiro", -22.8, antes);
		AeroportoDao dao = PersistenceFacade.getAeroportoDao();

		// A blank filter returns all three airports in the order BSB, GIG, SSA, although they were
		// inserted as SSA, BSB, GIG.
		List<Aeroporto> todos = dao.pesquisarTodosOrdenados(" ");
		assertEquals("BSB", todos.get(0).getSigla());
		assertEquals("GIG", todos.get(1).getSigla());
		assertEquals("SSA", todos.get(2).getSigla());
		// Matching ignores case: "janeiro" finds Rio de Janeiro.
		assertEquals(1, dao.pesquisarTodosOrdenados("janeiro").size());
		assertTrue(dao.pesquisarTodosOrdenados("Manaus").isEmpty());
		assertEquals("SSA", dao.recuperarPorSiglaOuIdentificacao("SBSV").getSigla());
		assertNull(dao.recuperarPorSiglaOuIdentificacao("MAO"));
		// From (-15.0, -15.0), BSB is 0.9 away on each axis and SSA is 2.1 away, so BSB is the
		// nearest.
		assertEquals("BSB", dao.recuperarMaisProximoPorLatitudeLongitude(-15.0, -15.0).getSigla());
		// The origin is far from all three airports and yields null, so a point far from every
		// airport gets no nearest one.
		assertNull(dao.recuperarMaisProximoPorLatitudeLongitude(0, 0));
		// A misspelled locality still finds Salvador.
		assertEquals("Salvador", dao.pesquisarPorLocalidade("Salvdor").get(0).getNomeLocalidade());

		// Only GIG was recorded an hour before agora, so it alone is removed and two airports
		// remain.
		dao.removerPorDataDeGravacaoAnteriorA(agora);
		assertEquals(2, dao.searchAll().size());
		assertNull(dao.recuperarPorSiglaOuIdentificacao("GIG"));
	}

	@Test
	public void liberacaoAdiadaPelaTransacaoFechaABaseUmaSoVez() throws Exception {
		// getInstance(String) is reached by reflection with its access check turned off, to hold
		// the main base's SQLiteDatabase.
		Method getInstance = PersistenceManager.class.getDeclaredMethod("getInstance", String.class);
		getInstance.setAccessible(true);
		PersistenceManager gerenciador = (PersistenceManager) getInstance.invoke(null, PersistenceFacade.MAIN_DATABASE_NAME);
		SQLiteDatabase base = gerenciador.getWritableDatabase();
		PersistenceFacade.startTransaction();
		// A release asked for inside a transaction is deferred: the base stays open until
		// finishTransaction, which then closes it.
		PersistenceOps.releaseDatabaseResources(PersistenceFacade.MAIN_DATABASE_NAME);
		assertTrue(base.isOpen());
		PersistenceFacade.finishTransaction();
		assertFalse(base.isOpen());

		// After the close, getWritableDatabase opens the base again, and a transaction with no
		// pending release leaves it open.
		base = gerenciador.getWritableDatabase();
		PersistenceFacade.startTransaction();
		PersistenceFacade.finishTransaction();
		assertTrue(base.isOpen());
	}

	/** Version 3 of a base whose version 2 does not exist. */
	public static class VersaoSemCaminho3 extends DatabaseVersion {
		/**
		 * Only Aeroporto is created, so after the rebuild the old Metadados table is gone.
		 */
		public String getSchema() {
			return "CREATE TABLE Aeroporto(id INTEGER PRIMARY KEY, sigla TEXT)\n";
		}

		public String getUpdates() {
			return "";
		}
	}

	/** Version 2, whose update fails. */
	public static class VersaoComFalha2 extends DatabaseVersion {
		public String getSchema() {
			return "";
		}

		public String getUpdates() {
			// Altering a table that does not exist makes the update from version 1 to 2 fail.
			return "ALTER TABLE Inexistente ADD COLUMN sigla TEXT";
		}
	}

	private void criarNaVersao1(String base) throws Exception {
		// Creates the base with the app's version-1 schema class, which matches the prefix
		// IvoDbVersao followed by the version number.
		PersistenceManager.configure(app, IvoDbVersao1.class.getPackage().getName(), base, "IvoDbVersao", 1);
		Metadados m = new Metadados();
		m.setId(1L);
		PersistenceOps.insert(base, m);
		// Releasing closes the version-1 base, so the next configure reopens the file at the new
		// version.
		PersistenceOps.releaseDatabaseResources(base);
	}

	@Test
	public void atualizacaoDaBase() throws Exception {
		// no way from version 1 to 3: the base is made again at version 3
		criarNaVersao1("semCaminho");
		// The prefix names this file's nested classes, so version 3 matches VersaoSemCaminho3,
		// whose schema replaces the version-1 tables.
		PersistenceManager.configure(app, getClass().getPackage().getName(), "semCaminho", "PersistenciaTest$VersaoSemCaminho", 3);
		assertFalse(PersistenceOps.verifyTableInDatabase("semCaminho", "Metadados"));
		assertTrue(PersistenceOps.verifyTableInDatabase("semCaminho", "Aeroporto"));
		// user_version, SQLite's schema version field, must read 3 after the rebuild.
		assertEquals(3L, PersistenceOps.executeQuery("semCaminho", "PRAGMA user_version", new String[0],
				PersistenceManager.QueryReturnType.INTEGER).get(0)[0]);

		// an update that fails leaves the base unopened
		criarNaVersao1("comFalha");
		// configure itself does not throw here; the failing update surfaces at the first use of
		// the base.
		PersistenceManager.configure(app, getClass().getPackage().getName(), "comFalha", "PersistenciaTest$VersaoComFalha", 2);
		try {
			PersistenceOps.verifyTableInDatabase("comFalha", "Metadados");
			fail();
		} catch (PersistenceManager.PersistenciaException e) {
			// a atualização falhou
		}
	}

	@Test
	public void copiaDeTabela() throws Exception {
		SecaoGuia secao = new SecaoGuia();
		secao.setNome("Bagagem de mão");
		secao.setDataDeGravacao(Calendar.getInstance());
		PersistenceFacade.getSecaoGuiaDao().insert(secao);
		// A second base, copia, gets the same version-1 schema, so SecaoGuia exists in both bases.
		PersistenceManager.configure(app, IvoDbVersao1.class.getPackage().getName(), "copia", "IvoDbVersao", 1);

		PersistenceOps.copyDatabaseTable(PersistenceFacade.MAIN_DATABASE_NAME, "SecaoGuia", "copia", "SecaoGuia");
		// SecaoGuia never writes its flags column: it stays NULL in the copy
		assertEquals(1, PersistenceOps.countByCriteria("copia", "flags IS NULL", null, SecaoGuia.class));
		try {
			// A destination table that does not exist makes the copy throw.
			PersistenceOps.copyDatabaseTable(PersistenceFacade.MAIN_DATABASE_NAME, "SecaoGuia", "copia", "Inexistente");
			fail();
		} catch (PersistenceManager.PersistenciaException e) {
			// tabela de destino inexistente
		}
	}

	@Test(expected = PersistenceManager.PersistenciaException.class)
	public void falhaDeGravacaoViraPersistenciaException() throws Exception {
		Metadados m = new Metadados();
		m.setId(1L);
		PersistenceFacade.getMetadadosDao().insert(m);
		// The repeated id breaks the primary key, and the DAO is expected to wrap the database
		// error as PersistenciaException.
		PersistenceFacade.getMetadadosDao().insert(m);
	}
}
