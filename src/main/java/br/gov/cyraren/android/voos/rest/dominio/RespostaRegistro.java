/*
 * Adds one idUsuario string, set once in the constructor, to the message and status forwarded to
 * RespostaPadrao.
 */
package br.gov.cyraren.android.voos.rest.dominio;

public class RespostaRegistro extends RespostaPadrao {

	private final String idUsuario;

	public RespostaRegistro(String mensagem, String status, String idUsuario) {
		super(mensagem, status);

		this.idUsuario = idUsuario;
	}

	public String getIdUsuario() {
		return idUsuario;
	}

}
