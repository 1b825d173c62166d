/*
 * Holds the details of one flight as twenty-one final String fields. The constructor sets them
 * once after forwarding message and status to RespostaPadrao, and each has one getter that reads
 * it back. Five fields end in Alterado or Alterada and sit beside the base fields of the same
 * stem: duration, both times, gate and terminal. No value is parsed or checked here, so times,
 * temperatures and the favourite marker reach callers exactly as given.
 */
package br.gov.cyraren.android.voos.rest.dominio;

public class RespostaDetalhesDoVoo extends RespostaPadrao {

	private final String aeroportoDeDestino;

	private final String aeroportoDeOrigem;

	private final String companhiaAerea;

	private final String condicaoMeteorologicaNaOrigem;

	private final String condicaoMeteorologicaNoDestino;

	private final String dataDaUltimaAtualizacao;

	private final String duracaoDoVoo;

	private final String horarioDeDesembarque;

	private final String horarioDeEmbarque;

	private final String numeroDoVoo;

	private final String portaoDeEmbarque;

	private final String situacaoDoVoo;

	private final String temperaturaNaOrigem;

	private final String temperaturaNoDestino;

	private final String terminalDeEmbarque;

	/**
	 * Kept as a String, not a boolean, so whatever text the constructor receives comes back
	 * unchanged and callers interpret it themselves.
	 */
	private final String vooFoiMarcadoComoFavorito;
	
	/**
	 * Each Alterado or Alterada field pairs with the base field of the same stem (duracaoDoVoo,
	 * horarioDeDesembarque, horarioDeEmbarque, portaoDeEmbarque and terminalDeEmbarque) but is
	 * stored independently of it.
	 */
	private final String duracaoDoVooAlterada;

	private final String horarioDeDesembarqueAlterado;

	private final String horarioDeEmbarqueAlterado;

	private final String portaoDeEmbarqueAlterado;

	private final String terminalDeEmbarqueAlterado;
	
	/**
	 * All twenty-three parameters are Strings, so arguments passed in the wrong position still
	 * compile. A call must follow this exact order, with mensagem and status first and the five
	 * altered values last.
	 */
	public RespostaDetalhesDoVoo(String mensagem, String status, String aeroportoDeDestino,
			String aeroportoDeOrigem, String companhiaAerea,
			String condicaoMeteorologicaNaOrigem,
			String condicaoMeteorologicaNoDestino,
			String dataDaUltimaAtualizacao, String duracaoDoVoo,
			String horarioDeDesembarque, String horarioDeEmbarque,
			String numeroDoVoo, String portaoDeEmbarque, String situacaoDoVoo,
			String temperaturaNaOrigem, String temperaturaNoDestino,
			String terminalDeEmbarque, String vooFoiMarcadoComoFavorito,
			String duracaoDoVooAlterada, String horarioDeDesembarqueAlterado,
			String horarioDeEmbarqueAlterado, String portaoDeEmbarqueAlterado,
			String terminalDeEmbarqueAlterado) {
		super(mensagem, status);

		this.aeroportoDeDestino = aeroportoDeDestino;
		this.aeroportoDeOrigem = aeroportoDeOrigem;
		this.companhiaAerea = companhiaAerea;
		this.condicaoMeteorologicaNaOrigem = condicaoMeteorologicaNaOrigem;
		this.condicaoMeteorologicaNoDestino = condicaoMeteorologicaNoDestino;
		// dataDaUltimaAtualizacao is a plain string in whatever format the caller supplied.
		this.dataDaUltimaAtualizacao = dataDaUltimaAtualizacao;
		this.duracaoDoVoo = duracaoDoVoo;
		this.horarioDeDesembarque = horarioDeDesembarque;
		this.horarioDeEmbarque = horarioDeEmbarque;
		this.numeroDoVoo = numeroDoVoo;
		this.portaoDeEmbarque = portaoDeEmbarque;
		this.situacaoDoVoo = situacaoDoVoo;
		this.temperaturaNaOrigem = temperaturaNaOrigem;
		this.temperaturaNoDestino = temperaturaNoDestino;
		this.terminalDeEmbarque = terminalDeEmbarque;
		this.vooFoiMarcadoComoFavorito = vooFoiMarcadoComoFavorito;

		// The altered values are assigned after the base values, but nothing relates the two
		// groups. Either group can be null or empty while the other is filled.
		this.duracaoDoVooAlterada = duracaoDoVooAlterada;
		this.horarioDeDesembarqueAlterado = horarioDeDesembarqueAlterado;
		this.horarioDeEmbarqueAlterado = horarioDeEmbarqueAlterado;
		this.portaoDeEmbarqueAlterado = portaoDeEmbarqueAlterado;
		this.terminalDeEmbarqueAlterado = terminalDeEmbarqueAlterado;
	}

	public String getAeroportoDeDestino() {
		return aeroportoDeDestino;
	}

	public String getAeroportoDeOrigem() {
		return aeroportoDeOrigem;
	}

	public String getCompanhiaAerea() {
		return companhiaAerea;
	}

	public String getCondicaoMeteorologicaNaOrigem() {
		return condicaoMeteorologicaNaOrigem;
	}

	public String getCondicaoMeteorologicaNoDestino() {
		return condicaoMeteorologicaNoDestino;
	}

	public String getDataDaUltimaAtualizacao() {
		return dataDaUltimaAtualizacao;
	}

	public String getDuracaoDoVoo() {
		return duracaoDoVoo;
	}

	public String getHorarioDeDesembarque() {
		return horarioDeDesembarque;
	}

	public String getHorarioDeEmbarque() {
		return horarioDeEmbarque;
	}

	public String getNumeroDoVoo() {
		return numeroDoVoo;
	}

	public String getPortaoDeEmbarque() {
		return portaoDeEmbarque;
	}

	public String getSituacaoDoVoo() {
		return situacaoDoVoo;
	}

	public String getTemperaturaNaOrigem() {
		return temperaturaNaOrigem;
	}

	public String getTemperaturaNoDestino() {
		return temperaturaNoDestino;
	}

	public String getTerminalDeEmbarque() {
		return terminalDeEmbarque;
	}

	public String getVooFoiMarcadoComoFavorito() {
		return vooFoiMarcadoComoFavorito;
	}

	public String getDuracaoDoVooAlterada() {
		return duracaoDoVooAlterada;
	}

	public String getHorarioDeDesembarqueAlterado() {
		return horarioDeDesembarqueAlterado;
	}

	public String getHorarioDeEmbarqueAlterado() {
		return horarioDeEmbarqueAlterado;
	}

	public String getPortaoDeEmbarqueAlterado() {
		return portaoDeEmbarqueAlterado;
	}

	public String getTerminalDeEmbarqueAlterado() {
		return terminalDeEmbarqueAlterado;
	}

}
