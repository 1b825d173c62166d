/*
 * Holds one airport's detail values (condicoesMeteorologicas, id, sigla, situacao and temperatura)
 * as final strings that the constructor sets once, after it forwards message and status to
 * RespostaPadrao. The temperature stays a string; no unit or number is parsed here.
 */
package br.gov.cyraren.android.voos.rest.dominio;

public class RespostaDetalhesDoAeroporto extends RespostaPadrao {

	private final String condicoesMeteorologicas;

	private final String id;

	private final String sigla;

	private final String situacao;

	private final String temperatura;

	public RespostaDetalhesDoAeroporto(String mensagem, String status,
			String condicoesMeteorologicas, String id, String sigla,
			String situacao, String temperatura) {
		super(mensagem, status);

		this.condicoesMeteorologicas = condicoesMeteorologicas;
		this.id = id;
		this.sigla = sigla;
		this.situacao = situacao;
		this.temperatura = temperatura;
	}

	public String getCondicoesMeteorologicas() {
		return condicoesMeteorologicas;
	}

	public String getId() {
		return id;
	}

	public String getSigla() {
		return sigla;
	}

	public String getSituacao() {
		return situacao;
	}

	public String getTemperatura() {
		return temperatura;
	}

}
