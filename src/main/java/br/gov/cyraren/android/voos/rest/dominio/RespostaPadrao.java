package br.gov.cyraren.android.voos.rest.dominio;

/**
 * Base of every response: the server's status ("ok" on success) and its message, both kept as the
 * raw strings received.
 */
public class RespostaPadrao {

	private final String mensagem;

	private final String status;

	/**
	 * The message comes first, then the status. Swapping them would make status checks read the
	 * message.
	 */
	public RespostaPadrao(String mensagem, String status) {
		this.mensagem = mensagem;
		this.status = status;
	}

	public String getMensagem() {
		return mensagem;
	}

	public String getStatus() {
		return status;
	}
}
