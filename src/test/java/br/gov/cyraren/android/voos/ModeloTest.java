/*
 * Checks the language, month and setting lookups and the flight date and time formats, with no
 * screen involved; the expected language names also fix the order in which getIdiomas returns
 * them.
 */
package br.gov.cyraren.android.voos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.gov.cyraren.android.voos.modelo.TipoConfiguracao;
import br.gov.cyraren.android.voos.modelo.TipoIdioma;
import br.gov.cyraren.android.voos.modelo.TipoMes;
import br.gov.cyraren.android.voos.rest.dominio.RespostaVoos;
import br.gov.cyraren.android.voos.util.VoosOnlineUtils;

import org.junit.Test;

/**
 * The language, month and setting lookups, and the date and time formats the screens show.
 */
public class ModeloTest extends TesteBase {

	/**
	 * getIdioma works by position, matching the order of getIdiomas, where position 1 is English;
	 * an unknown code such as "fr" gives null.
	 */
	@Test
	public void idiomasPorPosicaoESigla() {
		assertEquals(TipoIdioma.INGLES, TipoIdioma.getIdioma(1));
		assertEquals(TipoIdioma.ESPANHOL, TipoIdioma.getIdiomaPorSigla("es"));
		assertNull(TipoIdioma.getIdiomaPorSigla("fr"));
		assertArrayEquals(new String[] { "Português", "English", "Español" }, TipoIdioma.getIdiomas());
		// Setting lookup needs the exact description; a longer text that contains it gives null.
		assertEquals(TipoConfiguracao.IDIOMA, TipoConfiguracao.getConfiguracaoPorDescricao("IDIOMA"));
		assertNull(TipoConfiguracao.getConfiguracaoPorDescricao("CONFIGURACOES_IDIOMA"));
	}

	@Test
	public void mesesEDatasDosVoos() throws Exception {
		// Month indices run from 1 to 12, and 0 or 13 give null.
		assertEquals(TipoMes.JANEIRO, TipoMes.getPorIndice(1));
		assertEquals(TipoMes.DEZEMBRO, TipoMes.getPorIndice(12));
		assertNull(TipoMes.getPorIndice(0));
		assertNull(TipoMes.getPorIndice(13));
		assertEquals("FEV", TipoMes.FEVEREIRO.getSigla(TipoIdioma.INGLES));
		assertEquals("25 DEZ 2014", VoosOnlineUtils.formatarDataVoo("25/12/2014", TipoIdioma.ESPANHOL));
		// Seconds are dropped, so "14:30:00" becomes "14:30".
		assertEquals("14:30", VoosOnlineUtils.formatarHorarioVoo("14:30:00"));
		assertEquals(2014, VoosOnlineUtils.parseTimestamp("25/12/2014 14:30:00").get(java.util.Calendar.YEAR));

		RespostaVoos.Voo voo = new RespostaVoos.Voo();
		// A new Voo with no boarding time reports Long.MIN_VALUE.
		assertEquals(Long.MIN_VALUE, (long) voo.getHorarioDeEmbarqueUTC());
	}
}
