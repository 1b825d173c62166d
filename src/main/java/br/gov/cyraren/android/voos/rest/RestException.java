package br.gov.cyraren.android.voos.rest;

/**
 * <p>Falha na comunicação com os serviços REST: servidor fora, resposta inválida ou recusada.</p>
 */
public class RestException extends Exception {

	private static final long serialVersionUID = 1L;

	public RestException() {
		super();
	}

	public RestException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Keeps the cause. The message of this exception becomes the cause's toString.
	 */
	public RestException(Throwable throwable) {
		super(throwable);
	}
}
