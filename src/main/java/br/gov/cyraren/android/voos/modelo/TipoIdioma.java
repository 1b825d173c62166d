/*
 * Lists the supported languages, each with an uppercase code, a text key for its display name and
 * a raw message resource id. Static maps built once give lookup by ordinal position and by code.
 */
package br.gov.cyraren.android.voos.modelo;

import android.util.SparseArray;

import br.gov.cyraren.R;
import br.gov.cyraren.android.voos.util.VoosOnlineUtils;

import java.util.HashMap;
import java.util.Locale;

public enum TipoIdioma {

	PORTUGUES("PT", "CONFIGURACOES_IDIOMA_PT", R.raw.mensagens_pt), INGLES("EN", "CONFIGURACOES_IDIOMA_EN", R.raw.mensagens_en), ESPANHOL(
			"ES", "CONFIGURACOES_IDIOMA_ES", R.raw.mensagens_es);

	private static final SparseArray<TipoIdioma> mapa;
	private static final HashMap<String, TipoIdioma> mapaPorSigla;

	private final String sigla;
	private final String descricao;
	private final int mensagens;

	static {
		mapa = new SparseArray<TipoIdioma>();
		mapaPorSigla = new HashMap<String, TipoIdioma>();
		TipoIdioma[] idiomas = TipoIdioma.values();

		for (TipoIdioma idioma : idiomas) {
			// Keys are the ordinals 0 to 2, so the SparseArray's position index equals the
			// ordinal; getIdioma relies on this through valueAt.
			mapa.put(idioma.ordinal(), idioma);
			mapaPorSigla.put(idioma.getSigla(), idioma);
		}
	}

	public static String[] getIdiomas() {
		String[] idiomas = new String[mapa.size()];

		for (TipoIdioma idioma : TipoIdioma.values()) {
			// Each slot is filled at the language's ordinal, so the array order matches the
			// indices getIdioma accepts.
			idiomas[idioma.ordinal()] = VoosOnlineUtils.getTexto(idioma
					.getDescricao());
		}

		return idiomas;
	}

	public static TipoIdioma getIdioma(final int indice) {
		return mapa.valueAt(indice);
	}

	public static TipoIdioma getIdiomaPorSigla(String sigla) {
		// Uppercasing with Locale.US turns "pt" into "PT" whatever the device locale; a null code
		// throws.
		return mapaPorSigla.get(sigla.toUpperCase(Locale.US));
	}

	private TipoIdioma(String sigla, String descricao, int mensagens) {
		this.sigla = sigla;
		this.descricao = descricao;
		this.mensagens = mensagens;
	}

	public String getSigla() {
		return sigla;
	}

	public String getDescricao() {
		return descricao;
	}

	public int getMensagens() {
		return mensagens;
	}

}
