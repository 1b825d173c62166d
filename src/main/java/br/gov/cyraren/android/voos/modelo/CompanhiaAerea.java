/*
 * Holds one airline from the server's list, loaded and saved by
 * NegocioFacade.carregarAtualizacaoCompanhias. Its sigla is both the lookup key for
 * recuperarCompanhiaPorSigla and the file name of the logo.
 */
package br.gov.cyraren.android.voos.modelo;

import br.gov.cyraren.android.voos.util.persistencia.Coluna;
import br.gov.cyraren.android.voos.util.persistencia.Entidade;
import br.gov.cyraren.android.voos.util.persistencia.Tabela;
import br.gov.cyraren.android.voos.util.persistencia.TipoColuna;

import java.util.Calendar;

/**
 * Representa uma companhia aérea; o logo baixado fica no diretório privado "cia", com a sigla
 * como nome.
 */
@Tabela("CompanhiaAerea")
public class CompanhiaAerea implements Entidade {

	private static final long serialVersionUID = 1L;

	private Long id;

	@Coluna(name = "urlLogo", type = TipoColuna.TEXT)
	private String urlLogo;

	@Coluna(name = "nome", type = TipoColuna.TEXT)
	private String nome;

	@Coluna(name = "sigla", type = TipoColuna.TEXT)
	private String sigla;

	/**
	 * Same value for every airline of one load, so rows older than that load can be removed
	 * together.
	 */
	@Coluna(name = "dataDeGravacao", type = TipoColuna.INTEGER)
	private Calendar dataDeGravacao;

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public Long getId() {
		return id;
	}

	public String getUrlLogo() {
		return urlLogo;
	}

	public void setUrlLogo(String urlLogo) {
		this.urlLogo = urlLogo;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getSigla() {
		return sigla;
	}

	public void setSigla(String sigla) {
		this.sigla = sigla;
	}

	public void setDataDeGravacao(Calendar dataDeGravacao) {
		this.dataDeGravacao = dataDeGravacao;
	}
}
