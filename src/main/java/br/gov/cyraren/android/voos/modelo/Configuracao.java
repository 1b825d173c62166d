package br.gov.cyraren.android.voos.modelo;

/**
 * Uma linha da lista de configurações: o nome de um TipoConfiguracao e o valor gravado.
 */
public class Configuracao {

	private String descricao;

	/**
	 * The stored value as text, whatever kind of setting it belongs to.
	 */
	private String valor;

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}
}
