/*
 * Calls VoosOnlineRestFacade against the local test server that TesteBase starts and checks how
 * answers are read into RespostaAeroportos and RespostaVoos. A request the server cannot serve
 * must come back as a response whose status is not "ok", rather than as an exception. An unknown
 * path or a stopped server must throw RestException.
 */
package br.gov.cyraren.android.voos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.gov.cyraren.android.voos.rest.RestException;
import br.gov.cyraren.android.voos.rest.VoosOnlineRestFacade;
import br.gov.cyraren.android.voos.rest.dominio.RespostaAeroportos;
import br.gov.cyraren.android.voos.rest.dominio.RespostaVoos;

import org.junit.Test;

/**
 * VoosOnlineRestFacade's reading of the server's answers, and its error paths.
 */
public class RestTest extends TesteBase {

	@Test
	public void leAsRespostasDoServidor() throws Exception {
		RespostaAeroportos aeroportos = VoosOnlineRestFacade.recuperarAeroportos();
		assertEquals("ok", aeroportos.getStatus());
		RespostaAeroportos.Aeroporto bsb = aeroportos.getAeroportos().get(0);
		assertEquals("BSB", bsb.getSigla());
		assertEquals("SBBR", bsb.getId());
		// The latitude arrives as text and is parsed here.
		assertEquals(-15.8697, Double.parseDouble(bsb.getLatitude()), 0);
		// Image links point at the loopback address where the test server listens.
		assertTrue(bsb.getImagem().startsWith("http://127.0.0.1:"));

		RespostaVoos voos = VoosOnlineRestFacade.pesquisarVoos(null, "SBBR", true, false, null);
		RespostaVoos.Voo voo = voos.getVoosEncontrados().get(0);
		assertEquals("SBBR", voo.getIdAeroportoDeOrigem());
		// The boarding time must have been read, not left at Long.MIN_VALUE.
		assertTrue(voo.getHorarioDeEmbarqueUTC() > Long.MIN_VALUE);

		String id = VoosOnlineRestFacade.registrarUsuario("token-a").getIdUsuario();
		// Registering the same token again returns the same id, while another token gets a
		// different one.
		assertEquals(id, VoosOnlineRestFacade.registrarUsuario("token-a").getIdUsuario());
		assertNotEquals(id, VoosOnlineRestFacade.registrarUsuario("token-b").getIdUsuario());
	}

	@Test
	public void pedidoQueOServidorNaoAtendeVoltaSemOk() throws Exception {
		// An airport id the server does not know yields an answer that carries a message and an
		// empty list.
		RespostaVoos voos = VoosOnlineRestFacade.pesquisarVoos(null, "XXXX", true, false, null);
		assertNotEquals("ok", voos.getStatus());
		assertFalse(voos.getMensagem().isEmpty());
		assertTrue(voos.getVoosEncontrados().isEmpty());
		assertNotEquals("ok", VoosOnlineRestFacade.consultarDetalhesDoAeroporto("XXX").getStatus());
		assertNotEquals("ok", VoosOnlineRestFacade.marcarVooFavorito("999999", "6320", "SBBR", "SBRF", "IPE", "01/01").getStatus());
	}

	@Test
	public void enderecoInexistenteEServidorForaDoArLancamRestException() throws Exception {
		try {
			// Keeps the server's host and port and swaps the path from /voosintegracao onward for
			// an image that does not exist.
			VoosOnlineRestFacade.downloadByHttpGet(servidor.getUrlBase().replaceAll("/voosintegracao.*", "/imagens/nenhuma.png"));
			fail();
		} catch (RestException e) {
			assertTrue(e.getMessage().startsWith("Server not found"));
		}
		// The server stays stopped for the rest of this test.
		pararServidor();
		try {
			VoosOnlineRestFacade.consultarAtualizacoes();
			fail();
		} catch (RestException e) {
			// nenhum endereço respondeu
		}
	}
}
