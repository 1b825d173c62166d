/*
 * Carries three last-update strings, one each for aeroportos, companhias and the guia do
 * passageiro, and forwards message and status to RespostaPadrao. All three fields are final and
 * set once, and the getters return them unchanged, so any comparison or parsing of these values
 * happens in the callers.
 */
package br.gov.cyraren.android.voos.rest.dominio;

public class RespostaAtualizacoes extends RespostaPadrao {

	private final String ultimaAtualizacaoAeroportos;

	private final String ultimaAtualizacaoCompanhias;

	private final String ultimaAtualizacaoGuiaDoPassageiro;

	public RespostaAtualizacoes(String mensagem, String status,
			String ultimaAtualizacaoAeroportos,
			String ultimaAtualizacaoCompanhias,
			String ultimaAtualizacaoGuiaDoPassageiro) {
		super(mensagem, status);

		this.ultimaAtualizacaoAeroportos = ultimaAtualizacaoAeroportos;
		this.ultimaAtualizacaoCompanhias = ultimaAtualizacaoCompanhias;
		this.ultimaAtualizacaoGuiaDoPassageiro = ultimaAtualizacaoGuiaDoPassageiro;
	}

	public String getUltimaAtualizacaoAeroportos() {
		return ultimaAtualizacaoAeroportos;
	}

	public String getUltimaAtualizacaoCompanhias() {
		return ultimaAtualizacaoCompanhias;
	}

	public String getUltimaAtualizacaoGuiaDoPassageiro() {
		return ultimaAtualizacaoGuiaDoPassageiro;
	}

}
